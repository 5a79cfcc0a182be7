/*
 * Backs up to Google Drive, and lists, downloads, restores and deletes backups, all inside one
 * Drive folder whose id is given at construction. A complete backup has BackupService write a
 * local ZIP under the app's base directory, then uploads it in up to three attempts, reporting
 * progress to a caller-supplied listener. Restore downloads into a temporary ZIP, passes its path
 * to BackupService and deletes the file afterwards. Backup and restore share a counter of running
 * operations that hasActiveOperations reads.
 */
package com.example.demo.utilities;

import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة النسخ الاحتياطي إلى Google Drive
 * تدير إنشاء النسخ الاحتياطية وتنظيمها في Google Drive
 */
public class GoogleDriveBackupService {
    private static final Logger logger = LoggerFactory.getLogger(GoogleDriveBackupService.class);
    private static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Sleeps happen only between attempts, so with three attempts a full failure waits at most two
     * delays, 4 seconds, plus the time of the three uploads.
     */
    private static final long RETRY_DELAY_MS = 2000; // 2 seconds
    
    private final GoogleDriveService driveService;
    private final String appFolderId;
    /**
     * Each backup or restore increments this before its work and decrements it in a finally block,
     * so an exception still brings the count back down; being atomic, it stays correct when
     * several threads run operations at once.
     */
    private final AtomicInteger activeOperations = new AtomicInteger(0);
    
    /**
     * Receives a status message and a percentage from 0 to 100; backup and restore call it with no
     * null check, so callers must pass a listener.
     */
    public interface ProgressListener {
        void onProgress(String message, int percentage);
    }
    
    public GoogleDriveBackupService(GoogleDriveService driveService, String appFolderId) {
        this.driveService = driveService;
        this.appFolderId = appFolderId;
    }
    
    /**
     * إنشاء نسخة احتياطية شاملة وإرسالها إلى Google Drive
     */
    public BackupResult createCompleteBackup(ProgressListener progressListener) throws Exception {
        activeOperations.incrementAndGet();
        try {
            progressListener.onProgress("بدء إنشاء النسخة الاحتياطية الشاملة...", 0);
            
            // إنشاء ملف ZIP شامل بالجداول المحلية
            progressListener.onProgress("جاري إنشاء نسخة محلية شاملة...", 20);
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            String fileName = String.format("AlMohamy_Complete_Backup_%s.zip", timestamp);
            // The archive path used from here on is the one BackupService returns, which is then
            // uploaded.
            Path backupZipPath = createCompleteLocalBackup(progressListener);

            progressListener.onProgress("تم إنشاء النسخة المحلية بنجاح", 50);

            // رفع إلى Google Drive مع إعادة المحاولة
            progressListener.onProgress("جاري رفع النسخة الاحتياطية إلى Google Drive...", 70);
            // The retry loop reports 70 + attempt × 10, so attempts 1, 2 and 3 show 80, 90 and 100
            // before the final 100 below.
            File uploadedFile = uploadToGoogleDriveWithRetry(backupZipPath.toFile(), progressListener);

            progressListener.onProgress("تم رفع النسخة الاحتياطية بنجاح", 100);

            // uploadFile asks Drive for id, name, createdTime and size, the fields read here;
            // getValue turns the Drive timestamp into epoch milliseconds.
            return new BackupResult(uploadedFile.getId(), uploadedFile.getName(), 
                    uploadedFile.getSize(), uploadedFile.getCreatedTime().getValue());
            
        } finally {
            activeOperations.decrementAndGet();
        }
    }

    /**
     * إنشاء نسخة احتياطية شاملة بالجداول المحلية
     */
    private Path createCompleteLocalBackup(ProgressListener progressListener) throws Exception {
        try {
            // إنشاء مجلد النسخ الاحتياطية
            Path backupDir = AppPaths.APP_BASE_DIR.resolve("النسخ الأحتياطية");
            // Does nothing if the folder already exists, so repeated backups reuse it.
            Files.createDirectories(backupDir);

            // إنشاء النسخة الاحتياطية باستخدام BackupService
            String backupPath = com.example.demo.utilities.BackupService.createBackupToPath(backupDir);

            progressListener.onProgress("تم إنشاء النسخة الاحتياطية المحلية الشاملة", 60);

            return Path.of(backupPath);

        } catch (Exception e) {
            logger.error("Failed to create complete local backup", e);
            // Any failure, including one from BackupService, is logged and rethrown with a
            // localized message and the original as cause; progress 60 is reported only on
            // success.
            throw new Exception("فشل في إنشاء النسخة الاحتياطية المحلية: " + e.getMessage(), e);
        }
    }
    
