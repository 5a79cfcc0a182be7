/*
 * Edits an existing Client in a JavaFX form and hands the edited object to a parent window through
 * ClientEditCallback. Loading the FXML runs initialize, which wires the type and source toggle
 * groups, the phone formatting and the attachments table; the caller then calls setClientToEdit to
 * fill the fields and load stored attachments through LegalDAO. Saving copies trimmed field values
 * back into that same Client and passes it to onClientSaved; the client record itself is not
 * written here. The save button stays disabled while the name trims to empty, so a name of only
 * spaces cannot be saved. Attachments live separately in attachmentsList and deletedAttachments,
 * and saveAttachments persists them only once the client has a positive id.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * وحدة تحكم تعديل بيانات الموكل
 */
public class EditClientController {

    // واجهة لتمرير الموكل المعدل إلى النافذة الأم
    public interface ClientEditCallback {
        /**
         * Receives the same clientToEdit instance that handleSaveChanges changed in place, so the
         * parent can persist it and then call saveAttachments.
         */
        void onClientSaved(Client updatedClient);
        void onCancel();
    }

    // مكونات واجهة المستخدم
    @FXML private VBox rootPane;
    @FXML private TextField nameField;
    @FXML private RadioButton typeIndividualRadio;
    @FXML private RadioButton typeCompanyRadio;
    @FXML private TextField phoneField;
    @FXML private TextField secondaryPhoneField;
    @FXML private TextField emailField;
    @FXML private TextField addressField;

    // حقول خاصة بالأفراد
    @FXML private Label nationalIdLabel;
    @FXML private TextField nationalIdField;
    @FXML private Label maritalStatusLabel;
    @FXML private ComboBox<String> maritalStatusComboBox;

    // حقول خاصة بالشركات
    @FXML private Label commercialRegisterLabel;
    @FXML private TextField commercialRegisterField;

    // مصدر الموكل
    @FXML private RadioButton sourceOfficeRadio;
    @FXML private RadioButton sourceExternalRadio;
    @FXML private TextField externalSourceField;

    // أزرار التحكم
    @FXML private Button saveButton;

    // مكونات المرفقات
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Created in initialize and used only for loading and saving attachments.
     */
    private LegalDAO legalDAO;
    /**
     * Rows shown in the attachments table; AttachmentUIHelper adds to it, and
     * loadExistingAttachments replaces its contents.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Filled by the helper's table actions; getDeletedAttachments hands out this same list rather
     * than a copy.
     */
    private final List<Attachment> deletedAttachments = new java.util.ArrayList<>();

    /**
     * Stays null until setClientToEdit runs; handleSaveChanges uses it without a null check, so it
     * must be set before saving.
     */
    private Client clientToEdit;
    private ToggleGroup clientTypeToggleGroup;
    private ToggleGroup clientSourceToggleGroup;

    /**
     * Optional; when null, save still updates clientToEdit but nobody is told, and cancel does
     * nothing.
     */
    private ClientEditCallback callback;

    /**
     * تعيين callback للنافذة الأم
     */
    public void setCallback(ClientEditCallback callback) {
        this.callback = callback;
    }

