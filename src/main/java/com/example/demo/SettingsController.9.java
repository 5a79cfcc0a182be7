package com.example.demo;
import com.example.demo.licensing.License;
import com.example.demo.licensing.TrialManager;
import com.example.demo.utilities.DesktopShortcutManager;
import com.example.demo.utilities.DistributionRuntimeInfo;
import com.example.demo.utilities.ThemeManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SettingsController {
    @FXML private TextField editCaseTypeField;

    @FXML private TextField editClassificationField;

    @FXML
    private ToggleButton themeToggle;

    @FXML private Label desktopShortcutStatusLabel;

    private String selectedCaseTypeForEdit = null;
    private String selectedClassificationForEdit = null;
    /**
     * The dialog blocks until closed. The report is built once, up front, so the displayed text
     * and the copied text are the same snapshot.
     */
    private void showBundledJavaInfoDialog(DistributionRuntimeInfo.Snapshot runtimeInfo) {
        String report = formatDistributionRuntimeReport(runtimeInfo);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("بيئة Java المضمّنة");
        dialog.setHeaderText("مصدر Java والمكتبات التي تعتمد عليها النسخة");
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("runtime-info-dialog");

        Label statusLabel = new Label(runtimeInfo.ready()
                ? "✓ النسخة المكتملة متاحة داخل مجلد AlMohamy"
                : "! بعض ملفات النسخة الموزعة غير موجودة");
        statusLabel.getStyleClass().addAll(
                "runtime-info-status",
                runtimeInfo.ready() ? "runtime-info-status-ready" : "runtime-info-status-missing");
        statusLabel.setWrapText(true);

        Label explanationLabel = new Label("لا يحتاج جهاز المستخدم إلى ملفات Java المصدرية (.java). التشغيل يعتمد على JRE المضمّن وملفات JAR الموجودة داخل مجلد AlMohamy.");
        explanationLabel.getStyleClass().add("runtime-info-explanation");
        explanationLabel.setWrapText(true);

        TextArea reportArea = new TextArea(report);
        reportArea.setEditable(false);
        // With wrapping off, long paths and aligned file lists stay on one line each. Horizontal
        // scrolling handles their width.
        reportArea.setWrapText(false);
        reportArea.setPrefColumnCount(84);
        reportArea.setPrefRowCount(24);
        reportArea.getStyleClass().add("runtime-info-text");

        VBox content = new VBox(12, statusLabel, explanationLabel, reportArea);
        content.getStyleClass().add("runtime-info-content");
        VBox.setVgrow(reportArea, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        // LEFT places the copy button apart from the close button in the bar. Only CANCEL_CLOSE
        // ends the dialog, because the copy action is consumed.
        ButtonType copyButtonType = new ButtonType("نسخ التفاصيل", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        Button copyButton = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        // Consuming the action keeps the dialog open after copying.
        copyButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            ClipboardContent clipboardContent = new ClipboardContent();
            // The same report string shown in the text area is copied, so the clipboard always
            // matches what the user sees.
            clipboardContent.putString(report);
            Clipboard.getSystemClipboard().setContent(clipboardContent);
            // The new label stays after later clicks. Each click copies again but gives no further
            // visible change.
            copyButton.setText("تم النسخ");
        });

        // Set on the scene, the orientation also mirrors the button bar and report area, so the
        // Arabic labels read right to left. The theme is applied after this, so it styles the
        // final layout.
        dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        dialog.showAndWait();
    }

    private String formatDistributionRuntimeReport(DistributionRuntimeInfo.Snapshot runtimeInfo) {
        StringBuilder report = new StringBuilder();
        report.append("بيئة Java والمكتبات المضمّنة في AlMohamy\n");
        report.append("================================================\n\n");
        report.append("حالة الحزمة: ")
                .append(runtimeInfo.ready() ? "مكتملة وجاهزة للتشغيل" : "تحتاج إلى إعادة بناء عبر mvn clean package")
                .append("\n");
        report.append("مجلد AlMohamy: ").append(runtimeInfo.distributionRoot()).append("\n");
        report.append("مجلد التشغيل الحالي: ").append(runtimeInfo.workingDirectory()).append("\n\n");

        report.append("مصدر Java المستخدم عند التشغيل\n");
        report.append("------------------------------------------------\n");
        report.append("JRE المضمّن: ").append(runtimeInfo.runtimeDirectory()).append("\n");
        // Whether the file exists is checked here, at report time, so the mark reflects the disk
        // at the moment the dialog opens.
        report.append("مشغّل Java بدون نافذة: ").append(runtimeInfo.runtimeLauncher())
                .append(Files.isRegularFile(runtimeInfo.runtimeLauncher()) ? " (موجود)" : " (غير موجود)").append("\n");
        report.append("Java النشط الآن: ").append(runtimeInfo.activeJavaVersion())
                .append(" — ").append(runtimeInfo.activeJavaVendor()).append("\n");
        report.append("Java المضمّن: ").append(runtimeInfo.bundledJavaVersion())
                .append(" — ").append(runtimeInfo.bundledJavaVendor()).append("\n");
        report.append("هل التشغيل الحالي يستخدم JRE المضمّن؟ ")
                .append(runtimeInfo.bundledRuntimeActive() ? "نعم" : "لا، هذا وضع التطوير أو تشغيل خارجي")
                .append("\n\n");

        report.append("ملف التطبيق\n");
        report.append("------------------------------------------------\n");
        report.append(runtimeInfo.applicationJar()).append(" — ")
                .append(Files.isRegularFile(runtimeInfo.applicationJar()) ? "موجود" : "غير موجود").append("\n\n");

        appendFileList(report, "المكتبات التابعة (lib)", runtimeInfo.librariesDirectory(), runtimeInfo.libraries());
        report.append("\n");
        appendFileList(report, "ملفات التكوين والترخيص (conf)", runtimeInfo.configurationDirectory(), runtimeInfo.configurationFiles());
        return report.toString();
    }

    /**
     * The header and count are written even when the list is empty, so an empty folder shows as
     * "0" with no entries below it.
     */
    private void appendFileList(StringBuilder report, String title, Path directory,
                                List<DistributionRuntimeInfo.FileEntry> files) {
        report.append(title).append("\n");
        report.append("------------------------------------------------\n");
        report.append("المسار: ").append(directory).append("\n");
        report.append("العدد: ").append(files.size()).append("\n");
        for (DistributionRuntimeInfo.FileEntry file : files) {
            report.append("• ").append(file.name()).append(" (")
                    .append(formatFileSize(file.sizeBytes()))
                    .append(")\n");
        }
    }

    /**
     * Binary units, one decimal, with Locale.ROOT so the separator is always a dot. For example,
     * 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". Values under 1024, including 0, print as
     * whole bytes.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // The long multiply keeps the threshold exact at 1048576.
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    // ════════════════════════════════════════════════════════════
    //  DESKTOP SHORTCUT
    // ════════════════════════════════════════════════════════════

    private void setupDesktopShortcutSection() {
        // The label may be null when the loaded layout does not include this section, so the check
        // turns into a no-op.
        if (desktopShortcutStatusLabel == null) return;
        boolean present = DesktopShortcutManager.isShortcutPresent();
        if (present) {
            desktopShortcutStatusLabel.setText("أيقونة البرنامج موجودة على سطح المكتب ✓");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a;");
        } else {
            desktopShortcutStatusLabel.setText("لم يتم العثور على اختصار لسطح المكتب بعد");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #64748b;");
        }
    }

    @FXML private Button createDesktopShortcutBtn;

    @FXML
    private void handleCreateDesktopShortcut() {
        // The button is disabled before the thread starts, so a fast double click cannot launch a
        // second worker.
        if (createDesktopShortcutBtn != null) createDesktopShortcutBtn.setDisable(true);
        if (desktopShortcutStatusLabel != null) {
            desktopShortcutStatusLabel.setText("جارٍ إنشاء الأيقونة...");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #0284c7;");
        }
        // Creating the shortcut can block on file-system or shell work, so it runs off the FX
        // thread. The button stays disabled until the result comes back through runLater, which
        // stops two creations from overlapping.
        Thread shortcutThread = new Thread(() -> {
            boolean success = DesktopShortcutManager.createDesktopShortcut();
            // Labels may only be touched on the FX application thread, so both the success and
            // failure updates are posted back there.
            Platform.runLater(() -> {
                if (createDesktopShortcutBtn != null) createDesktopShortcutBtn.setDisable(false);
                if (desktopShortcutStatusLabel != null) {
                    if (success) {
                        desktopShortcutStatusLabel.setText("تم إنشاء أيقونة سطح المكتب بنجاح ✅");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                    } else {
                        desktopShortcutStatusLabel.setText("تعذر إنشاء الأيقونة تلقائياً، يرجى المحاولة كمسؤول ⚠️");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #dc2626;");
                    }
                }
            });
        }, "Settings-CreateDesktopShortcut-Thread");
        // As a daemon, an unfinished shortcut thread never keeps the JVM alive after the window
        // closes.
        shortcutThread.setDaemon(true);
        shortcutThread.start();
    }

    /**
     * This holder starts with a placeholder device ID and NO_TRIAL_STARTED, so any reader sees a
     * defined state before its fields are filled in.
     */
    private static class LicenseStatusInfo {
        String deviceId = "جارٍ توليد معرف الجهاز...";
        License license;
        boolean isLicensed;
        TrialManager.TrialState trialState = TrialManager.TrialState.NO_TRIAL_STARTED;
        long[] timeDetails;
        long secondsLeft;
        boolean testMode;
    }
}
