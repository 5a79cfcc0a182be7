/*
 * Builds a self-contained attachments panel for one entity, identified by a type string and a
 * numeric id, and returns it as a JavaFX node. The static factory loads the FXML and then calls
 * init, which stores the entity identity, binds the table to one shared observable list and
 * applies read-only mode. loadData fetches the entity's attachments through the DAO on a
 * background task and replaces the list's contents. Files added through a chooser or by
 * drag-and-drop become Attachment objects saved by AttachmentService, after which the list
 * reloads. Row buttons open, copy or delete a single file, and another action copies every listed
 * file into a folder.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.service.AttachmentService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable Attachments Section component — self-contained FXML-based controller.
 *
 * <p>Entity-agnostic: works with any entity type via the generic
 * {@code Attachment} entity framework.</p>
 */
public class AttachmentSectionController {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentSectionController.class);

    // ═══════════════════════════════════════════
    // Static Factory
    // ═══════════════════════════════════════════

    /**
     * Creates a new AttachmentSectionController instance and returns its root node,
     * or an error label if the FXML cannot be loaded.
     */
    public static Node create(String entityType, int entityId, String entityName,
                               Integer lawsuitId, Integer stageId, boolean readOnly) {
        // The controller comes from the loader, so init can only run after load() has injected the
        // @FXML fields; configureTable and the read-only toggles use those controls.
        try {
            FXMLLoader loader = new FXMLLoader(
                    AttachmentSectionController.class.getResource("/com/example/demo/attachment-section.fxml"));
            // If the bundle is missing, getBundle throws an unchecked MissingResourceException.
            // The IOException branch does not catch it, so it reaches the generic branch below,
            // which retries the load without resources.
            loader.setResources(ResourceBundle.getBundle("com.example.demo.messages"));
            Node node = loader.load();
            AttachmentSectionController controller = loader.getController();
            controller.init(entityType, entityId, entityName, lawsuitId, stageId, readOnly);
            return node;
        } catch (IOException e) {
            // An I/O failure is not retried. The caller still gets a Node to place, in this case a
            // red label that includes the exception message.
            logger.error("Failed to load attachment-section.fxml", e);
            Label errorLabel = new Label("تعذّر تحميل قسم المرفقات: " + e.getMessage());
            errorLabel.setStyle("-fx-text-fill: #c53030; -fx-padding: 10;");
            return errorLabel;
        } catch (Exception e) {
            // Fallback: try again without ResourceBundle
            try {
                // This repeats the first attempt without setResources. Any failure here ends in
                // the same red label, this time with no exception detail.
                FXMLLoader loader = new FXMLLoader(
                        AttachmentSectionController.class.getResource("/com/example/demo/attachment-section.fxml"));
                Node node = loader.load();
                AttachmentSectionController controller = loader.getController();
                controller.init(entityType, entityId, entityName, lawsuitId, stageId, readOnly);
                return node;
            } catch (Exception ex) {
                logger.error("Failed to load attachment-section.fxml (fallback)", ex);
                Label errorLabel = new Label("تعذّر تحميل قسم المرفقات");
                errorLabel.setStyle("-fx-text-fill: #c53030; -fx-padding: 10;");
                return errorLabel;
            }
        }
    }

    // ═══════════════════════════════════════════
    // FXML fields
    // ═══════════════════════════════════════════

    @FXML private VBox rootPane;
    @FXML private Label sectionTitleLabel;
    @FXML private Label sectionSubtitleLabel;
    @FXML private Label countLabel;
    @FXML private Button btnAdd;
    @FXML private Button btnDownloadAll;
    @FXML private Button btnRefresh;
    /**
     * Its items are bound to attachmentsList in configureTable. Sorting or refreshing therefore
     * always works on that shared list.
     */
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> nameCol;
    @FXML private TableColumn<Attachment, String> sizeCol;
    @FXML private TableColumn<Attachment, String> dateCol;
    /**
     * This column is typed Void and has no cell value factory. Its cells locate their attachment
     * by row index instead (see getCurrentAttachment).
     */
    @FXML private TableColumn<Attachment, Void> actionsCol;
    @FXML private Label dropHintLabel;

    // ═══════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════

    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * This is the single list behind the table. loadData changes its contents in place rather than
     * swapping it out, so the binding made in configureTable stays valid. updateCountLabel and
     * handleDownloadAll read it too.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();

    private String entityType;
    /**
     * An id of -1, or any value of 0 or below, means the entity is not saved yet. loadData,
     * handleAddAttachment and the drop handler all test for it.
     */
    private int entityId = -1;
    private String entityName;
    /**
     * Both may be null. They are passed unchanged to AttachmentService when files are saved.
     */
    private Integer lawsuitId;
    private Integer stageId;
    /**
     * Only init assigns this, so updateEntity keeps whatever mode the section was created in.
     */
    private boolean readOnly = false;

    // ═══════════════════════════════════════════
    // Initialization
    // ═══════════════════════════════════════════

    private void init(String entityType, int entityId, String entityName,
                       Integer lawsuitId, Integer stageId, boolean readOnly) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName;
        this.lawsuitId = lawsuitId;
        this.stageId = stageId;
        this.readOnly = readOnly;

        // This is called once per controller. The action cells it sets up read readOnly, which has
        // already been assigned just above.
        configureTable();

        // Hide add button in read-only mode
        if (readOnly) {
            // setManaged(false) removes the button from layout so no empty gap is left; setVisible
            // alone would keep its space.
            btnAdd.setVisible(false);
            btnAdd.setManaged(false);
        }

        // Setup drag-and-drop only in write mode
        if (!readOnly) {
            // The drag handlers are installed only here, so a read-only section never accepts
            // dropped files.
            setupDragAndDrop();
        } else {
            // Hide drop hint in read-only mode
            dropHintLabel.setVisible(false);
            dropHintLabel.setManaged(false);
        }

        // Load data if entity is already saved
        if (entityId > 0) {
            // For an entity that is not saved yet, the table stays empty. Calling updateEntity
            // with a positive id later loads its rows.
            loadData();
        }
    }

    /**
     * Re-initialize for a new entity and reload its attachments.
     */
    public void updateEntity(String entityType, int entityId, String entityName,
                              Integer lawsuitId, Integer stageId) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName;
        this.lawsuitId = lawsuitId;
        this.stageId = stageId;
        // readOnly and the button visibility are left unchanged. If the new id is 0 or below, or
        // the type is null, loadData only clears the rows.
        loadData();
    }

    // ═══════════════════════════════════════════
    // Data Loading
    // ═══════════════════════════════════════════

    /**
     * Loads attachments from the database in a background thread.
     */
    @FXML
    public void loadData() {
        // For example, updateEntity(type, 0, ...) empties the table and shows the empty count text
        // without querying the database.
        if (entityId <= 0 || entityType == null) {
            attachmentsList.clear();
            updateCountLabel();
            return;
        }

        // Rows already present stay visible during the reload; the placeholder only appears when
        // the list is empty.
        attachmentsTable.setPlaceholder(new Label("جاري تحميل المرفقات..."));

        BackgroundTask.of(() -> {
                    try {
                        // The DAO call runs off the FX thread. Its checked SQLException is
                        // rethrown unchecked, with the original kept as the cause, because the
                        // lambda cannot throw checked exceptions.
                        return legalDAO.getAttachmentsByEntity(entityType, entityId);
                    } catch (SQLException e) {
                        throw new RuntimeException("فشل تحميل المرفقات", e);
                    }
                })
                .named("تحميل مرفقات " + entityType + "#" + entityId)
                .onSuccess(list -> {
                    // The rows are replaced wholesale, and a null result counts as empty. The
                    // placeholder then switches to the empty-state text for later use.
                    attachmentsList.clear();
                    if (list != null) {
                        attachmentsList.addAll(list);
                    }
                    attachmentsTable.setPlaceholder(new Label("لا توجد مرفقات لهذا الكيان بعد"));
                    updateCountLabel();
                })
                .onError(e -> {
                    // On failure the previous rows and count label are left as they were; only the
                    // placeholder and an error dialog change.
                    attachmentsTable.setPlaceholder(new Label("تعذّر تحميل المرفقات"));
                    ErrorDialog.show("خطأ", "فشل تحميل المرفقات: " + e.getMessage());
                })
                .run();
    }

    // ═══════════════════════════════════════════
    // Table Configuration
    // ═══════════════════════════════════════════

    @SuppressWarnings("unchecked")
    private void configureTable() {
        // This binds the table to the shared list once; later loads only change the list's
        // contents.
        attachmentsTable.setItems(attachmentsList);
        attachmentsTable.setPlaceholder(new Label("لا توجد مرفقات"));

        // File name column
        nameCol.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        // Cells are recycled between rows, so an empty or null cell must clear its text and
        // graphic, or a previous file name would stay visible.
        nameCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-font-weight: bold; -fx-alignment: center-right;");
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });

        // Size column
        sizeCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getFormattedFileSize())
        );
        // The value factory fills this column from getFormattedFileSize for each row; the cell
        // only applies grey centred styling.
        sizeCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-alignment: center; -fx-text-fill: #718096;");
                } else {
                    setText(null);
                }
            }
        });

        // Upload date column
        dateCol.setCellValueFactory(cellData -> {
            // A null upload date shows "-". Otherwise only the date part is shown, as
            // year-month-day, and any time of day is dropped.
            if (cellData.getValue().getUploadDate() != null) {
                return new SimpleStringProperty(
                        cellData.getValue().getUploadDate().format(
                                DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            }
            return new SimpleStringProperty("-");
        });
        dateCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-alignment: center; -fx-text-fill: #718096;");
                } else {
                    setText(null);
                }
            }
        });

        // Actions column: View, Download, Delete
        actionsCol.setCellFactory(col -> new TableCell<>() {
            // Each cell owns its own three buttons and container, created once and reused as the
            // cell moves between rows. Handlers therefore look up the row's attachment at click
            // time instead of capturing it.
            private final Button btnView = new Button("👁️");
            private final Button btnDownload = new Button("💾");
            private final Button btnDelete = new Button("🗑️");
            private final HBox container = new HBox(6, btnView, btnDownload, btnDelete);

            {
                container.setAlignment(Pos.CENTER);

                // On hover, the background is changed by swapping the one colour in the style
                // string; leaving restores the base string.
                String viewStyle = "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 3 8 3 8;";
                btnView.setStyle(viewStyle);
                btnView.setOnMouseEntered(e -> btnView.setStyle(viewStyle.replace("#ebf8ff", "#bee3f8")));
                btnView.setOnMouseExited(e -> btnView.setStyle(viewStyle));
                btnView.setOnAction(e -> openAttachment(getCurrentAttachment()));

                String dlStyle = "-fx-background-color: #f0fff4; -fx-text-fill: #2f855a; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 3 8 3 8;";
                btnDownload.setStyle(dlStyle);
                btnDownload.setOnMouseEntered(e -> btnDownload.setStyle(dlStyle.replace("#f0fff4", "#c6f6d5")));
                btnDownload.setOnMouseExited(e -> btnDownload.setStyle(dlStyle));
                btnDownload.setOnAction(e -> downloadAttachment(getCurrentAttachment()));

                String delStyle = "-fx-background-color: #fff5f5; -fx-text-fill: #c53030; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 3 8 3 8;";
                btnDelete.setStyle(delStyle);
                btnDelete.setOnMouseEntered(e -> btnDelete.setStyle(delStyle.replace("#fff5f5", "#fed7d7")));
                btnDelete.setOnMouseExited(e -> btnDelete.setStyle(delStyle));
                btnDelete.setOnAction(e -> deleteAttachment(getCurrentAttachment()));

                // Hide delete in read-only mode
                if (readOnly) {
                    btnDelete.setVisible(false);
                    btnDelete.setManaged(false);
                }
            }

            // Empty cells can have index -1 or an index past the list. In that case this returns
            // null, and each action method returns at once when given null.
            private Attachment getCurrentAttachment() {
                int idx = getIndex();
                return (idx >= 0 && idx < getTableView().getItems().size())
                        ? getTableView().getItems().get(idx) : null;
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no buttons, and filled rows reuse this cell's single container.
                setGraphic(empty ? null : container);
            }
        });

        // This sets the label to its empty-state text before any data has loaded.
        updateCountLabel();
    }

    // ═══════════════════════════════════════════
    // Drag and Drop
    // ═══════════════════════════════════════════

    private void setupDragAndDrop() {
        // Only drags that carry files are accepted, and only as COPY. The border fragment is
        // appended to the pane's current inline style.
        rootPane.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
                rootPane.setStyle(rootPane.getStyle()
                        + "; -fx-border-color: #3182ce; -fx-border-width: 2; -fx-border-radius: 8;");
                dropHintLabel.setVisible(true);
                dropHintLabel.setManaged(true);
            }
            event.consume();
        });

        rootPane.setOnDragExited(event -> {
            // String.replace deletes the appended border fragment, restoring the earlier inline
            // style, and the hint label is hidden again.
            rootPane.setStyle(rootPane.getStyle()
                    .replace("; -fx-border-color: #3182ce; -fx-border-width: 2; -fx-border-radius: 8;", ""));
            dropHintLabel.setVisible(false);
            dropHintLabel.setManaged(false);
            event.consume();
        });

        rootPane.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                // The drop is reported complete as soon as files are present, before the
                // background save runs; the save's outcome appears later as a dialog.
                success = true;
                Stage stage = (Stage) rootPane.getScene().getWindow();
                // The file list is copied on the FX thread, so the background task never reads the
                // dragboard.
                List<File> droppedFiles = new ArrayList<>(db.getFiles());
                BackgroundTask.of(() -> {
                    List<Attachment> added = new ArrayList<>();
                    for (File file : droppedFiles) {
                        // Entries that are not regular files, such as folders, are skipped. For
                        // example, dropping one folder and two files builds two attachments.
                        if (!file.isFile()) continue;
                        Attachment att = new Attachment();
                        att.setFileName(file.getName());
                        att.setFileSize(file.length());
                        att.setSourceFile(file);
                        att.setFilePath(file.getAbsolutePath());
                        added.add(att);
                    }
                    // AttachmentService is called only when at least one file remains and the
                    // entity has a positive id.
                    if (!added.isEmpty() && entityId > 0) {
                        try {
                            new AttachmentService(legalDAO).saveAttachmentsForEntity(
                                    added, null, entityType, entityId, lawsuitId, stageId, entityName);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return added;
                })
                .named("سحب وإفلات مرفقات")
                .onSuccess(added -> {
                    // A reload and a count message follow only when at least one attachment was
                    // built.
                    if (added != null && !added.isEmpty()) {
                        loadData();
                        ErrorDialog.showInfo("تمت الإضافة", "تمت إضافة " + added.size() + " مرفق بنجاح.");
                    }
                })
                .onError(e -> {
                    logger.error("Failed to save dragged attachments", e);
                    ErrorDialog.show("خطأ", "فشل حفظ المرفقات المسحوبة: " + e.getMessage());
                })
                .run();
            }
            event.setDropCompleted(success);
            event.consume();
        });
    }

    // ═══════════════════════════════════════════
    // File Handling
    // ═══════════════════════════════════════════

    @FXML
    private void handleAddAttachment() {
        // Adding needs a saved entity id, so the user is warned and no chooser opens.
        if (entityId <= 0) {
            ErrorDialog.showWarning("تنبيه", "يجب حفظ الكيان أولاً قبل إضافة مرفقات.");
            return;
        }
        Stage stage = (Stage) rootPane.getScene().getWindow();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف المرفق");
        List<File> files = fileChooser.showOpenMultipleDialog(stage);
        // The chooser returns null when the user cancels.
        if (files == null || files.isEmpty()) return;

        BackgroundTask.of(() -> {
                    List<Attachment> added = new ArrayList<>();
                    for (File file : files) {
                        // As with drops, only regular files become attachments.
                        if (!file.isFile()) continue;
                        Attachment att = new Attachment();
                        att.setFileName(file.getName());
                        att.setFileSize(file.length());
                        att.setSourceFile(file);
                        att.setFilePath(file.getAbsolutePath());
                        added.add(att);
                    }
                    if (!added.isEmpty()) {
                        try {
                            new AttachmentService(legalDAO).saveAttachmentsForEntity(
                                    added, null, entityType, entityId, lawsuitId, stageId, entityName);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return added;
                })
                .named("إضافة مرفقات")
                .onSuccess(added -> {
                    // The reload runs even when nothing was added; the info dialog appears only
                    // when there was something to add.
                    loadData();
                    if (added != null && !added.isEmpty()) {
                        ErrorDialog.showInfo("تم", "تمت إضافة " + added.size() + " مرفق بنجاح.");
                    }
                })
                .onError(e -> {
                    logger.error("Failed to add attachments", e);
                    ErrorDialog.show("خطأ", "فشل إضافة المرفقات: " + e.getMessage());
                })
                .run();
    }

    /**
     * Opens an attachment using the default system viewer.
     */
    private void openAttachment(Attachment attachment) {
        // A null here comes from getCurrentAttachment on an empty row.
        if (attachment == null) return;
        BackgroundTask.ofRunnable(() -> {
                    File file = new File(attachment.getFilePath());
                    // Desktop.open rejects a file that does not exist, so a missing path is
                    // reported as a warning instead.
                    if (!file.exists()) {
                        ErrorDialog.showWarning("الملف غير موجود",
                                "الملف غير موجود في المسار المخصص أو تم حذفه فيزيائياً.");
                        return;
                    }
                    try {
                        Desktop.getDesktop().open(file);
                    } catch (IOException ex) {
                        logger.error("Error opening attachment", ex);
                        ErrorDialog.show("خطأ", "تعذّر فتح الملف: " + ex.getMessage());
                    }
                })
                .named("فتح مرفق")
                .run();
    }

    /**
     * Downloads an attachment to a user-chosen location.
     */
    private void downloadAttachment(Attachment attachment) {
        // A null here comes from getCurrentAttachment on an empty row.
        if (attachment == null) return;

        Stage stage = (Stage) rootPane.getScene().getWindow();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("حفظ المرفق");
        fileChooser.setInitialFileName(attachment.getFileName());
        // The save dialog returns null when the user cancels, and then nothing is copied.
        File dest = fileChooser.showSaveDialog(stage);
        if (dest == null) return;

        BackgroundTask.ofRunnable(() -> {
                    File src = new File(attachment.getFilePath());
                    if (!src.exists()) {
                        ErrorDialog.showWarning("الملف غير موجود", "الملف الأصلي غير موجود.");
                        return;
                    }
                    try {
                        // An existing file at the chosen target is overwritten.
                        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ErrorDialog.showInfo("تم", "تم تنزيل المرفق إلى:\n" + dest.getAbsolutePath());
                    } catch (IOException e) {
                        ErrorDialog.show("خطأ", "فشل التنزيل: " + e.getMessage());
                    }
                })
                .named("تنزيل مرفق")
                .run();
    }

    /**
     * Deletes an attachment with user confirmation.
     */
    private void deleteAttachment(Attachment attachment) {
        if (attachment == null) return;

        // The confirmation dialog is modal, owned by this section's window, and laid out right to
        // left.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف المرفق: " + attachment.getFileName());
        confirm.setContentText("هل أنت متأكد من حذف هذا المرفق نهائياً؟");
        confirm.initOwner(rootPane.getScene().getWindow());
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Optional<ButtonType> result = confirm.showAndWait();
        // If the dialog closes without a choice, or with any button other than OK, nothing is
        // deleted.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        BackgroundTask.ofRunnable(() -> {
                    try {
                        // The database row is deleted first. The file on disk is removed only if
                        // that succeeds, so an SQLException leaves both the row and the file in
                        // place.
                        legalDAO.deleteAttachment(attachment.getId());
                        File file = new File(attachment.getFilePath());
                        if (file.exists()) file.delete();
                        // loadData changes the table's placeholder and list, so it is queued onto
                        // the FX thread instead of being called from this background task.
                        Platform.runLater(this::loadData);
                        ErrorDialog.showInfo("تم", "تم حذف المرفق بنجاح.");
                    } catch (SQLException e) {
                        ErrorDialog.show("خطأ", "فشل حذف المرفق من قاعدة البيانات: " + e.getMessage());
                    }
                })
                .named("حذف مرفق")
                .run();
    }

    /**
     * Downloads all attachments to a user-chosen folder.
     */
    @FXML
    private void handleDownloadAll() {
        // With an empty list there is nothing to copy, so no chooser is shown.
        if (attachmentsList.isEmpty()) {
            ErrorDialog.showInfo("تنبيه", "لا توجد مرفقات للتنزيل.");
            return;
        }

        Stage stage = (Stage) rootPane.getScene().getWindow();
        FileChooser dirChooser = new FileChooser();
        dirChooser.setTitle("اختر مجلد التنزيل");
        // A save dialog is used to pick the location. If the returned path is not an existing
        // directory, its parent is used instead; for example, typing "x" inside folder D copies
        // into D. A path with no parent aborts.
        File destDir = dirChooser.showSaveDialog(stage);
        if (destDir == null) return;
        if (!destDir.isDirectory()) destDir = destDir.getParentFile();
        if (destDir == null) return;

        // This effectively final copy lets the background lambda use the folder.
        final File finalDir = destDir;
        BackgroundTask.ofRunnable(() -> {
                    int success = 0;
                    int failed = 0;
                    for (Attachment att : attachmentsList) {
                        File src = new File(att.getFilePath());
                        // A source file missing from disk counts as a failure, and the loop moves
                        // on.
                        if (!src.exists()) { failed++; continue; }
                        try {
                            File dest = new File(finalDir, att.getFileName());
                            int counter = 1;
                            // Name collisions are resolved by numbering. If report.pdf exists, the
                            // copy tries "report (1).pdf", then "report (2).pdf", and so on; the
                            // counter restarts for each attachment. Because dot > 0 is required, a
                            // name like ".env" is treated as all base with no extension.
                            while (dest.exists()) {
                                String name = att.getFileName();
                                int dot = name.lastIndexOf('.');
                                String base = dot > 0 ? name.substring(0, dot) : name;
                                String ext = dot > 0 ? name.substring(dot) : "";
                                dest = new File(finalDir, base + " (" + counter + ")" + ext);
                                counter++;
                            }
                            // The copy does not replace existing files; the loop above has already
                            // found a free name. Any IOException counts as a failure and is
                            // logged.
                            Files.copy(src.toPath(), dest.toPath());
                            success++;
                        } catch (IOException e) { failed++; logger.warn("Failed to copy {}", att.getFileName(), e); }
                    }
                    // The counts are copied into final locals for the lambda, and the summary
                    // dialog is queued onto the FX thread.
                    int s = success, f = failed;
                    Platform.runLater(() -> ErrorDialog.showInfo("اكتمل التنزيل",
                            "تم تنزيل " + s + " مرفق بنجاح" + (f > 0 ? "، فشل " + f + " مرفق." : ".")));
                })
                .named("تنزيل جميع المرفقات")
                .run();
    }

    // ═══════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════

    private void updateCountLabel() {
        // The label is skipped when it was not injected. Otherwise a count of 0 shows the grey
        // empty text, and for example 3 shows "(3 ...)" in bold blue.
        int count = attachmentsList.size();
        if (countLabel != null) {
            if (count == 0) {
                countLabel.setText("(لا توجد مرفقات)");
                countLabel.setStyle("-fx-text-fill: #a0aec0;");
            } else {
                countLabel.setText("(" + count + " مرفقات)");
                countLabel.setStyle("-fx-text-fill: #3182ce; -fx-font-weight: bold;");
            }
        }
    }
}