    @FXML
    public void initialize() {
        // إعداد مجموعة أزرار نوع الموكل
        clientTypeToggleGroup = new ToggleGroup();
        // Sharing one group makes the two radios mutually exclusive.
        typeIndividualRadio.setToggleGroup(clientTypeToggleGroup);
        typeCompanyRadio.setToggleGroup(clientTypeToggleGroup);

        // إضافة مستمع للتبديل بين نوع الموكل
        clientTypeToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Also fires on the programmatic setSelected calls in populateForm, not only on user
            // clicks.
            updateFieldsVisibility();
        });

        // إعداد مجموعة أزرار مصدر الموكل
        clientSourceToggleGroup = new ToggleGroup();

        // التحقق من وجود العناصر قبل استخدامها
        if (sourceOfficeRadio != null && sourceExternalRadio != null) {
            // Source radios may be absent from the FXML, so source handling is skipped entirely
            // when either is missing.
            sourceOfficeRadio.setToggleGroup(clientSourceToggleGroup);
            sourceExternalRadio.setToggleGroup(clientSourceToggleGroup);

            // تعيين القيمة الافتراضية
            sourceOfficeRadio.setSelected(true);

            // إضافة مستمع للتبديل بين مصدر الموكل
            clientSourceToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
                // This listener is registered after the default office selection, so it does not
                // run for that first selection; the external field's starting visibility comes
                // from the FXML.
                if (newToggle != null) {
                    // Compared by reference, since the group's toggles are the radio instances
                    // themselves.
                    boolean isExternal = (newToggle == sourceExternalRadio);

                    // التحقق من مصدر الحقل قبل استخدامه
                    if (externalSourceField != null) {
                        externalSourceField.setVisible(isExternal);
                        externalSourceField.setManaged(isExternal);
                    }

                    // Returning to office clears any typed external source so it is not shown
                    // again if the user switches back.
                    if (!isExternal && externalSourceField != null) {
                        externalSourceField.clear();
                    }
                }
            });
        }

        // إعداد ComboBox للحالة الاجتماعية
        maritalStatusComboBox.setItems(FXCollections.observableArrayList("أعزب", "متزوج", "مطلق", "أرمل"));

        // ربط زر الحفظ بحقل الاسم
        saveButton.disableProperty().bind(
                Bindings.createBooleanBinding(
                        () -> nameField.getText().trim().isEmpty(),
                        nameField.textProperty()
                )
        );
        // Registers focus listeners only; no text is reformatted until a phone field loses focus.
        setupPhoneNumberFormatting();
        // Initialize DAO
        legalDAO = new LegalDAOImpl();

        // Setup attachments table
        AttachmentUIHelper.setupAttachmentsTable(
                attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachmentsList, deletedAttachments, attachmentsCountLabel
        );
    }

    /**
     * Handle add attachment button click
     */
    @FXML
    private void handleAddAttachment() {
        // If the pane is not yet in a scene the click does nothing; otherwise its window is cast
        // to Stage and passed to the helper.
        if (rootPane != null && rootPane.getScene() != null) {
            Stage stage = (Stage) rootPane.getScene().getWindow();
            AttachmentUIHelper.handleAddAttachment(stage, attachmentsList, attachmentsCountLabel);
        }
    }

    /**
     * Save attachments after client is saved/updated
     */
    public void saveAttachments(Client client) {
        // An id of 0 or less means the client has not been stored yet, so nothing is saved, and
        // pending attachments stay only in memory.
        if (client != null && client.getId() > 0) {
            // A blank or null name falls back to a fixed prefix plus the id, so the entity label
            // is never empty.
            String entityName = (client.getName() != null && !client.getName().trim().isEmpty())
                    ? client.getName()
                    : "موكل #" + client.getId();

            // Passes copies of both lists, so the helper works on a snapshot; "CLIENT" is the same
            // entity key loadExistingAttachments reads with.
            AttachmentUIHelper.saveAttachmentsForEntity(
                    legalDAO,
                    new java.util.ArrayList<>(attachmentsList),
                    new java.util.ArrayList<>(deletedAttachments),
                    "CLIENT",
                    client.getId(),
                    null, null,
                    entityName
            );
        }
    }

    /**
     * Get attachments list for later saving
     */
    public List<Attachment> getAttachments() {
        // Returns a copy, so callers cannot change the table's rows through it.
        return new java.util.ArrayList<>(attachmentsList);
    }

    /**
     * Get deleted attachments list
     */
    public List<Attachment> getDeletedAttachments() {
        // Unlike getAttachments this returns the live list, so a caller's changes alter what later
        // counts as deleted.
        return deletedAttachments;
    }
    /**
     * إعداد التنسيق التلقائي لأرقام الهواتف
     * يطبق على حقل الهاتف الرئيسي وحقل الهاتف الثانوي
     * التنسيق يتم عند فقدان التركيز (focus lost)
     */
    private void setupPhoneNumberFormatting() {
        // تطبيق التنسيق على حقل الهاتف الرئيسي
        if (phoneField != null) {
            // Formats only on focus loss, so typing is never rewritten mid-edit; blank or
            // whitespace-only text is left untouched.
            phoneField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
                if (!isNowFocused) { // عند فقدان التركيز
                    String phone = phoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        // Setting text while unfocused does not change the focused property, so
                        // this listener is not triggered again.
                        phoneField.setText(formatted);
                    }
                }
            });
        }

        // تطبيق التنسيق على حقل الهاتف الثانوي
        if (secondaryPhoneField != null) {
            // Same focus-loss formatting as the primary phone field.
            secondaryPhoneField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
                if (!isNowFocused) { // عند فقدان التركيز
                    String phone = secondaryPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        secondaryPhoneField.setText(formatted);
                    }
                }
            });
        }
    }

    /**
     * تعيين الموكل المراد تعديله
     */
    public void setClientToEdit(Client client) {
        // Fields are filled before attachments load; the attachment table is independent of the
        // form fields.
        this.clientToEdit = client;
        populateForm();
        loadExistingAttachments();
    }

    /**
     * Load and display existing attachments for the client
     */
    private void loadExistingAttachments() {
        if (clientToEdit != null && clientToEdit.getId() > 0) {
            try {
                // DAO failures are printed and swallowed, leaving the table with whatever it
                // already held.
                List<Attachment> existingAttachments = legalDAO.getAttachmentsByEntity("CLIENT", clientToEdit.getId());
                if (existingAttachments != null && !existingAttachments.isEmpty()) {
                    // An empty or null result leaves the list unchanged, so a second
                    // setClientToEdit for a client without attachments keeps the previous rows.
                    attachmentsList.setAll(existingAttachments);
                    AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * تعبئة النموذج ببيانات الموكل
     */
    private void populateForm() {
        // With no client the form stays as initialize left it.
        if (clientToEdit == null) return;

        // البيانات الأساسية
        nameField.setText(clientToEdit.getName());
        phoneField.setText(clientToEdit.getPhone());
        secondaryPhoneField.setText(clientToEdit.getSecondaryPhone());
        emailField.setText(clientToEdit.getEmail());
        addressField.setText(clientToEdit.getAddress());

        // نوع الموكل
        if ("شركة".equals(clientToEdit.getClientType())) {
            // Only an exact match of the company value selects company; any other value, including
            // null, falls to individual.
            typeCompanyRadio.setSelected(true);
        } else {
            typeIndividualRadio.setSelected(true);
        }

        // الحقول الخاصة بالأفراد
        nationalIdField.setText(clientToEdit.getNationalId());
        // The combo accepts a value outside its four items and displays it as is; null clears the
        // selection.
        maritalStatusComboBox.setValue(clientToEdit.getMaritalStatus());

        // الحقول الخاصة بالشركات
        commercialRegisterField.setText(clientToEdit.getCommercialRegister());

        // مصدر الموكل - التحقق من وجود العناصر
        if (sourceOfficeRadio != null && sourceExternalRadio != null) {
            // Only the exact external-source value selects external; the field is shown directly
            // here as well as through the listener.
            if ("مصدر خارجي".equals(clientToEdit.getClientSource())) {
                sourceExternalRadio.setSelected(true);
                if (externalSourceField != null) {
                    externalSourceField.setVisible(true);
                    externalSourceField.setManaged(true);
                    externalSourceField.setText(clientToEdit.getExternalSource());
                }
            } else {
                sourceOfficeRadio.setSelected(true);
            }
        }

        // تحديث الحقول الديناميكية
        updateFieldsVisibility();
    }

    /**
     * تحديث ظهور الحقول بناءً على نوع الموكل
     */
    private void updateFieldsVisibility() {
        // populateForm calls this explicitly because the toggle listener does not fire when the
        // selection does not change. With neither radio selected, isIndividual is false and the
        // company fields show.
        boolean isIndividual = typeIndividualRadio.isSelected();

        // إظهار وإخفاء الحقول بناءً على نوع الموكل
        setFieldVisibility(nationalIdLabel, isIndividual);
        setFieldVisibility(nationalIdField, isIndividual);
        setFieldVisibility(maritalStatusLabel, isIndividual);
        setFieldVisibility(maritalStatusComboBox, isIndividual);

        setFieldVisibility(commercialRegisterLabel, !isIndividual);
        setFieldVisibility(commercialRegisterField, !isIndividual);
    }

    /**
     * تعيين ظهور وإخفاء حقل معين
     */
    private void setFieldVisibility(Node node, boolean visible) {
        // setManaged(false) removes the node from layout so a hidden field leaves no gap; missing
        // nodes are skipped.
        if (node != null) {
            node.setVisible(visible);
            node.setManaged(visible);
        }
    }

    /**
     * الحصول على نص آمن من حقل
     */
    private String getSafeText(TextField field) {
        // Never returns null: a missing field or null text gives an empty string, otherwise the
        // trimmed text.
        if (field == null || field.getText() == null) {
            return "";
        }
        return field.getText().trim();
    }

    /**
     * معالجة حفظ التعديلات
     */
    @FXML
    private void handleSaveChanges(ActionEvent event) {
        // تحديث بيانات الموكل
        clientToEdit.setName(getSafeText(nameField));
        clientToEdit.setPhone(getSafeText(phoneField));
        clientToEdit.setSecondaryPhone(getSafeText(secondaryPhoneField));
        clientToEdit.setEmail(getSafeText(emailField));
        clientToEdit.setAddress(getSafeText(addressField));

        // نوع الموكل
        if (typeIndividualRadio.isSelected()) {
            // Each branch nulls the other type's fields, so switching an individual to company
            // drops the stored national id and marital status.
            clientToEdit.setClientType("فرد");
            clientToEdit.setNationalId(getSafeText(nationalIdField));
            // Null when no marital status was chosen.
            clientToEdit.setMaritalStatus(maritalStatusComboBox.getValue());
            clientToEdit.setCommercialRegister(null);
        } else {
            clientToEdit.setClientType("شركة");
            clientToEdit.setCommercialRegister(getSafeText(commercialRegisterField));
            clientToEdit.setNationalId(null);
            clientToEdit.setMaritalStatus(null);
        }

        // مصدر الموكل - التحقق من وجود العناصر
        if (sourceExternalRadio != null && sourceExternalRadio.isSelected()) {
            // The external source text is kept only for an external client; an office client gets
            // null.
            clientToEdit.setClientSource("مصدر خارجي");
            clientToEdit.setExternalSource(getSafeText(externalSourceField));
        } else {
            clientToEdit.setClientSource("موكل مكتب");
            clientToEdit.setExternalSource(null);
        }
        // مصدر الموكل
        if (sourceExternalRadio != null && sourceExternalRadio.isSelected()) {
            clientToEdit.setClientSource("مصدر خارجي");
            clientToEdit.setExternalSource(getSafeText(externalSourceField));
        } else {
            clientToEdit.setClientSource("موكل مكتب");
            clientToEdit.setExternalSource(null);
        }

        // Persisting the changed client is left to the callback; without one the edits stay only
        // in memory.
        if (callback != null) {
            callback.onClientSaved(clientToEdit);
        }
    }
    /**
     * معالجة إلغاء التعديلات
     */
    @FXML
    private void handleCancel(ActionEvent event) {
        // Nothing in clientToEdit has changed at this point, since fields are copied only on save.
        if (callback != null) {
            callback.onCancel();
        }
    }
}
