/*
 * A JavaFX form controller for recording a company-establishment request for the client held in
 * the session, or for editing one that already exists. initialize wires the combo boxes and button
 * handlers, reads the client from the session, and switches to edit mode when the session holds an
 * "editCompanyId" entry. Partners and attachments are kept in in-memory lists that are redrawn as
 * cards after each change. On save, the form is checked and turned into a Company. That Company,
 * its partners and any chosen files are then written through LegalDAO and FileManager, and the
 * window returns to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.Partner;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.LawyerSelector;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for adding new company establishment
 */
public class AddCompanyEstablishmentController {

    private static final Logger logger = LoggerFactory.getLogger(AddCompanyEstablishmentController.class);

    /**
     * Shows the selected client's name, or a "not set" text. It is overwritten again when edit
     * mode loads the company's own client.
     */
    @FXML private Label clientInfoLabel;

    // Step containers for navigation
    @FXML private HBox step1Container;
    /**
     * The four step indicator boxes. highlightStep toggles the "step-active" style class on them
     * so that the step for the section under the mouse is marked.
     */
    @FXML private HBox step2Container;
    @FXML private HBox step3Container;
    @FXML private HBox step4Container;

    // Section VBoxes for step highlighting
    @FXML private VBox section1;  // معلومات الشركة المقترحة
    /**
     * Hover targets only: entering section N highlights step N, and the numbers here must stay
     * matched with highlightStep's switch.
     */
    @FXML private VBox section2;  // معلومات نشاط الشركة
    @FXML private VBox section3;  // المركز الرئيسي
    @FXML private VBox section4;  // معلومات المدير

    // Section 1: Proposed Company Info
    @FXML private TextField proposedNameField;
    @FXML private ComboBox<String> legalFormCombo;
    @FXML private TextField capitalField;
    @FXML private ComboBox<String> currencyCombo;
    @FXML private TextField paidCapitalField;

    // Section 2: Activity Info
    @FXML private TextField mainActivityField;
    @FXML private ComboBox<String> governmentAuthorityCombo;
    @FXML private TextArea purposeArea;

    // Section 3: Main Office
    @FXML private TextField headquartersField;
    @FXML private TextField governorateField;
    @FXML private TextField cityField;

    // Section 4: Manager Info
    @FXML private TextField managerNameField;
    @FXML private ComboBox<String> managerTitleCombo;
    @FXML private TextField managerNationalIdField;
    @FXML private TextField managerPhoneField;
    @FXML private TextField managerEmailField;

    // Partners
    @FXML private Button addPartnerButton;
    @FXML private VBox partnersContainer;
    @FXML private Label noPartnersLabel;
    @FXML private Label totalSharesLabel;

    // Attachments
    @FXML private Button addAttachmentButton;
    @FXML private VBox attachmentsContainer;
    @FXML private Label noAttachmentsLabel;

    // Notes
    @FXML private TextArea notesArea;

    // Buttons
    @FXML private Button backButton;
    @FXML private Button clearButton;
    @FXML private Button saveButton;
    @FXML private Button exitButton;

    /**
     * Created in initialize and used for every database read and write in this controller, so no
     * handler may run before initialize.
     */
    private LegalDAO legalDAO;
    private FileManager fileManager;
    private com.example.demo.utilities.SessionManager sessionManager;
    /**
     * Required by validateForm before any save, since buildCompanyFromForm reads its id without a
     * null check.
     */
    private Client currentClient;
    private LawyerSelector responsibleLawyerSelector;
    /**
     * The partners shown as cards. A card's edit and delete buttons refer to a partner by its
     * position at the last redraw, so the list must be redrawn after any change in order or size.
     * Edit mode replaces this whole list with the partners loaded from the DAO.
     */
    private List<Partner> partnersList = new ArrayList<>();
    /**
     * Files picked in this session only. In edit mode it starts empty, so saving copies just the
     * newly chosen files into the company folder.
     */
    private List<File> attachmentsList = new ArrayList<>();

    // For editing existing company
    private boolean isEditMode = false;
    /**
     * Together with isEditMode, this decides whether handleSave updates an existing row or inserts
     * a new one. Both are set only by setCompanyToEdit.
     */
    private Company currentCompany;

