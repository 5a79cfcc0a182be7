/*
 * Lets the user pick a legal document template, fill it with data from a lawsuit, its client and a
 * litigation stage, edit it as HTML, preview it and export it to PDF or Word. showDialog creates
 * the controller, sets the domain objects and a new DAO, calls buildUI and blocks until the window
 * closes. Choosing a template fills the editor on a background task and then enables the editor
 * and the preview and export buttons. Each export reads the editor's current HTML, writes the file
 * on a background task, then returns to the JavaFX thread to report the result and offer to open
 * the file or its folder. The preview window highlights unfilled blanks and placeholders and can
 * print.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.LegalDocumentGenerator;

import java.awt.Desktop;
import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * نافذة صياغة وتصدير المستندات القانونية إلى PDF و Word
 */
public class DocumentGeneratorDialogController {
    private static final Logger logger = LoggerFactory.getLogger(DocumentGeneratorDialogController.class);

    /**
     * Built by buildUI and used as the scene root, so buildUI must run before the Scene is created
     * in showDialog.
     */
    private VBox rootNode;
    /**
     * Parent for the help and preview windows, and closed by the close button; it is set in
     * showDialog before buildUI runs.
     */
    private Stage dialogStage;

    /**
     * The lawsuit, client and stage come straight from showDialog's arguments and are passed as
     * they are, including null, to the placeholder map builder. The client also decides the export
     * file name prefix.
     */
    private Lawsuit lawsuit;
    private Client client;
    private LitigationStage stage;
    /**
     * A new DAO is created for each dialog in showDialog and is used only when the placeholder map
     * is built.
     */
    private LegalDAO legalDAO;

    /**
     * Its value selects the template to load, and its display name becomes the export file prefix
     * and the preview title.
     */
    private ComboBox<LegalDocumentGenerator.DocumentTemplate> templateCombo;
    private HTMLEditor htmlEditor;
    private Label statusLabel;
    /**
     * The editor and the preview and export buttons start disabled. They are enabled only after a
     * template has loaded successfully, so an export or preview cannot read an empty editor before
     * that.
     */
    private Button exportPdfBtn;
    private Button exportDocxBtn;
    private Button previewBtn;