    /**
     * رفع ملف إلى Google Drive مع إعادة المحاولة
     */
    private File uploadToGoogleDriveWithRetry(java.io.File backupFile, ProgressListener progressListener) throws Exception {
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            try {
                progressListener.onProgress(String.format("جاري الرفع إلى Google Drive... (محاولة %d من %d)", attempt, MAX_RETRY_ATTEMPTS), 70 + (attempt * 10));
                
                File uploadedFile = driveService.uploadFile(backupFile, appFolderId);
                
                logger.info("Backup uploaded successfully: {}", uploadedFile.getName());
                return uploadedFile;
                
            } catch (Exception e) {
                lastException = e;
                logger.warn("Upload attempt {} failed: {}", attempt, e.getMessage());
                
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    // The sleep sits in the catch block, so an InterruptedException escapes the
                    // method at once instead of counting as a failed attempt.
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        }
        
        // Reached only when all attempts threw; the last upload error is kept as the cause.
        throw new Exception("فشل رفع النسخة الاحتياطية إلى Google Drive بعد " + MAX_RETRY_ATTEMPTS + " محاولات", lastException);
    }
    
    /**
     * الحصول على قائمة بالنسخ الاحتياطية في Google Drive
     */
    public List<File> listBackups() throws Exception {
        return driveService.listBackupFiles(appFolderId);
    }
    
    /**
     * تحميل نسخة احتياطية من Google Drive
     */
    public void downloadBackup(String fileId, java.io.File destinationFile) throws Exception {
        // FileOutputStream creates or truncates the destination, and try-with-resources closes it
        // even if the download fails, leaving a partial file behind.
        try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
            driveService.downloadFile(fileId, fos);
        }
    }
    
    /**
     * استعادة نسخة احتياطية من Google Drive
     */
    public void restoreBackup(String fileId, ProgressListener progressListener) throws Exception {
        activeOperations.incrementAndGet();
        try {
            progressListener.onProgress("بدء عملية الاستعادة من Google Drive...", 0);
            
            // تحميل الملف
            progressListener.onProgress("جاري تحميل النسخة الاحتياطية من Google Drive...", 20);
            
            // The temporary ZIP is created before any download so the finally block below always
            // has a path to delete.
            Path tempFile = Files.createTempFile("restore_backup_", ".zip");
            try {
                downloadBackup(fileId, tempFile.toFile());
                progressListener.onProgress("تم تحميل النسخة الاحتياطية بنجاح", 50);
                
                // استعادة باستخدام BackupService
                progressListener.onProgress("جاري استعادة الملفات والبيانات...", 70);
                com.example.demo.utilities.BackupService.restoreBackup(tempFile.toString());

                progressListener.onProgress("تمت عملية الاستعادة بنجاح", 100);
                
            } finally {
                // Runs whether the download or the restore succeeded or threw, so no temporary
                // archive is left in the temp directory.
                Files.deleteIfExists(tempFile);
            }
            
        } finally {
            activeOperations.decrementAndGet();
        }
    }
    
    /**
     * حذف نسخة احتياطية من Google Drive
     */
    public void deleteBackup(String fileId) throws Exception {
        driveService.deleteFile(fileId);
    }
    
    /**
     * التحقق من وجود عمليات نشطة
     */
    public boolean hasActiveOperations() {
        return activeOperations.get() > 0;
    }
    
    /**
     * الحصول على معلومات التخزين
     */
    public long[] getStorageInfo() throws Exception {
        Long[] info = driveService.getStorageInfo();
        // Index 0 is usage and index 1 the limit, in bytes, as GoogleDriveService orders them;
        // both Long values are unboxed here.
        return new long[]{info[0], info[1]};
    }
    
    /**
     * فئة لتمثيل نتيجة عملية النسخ الاحتياطي
     */
    public static class BackupResult {
        private final String fileId;
        private final String fileName;
        private final long fileSize;
        /**
         * Epoch milliseconds, taken from the uploaded file's Drive creation time.
         */
        private final long createdTime;
        
        public BackupResult(String fileId, String fileName, long fileSize, long createdTime) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.createdTime = createdTime;
        }
        
        public String getFileId() { return fileId; }
        public String getFileName() { return fileName; }
        public long getFileSize() { return fileSize; }
        public long getCreatedTime() { return createdTime; }

        public String getFormattedSize() {
            if (fileSize < 1024) return fileSize + " B";
            // The base-1024 logarithm picks the unit: 1536 gives 1.058, so exp 1 and "1.5 KB";
            // 5,242,880 gives exactly 2, so "5.0 MB". Sizes below 1024 return earlier, so exp is
            // at least 1 and charAt(exp - 1) starts at K.
            int exp = (int) (Math.log(fileSize) / Math.log(1024));
            String pre = "" + "KMGTPE".charAt(exp - 1);
            return String.format("%.1f %sB", fileSize / Math.pow(1024, exp), pre);
        }
    }
}