    /**
     * Order matters here. The DAO and session manager must exist before the client is read, and
     * checkForEditMode runs last so that a company being edited can replace the session client
     * with its own.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddCompanyEstablishmentController");
        legalDAO = new LegalDAOImpl();
        fileManager = new FileManager();
        sessionManager = com.example.demo.utilities.SessionManager.getInstance();

        // Setup combo boxes
        setupComboBoxes();
        setupEventHandlers();

        // Load current client from session
        loadClientFromSession();

        // Highlight steps when hovering sections
        setupStepNavigation();

        // Check if we're in edit mode
        checkForEditMode();
    }

    /**
     * Fills the fixed choices. Only the currency gets a default value, so the legal form,
     * authority and manager title stay null until picked, and validateForm rejects a null legal
     * form.
     */
    private void setupComboBoxes() {
        // Legal forms for companies
        legalFormCombo.getItems().addAll(
            "شركة ذات مسؤولية محدودة",
            "شركة مساهمة",
            "شركة تضامنية",
            "شركة توصية بسيطة",
            "شركة توصية بالأسهم",
            "شركة الشخص الواحد",
            "مؤسسة فردية"
        );

        // Currency options
        currencyCombo.getItems().addAll(
            "$", "ر.س", "د.إ", "د.ك", "ر.ع", "د.ب", "ر.ق", "ج.م", "د.أ", "د.ل"
        );
        currencyCombo.setValue("$");

        // Government authority
        governmentAuthorityCombo.getItems().addAll(
            "وزارة التجارة",
            "وزارة الاستثمار",
            "هيئة المنشآت الصغيرة والمتوسطة",
            "الهيئة العامة للاستثمار",
            "أخرى"
        );

        // Manager titles
        managerTitleCombo.getItems().addAll(
            "مدير عام",
            "مدير تنفيذي",
            "رئيس مجلس الإدارة",
            "عضو مجلس إدارة منتدب",
            "شريك مدير",
            "مدير"
        );
    }

    /**
     * The add-partner button opens the dialog with no partner and no index, which makes
     * showPartnerDialog append rather than replace.
     */
    private void setupEventHandlers() {
        addPartnerButton.setOnAction(e -> showPartnerDialog(null, null));
        addAttachmentButton.setOnAction(e -> handleAddAttachment());
        backButton.setOnAction(e -> handleBack());
        clearButton.setOnAction(e -> handleClear());
        saveButton.setOnAction(e -> handleSave());
        exitButton.setOnAction(e -> handleExit());

        // Numeric validation for capital fields
        capitalField.textProperty().addListener((obs, old, newVal) -> {
            // The pattern accepts digits with at most one dot, for example "", "1500", "1500." and
            // ".5". Anything else, such as "-5", "1,000" or "1.2.3", makes the listener put back
            // the previous text, so the field never shows a rejected edit.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                capitalField.setText(old);
            }
        });