    /**
     * يفتح نافذة صياغة المستندات ويعرض رسالة خطأ عند الفشل
     */
    public static void showDialog(Stage owner, Lawsuit lawsuit, Client client, LitigationStage stage) {
        // Any failure while building or showing the dialog goes to the outer catch, which logs it
        // and shows an error alert with the exception message in place of the dialog.
        try {
            DocumentGeneratorDialogController controller = new DocumentGeneratorDialogController();
            controller.lawsuit = lawsuit;
            controller.client = client;
            controller.stage = stage;
            controller.legalDAO = new LegalDAOImpl();

            Stage dialogStage = new Stage();
            // Window modality blocks input only to the owner window, and showAndWait below keeps
            // the caller waiting until this dialog closes.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(owner);
            dialogStage.setTitle("📄 معالج صياغة المستندات القانونية");
            dialogStage.setResizable(true);
            controller.dialogStage = dialogStage;

            // Build the interface
            controller.buildUI();

            // Opens at 950 by 720 pixels. The stylesheets are loaded in their own try, so a
            // missing resource is only logged as a warning and the dialog still opens with default
            // styling. For example, a null result from getResource makes toExternalForm throw, and
            // that exception lands in the inner catch.
            Scene scene = new Scene(controller.rootNode, 950, 720);
            try {
                scene.getStylesheets().addAll(
                    controller.getClass().getResource("css/app.css").toExternalForm(),
                    controller.getClass().getResource("css/domain/documents.css").toExternalForm()
                );
            } catch (Exception e) {
                logger.warn("Could not load stylesheets for DocumentGeneratorDialog: {}", e.getMessage());
            }
            dialogStage.setScene(scene);
            dialogStage.showAndWait();
        } catch (Exception e) {
            logger.error("Failed to show DocumentGeneratorDialog", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في فتح النافذة");
            alert.setHeaderText("حدث خطأ أثناء تشغيل معالج المستندات");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
        }
    }

    private void buildUI() {
        rootNode = new VBox();
        // Right-to-left orientation on the root is inherited by the header, toolbar and bottom
        // bar, which suits the Arabic labels.
        rootNode.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        rootNode.getStyleClass().add("main-border-pane");

        // 1. Header Bar
        VBox header = new VBox(5);
        header.getStyleClass().add("header-bar-unified");
        
        Label titleLabel = new Label("📄 صياغة وتوليد المستندات القانونية");
        titleLabel.setTextFill(Color.WHITE);
        titleLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        
        Label subtitleLabel = new Label("اختر نموذجاً قانونياً من القائمة، وقم بتخصيصه، ثم قم بتصديره إلى صيغة PDF أو Word.");
        subtitleLabel.setTextFill(Color.web("#cbd5e1"));
        subtitleLabel.setFont(Font.font("Segoe UI", FontWeight.NORMAL, 12));
        
        header.getChildren().addAll(titleLabel, subtitleLabel);

        // 2. Toolbar (Select template and placeholders button)
        HBox toolbar = new HBox(15);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.setPadding(new Insets(12, 20, 12, 20));
        // The inline style uses looked-up colors such as -bg-elevated, so its look depends on the
        // stylesheets loaded in showDialog.
        toolbar.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");

        Label selectLabel = new Label("نموذج المستند:");
        selectLabel.getStyleClass().add("field-label");
        
        templateCombo = new ComboBox<>();
        // Lists every template constant the generator defines. No value is preselected, so the
        // prompt text shows until the user chooses.
        templateCombo.getItems().addAll(LegalDocumentGenerator.DocumentTemplate.values());
        templateCombo.setPromptText("اختر نموذج مستند للبدء...");
        templateCombo.setPrefWidth(280);
        templateCombo.getStyleClass().add("combo-box-unified");
        
        Button placeholdersBtn = new Button("ℹ️ المتغيرات المدعومة");
        placeholdersBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: -primary-color; -fx-font-size: 13px; -fx-cursor: hand; -fx-underline: true; -fx-font-weight: bold;");
        placeholdersBtn.setOnAction(e -> showPlaceholdersHelp());

        toolbar.getChildren().addAll(placeholdersBtn, templateCombo, selectLabel);

        // 3. HTML Editor (the canvas)
        htmlEditor = new HTMLEditor();
        htmlEditor.setPrefHeight(500);
        VBox.setVgrow(htmlEditor, javafx.scene.layout.Priority.ALWAYS);
        htmlEditor.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        htmlEditor.getStyleClass().add("html-editor");
        // Stays disabled until onTemplateSelected has produced HTML, so the user cannot type into
        // an empty canvas.
        htmlEditor.setDisable(true);

        // 4. Bottom action bar
        BorderPane bottomBar = new BorderPane();
        bottomBar.getStyleClass().add("bottom-actions-bar");
        
        statusLabel = new Label("الرجاء اختيار نموذج مستند للبدء...");
        statusLabel.getStyleClass().add("status-text-unified");
        statusLabel.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setLeft(statusLabel);

        HBox actionButtons = new HBox(10);
        actionButtons.setAlignment(Pos.CENTER_RIGHT);
        
        exportPdfBtn = new Button("📄 تصدير كـ PDF");
        // The PDF button is colored inline with a hover swap, while the other buttons rely on CSS
        // classes.
        stylePrimaryButton(exportPdfBtn, "#1e3a8a", "#2563eb");
        exportPdfBtn.setDisable(true);
        exportPdfBtn.setOnAction(e -> onExportPDF());

        exportDocxBtn = new Button("📝 تصدير كـ Word");
        exportDocxBtn.getStyleClass().addAll("btn-unified", "btn-success-gradient");
        exportDocxBtn.setDisable(true);
        exportDocxBtn.setOnAction(e -> onExportDocx());

        previewBtn = new Button("👁️ معاينة المستند");
        previewBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
        previewBtn.setDisable(true);
        previewBtn.setOnAction(e -> onPreviewDocument());

        Button closeBtn = new Button("❌ إغلاق");
        styleSecondaryButton(closeBtn);
        // Closing the stage ends showAndWait in showDialog. Background tasks that are still
        // running are not cancelled here.
        closeBtn.setOnAction(e -> dialogStage.close());
        
        actionButtons.getChildren().addAll(closeBtn, previewBtn, exportDocxBtn, exportPdfBtn);
        bottomBar.setRight(actionButtons);

        // Assemble root
        rootNode.getChildren().addAll(header, toolbar, htmlEditor, bottomBar);

        // Wire combo action listener
        templateCombo.setOnAction(e -> onTemplateSelected());
    }

    /**
     * setStyle replaces the whole inline style, so each of the three strings repeats every
     * property and differs only in background color. For the PDF button, the mouse entering sets
     * #2563eb and the mouse leaving restores #1e3a8a.
     */
    private void stylePrimaryButton(Button btn, String baseColor, String hoverColor) {
        btn.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;",
            baseColor));
        btn.setOnMouseEntered(e -> btn.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;",
            hoverColor)));
        btn.setOnMouseExited(e -> btn.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;",
            baseColor)));
    }

    /**
     * Uses the same fixed-string swap as stylePrimaryButton, but with a light gray background and
     * border. Hover darkens the background to #e5e7eb and changes the border to #cbd5e1.
     */
    private void styleSecondaryButton(Button btn) {
        btn.setStyle("-fx-background-color: #f3f4f6; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #d1d5db; -fx-border-width: 1px;");
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: #e5e7eb; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #cbd5e1; -fx-border-width: 1px;"));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: #f3f4f6; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #d1d5db; -fx-border-width: 1px;"));
    }

    private void onTemplateSelected() {
        LegalDocumentGenerator.DocumentTemplate template = templateCombo.getValue();
        // A null value, for example when the selection is cleared, leaves the editor and buttons
        // unchanged.
        if (template == null) {
            return;
        }

        statusLabel.setText("جاري تحميل النموذج ومعالجة البيانات الحالية...");
        statusLabel.setTextFill(Color.web("#1e3a8a"));
        
        // Build placeholder map asynchronously
        CompletableFuture.runAsync(() -> {
            try {
                Map<String, String> placeholders = LegalDocumentGenerator.buildPlaceholderMap(lawsuit, client, stage, legalDAO);
                // Fills the chosen template's placeholders with the map's values. Keys that the
                // map cannot fill may stay in the HTML as ${KEY}, where the preview highlights
                // them.
                String html = LegalDocumentGenerator.getTemplateHTML(template, placeholders);
                
                Platform.runLater(() -> {
                    // Setting the HTML is queued as a further FX task, so it runs after this task
                    // has enabled the controls and set the success status.
                    Platform.runLater(() -> htmlEditor.setHtmlText(html));
                    htmlEditor.setDisable(false);
                    exportPdfBtn.setDisable(false);
                    exportDocxBtn.setDisable(false);
                    previewBtn.setDisable(false);
                    statusLabel.setText("تم تحميل النموذج بنجاح. يمكنك تعديل المحتوى في المحرر أدناه.");
                    statusLabel.setTextFill(Color.web("#10b981"));
                });
            } catch (Exception ex) {
                logger.error("Error loading template: ", ex);
                // On failure only the status label changes. Controls enabled by an earlier
                // successful load stay enabled and keep the old content.
                Platform.runLater(() -> {
                    statusLabel.setText("فشل في تحميل النموذج: " + ex.getMessage());
                    statusLabel.setTextFill(Color.web("#ef4444"));
                });
            }
        });
    }

    private void onExportPDF() {
        // Reads the editor's current HTML on the FX thread before the background task starts, so
        // the export includes the user's edits.
        String html = htmlEditor.getHtmlText();
        LegalDocumentGenerator.DocumentTemplate template = templateCombo.getValue();
        String prefix = template != null ? template.getDisplayName() : "مستند";
        
        // The dialog's own client wins over the lawsuit's client. With a template whose display
        // name is Name and a client named Ali, the prefix is Name_Ali. With no template and no
        // client, it is the generic word for document alone.
        if (client != null) {
            prefix += "_" + client.getName();
        } else if (lawsuit != null && lawsuit.getClient() != null) {
            prefix += "_" + lawsuit.getClient().getName();
        }

        statusLabel.setText("جاري إنشاء ملف PDF وتخزينه...");
        statusLabel.setTextFill(Color.web("#1e3a8a"));
        
        // A lambda can capture only a variable that is effectively final, and prefix is reassigned
        // above, so it is copied here.
        String finalPrefix = prefix;
        CompletableFuture.supplyAsync(() -> {
            try {
                return LegalDocumentGenerator.generatePDF(html, finalPrefix);
            } catch (Exception ex) {
                // Checked exceptions cannot leave a Supplier, so they are wrapped in a
                // RuntimeException. That unchecked exception makes the future complete
                // exceptionally.
                throw new RuntimeException(ex);
            }
        }).thenAccept(file -> Platform.runLater(() -> {
            statusLabel.setText("تم توليد ملف PDF بنجاح!");
            statusLabel.setTextFill(Color.web("#10b981"));
            showSuccessAndOpen(file);
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                logger.error("Failed to generate PDF: ", ex);
                // ex is normally a CompletionException wrapping the RuntimeException from the
                // supplier. Its cause's message is then the original exception's toString. For
                // example, an IOException with message "disk full" is shown as
                // "java.io.IOException: disk full".
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                statusLabel.setText("فشل توليد ملف PDF: " + msg);
                statusLabel.setTextFill(Color.web("#ef4444"));
                
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("خطأ في التصدير");
                alert.setHeaderText("فشل في توليد ملف PDF");
                alert.setContentText("حدث خطأ أثناء محاولة توليد المستند: " + msg);
                alert.showAndWait();
            });
            // exceptionally must return a value of the future's type, and null is returned because
            // nothing downstream uses it.
            return null;
        });
    }

    /**
     * Follows the same steps as onExportPDF: take a snapshot of the HTML, build the file name
     * prefix, write the file in the background, then report on the FX thread. The only difference
     * is that the generator's Word save method does the writing.
     */
    private void onExportDocx() {
        String html = htmlEditor.getHtmlText();
        LegalDocumentGenerator.DocumentTemplate template = templateCombo.getValue();
        String prefix = template != null ? template.getDisplayName() : "مستند";
        
        // Uses the same prefix rule as the PDF export: the dialog's client first, then the
        // lawsuit's client, otherwise no suffix.
        if (client != null) {
            prefix += "_" + client.getName();
        } else if (lawsuit != null && lawsuit.getClient() != null) {
            prefix += "_" + lawsuit.getClient().getName();
        }

        statusLabel.setText("جاري حفظ مستند Word...");
        statusLabel.setTextFill(Color.web("#1e3a8a"));
        
        String finalPrefix = prefix;
        CompletableFuture.supplyAsync(() -> {
            try {
                return LegalDocumentGenerator.saveAsDocx(html, finalPrefix);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).thenAccept(file -> Platform.runLater(() -> {
            statusLabel.setText("تم حفظ ملف Word بنجاح!");
            statusLabel.setTextFill(Color.web("#10b981"));
            showSuccessAndOpen(file);
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                logger.error("Failed to save Word document: ", ex);
                // The message is unwrapped the same way as in the PDF handler: the cause's message
                // when a cause exists, otherwise the exception's own message.
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                statusLabel.setText("فشل حفظ ملف Word: " + msg);
                statusLabel.setTextFill(Color.web("#ef4444"));
                
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("خطأ في التصدير");
                alert.setHeaderText("فشل في حفظ ملف Word");
                alert.setContentText("حدث خطأ أثناء محاولة حفظ المستند: " + msg);
                alert.showAndWait();
            });
            return null;
        });
    }

    /**
     * Called on the FX thread from an export's success branch, and blocks there until the user
     * picks a button.
     */
    private void showSuccessAndOpen(File file) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تم التصدير بنجاح");
        alert.setHeaderText("تم تصدير المستند بنجاح!");
        alert.setContentText("اسم الملف: " + file.getName() + "\n\nما الذي تود فعله الآن؟");

        ButtonType openFileBtn = new ButtonType("📄 فتح المستند");
        ButtonType openFolderBtn = new ButtonType("📂 فتح المجلد");
        // CANCEL_CLOSE data makes closing the alert window count as this button, so dismissing the
        // dialog does nothing further.
        ButtonType okBtn = new ButtonType("✔️ موافق", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(openFileBtn, openFolderBtn, okBtn);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            // The comparison is by reference against the ButtonType instances created above, which
            // is why they are local variables and not new instances.
            if (result.get() == openFileBtn) {
                try {
                    Desktop.getDesktop().open(file);
                } catch (Exception e) {
                    logger.error("Failed to open file: ", e);
                    showErrorAlert("فشل فتح الملف", "تعذر فتح الملف باستخدام البرنامج الافتراضي.");
                }
            } else if (result.get() == openFolderBtn) {
                try {
                    // Opens the directory that contains the exported file. If this fails, for
                    // example because the file has no parent directory, the error is logged and an
                    // alert is shown.
                    Desktop.getDesktop().open(file.getParentFile());
                } catch (Exception e) {
                    logger.error("Failed to open folder: ", e);
                    showErrorAlert("فشل فتح المجلد", "تعذر فتح المجلد.");
                }
            }
        }
    }

    /**
     * A blocking error alert with a fixed generic title. It is used only when opening the exported
     * file or its folder fails.
     */
    private void showErrorAlert(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("خطأ");
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void showPlaceholdersHelp() {
        Stage helpStage = new Stage();
        // Application modality blocks every window in the application, including the generator
        // dialog, until the help window is closed.
        helpStage.initModality(Modality.APPLICATION_MODAL);
        helpStage.initOwner(dialogStage);
        helpStage.setTitle("المتغيرات المدعومة للدمج التلقائي");
        helpStage.setResizable(true);

        VBox layout = new VBox(15);
        layout.setPadding(new Insets(20));
        layout.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        layout.setStyle("-fx-background-color: #ffffff;");

        Label titleLabel = new Label("ℹ️ المتغيرات التي يمكنك استخدامها داخل المستند:");
        titleLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
        titleLabel.setTextFill(Color.web("#1e3a8a"));

        TableView<Map.Entry<String, String>> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px;");

        TableColumn<Map.Entry<String, String>, String> keyCol = new TableColumn<>("المتغير (Placeholder)");
        // Shows each key wrapped as it must be typed in a template. A key CLIENT_NAME is shown as
        // ${CLIENT_NAME}, which is the same form the preview highlights when it is left unfilled.
        keyCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty("${" + data.getValue().getKey() + "}"));
        keyCol.setPrefWidth(200);

        TableColumn<Map.Entry<String, String>, String> descCol = new TableColumn<>("الوصف باللغة العربية");
        descCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue().getValue()));
        descCol.setPrefWidth(300);

        table.getColumns().addAll(keyCol, descCol);

        Map<String, String> descriptions = LegalDocumentGenerator.getPlaceholderDescriptions();
        // Each map entry becomes one row, in the map's own iteration order. The table is
        // read-only, built once per opening, and not linked to the current template.
        table.getItems().addAll(descriptions.entrySet());

        Button closeBtn = new Button("✔️ إغلاق");
        styleSecondaryButton(closeBtn);
        closeBtn.setOnAction(e -> helpStage.close());

        HBox btnBox = new HBox(closeBtn);
        btnBox.setAlignment(Pos.CENTER_RIGHT);

        layout.getChildren().addAll(titleLabel, table, btnBox);
        VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);

        Scene scene = new Scene(layout, 550, 450);
        helpStage.setScene(scene);
        helpStage.showAndWait();
    }

    private void onPreviewDocument() {
        // Previews the editor's current content, including unsaved edits, not the template as it
        // was first loaded.
        String html = htmlEditor.getHtmlText();
        LegalDocumentGenerator.DocumentTemplate template = templateCombo.getValue();
        String title = template != null ? template.getDisplayName() : "مستند قانوني";
        showPreviewDialog(dialogStage, html, title);
    }

    /**
     * Public and static, so it needs no controller state: any owner stage, HTML and title can be
     * passed in. Every failure is only logged, so a preview that cannot open shows no error to the
     * user.
     */
    public static void showPreviewDialog(Stage owner, String html, String title) {
        try {
            Stage previewStage = new Stage();
            previewStage.initModality(Modality.APPLICATION_MODAL);
            previewStage.initOwner(owner);
            previewStage.setTitle("👁️ معاينة المستند وتدقيقه: " + title);
            previewStage.setResizable(true);

            javafx.scene.layout.VBox container = new javafx.scene.layout.VBox();
            container.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            container.setStyle("-fx-background-color: -bg-main;");
            
            javafx.scene.layout.HBox infoBar = new javafx.scene.layout.HBox(10);
            infoBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            infoBar.setPadding(new javafx.geometry.Insets(10, 15, 10, 15));
            infoBar.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");
            
            Label infoLabel = new Label("💡 يتم تمييز الحقول الفارغة التي لم تُملأ باللون الأصفر لمساعدتك على إكمال المستند قبل الطباعة أو التصدير.");
            infoLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 12px; -fx-text-fill: -text-secondary; -fx-font-weight: bold;");
            infoBar.getChildren().add(infoLabel);

            javafx.scene.web.WebView webView = new javafx.scene.web.WebView();
            javafx.scene.layout.VBox.setVgrow(webView, javafx.scene.layout.Priority.ALWAYS);
            
            // Highlight unfilled placeholders (underscores or ${...})
            String previewHtml = html;
            
            // Replace underscores (e.g. _______)
            previewHtml = previewHtml.replaceAll("_{5,}", "<span class='unfilled-placeholder-warning'>$0</span>");
            
            // Replace remaining placeholders (e.g., ${SOME_VAR})
            previewHtml = previewHtml.replaceAll("\\$\\{[a-zA-Z0-9_]+\\}", "<span class='unfilled-placeholder-warning'>$0</span>");
            
            // The first pattern wraps runs of five or more underscores: a six-underscore blank is
            // highlighted, but a three-underscore one is not. The second pattern then wraps
            // leftover ${NAME} tokens made of letters, digits and underscores, so ${CLIENT-NAME},
            // with its hyphen, stays plain. $0 inserts the whole match. Because underscores are
            // wrapped first, a token with five underscores in a row, such as ${A_____B}, is split
            // by the first span and no longer matches the second pattern.
            webView.getEngine().loadContent(previewHtml);
            
            javafx.scene.layout.BorderPane actionBar = new javafx.scene.layout.BorderPane();
            actionBar.setPadding(new javafx.geometry.Insets(12, 15, 12, 15));
            actionBar.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 1 0 0 0;");
            
            Button printBtn = new Button("🖨️ طباعة المستند");
            printBtn.getStyleClass().addAll("btn-unified", "btn-primary-gradient");
            // createPrinterJob returns null when no printer is available, and showPrintDialog
            // returns false if the user cancels. In either case nothing is printed. endJob follows
            // print to send the job. Print errors are only logged.
            printBtn.setOnAction(e -> {
                try {
                    javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
                    if (job != null && job.showPrintDialog(previewStage)) {
                        webView.getEngine().print(job);
                        job.endJob();
                    }
                } catch (Exception ex) {
                    logger.error("Failed to print from preview", ex);
                }
            });
            
            Button closeBtn = new Button("إغلاق المعاينة");
            closeBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
            closeBtn.setOnAction(e -> previewStage.close());
            
            // In the right-to-left layout these sides may appear mirrored on screen.
            actionBar.setRight(printBtn);
            actionBar.setLeft(closeBtn);
            
            container.getChildren().addAll(infoBar, webView, actionBar);

            Scene scene = new Scene(container, 850, 750);
            try {
                // Copies the owner's stylesheets so the looked-up colors in the inline styles
                // resolve. A null owner or scene throws here and is only logged, and the preview
                // still opens without those sheets.
                scene.getStylesheets().addAll(owner.getScene().getStylesheets());
            } catch (Exception e) {
                logger.warn("Could not copy stylesheets to preview scene", e);
            }
            previewStage.setScene(scene);
            previewStage.showAndWait();
        } catch (Exception e) {
            logger.error("Error showing preview dialog", e);
        }
    }
}
