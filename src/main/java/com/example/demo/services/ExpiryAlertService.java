package com.example.demo.services;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppSettings;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة تنبيهات الصلاحيات (Expiry Alerts Service).
 *
 * <p>تقوم هذه الخدمة بفحص دوري كل <b>6 ساعات</b> لاستخراج صلاحيات
 * التوكيلات والوثائق الرسمية للشركات التي ستنتهي خلال <b>30 يوماً</b>.
 *
 * <p><b>Singleton Pattern</b>: تضمن خدمة واحدة تعمل في التطبيق كاملاً.
 * <p><b>Background Thread</b>: يتم الفحص الدوري على Thread خلفي داخل الـ ScheduledExecutorService
 * ليحفظ FX Application Thread حراً.
 *
 * @see LawsuitAlert
 * @see LegalDAO#getAllPowerOfAttorneys()
 * @see LegalDAO#getAllCompanies()
 */
public final class ExpiryAlertService {

    private static final Logger logger = LoggerFactory.getLogger(ExpiryAlertService.class);

    // ─── Configuration ──────────────────────────────────────────────────────

    /** عدد الأيام للعد التنازلي لنظهر الصلاحية وما بعدها. */
    private static final int DEFAULT_WARNING_DAYS = 30;

    /** فترة إعادة الفحص (بالساعات). */
    private static final long CHECK_INTERVAL_HOURS = 6;

    /**
     * volatile, so the instance reference is published safely. getInstance is synchronized anyway.
     */
    private static volatile ExpiryAlertService instance;

    private final LegalDAO legalDAO;
    private ScheduledExecutorService scheduler;
    private volatile boolean running = false;

    /** قائمة التنبيهات المحفوظة بعد آخر فحص ناجح. */
    private volatile List<LawsuitAlert> cachedAlerts = Collections.emptyList();

    // ─── Singleton ───────────────────────────────────────────────────────────

    private ExpiryAlertService() {
        this.legalDAO = new LegalDAOImpl();
    }

