package com.example.demo;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DistributionRuntimeInfo;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    @FXML
    private Button saveButton;

    @FXML
    private Button bundledJavaInfoButton;

    @FXML
    private void handleOpenLicenseManagement() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/licensing/license-renewal.fxml"));
            Parent root = loader.load();

            Stage licenseStage = new Stage();
            licenseStage.setTitle("إدارة الترخيص - AlMohamy");
            licenseStage.setResizable(true);
            licenseStage.setMinWidth(520); // تحديد الحد الأدنى للعرض
            licenseStage.setMinHeight(680); // تحديد الحد الأدنى للارتفاع
            licenseStage.setWidth(580); // العرض الافتراضي
            licenseStage.setHeight(720); // الارتفاع الافتراضي
            
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            // تطبيق الثيم الحالي
            ThemeManager.applyTheme(scene);

            licenseStage.setScene(scene);

            // جعل النافذة modal
            licenseStage.initModality(Modality.APPLICATION_MODAL);
            // Owner comes from saveButton's scene, so this handler assumes the settings view is
            // already shown. A null scene here throws a NullPointerException, which the
            // IOException catch does not handle.
            licenseStage.initOwner(saveButton.getScene().getWindow());
            licenseStage.centerOnScreen();

            // Blocks until the license window closes, so the status refresh below sees whatever
            // the renewal screen changed.
            licenseStage.showAndWait();

            // تحديث حالة الترخيص بعد إغلاق النافذة
            updateLicenseStatusDisplay();

        } catch (IOException e) {
            logger.error("Error opening license management: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة إدارة الترخيص: " + e.getMessage());
        }
    }

    /**
     * فتح رابط شراء واتساب
     */
    @FXML
    private void handleWhatsAppPurchase() {
        String whatsappUrl = "https://chat.example/10000000000";
        openExternalURL(whatsappUrl);
    }

    /**
     * فتح موقع الشراء
     */
    @FXML
    private void handleWebsitePurchase() {
        String websiteUrl = "https://shop.example/";
        openExternalURL(websiteUrl);
    }

    /**
     * فتح رابط خارجي في المتصفح
     */
    private void openExternalURL(String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // Fallback when java.awt.Desktop is unavailable. It relies on the Windows "cmd /c
                // start" command, so on other systems it fails and lands in the catch below.
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", url});
            }
        } catch (Exception e) {
            logger.error("Error opening URL: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح الرابط: " + url);
        }
    }

    /**
     * عرض معلومات النظام - معلومات Java وبيئة التشغيل
     */
    @FXML
    private void handleShowSystemInfo() {
        // ── معلومات Java ──
        String javaVersion    = System.getProperty("java.version",     "غير معروف");
        String javaVendor     = System.getProperty("java.vendor",      "غير معروف");
        String javaHome       = System.getProperty("java.home",        "غير معروف");
        String javafxVersion  = System.getProperty("javafx.version",   "غير معروف");
        String osName         = System.getProperty("os.name",          "غير معروف");
        String osArch         = System.getProperty("os.arch",          "غير معروف");
        String osVersion      = System.getProperty("os.version",       "غير معروف");
        String userDir        = System.getProperty("user.dir",         "غير معروف");

        // ── فحص JRE المدمج ──
        Path   appDir          = Paths.get(userDir);
        Path   bundledJrePath  = appDir.resolve("jre");
        Path   targetJrePath   = appDir.resolve("target").resolve("AlMohamy").resolve("jre");
        
        // هل نحن داخل JRE المدمج الرسمي؟
        boolean isBundledJre = Files.isDirectory(bundledJrePath) && 
                               javaHome.replace("\\", "/").toLowerCase().contains(appDir.toString().replace("\\", "/").toLowerCase());
                               
        // هل يتوفر JRE مدمج في وضع التطوير (IDE)؟
        boolean hasTargetJre   = Files.isDirectory(targetJrePath);

        // ── بناء النص ──
        StringBuilder sb = new StringBuilder();
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("   حول البرنامج - AlMohamy Pro\n");
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        sb.append("📋 معلومات التطبيق:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  الاسم: ").append("AlMohamy").append("\n");
        sb.append("  الإصدار: ").append("4.8.8.0").append("\n");
        sb.append("  الحقوق: Sample Works Ltd\n\n");

        sb.append("☕ بيئة Java:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  إصدار Java: ").append(javaVersion).append("\n");
        sb.append("  الموزع: ").append(javaVendor).append("\n");
        sb.append("  مسار Java Home: ").append(javaHome).append("\n");
        
        // عرض حالة JRE المدمج بذكاء بناءً على حالة التطبيق
        if (isBundledJre) {
            sb.append("  نوع JRE: ✅ JRE مدمج (Bundled OpenJDK JRE)\n");
            sb.append("  الحالة: 🚀 مستقل تماماً عن جافا النظام (يعمل على أجهزة العملاء بدون تثبيت جافا)\n");
        } else if (hasTargetJre) {
            sb.append("  نوع JRE: \u2139 وضع التطوير (IDE Developer Mode)\n");
            sb.append("  الحالة: \u2699 الجافا الحالية هي جافا المطور (IDE).\n");
            sb.append("  ✅ تم التحقق من JRE المدمج المولد بنجاح في: target/AlMohamy/jre\n");
            sb.append("  🚀 عند تسليم مجلد target/AlMohamy للعملاء، يعمل البرنامج عبر jre/bin/javaw.exe (الموقّع من Oracle) مع AlMohamy.jar — بدون جافا النظام ودون تحذيرات الحماية من Windows.\n");
        } else {
            sb.append("  نوع JRE: \u26a0 JRE النظام (قم بتشغيل mvn clean package لإنشاء JRE المدمج)\n");
        }
        
        sb.append("  إصدار JavaFX: ").append(javafxVersion).append("\n\n");

        sb.append("💻 نظام التشغيل:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  النظام: ").append(osName).append(" (").append(osArch).append(")\n");
        sb.append("  إصدار النظام: ").append(osVersion).append("\n");
        sb.append("  مجلد العمل: ").append(userDir).append("\n\n");

        // ── قائمة المكتبات ──
        sb.append("📦 مكتبات Java (lib/):\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        Path libDir = appDir.resolve("lib");
        if (Files.isDirectory(libDir)) {
            try {
                // Only files ending in ".jar" are listed. Sorting orders by path, so names appear
                // alphabetically and the count matches the lines printed.
                List<Path> jarFiles = Files.list(libDir)
                        .filter(p -> p.toString().endsWith(".jar"))
                        .sorted()
                        .collect(Collectors.toList());
                
                sb.append("  عدد المكتبات: ").append(jarFiles.size()).append("\n");

                for (Path jar : jarFiles) {
                    // عرض حجم الملف
                    long sizeKB = 0;
                    // A file whose size cannot be read keeps 0 and is still listed without a size.
                    // Integer division means files under 1024 bytes also show no size. For
                    // example, 2,500,000 bytes shows as "2,441 KB".
                    try { sizeKB = Files.size(jar) / 1024; } catch (Exception ignored) {}
                    sb.append("  • ").append(jar.getFileName().toString());
                    if (sizeKB > 0) sb.append(" (").append(String.format("%,d", sizeKB)).append(" KB)");
                    sb.append("\n");
                }
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة المكتبات: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 مجلد lib/ غير موجود (وضع التطوير)\n");
            // محاولة جلب المكتبات من classpath
            String classpath = System.getProperty("java.class.path", "");
            if (!classpath.isEmpty()) {
                // Entries are split on the platform separator (';' on Windows, ':' elsewhere), and
                // only each entry's last path element is shown.
                String[] entries = classpath.split(File.pathSeparator);
                sb.append("  عدد عناصر Classpath: ").append(entries.length).append("\n");
                for (String entry : entries) {
                    Path p = Paths.get(entry);
                    sb.append("  • ").append(p.getFileName().toString()).append("\n");
                }
            }
        }
        sb.append("\n");

        // ── ملفات الإعداد conf/ ──
        sb.append("🔐 ملفات التكوين (conf/):\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        Path confDir = appDir.resolve("conf");
        if (Files.isDirectory(confDir)) {
            try {
                // Lists every entry in conf/, directories included. The size rule is the same as
                // for lib/: unknown or sub-kilobyte sizes are omitted.
                Files.list(confDir)
                     .sorted()
                     .forEach(f -> {
                         long fileSizeKB = 0;
                         try { fileSizeKB = Files.size(f) / 1024; } catch (Exception ignored) {}
                         sb.append("  • ").append(f.getFileName().toString());
                         if (fileSizeKB > 0) sb.append(" (").append(String.format("%,d", fileSizeKB)).append(" KB)");
                         sb.append("\n");
                     });
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة التكوين: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 مجلد conf/ غير موجود\n");
        }
        sb.append("\n");

        // ── محتويات JRE المدمج ──
        sb.append("🔧 محتويات JRE المدمج:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        if (Files.isDirectory(bundledJrePath)) {
            try {
                // Only the top level of the bundled jre is listed, with a folder or file marker
                // per entry.
                Files.list(bundledJrePath)
                        .sorted()
                        .forEach(f -> {
                            String type = Files.isDirectory(f) ? "📁" : "📄";
                            sb.append("  ").append(type).append(" ").append(f.getFileName().toString()).append("\n");
                        });
                // عرض ملف release إن وُجد
                Path releaseFile = bundledJrePath.resolve("release");
                if (Files.exists(releaseFile)) {
                    sb.append("\n  محتوى ملف release:\n");
                    try {
                        // The release file is copied line by line, indented. A read failure is
                        // silently skipped, so the listing above still shows.
                        Files.readAllLines(releaseFile).forEach(line ->
                            sb.append("    ").append(line).append("\n")
                        );
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة JRE: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 JRE مدمج غير موجود (يستخدم JRE النظام)\n");
        }

        // ── عرض في الـ Dialog ──
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("حول البرنامج - AlMohamy v4.8.8.0");
        dialog.setHeaderText("معلومات النظام ومصادر Java");

        // The whole report is built before the dialog exists, so the text is fixed at the moment
        // the handler runs.
        TextArea textArea = new TextArea(sb.toString());
        textArea.setEditable(false);
        // Wrapping is off to keep the box-drawing rules and aligned columns intact in the
        // monospace font.
        textArea.setWrapText(false);
        textArea.setPrefSize(700, 550);
        textArea.setStyle("-fx-font-family: 'Courier New', 'Consolas', monospace; -fx-font-size: 13px;");

        // زر نسخ وأزرار النافذة
        ButtonType copyButtonType  = new ButtonType("📋 نسخ", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق",   ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        // The filter runs before the dialog's own button handling. This lets the copy button act
        // on the built text without going through the normal button result.
        Button copyBtn = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        copyBtn.addEventFilter(ActionEvent.ACTION, event -> {
            _lambda$handleShowSystemInfo$46(sb, copyBtn, event);
        });

        dialog.getDialogPane().setContent(textArea);
        // Orientation is set on the dialog pane's scene so the Arabic labels read right to left.
        // The text area inherits this setting.
        dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.setResizable(true);
        // تطبيق الثيم الحالي
        if (saveButton != null && saveButton.getScene() != null) {
            ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        }
        dialog.showAndWait();
    }

    /**
     * فحص البيئة المضمّنة في ملف التطبيق الحالي.
     */
    @FXML
    private void handleShowBundledJavaInfo() {
        // The label is saved before it is changed, so both outcomes below can restore it. It stays
        // null when the button was not injected.
        String originalButtonText = bundledJavaInfoButton == null ? null : bundledJavaInfoButton.getText();
        if (bundledJavaInfoButton != null) {
            // Disabling the button prevents a second inspection from starting while one is still
            // running.
            bundledJavaInfoButton.setDisable(true);
            bundledJavaInfoButton.setText("جارٍ التحقق...");
        }

        // The inspection runs off the UI thread through BackgroundTask. Both callbacks re-enable
        // the button and restore its label, so success and error leave the button usable again.
        BackgroundTask.of(DistributionRuntimeInfo::inspectCurrentDistribution)
                .named("فحص بيئة Java المضمّنة")
                .onSuccess(runtimeInfo -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalButtonText);
                    }
                    // The button is restored before the dialog opens, so it is already usable once
                    // the dialog closes.
                    showBundledJavaInfoDialog(runtimeInfo);
                })
                .onError(error -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalButtonText);
                    }
                    // Errors from the inspection go to the shared unexpected-error dialog, not to
                    // an alert in this controller.
                    ErrorDialog.showUnexpected(error);
                })
                .run();
    }

}
