/*
 * Connects to Google Drive as one signed-in user and provides the folder, list, upload, download,
 * delete and quota calls the backup service uses. The constructor runs the OAuth installed-app
 * flow: client secrets come from a classpath resource, tokens are persisted under a
 * google_credentials directory in the app's base folder, and a local callback receiver is tried on
 * eight fixed ports, then on up to three random ones, until a port binds. When a server URL
 * setting is present, the OAuth endpoints and the Drive root both point at it. After sign-in it
 * records the user's email and an authenticated flag in AppSettings, which the static helpers read
 * and clear.
 */
package com.example.demo.utilities;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة التفاعل مع Google Drive API
 * تدير عمليات المصادقة ورفع وتحميل الملفات
 */
public class GoogleDriveService {
    private static final Logger logger = LoggerFactory.getLogger(GoogleDriveService.class);
    
    private static final String APPLICATION_NAME = "AlMohamy Backup System";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * The DRIVE_FILE scope only reaches files this app created or opened, so folder searches and
     * listings never see the user's other Drive files.
     */
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE_FILE);
    private static final String CREDENTIALS_FILE_PATH = "/credentials.json";
    private static final String FOLDER_NAME = "AlMohamy_Backups";
    /**
     * Set true by authorizeWithReceiver when the user refuses sign-in, and set false after any
     * successful authorization.
     */
    private static final String AUTH_DECLINED_KEY = "google_drive_auth_declined";
    /** Address of a local stand-in for Google's sign-in and Drive servers (stubs/drive); empty means Google's own. */
    private static String serverUrl() {
        // The system property takes precedence over the stored setting, and both are read again on
        // every call, so the constructor and getCredentials see whatever value is current at the
        // time.
        return System.getProperty("lawfirm.google.url", AppSettings.getProperty("googleServerUrl", ""));
    }
    
    // قائمة بالمنافذ المحتملة للاستماع
    private static final int[] POSSIBLE_PORTS = {8888, 8889, 8890, 8891, 8892, 8893, 8894, 8895};
    /**
     * Number of random ports tried once all fixed ports were taken.
     */
    private static final int MAX_RANDOM_PORT_ATTEMPTS = 3;
    
    private final Drive driveService;
    /**
     * Filled by getCredentials during construction; isAuthenticated reads its tokens.
     */
    private Credential credential;
    private String userEmail;
    /**
     * Replaced on every port attempt, so stopReceiver always stops the receiver of the attempt
     * that just failed.
     */
    private LocalServerReceiver receiver;
    
    public GoogleDriveService() throws GeneralSecurityException, IOException {
        logger.info("Initializing Google Drive Service...");
        
        // Builds the HTTPS transport with Google's bundled trusted certificates; the credential
        // and the Drive client share it.
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        this.credential = getCredentials(httpTransport);

        Drive.Builder driveBuilder = new Drive.Builder(httpTransport, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME);
        // When a server URL is configured, the Drive root is pointed at it with a trailing slash
        // appended, matching the OAuth endpoints set in getCredentials.
        if (!serverUrl().isEmpty()) driveBuilder.setRootUrl(serverUrl() + "/");
        this.driveService = driveBuilder.build();
        
        // الحصول على بريد المستخدم
        try {
            // Only the user field is requested; any failure here is logged and swallowed, leaving
            // userEmail null and the settings untouched, while construction still succeeds.
            About about = driveService.about().get().setFields("user").execute();
            if (about.getUser() != null) {
                this.userEmail = about.getUser().getEmailAddress();
                AppSettings.setGoogleDriveUserEmail(userEmail);
                AppSettings.setGoogleDriveAuthenticated(true);
                logger.info("Google Drive authenticated for user: {}", userEmail);
            }
        } catch (Exception e) {
            logger.warn("Could not retrieve user email: {}", e.getMessage());
        }
        
        logger.info("Google Drive Service initialized successfully");
    }
    
    /**
     * تحميل بيانات الاعتماد من ملف JSON
     */
    private Credential getCredentials(final NetHttpTransport httpTransport) throws IOException {
        logger.info("Loading credentials...");

        // The leading slash makes the lookup start at the classpath root, not at this class's
        // package.
        InputStream in = GoogleDriveService.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
        if (in == null) {
            String errorMsg = "ملف المصادقة غير موجود: " + CREDENTIALS_FILE_PATH + "\n" +
                    "تأكد من وضع ملف credentials.json في مجلد src/main/resources/";
            logger.error(errorMsg);
            throw new FileNotFoundException(errorMsg);
        }

        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));

        // إنشاء مجلد لتخزين بيانات الاعتماد في مسار يمكن الكتابة إليه
        Path credentialsDir;
        try {
            credentialsDir = AppPaths.APP_BASE_DIR.resolve("google_credentials");
            Files.createDirectories(credentialsDir);
            logger.info("Using credentials directory: {}", credentialsDir);
        } catch (IOException e) {
            logger.error("Failed to create credentials directory", e);
            throw new IOException("فشل إنشاء مجلد بيانات الاعتماد: " + e.getMessage());
        }

        // Offline access together with a forced approval prompt makes Google return a refresh
        // token on each sign-in, so stored credentials can be renewed without the user.
        GoogleAuthorizationCodeFlow.Builder flowBuilder = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(credentialsDir.toFile()))
                .setAccessType("offline")
                .setApprovalPrompt("force"); // إجبار على الحصول على refresh token
        // The authorization page and the token exchange are redirected together so both halves of
        // the flow reach the same server.
        if (!serverUrl().isEmpty()) flowBuilder.setAuthorizationServerEncodedUrl(serverUrl() + "/o/oauth2/auth")
                .setTokenServerUrl(new GenericUrl(serverUrl() + "/token"));
        GoogleAuthorizationCodeFlow flow = flowBuilder.build();

        // محاولة الاستماع على المنافذ المحتملة
        IOException lastException = null;

        // أولاً: محاولة المنافذ المحددة مسبقاً
        for (int port : POSSIBLE_PORTS) {
            try {
                logger.info("Attempting authorization on port: {}", port);

                // Each attempt builds a fresh receiver for its port with the /Callback path, which
                // becomes part of the redirect address sent to the sign-in page.
                receiver = new LocalServerReceiver.Builder()
                        .setPort(port)
                        .setCallbackPath("/Callback")
                        .build();

                Credential cred = authorizeWithReceiver(flow);
                setAuthDeclined(false);
                logger.info("Authorization completed successfully on port: {}", port);
                return cred;

            } catch (IOException e) {
                lastException = e;
                // A port clash shows up as a BindException (thrown as it is, or as the cause); any
                // other failure is logged and rethrown, so no further port is tried.
                if (e.getCause() instanceof BindException) {
                    logger.warn("Port {} is in use, trying next port", port);
                } else {
                    logger.warn("Authorization failed on port {}: {}", port, e.getMessage());
                }
                stopReceiver();
                // A bind failure, thrown directly or as the cause, moves on to the next port;
                // every other failure, including a declined sign-in, ends the search and is
                // rethrown.
                if (!(e instanceof BindException || e.getCause() instanceof BindException)) throw e;
            }
        }

        // ثانياً: محاولة منافذ عشوائية في النطاق 8000-8999
        Random random = new Random();
        for (int i = 0; i < MAX_RANDOM_PORT_ATTEMPTS; i++) {
            // nextInt(1000) yields 0 to 999, so ports range over 8000 to 8999 inclusive and may
            // repeat one already tried, including the fixed ones.
            int randomPort = 8000 + random.nextInt(1000);

            try {
                logger.info("Attempting authorization on random port: {}", randomPort);

                receiver = new LocalServerReceiver.Builder()
                        .setPort(randomPort)
                        .setCallbackPath("/Callback")
                        .build();

                Credential cred = authorizeWithReceiver(flow);
                setAuthDeclined(false);
                logger.info("Authorization completed successfully on random port: {}", randomPort);
                return cred;

            } catch (IOException e) {
                lastException = e;
                if (e.getCause() instanceof BindException) {
                    logger.warn("Random port {} is in use, trying another port", randomPort);
                } else {
                    logger.warn("Authorization failed on random port {}: {}", randomPort, e.getMessage());
                }
                stopReceiver();
                if (!(e instanceof BindException || e.getCause() instanceof BindException)) throw e;
            }
        }

        // إذا فشلت جميع المحاولات
        logger.error("All port attempts failed");
        // Reached only after every attempt failed with a bind error; when the last error wrapped a
        // BindException it is replaced by a message telling the user to free the fixed ports,
        // otherwise it is rethrown as is.
        if (lastException != null && lastException.getCause() instanceof BindException) {
            throw new IOException("فشل في العثور على منفذ متاح للمصادقة. " +
                    "يرجى إغلاق التطبيقات التي تستخدم المنافذ 8888-8895 أو إعادة تشغيل التطبيق.",
                    lastException);
        }

        throw lastException != null ? lastException : new IOException("فشلت المصادقة لسبب غير معروف");
    }

    /**
     * مصادقة مع LocalServerReceiver المحدد
     */
    private Credential authorizeWithReceiver(GoogleAuthorizationCodeFlow flow) throws IOException {
        try {
            // The overridden onAuthorization only calls super, so authorization behaves exactly
            // like the library default.
            // With the stand-in, the program opens the sign-in page itself: the page redirects at
            // once to the receiver's callback, and the connection follows that redirect.
            return new AuthorizationCodeInstalledApp(flow, receiver, serverUrl().isEmpty()
                    ? new AuthorizationCodeInstalledApp.DefaultBrowser() : url -> new java.net.URL(url).openStream().close()) {
                @Override
                protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
                    super.onAuthorization(authorizationUrl);
                }
            }.authorize("user");
        } catch (IOException e) {
            // A decline is detected by matching the message text. It is recorded in settings and
            // turned into an IOException with the message "AUTH_DECLINED", so callers can check
            // for that exact text. The new exception has no BindException cause, so the port loops
            // stop and rethrow it.
            if (e.getMessage() != null && e.getMessage().contains("(access_denied)")) {
                setAuthDeclined(true);
                logger.info("User declined authentication");
                throw new IOException("AUTH_DECLINED");
            }
            throw e;
        }
    }

    /**
     * إيقاف الخادم المحلي
     */
    private void stopReceiver() {
        // The receiver is null before the first attempt; a failure to stop is only logged, so the
        // port loops keep going.
        if (receiver != null) {
            try {
                receiver.stop();
                logger.info("Local server receiver stopped");
            } catch (Exception e) {
                logger.warn("Failed to stop local server receiver: {}", e.getMessage());
            }
        }
    }
    
    /**
     * التحقق من حالة المصادقة (مع فحص صلاحية الـ Token الحقيقي)
     */
    public boolean isAuthenticated() {
        // Token presence alone isn't trusted: a live Drive call must also succeed. Any exception,
        // a network error included, clears the saved Drive settings and returns false.
        try {
            if (credential == null) return false;
            
            // 1. فحص وجود الـ Tokens كأول خطوة
            boolean hasTokens = credential.getAccessToken() != null || credential.getRefreshToken() != null;
            if (!hasTokens) return false;

            // 2. القيام بعملية جلب بسيطة من Google Drive للتأكد من أن الـ Token مازال يعمل
            driveService.about().get().setFields("user").execute();
            
            return true;
        } catch (Exception e) {
            logger.warn("Authentication check failed: {}", e.getMessage());
            // إذا فشل التحقق، قم بمسح البيانات المحفوظة لضمان أن المستخدم لا يعتقد أنه متصل
            AppSettings.clearGoogleDriveCredentials();
            return false;
        }
    }
    
    /**
     * الحصول على بريد المستخدم المصادق عليه
     */
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * التحقق من وجود بيانات اعتماد مخزنة
     */
    public static boolean hasStoredCredentials() {
        // Both the token file written by FileDataStoreFactory, which names its credential store
        // StoredCredential, and the authenticated flag in settings must be present; either alone
        // gives false.
        try {
            Path credentialsDir = AppPaths.APP_BASE_DIR.resolve("google_credentials");
            Path storedCredentials = credentialsDir.resolve("StoredCredential");

            // التحقق من وجود ملف بيانات الاعتماد المخزنة
            return Files.exists(storedCredentials) && AppSettings.isGoogleDriveAuthenticated();

        } catch (Exception e) {
            logger.warn("Error checking stored credentials: {}", e.getMessage());
            return false;
        }
    }

    /**
     * مسح بيانات الاعتماد المخزنة
     */
    public static void clearStoredCredentials() {
        try {
            Path credentialsDir = AppPaths.APP_BASE_DIR.resolve("google_credentials");
            
            // Files.walk descends into subfolders, but only regular files are deleted and the
            // directories stay; a file that can't be deleted is logged and skipped, and the method
            // never throws.
            if (Files.exists(credentialsDir)) {
                // حذف جميع الملفات في مجلد بيانات الاعتماد
                Files.walk(credentialsDir)
                        .filter(Files::isRegularFile)
                        .forEach(file -> {
                            try {
                                Files.delete(file);
                                logger.info("Deleted credential file: {}", file);
                            } catch (IOException e) {
                                logger.warn("Failed to delete credential file: {}", file, e);
                            }
                        });
            }
            
            // مسح الإعدادات
            AppSettings.clearGoogleDriveCredentials();
            
            logger.info("Google Drive credentials cleared successfully");
            
        } catch (Exception e) {
            logger.error("Error clearing stored credentials", e);
        }
    }

    /**
     * التحقق مما إذا كان المستخدم قد رفض المصادقة سابقاً
     */
    public static boolean isAuthDeclined() {
        // Defaults to false when the user has never been asked.
        return AppSettings.getBoolean(AUTH_DECLINED_KEY, false);
    }

    /**
     * تعيين حالة رفض المصادقة
     */
    public static void setAuthDeclined(boolean declined) {
        AppSettings.setBoolean(AUTH_DECLINED_KEY, declined);
    }
    
    /**
     * البحث عن مجلد التطبيق أو إنشاؤه
     */
    public String findOrCreateAppFolder() throws IOException {
        logger.info("Looking for app folder: {}", FOLDER_NAME);
        
        // البحث عن المجلد
        FileList result = driveService.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and name='" + FOLDER_NAME + "' and trashed=false")
                .setFields("files(id, name)")
                .execute();
        
        List<File> files = result.getFiles();

        // No parent is set on creation, so a new folder lands in the Drive root; when several
        // folders match, the first one returned is used.
        if (files.isEmpty()) {
            logger.info("Folder not found, creating new folder: {}", FOLDER_NAME);
            
            // إنشاء المجلد
            File fileMetadata = new File();
            fileMetadata.setName(FOLDER_NAME);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            
            File folder = driveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            
            logger.info("Folder created with ID: {}", folder.getId());
            return folder.getId();
        } else {
            String folderId = files.get(0).getId();
            logger.info("Folder found with ID: {}", folderId);
            return folderId;
        }
    }
    
    /**
     * سرد ملفات النسخ الاحتياطي
     */
    public List<File> listBackupFiles(String folderId) throws IOException {
        logger.info("Listing backup files in folder: {}", folderId);
        
        // A single request with page size 100, newest first, so the result holds at most the 100
        // most recent files in the folder.
        FileList result = driveService.files().list()
                .setQ("'" + folderId + "' in parents and trashed = false")
                .setOrderBy("createdTime desc")
                .setPageSize(100)
                .setFields("files(id, name, createdTime, size, modifiedTime)")
                .execute();
        
        List<File> files = result.getFiles();
        logger.info("Found {} backup files", files.size());
        
        return files;
    }
    
    /**
     * رفع ملف إلى Google Drive
     */
    public File uploadFile(java.io.File file, String folderId) throws IOException {
        logger.info("Uploading file: {} to folder: {}", file.getName(), folderId);

        // Checked before building any request, so a missing local file fails without a network
        // call.
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        }
        
        File fileMetadata = new File();
        fileMetadata.setName(file.getName());
        // The upload gets a single parent, the backup folder, and keeps its local file name.
        fileMetadata.setParents(Collections.singletonList(folderId));
        
        // Uploaded as generic binary data, so Drive stores the ZIP unchanged and doesn't convert
        // it.
        FileContent mediaContent = new FileContent("application/octet-stream", file);
        
        // Requests exactly the fields GoogleDriveBackupService reads to build its BackupResult.
        File uploadedFile = driveService.files().create(fileMetadata, mediaContent)
                .setFields("id, name, parents, createdTime, size")
                .execute();
        
        logger.info("File uploaded successfully. ID: {}", uploadedFile.getId());
        return uploadedFile;
    }
    
    /**
     * تحميل ملف من Google Drive
     */
    public void downloadFile(String fileId, OutputStream outputStream) throws IOException {
        logger.info("Downloading file with ID: {}", fileId);
        
        // Streams the file's content into the caller's stream without closing it; the caller owns
        // and closes the stream.
        driveService.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);
        
        logger.info("File downloaded successfully");
    }
    
    /**
     * حذف ملف من Google Drive
     */
    public void deleteFile(String fileId) throws IOException {
        logger.info("Deleting file with ID: {}", fileId);
        
        // Drive's delete removes the file permanently rather than moving it to the trash.
        driveService.files().delete(fileId).execute();
        
        logger.info("File deleted successfully");
    }
    
    /**
     * الحصول على مساحة التخزين المستخدمة
     */
    public Long[] getStorageInfo() throws IOException {
        About about = driveService.about().get()
                .setFields("storageQuota")
                .execute();
        
        com.google.api.services.drive.model.About.StorageQuota quota = about.getStorageQuota();
        if (quota != null) {
            // Returns usage then limit, in bytes; null when Drive sends no quota, which the backup
            // service unboxes without a check.
            return new Long[]{quota.getUsage(), quota.getLimit()};
        }
        return null;
    }
}