    /**
     * Lazy singleton. The constructor creates its own LegalDAOImpl.
     */
    public static synchronized ExpiryAlertService getInstance() {
        if (instance == null) {
            instance = new ExpiryAlertService();
        }
        return instance;
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * يبدأ الخدمة. ينفّذ الفحص الأولي بعد 15 ثانية ثم يجدوله دورياً.
     */
    public void start() {
        if (running) return;

        // The executor is rebuilt after stop() because a shut-down executor rejects new tasks. The
        // daemon thread keeps the JVM free to exit without calling stop().
        if (scheduler == null || scheduler.isTerminated()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "expiry-alert-service");
                t.setDaemon(true);
                return t;
            });
        }

        // Set before scheduling, so a repeated start() returns early.
        running = true;

        // 1st check after a short delay
        scheduler.schedule(this::performCheck, 15, TimeUnit.SECONDS);

        // Recurring check every CHECK_INTERVAL_HOURS
        scheduler.scheduleAtFixedRate(
            this::performCheck,
            CHECK_INTERVAL_HOURS, CHECK_INTERVAL_HOURS,
            TimeUnit.HOURS
        );

        logger.info("ExpiryAlertService بدأ (فحص كل {} ساعة).", CHECK_INTERVAL_HOURS);
    }

    /**
     * يُوقف الخدمة بأمان.
     */
    public void stop() {
        if (!running) return;
        running = false;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        logger.info("ExpiryAlertService أُوقف.");
    }

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * يُنفّذ فحصاً فورياً على الـ Thread المستدعي.
     */
    public void checkNow() {
        // Runs on the caller's thread, so it can run at the same time as a scheduled check.
        // Whichever finishes last sets the cache.
        performCheck();
    }

    /** @return هل الخدمة تعمل حالياً */
    public boolean isRunning() {
        return running;
    }

    /**
     * يُرجع آخر مجموعة تنبيهات محفوظة (قد تكون فارغة).
     * آمن للقراءة من أي Thread.
     */
    public List<LawsuitAlert> getCachedAlerts() {
        return cachedAlerts;
    }

    // ─── Internal Check Logic ─────────────────────────────────────────────────

    /**
     * الدالة الجوهرية: تستعلم الوكالات والشركات في قاعدة البيانات،
     * تبني قائمة التنبيهات، وتُحدِّث الـ cache.
     * تعمل على أي Thread (خلفي أو رئيسي).
     */
    private void performCheck() {

        // Check if user has disabled notifications / expiry alerts in settings
        if (!AppSettings.areNotificationsEnabled()) {
            logger.debug("الإشعارات معطّلة في الإعدادات — تخطّي فحص الصلاحيات.");
            cachedAlerts = Collections.emptyList();
            return;
        }

        try {
            List<LawsuitAlert> alerts = new ArrayList<>();

            // Each scanner catches its own SQLException and returns what it gathered, so one
            // failing table does not block the alerts from the other.
            alerts.addAll(scanPowerOfAttorneys());
            alerts.addAll(scanCompanies());

            // Sort by days remaining, ascending (most urgent first)
            alerts.sort((a, b) -> Long.compare(a.getDaysRemaining(), b.getDaysRemaining()));

            cachedAlerts = Collections.unmodifiableList(alerts);
            logger.info("فحص الصلاحيات اكتمل: {} تنبيه.", alerts.size());

        } catch (Exception e) {
            logger.error("خطأ أثناء فحص انتهاء الصلاحيات.", e);
        }
    }

    // ─── POA Scanner ─────────────────────────────────────────────────────────

    /**
     * يفحص كل التوكيلات ويُعيد التنبيهات للتي ستنتهي خلال DEFAULT_WARNING_DAYS يوماً.
     */
    private List<LawsuitAlert> scanPowerOfAttorneys() {
        List<LawsuitAlert> alerts = new ArrayList<>();
        try {
            List<PowerOfAttorney> poas = legalDAO.getAllPowerOfAttorneys();
            LocalDate today = LocalDate.now();

            for (PowerOfAttorney poa : poas) {
                LocalDate expiry = poa.getExpiryDate();
                if (expiry == null) continue;

                // Calendar days from today to expiry. Zero means the item expires today and counts
                // as not yet expired; negative means it has already expired.
                long days = ChronoUnit.DAYS.between(today, expiry);
                // Every item 30 days or fewer from expiry is reported, including all expired ones,
                // however old.
                if (days > DEFAULT_WARNING_DAYS) continue; // beyond warning window

                // Resolve client name if possible
                String clientName = "موكل #" + poa.getClientId();
                try {
                    Client poaClient = legalDAO.getClientById(poa.getClientId());
                    if (poaClient != null && poaClient.getName() != null && !poaClient.getName().isEmpty()) {
                        clientName = poaClient.getName();
                    }
                } catch (Exception ex) {
                    logger.debug("Could not resolve client name for POA clientId={}", poa.getClientId());
                }

                // If there is no POA number, the title ends with a trailing space.
                String poaLabel = (poa.getPoaNumber() != null && !poa.getPoaNumber().isEmpty())
                        ? "(توكيل #" + poa.getPoaNumber() + ")" : "";

                String message = days < 0
                        ? "توكيل منتهي منذ " + Math.abs(days) + " يوم — يلزم التجديد"
                        : "سينتهي التوكيل خلال " + days + " يوم";

                alerts.add(new LawsuitAlert(
                    0,
                    clientName + " " + poaLabel,
                    LawsuitAlert.AlertType.POA_EXPIRY,
                    derivePriority(days),
                    message,
                    expiry,
                    "CLIENT",
                    poa.getClientId(),
                    "توكيلات"
                ));
            }
        } catch (SQLException e) {
            logger.error("خطأ في قراءة التوكيلات لفحص الصلاحية.", e);
        }
        return alerts;
    }

    // ─── Company Documents Scanner ────────────────────────────────────────────

    /**
     * يفحص السجل التجاري والبطاقة الضريبية وعضوية الغرفة التجارية لكل الشركات.
     */
    private List<LawsuitAlert> scanCompanies() {
        List<LawsuitAlert> alerts = new ArrayList<>();
        try {
            List<Company> companies = legalDAO.getAllCompanies();
            LocalDate today = LocalDate.now();

            for (Company company : companies) {
                checkCompanyDate(company.getRegisterExpiryDate(), "السجل التجاري", company, today, alerts);
                checkCompanyDate(company.getTaxCardExpiryDate(),  "البطاقة الضريبية", company, today, alerts);
                checkCompanyDate(company.getChamberExpiryDate(),  "عضوية الغرفة التجارية", company, today, alerts);
            }
        } catch (SQLException e) {
            logger.error("خطأ في قراءة الشركات لفحص الصلاحية.", e);
        }
        return alerts;
    }

    /**
     * Appends at most one alert to out for a single document date. A null date means the document
     * is not tracked and is skipped.
     */
    private void checkCompanyDate(LocalDate expiry, String docType, Company company,
                                   LocalDate today, List<LawsuitAlert> out) {
        if (expiry == null) return;
        long days = ChronoUnit.DAYS.between(today, expiry);
        if (days > DEFAULT_WARNING_DAYS) return;

        String message = days < 0
                ? docType + " منتهي منذ " + Math.abs(days) + " يوم — يلزم التجديد"
                : docType + " سينتهي خلال " + days + " يوم";

        out.add(new LawsuitAlert(
            0,
            company.getDisplayName(),
            LawsuitAlert.AlertType.COMPANY_EXPIRY,
            derivePriority(days),
            message,
            expiry,
            "CLIENT",
            company.getClientId() > 0 ? company.getClientId() : 0,
            docType
        ));
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * يحدد أولوية التنبيه بناءً على عدد الأيام المتبقية.
     *
     * @param daysRemaining عدد الأيام (سالب = منتهي)
     */
    private LawsuitAlert.AlertPriority derivePriority(long daysRemaining) {
        if (daysRemaining < 0)   return LawsuitAlert.AlertPriority.CRITICAL;   // منتهي
        if (daysRemaining <= 7)  return LawsuitAlert.AlertPriority.HIGH;       // أسبوع
        if (daysRemaining <= 21) return LawsuitAlert.AlertPriority.MEDIUM;     // 3 أسابيع
        return                          LawsuitAlert.AlertPriority.LOW;        // شهر
    }
}