        paidCapitalField.textProperty().addListener((obs, old, newVal) -> {
            if (!newVal.matches("\\d*\\.?\\d*")) {
                paidCapitalField.setText(old);
            }
        });
    }

    /**
     * The client comes from the session's current builder only when a session is active and a
     * builder exists. In every other case currentClient stays null and the label shows the unset
     * text.
     */
    private void loadClientFromSession() {
        // Try to get client from session manager
        if (sessionManager.hasActiveSession() &&
            sessionManager.getCurrentBuilder() != null) {
            currentClient = sessionManager.getCurrentBuilder().getCurrentClient();
            if (currentClient != null) {
                clientInfoLabel.setText("الموكل: " + currentClient.getName());
                logger.info("Loaded client from session: {}", currentClient.getName());
            }
        }

        // No client available
        if (currentClient == null) {
            clientInfoLabel.setText("الموكل: غير محدد");
            logger.warn("No client found in session");
        }
    }

    /**
     * Only mouse-enter handlers are set, so the last hovered section's step stays highlighted
     * after the pointer leaves.
     */
    private void setupStepNavigation() {
        // Add hover listeners to sections
        section1.setOnMouseEntered(e -> highlightStep(1));
        section2.setOnMouseEntered(e -> highlightStep(2));
        section3.setOnMouseEntered(e -> highlightStep(3));
        section4.setOnMouseEntered(e -> highlightStep(4));
    }

    /**
     * removeAll strips every copy of the class from all four boxes before one is added back, so
     * repeated hovers never pile up duplicates. A number outside 1 to 4 leaves no step
     * highlighted.
     */
    private void highlightStep(int stepNumber) {
        // Remove active class from all steps
        step1Container.getStyleClass().removeAll("step-active");
        step2Container.getStyleClass().removeAll("step-active");
        step3Container.getStyleClass().removeAll("step-active");
        step4Container.getStyleClass().removeAll("step-active");

        // Add active class to hovered step
        switch (stepNumber) {
            case 1: step1Container.getStyleClass().add("step-active"); break;
            case 2: step2Container.getStyleClass().add("step-active"); break;
            case 3: step3Container.getStyleClass().add("step-active"); break;
            case 4: step4Container.getStyleClass().add("step-active"); break;
        }
    }

    /**
     * Shared add and edit dialog. With partnerToEdit null the result is appended to partnersList;
     * otherwise it replaces the entry at index, which must then be non-null and in range.
     */
    private void showPartnerDialog(Partner partnerToEdit, Integer index) {
        Dialog<Partner> dialog = new Dialog<>();
        dialog.setTitle(partnerToEdit == null ? "إضافة شريك جديد" : "تعديل بيانات الشريك");
        dialog.initModality(Modality.APPLICATION_MODAL);

        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: white;");

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);

        TextField nameField = new TextField();
        nameField.setPromptText("اسم الشريك");
        ComboBox<String> typeCombo = new ComboBox<>();
        typeCombo.getItems().addAll("فرد", "شركة");
        typeCombo.setValue("فرد");
        TextField idField = new TextField();
        idField.setPromptText("رقم الهوية / السجل التجاري");
        TextField shareField = new TextField();
        shareField.setPromptText("نسبة الحصة %");
        TextField shareValueField = new TextField();
        shareValueField.setPromptText("قيمة الحصة");
        TextField phoneField = new TextField();
        phoneField.setPromptText("رقم الهاتف");
        TextField emailField = new TextField();
        emailField.setPromptText("البريد الإلكتروني");

        // Fills the ID field from whichever identifier matches the stored type. A share value of 0
        // or less is shown as blank, so a blank field saved again round-trips to 0.0.
        if (partnerToEdit != null) {
            nameField.setText(partnerToEdit.getName());
            typeCombo.setValue(partnerToEdit.getPartnerType());
            if ("فرد".equals(partnerToEdit.getPartnerType())) {
                idField.setText(partnerToEdit.getNationalId());
            } else {
                idField.setText(partnerToEdit.getCommercialRegister());
            }
            shareField.setText(String.valueOf(partnerToEdit.getSharePercentage()));
            shareValueField.setText(partnerToEdit.getShareValue() > 0 ? String.valueOf(partnerToEdit.getShareValue()) : "");
            phoneField.setText(partnerToEdit.getPhone());
            emailField.setText(partnerToEdit.getEmail());
        }

        grid.add(new Label("اسم الشريك *"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("نوع الشريك"), 0, 1); grid.add(typeCombo, 1, 1);
        grid.add(new Label("رقم الهوية / السجل"), 0, 2); grid.add(idField, 1, 2);
        grid.add(new Label("نسبة الحصة % *"), 0, 3); grid.add(shareField, 1, 3);
        grid.add(new Label("قيمة الحصة"), 0, 4); grid.add(shareValueField, 1, 4);
        grid.add(new Label("رقم الهاتف"), 0, 5); grid.add(phoneField, 1, 5);
        grid.add(new Label("البريد الإلكتروني"), 0, 6); grid.add(emailField, 1, 6);

        content.getChildren().add(grid);
        dialog.getDialogPane().setContent(content);
        ButtonType saveButtonType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType);

        // Returning null from the converter makes showAndWait give an empty Optional. So a failed
        // check, like Cancel, closes the dialog without adding or changing any partner.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                // The name and share percentage are the only required entries. Any number that
                // parses is accepted as the percentage, and the total label is the only place the
                // sum is compared to 100.
                if (nameField.getText().trim().isEmpty() || shareField.getText().trim().isEmpty()) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال اسم الشريك ونسبة الحصة");
                    return null;
                }

                double sharePercentage;
                try {
                    sharePercentage = Double.parseDouble(shareField.getText().trim());
                } catch (NumberFormatException e) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال نسبة صحيحة");
                    return null;
                }

                // Editing changes the existing Partner object in place, so the later set(index,
                // partner) stores the same reference back. Other fields of that object, such as
                // its company id, are kept.
                Partner partner = partnerToEdit != null ? partnerToEdit : new Partner();
                partner.setName(nameField.getText().trim());
                partner.setPartnerType(typeCombo.getValue());

                // Only one identifier is kept: the first partner type stores the ID text as the
                // national ID and clears the commercial register, and any other type does the
                // reverse.
                if ("فرد".equals(typeCombo.getValue())) {
                    partner.setNationalId(idField.getText().trim());
                    partner.setCommercialRegister(null);
                } else {
                    partner.setCommercialRegister(idField.getText().trim());
                    partner.setNationalId(null);
                }

                partner.setSharePercentage(sharePercentage);

                // A blank share value becomes 0.0. Text that fails to parse is ignored, which
                // leaves a new partner's default or an edited partner's previous value in place.
                if (!shareValueField.getText().trim().isEmpty()) {
                    try {
                        partner.setShareValue(Double.parseDouble(shareValueField.getText().trim()));
                    } catch (NumberFormatException ignored) {}
                } else {
                    partner.setShareValue(0.0);
                }

                partner.setPhone(phoneField.getText().trim());
                partner.setEmail(emailField.getText().trim());
                return partner;
            }
            return null;
        });

        // showAndWait blocks until the modal dialog closes, so partnersList is changed and redrawn
        // only after the user has confirmed.
        Optional<Partner> result = dialog.showAndWait();
        result.ifPresent(partner -> {
            if (partnerToEdit == null) {
                partnersList.add(partner);
            } else {
                partnersList.set(index, partner);
            }
            updatePartnersDisplay();
        });
    }

    /**
     * Clearing the container also detaches noPartnersLabel, so the empty case has to add it back.
     * The cards are rebuilt with fresh indexes each time.
     */
    private void updatePartnersDisplay() {
        partnersContainer.getChildren().clear();

        if (partnersList.isEmpty()) {
            noPartnersLabel.setVisible(true);
            partnersContainer.getChildren().add(noPartnersLabel);
            totalSharesLabel.setText("0%");
            return;
        }

        noPartnersLabel.setVisible(false);
        double totalShares = 0;

        for (int i = 0; i < partnersList.size(); i++) {
            Partner partner = partnersList.get(i);
            totalShares += partner.getSharePercentage();
            final int index = i;

            HBox partnerCard = createPartnerCard(partner, index);
            partnersContainer.getChildren().add(partnerCard);
        }

        // Update total shares label
        totalSharesLabel.setText(String.format("%.2f%%", totalShares));
        // The total is an exact floating-point sum. For example, partners at 60 and 40 give
        // "100.00%" in green, while 60 and 30 give "90.00%" in red. The empty case sets only the
        // text and leaves the last colour in place.
        if (totalShares == 100.0) {
            totalSharesLabel.setStyle("-fx-text-fill: #28a745;");
        } else {
            totalSharesLabel.setStyle("-fx-text-fill: #dc3545;");
        }
    }

    /**
     * The details line joins the type and the raw double, so a 25 percent share reads as "... |
     * 25.0%". The card is laid out with the buttons first and the growing info box right-aligned
     * after them.
     */
    private HBox createPartnerCard(Partner partner, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(12));
        card.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 8; -fx-border-color: #dee2e6; -fx-border-radius: 8;");

        // Partner info
        VBox info = new VBox(3);
        info.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(info, Priority.ALWAYS);

        Label nameLabel = new Label(partner.getName());
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Label detailsLabel = new Label(partner.getPartnerType() + " | " + partner.getSharePercentage() + "%");
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        info.getChildren().addAll(nameLabel, detailsLabel);

        // Action buttons
        Button editBtn = new Button("تعديل");
        editBtn.setStyle("-fx-background-color: #ffc107; -fx-text-fill: #212529; -fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 4;");
        // The index is the position captured when the card was built. It stays valid because every
        // list change is followed by a full redraw.
        editBtn.setOnAction(e -> editPartner(index));

        Button deleteBtn = new Button("حذف");
        deleteBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 4;");
        deleteBtn.setOnAction(e -> deletePartner(index));

        card.getChildren().addAll(deleteBtn, editBtn, info);

        return card;
    }

    /**
     * Looks the partner up by position and reopens the shared dialog in edit mode with that same
     * index.
     */
    private void editPartner(int index) {
        Partner partner = partnersList.get(index);
        showPartnerDialog(partner, index);
    }

    /**
     * Removing by index moves every later partner up by one. The redraw that follows gives the
     * remaining cards matching indexes again.
     */
    private void deletePartner(int index) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("هل تريد حذف هذا الشريك؟");
        confirm.setContentText(partnersList.get(index).getName());

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            partnersList.remove(index);
            updatePartnersDisplay();
        }
    }

    /**
     * The owner window is taken from the button's scene, which makes the chooser modal to the
     * form. Several files can be picked at once.
     */
    private void handleAddAttachment() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملفاً للإرفاق");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
            new FileChooser.ExtensionFilter("PDF", "*.pdf"),
            new FileChooser.ExtensionFilter("صور", "*.png", "*.jpg", "*.jpeg"),
            new FileChooser.ExtensionFilter("مستندات", "*.doc", "*.docx")
        );

        Stage stage = (Stage) addAttachmentButton.getScene().getWindow();
        // showOpenMultipleDialog returns null when the user cancels, and the next check handles
        // that. The same file can be added more than once and will appear as several cards.
        List<File> files = fileChooser.showOpenMultipleDialog(stage);

        if (files != null && !files.isEmpty()) {
            attachmentsList.addAll(files);
            updateAttachmentsDisplay();
        }
    }

    /**
     * Works like updatePartnersDisplay: the container is cleared, the placeholder label is
     * re-added when the list is empty, and otherwise one card per file is built with its current
     * index.
     */
    private void updateAttachmentsDisplay() {
        attachmentsContainer.getChildren().clear();

        if (attachmentsList.isEmpty()) {
            noAttachmentsLabel.setVisible(true);
            attachmentsContainer.getChildren().add(noAttachmentsLabel);
            return;
        }

        noAttachmentsLabel.setVisible(false);

        for (int i = 0; i < attachmentsList.size(); i++) {
            File file = attachmentsList.get(i);
            final int index = i;

            HBox fileCard = createAttachmentCard(file, index);
            attachmentsContainer.getChildren().add(fileCard);
        }
    }

    /**
     * The card shows only the file name, not its path. The remove button is placed before the
     * label.
     */
    private HBox createAttachmentCard(File file, int index) {
        HBox card = new HBox(10);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(8));
        card.setStyle("-fx-background-color: #e3f2fd; -fx-background-radius: 5;");

        Label fileLabel = new Label("📄 " + file.getName());
        fileLabel.setStyle("-fx-font-size: 13px;");
        HBox.setHgrow(fileLabel, Priority.ALWAYS);

        Button removeBtn = new Button("×");
        removeBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 2 8; -fx-background-radius: 3;");
        // Removes the file from the list without asking first, then redraws so that the remaining
        // cards get their new indexes.
        removeBtn.setOnAction(e -> {
            attachmentsList.remove(index);
            updateAttachmentsDisplay();
        });

        card.getChildren().addAll(removeBtn, fileLabel);

        return card;
    }

    /**
     * Replaces the current stage's scene with a freshly loaded main-view.fxml, found relative to
     * this class's package. A load failure is logged and shown, and the form stays as it was.
     */
    private void handleBack() {
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            // Because a new loader is made each time, the main view's controller is built fresh on
            // every navigation.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            logger.error("Error navigating back", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في التنقل");
        }
    }

    /**
     * Does the same scene swap as handleBack and also logs the move. Unsaved form data is dropped
     * without a prompt.
     */
    private void handleExit() {
        try {
            Stage stage = (Stage) exitButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.show();

            logger.info("Navigated to main view");
        } catch (IOException e) {
            logger.error("Error navigating to main view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في الانتقال إلى الصفحة الرئيسية");
        }
    }

    /**
     * The fields are cleared only when the confirmation returns OK. Closing the alert gives an
     * empty Optional and leaves everything unchanged.
     */
    private void handleClear() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد");
        confirm.setHeaderText("هل تريد مسح جميع الحقول؟");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            clearAllFields();
        }
    }

    /**
     * Resets the inputs and both lists. The currency combo, edit mode and currentClient are left
     * as they were, so a save after clearing still updates the same company in edit mode.
     */
    private void clearAllFields() {
        // Proposed Company Info
        proposedNameField.clear();
        legalFormCombo.setValue(null);
        capitalField.clear();
        paidCapitalField.clear();

        // Activity Info
        mainActivityField.clear();
        governmentAuthorityCombo.setValue(null);
        purposeArea.clear();

        // Main Office
        headquartersField.clear();
        governorateField.clear();
        cityField.clear();

        // Manager Info
        managerNameField.clear();
        managerTitleCombo.setValue(null);
        managerNationalIdField.clear();
        managerPhoneField.clear();
        managerEmailField.clear();

        // Partners
        partnersList.clear();
        updatePartnersDisplay();

        // Attachments
        attachmentsList.clear();
        updateAttachmentsDisplay();

        // Notes
        notesArea.clear();
    }

    /**
     * Order of work: validate, then build the Company, then write either the update path or the
     * insert path, then create the folder and files, then show success and go back. An
     * SQLException shows the database message; any other exception, such as a bad number parse,
     * shows the generic error.
     */
    private void handleSave() {
        if (!validateForm()) {
            return;
        }

        try {
            Company company = buildCompanyFromForm();
            int companyId;

            // Both the flag and a non-null company are needed. setCompanyToEdit(null) sets the
            // flag without a company, and in that case the insert path is used.
            if (isEditMode && currentCompany != null) {
                // Update existing company
                company.setId(currentCompany.getId());
                // buildCompanyFromForm creates a fresh Company, so the id and the stored folder
                // path must be copied from the loaded company, or the update would lose them.
                company.setAttachmentsFolder(currentCompany.getAttachmentsFolder());
                legalDAO.updateCompany(company);
                companyId = company.getId();

                // Delete old partners and add new ones
                try (Connection conn = DatabaseManager.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement("DELETE FROM partners WHERE company_id = ?")) {
                    // Partners are replaced rather than merged. Every stored row for this company
                    // is deleted, then every partner in the list is inserted again, so a partner
                    // deleted in the form is gone from the table.
                    pstmt.setInt(1, companyId);
                    pstmt.executeUpdate();
                }

                // Save new partners
                for (Partner partner : partnersList) {
                    // Each partner gets the company id before insertion. On the update path this
                    // includes partners that were loaded with an id already set.
                    partner.setCompanyId(companyId);
                    legalDAO.addPartner(partner);
                }

                // Add new attachments if any
                if (!attachmentsList.isEmpty()) {
                    // A folder is created only when the company has no stored path yet. The second
                    // updateCompany call then saves the new path together with the rest of the
                    // row.
                    String folderPath = company.getAttachmentsFolder();
                    if (folderPath == null || folderPath.isEmpty()) {
                        // Runs only when attachments were chosen and the stored path is null or
                        // empty.
                        folderPath = fileManager.createCompanyFolder(company);
                        company.setAttachmentsFolder(folderPath);
                    }
                    fileManager.addAttachmentsToCompanyFolder(company, attachmentsList);
                    legalDAO.updateCompany(company);
                }

                logger.info("Company updated successfully: ID={}", companyId);
            } else {
                // Save new company
                companyId = legalDAO.addCompany(company);

                // Save partners
                for (Partner partner : partnersList) {
                    // companyId is the value addCompany returned for the new row, and every
                    // partner in the list is linked to it.
                    partner.setCompanyId(companyId);
                    legalDAO.addPartner(partner);
                }

                // Create company folder and add attachments
                if (!attachmentsList.isEmpty() && companyId > 0) {
                    // Runs only when files were chosen and addCompany returned a positive id. The
                    // company is then updated again so that the created folder path is stored.
                    String folderPath = fileManager.createCompanyFolder(company);
                    company.setAttachmentsFolder(folderPath);
                    fileManager.addAttachmentsToCompanyFolder(company, attachmentsList);
                    legalDAO.updateCompany(company);
                }

                logger.info("Company saved successfully with ID: {}", companyId);
            }

            showSuccessAndNavigate();

        } catch (SQLException e) {
            logger.error("Error saving company", e);
            // getMessage is added to the alert text, so the user sees the database error itself.
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء حفظ بيانات الشركة: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error saving company", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    /**
     * Checks run in order and stop at the first failure, which is shown and, where there is a
     * field, focused. The client check has no field to focus. Capital, paid capital and the
     * remaining sections are optional.
     */
    private boolean validateForm() {
        // Required validations
        if (proposedNameField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال اسم الشركة المقترح");
            proposedNameField.requestFocus();
            return false;
        }

        if (legalFormCombo.getValue() == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى اختيار الشكل القانوني");
            legalFormCombo.requestFocus();
            return false;
        }

        if (mainActivityField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال النشاط الرئيسي");
            mainActivityField.requestFocus();
            return false;
        }

        // No field can set the client; it comes only from the session or from the company being
        // edited.
        if (currentClient == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "لم يتم تحديد الموكل");
            return false;
        }

        return true;
    }

    /**
     * Text fields are trimmed and stored even when empty, so a blank input becomes "" rather than
     * null. Combos with no choice pass null. The company type is always the fixed establishment
     * value.
     */
    private Company buildCompanyFromForm() {
        Company company = new Company();

        // Client info
        company.setClientId(currentClient.getId());
        company.setCompanyType("تأسيس شركة");

        // Proposed company info
        company.setProposedName(proposedNameField.getText().trim());
        company.setLegalForm(legalFormCombo.getValue());

        // The capital setters are called only for non-blank text, which leaves the Company's own
        // defaults when the field is empty. Text that passes the input filter but does not parse
        // throws here, and handleSave catches it.
        if (!capitalField.getText().trim().isEmpty()) {
            company.setCapital(Double.parseDouble(capitalField.getText().trim()));
        }

        company.setCurrency(currencyCombo.getValue());

        if (!paidCapitalField.getText().trim().isEmpty()) {
            company.setPaidCapital(Double.parseDouble(paidCapitalField.getText().trim()));
        }

        // Activity info
        company.setMainActivity(mainActivityField.getText().trim());
        company.setGovernmentAuthority(governmentAuthorityCombo.getValue());
        company.setPurpose(purposeArea.getText().trim());

        // Main office
        company.setHeadquarters(headquartersField.getText().trim());
        company.setGovernorate(governorateField.getText().trim());
        company.setCity(cityField.getText().trim());

        // Manager info
        company.setManagerName(managerNameField.getText().trim());
        company.setManagerTitle(managerTitleCombo.getValue());
        company.setManagerNationalId(managerNationalIdField.getText().trim());
        company.setManagerPhone(managerPhoneField.getText().trim());
        company.setManagerEmail(managerEmailField.getText().trim());

        // Notes
        company.setNotes(notesArea.getText().trim());

        return company;
    }

    /**
     * The alert text depends on isEditMode. After the user closes it, handleBack loads the main
     * view, so the form is left after every successful save.
     */
    private void showSuccessAndNavigate() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("نجاح");
        alert.setHeaderText(isEditMode ? "تم تعديل بيانات الشركة بنجاح" : "تم حفظ بيانات الشركة بنجاح");
        alert.setContentText("سيتم الانتقال إلى صفحة ملخص الموكل");
        alert.showAndWait();

        // This shares handleBack's navigation, so a load failure after saving shows the navigation
        // error even though the data was written.
        handleBack();
    }

    /**
     * Blocks until the alert is dismissed. The header is cleared so only the message shows.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Check if we should be in edit mode by checking session data
     */
    private void checkForEditMode() {
        // The session value is read once and then removed after the lookup, so later openings of
        // the form start in add mode unless the key is set again.
        Object editCompanyIdObj = sessionManager.getSessionData("editCompanyId");
        if (editCompanyIdObj != null) {
            try {
                // The cast expects an Integer in the session. Any other type, or a DAO failure,
                // lands in the catch below; it is only logged and leaves the form in add mode, and
                // in that path the key is not removed.
                int editCompanyId = (int) editCompanyIdObj;
                logger.info("Edit mode detected for company ID: {}", editCompanyId);

                // Load the company data
                Company company = legalDAO.getCompanyById(editCompanyId);
                if (company != null) {
                    setCompanyToEdit(company);
                } else {
                    logger.warn("Company not found for edit: ID={}", editCompanyId);
                }

                // Clear the session data
                sessionManager.removeSessionData("editCompanyId");
            } catch (Exception e) {
                logger.error("Error loading company for edit", e);
            }
        }
    }

    /**
     * Sets the controller to edit mode and populates fields with existing company data
     */
    public void setCompanyToEdit(Company company) {
        // The mode flag is set at once, even for a null company. The fields are filled later
        // through populateFieldsWithCompanyData.
        this.currentCompany = company;
        this.isEditMode = true;

        if (company != null) {
            populateFieldsWithCompanyData(company);
        }
    }

    /**
     * Populates all form fields with existing company data
     */
    private void populateFieldsWithCompanyData(Company company) {
        // Platform.runLater queues the block on the JavaFX application thread, to run after the
        // current call returns. The fields are filled after initialize has finished, while
        // isEditMode is already true.
        Platform.runLater(() -> {
            // Proposed company information
            proposedNameField.setText(company.getProposedName());
            legalFormCombo.setValue(company.getLegalForm());
            // A stored capital of 0 or less is shown as blank, and buildCompanyFromForm then skips
            // the setter when the blank field is saved.
            capitalField.setText(company.getCapital() > 0 ? String.valueOf(company.getCapital()) : "");
            currencyCombo.setValue(company.getCurrency());
            paidCapitalField.setText(company.getPaidCapital() > 0 ? String.valueOf(company.getPaidCapital()) : "");

            // Activity information
            mainActivityField.setText(company.getMainActivity());
            governmentAuthorityCombo.setValue(company.getGovernmentAuthority());
            purposeArea.setText(company.getPurpose());

            // Main office
            headquartersField.setText(company.getHeadquarters());
            governorateField.setText(company.getGovernorate());
            cityField.setText(company.getCity());

            // Manager information
            managerNameField.setText(company.getManagerName());
            managerTitleCombo.setValue(company.getManagerTitle());
            managerNationalIdField.setText(company.getManagerNationalId());
            managerPhoneField.setText(company.getManagerPhone());
            managerEmailField.setText(company.getManagerEmail());

            // Notes
            notesArea.setText(company.getNotes());

            // Load client info if available
            if (company.getClientId() > 0) {
                // A client id of 0 or less is taken to mean none. If the lookup fails or returns
                // null, the session client stays current, and a later save stores that client's id
                // on the company.
                try {
                    Client client = legalDAO.getClientById(company.getClientId());
                    if (client != null) {
                        currentClient = client;
                        clientInfoLabel.setText("الموكل: " + currentClient.getName());
                    }
                } catch (SQLException e) {
                    logger.error("Error loading client for company edit", e);
                }
            }

            // Load partners if available
            try {
                // The DAO result is copied into a new ArrayList so the form can add, replace and
                // remove partners. A load failure is only logged and leaves the list as it was.
                partnersList = new ArrayList<>(legalDAO.getPartnersByCompanyId(company.getId()));
                updatePartnersDisplay();
            } catch (SQLException e) {
                logger.error("Error loading partners for edit", e);
            }

            // Update button text for edit mode
            if (saveButton != null) {
                // Only the button text changes here; the save handler is the same one and picks
                // the update path from isEditMode.
                saveButton.setText("تحديث بيانات الشركة");
            }
        });
    }
}
