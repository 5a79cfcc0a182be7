package com.example.demo.licensing;

import java.net.InetAddress;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrustedTime - يحصل على الوقت من خوادم NTP موثوقة
 * يمنع المستخدم من إرجاع ساعة الجهاز للتحايل على الترخيص
 */
public final class TrustedTime {
    
    private static final Logger logger = LoggerFactory.getLogger(TrustedTime.class);
    
    // خوادم NTP موثوقة
    private static final String[] NTP_SERVERS = {
        "time.google.com",
        "time.windows.com", 
        "pool.ntp.org"
    };
    
    private static final int TIMEOUT_MS = 1000; // مهلة 1 ثانية لكل خادم
    private static final long OVERALL_TIMEOUT_MS = 1200; // الحد الأقصى الكلي للبحث
    /**
     * The cache is shared by all callers, and -1 marks that no value is cached.
     */
    private static long lastTrustedTime = -1;
    private static long lastCheckTime = 0;
    private static final long CACHE_DURATION_MS = 300_000; // كاش لمدة 5 دقائق
    
    /**
     * الحصول على الوقت الموثوق من خوادم NTP
     * @return الوقت الحالي بالمللي ثانية، أو -1 إذا فشل الاتصال
     */
    public static synchronized long getCurrentTime() {
        long currentTime = System.currentTimeMillis();
        
        // استخدام الكاش إذا لم يمر وقت كافٍ
        if (lastTrustedTime != -1 && (currentTime - lastCheckTime) < CACHE_DURATION_MS) {
            return lastTrustedTime;
        }
        
        // One thread per server lets all queries run at once. Daemon threads do not keep the JVM
        // alive if a query outlives shutdownNow.
        ExecutorService executor = Executors.newFixedThreadPool(NTP_SERVERS.length, r -> {
            Thread t = new Thread(r, "NTP-Lookup");
            t.setDaemon(true); // خيط خلفي
            return t;
        });
        
        CompletionService<Long> completionService = new ExecutorCompletionService<>(executor);
        
        // إرسال طلبات لجميع الخوادم بالتوازي
        for (String server : NTP_SERVERS) {
            completionService.submit(() -> queryServer(server));
        }
        
        int tasksSubmitted = NTP_SERVERS.length;
        Long result = null;
        // This caps the total wait at 1200 ms, since each query's 1000 ms socket timeout does not
        // include DNS lookup.
        long deadline = System.currentTimeMillis() + OVERALL_TIMEOUT_MS;
        
        for (int i = 0; i < tasksSubmitted; i++) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) break;
            
            try {
                Future<Long> future = completionService.poll(remaining, TimeUnit.MILLISECONDS);
                if (future != null) {
                    Long time = future.get(); // المهمة مكتملة فيرجع الناتج فوراً
                    if (time != null && time > 0) {
                        result = time;
                        // The first positive reply wins; replies from the other servers are not
                        // compared.
                        break; // ★★★ أول رد ناجح - الخروج فوراً
                    }
                }
            } catch (Exception e) {
                // ignore individual failures
            }
        }
        
        // إيقاف فوري
        executor.shutdownNow();
        
        if (result != null && result > 0) {
            lastTrustedTime = result;
            // A cached value is returned unchanged for 5 minutes, so calls in that window get the
            // same time and it does not advance.
            lastCheckTime = currentTime;
            return result;
        }
        
        // فشل - لا يمكن التحقق من الوقت
        lastTrustedTime = -1;
        lastCheckTime = currentTime;
        return -1;
    }
    
    /**
     * الاستعلام من خادم NTP واحد مع مهلة قصيرة
     * @param server عنوان خادم NTP
     * @return الوقت بالمللي ثانية، أو null عند الفشل
     */
    private static Long queryServer(String server) {
        try {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(TIMEOUT_MS); // مهلة 1 ثانية
            
            InetAddress inetAddress = InetAddress.getByName(server);
            TimeInfo timeInfo = client.getTime(inetAddress);
            timeInfo.computeDetails();
            
            // حساب الوقت الحقيقي من خلال الأوفست بين ساعة النظام وساعة الخادم
            if (timeInfo.getOffset() == null) return null;
            // The offset is the server clock minus the local clock, so adding it to local time
            // gives server time.
            return System.currentTimeMillis() + timeInfo.getOffset();
            
        } catch (Exception e) {
            // فشل الاتصال بهذا الخادم
            logger.debug("Could not connect to NTP server {}: {}", server, e.getMessage());
            return null;
        }
    }
    
    /**
     * مسح الكاش لإعادة الفحص
     */
    public static void clearCache() {
        // Forces the next getCurrentTime call to query the servers.
        lastTrustedTime = -1;
        lastCheckTime = 0;
    }
}
