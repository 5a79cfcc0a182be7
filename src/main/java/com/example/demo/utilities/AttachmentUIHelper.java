/*
 * Connects a JavaFX attachments table to a shared observable list, lets the user add files or
 * remove rows, and later hands the surviving and removed attachments to AttachmentService for
 * saving. setupAttachmentsTable binds the list and builds the cells. handleAddAttachment appends
 * to that same list. The delete button moves rows that already have an id into the caller's
 * deleted list. saveAttachmentsForEntity then passes both lists on, naming the entity from its
 * type and id when no name is given. The count label is refreshed after each change to the list.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.model.Attachment;
import com.example.demo.service.AttachmentService;

import java.awt.Desktop;
import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مساعد لإدارة عناصر واجهة مرفقات النموذج بطريقة موحدة.
 */
public class AttachmentUIHelper {

    /**
     * Shared by the file-open and save failure paths, and by the attachment lookup in
     * firstAttachmentPath.
     */
    private static final Logger logger = LoggerFactory.getLogger(AttachmentUIHelper.class);

    /**
     * يقوم بإعداد جدول المرفقات وربط القائمة الممثلة (ObservableList) ببنائها.
     */
    @SuppressWarnings("unchecked")
    public static void setupAttachmentsTable(
            TableView<Attachment> table,
            TableColumn<Attachment, String> nameCol,
            TableColumn<Attachment, String> sizeCol,
            TableColumn<Attachment, Void> actionsCol,
            ObservableList<Attachment> list,
            List<Attachment> deletedList,
            Label countLabel) {

        // Binding the caller's list directly means later list.add and list.remove calls, from the
        // add handler or the delete button, show up in the table with no manual refresh.
        table.setItems(list);

        // عمود الاسم (جعل الحرف بارز واضح)
        nameCol.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        // Cells are reused as the user scrolls, so the empty branch clears both text and graphic
        // to keep an old file name from lingering in a blank row.
        nameCol.setCellFactory(column -> new TableCell<Attachment, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold; -fx-alignment: center-right;");
                }
            }
        });

        // عمود الحجم
        sizeCol.setCellValueFactory(cellData -> 
            new SimpleStringProperty(cellData.getValue().getFormattedFileSize()));
        // Displays getFormattedFileSize() wrapped in a fresh SimpleStringProperty, so the text is
        // computed when the cell value is requested rather than bound to a model property.
        sizeCol.setCellFactory(column -> new TableCell<Attachment, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: center; -fx-text-fill: #718096;");
                }
            }
        });

        // عمود الأزرار
        actionsCol.setCellFactory(new Callback<TableColumn<Attachment, Void>, TableCell<Attachment, Void>>() {
            // The column type is Void, so cells carry no value; each cell builds its own button
            // pair once in the instance initializer and reuses it for whichever row it currently
            // shows.
            @Override
            public TableCell<Attachment, Void> call(final TableColumn<Attachment, Void> param) {
                return new TableCell<Attachment, Void>() {
                    private final Button btnView;  // زر العرض
                    private final Button btnDelete; // زر الحذف
                    private final HBox container;

                    {
                        btnView = new Button("👁️");
                        btnDelete = new Button("🗑️");
                        container = new HBox(8, btnView, btnDelete);
                        container.setAlignment(Pos.CENTER);

                        // إعداد زر العرض
                        btnView.setStyle(
                                "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                                "-fx-background-radius: 4; -fx-cursor: hand; " +
                                "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        );
                        // The enter and exit handlers replace the whole style string, so the exit
                        // string has to stay identical to the initial setStyle above or the button
                        // will look different after the first hover.
                        btnView.setOnMouseEntered(e -> btnView.setStyle(
                                "-fx-background-color: #bee3f8; -fx-text-fill: #2b6cb0; " +
                                "-fx-background-radius: 4; -fx-cursor: hand; " +
                                "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        ));
                        btnView.setOnMouseExited(e -> btnView.setStyle(
                                "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                                "-fx-background-radius: 4; -fx-cursor: hand; " +
                                "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        ));
                        btnView.setOnAction(event -> {
                            // The row is resolved at click time through getIndex(), because a
                            // recycled cell may now be showing a different attachment than when it
                            // was created.
                            Attachment attachment = getTableView().getItems().get(getIndex());
                            // Uses the in-memory source file when one is set, which is the case
                            // for attachments added through handleAddAttachment. Otherwise it
                            // builds a File from the stored filePath.
                            File file = attachment.getSourceFile() != null ? attachment.getSourceFile() : new File(attachment.getFilePath());
                            if (file != null && file.exists()) {
                                // Opening runs through BackgroundTask, named after the file. A
                                // failure from Desktop.open is logged and shown in an error dialog
                                // instead of propagating out of the button handler.
                                com.example.demo.utilities.BackgroundTask.ofRunnable(() -> {
                                    try {
                                        Desktop.getDesktop().open(file);
                                    } catch (Exception ex) {
                                        logger.error("Error opening file from form: " + file.getName(), ex);
                                        com.example.demo.utilities.ErrorDialog.show("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage());
                                    }
                                }).named("فتح مرفق من النموذج: " + file.getName()).run();
                            } else {
                                // Reached when the resolved file no longer exists on disk.
                                com.example.demo.utilities.ErrorDialog.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                            }
                        });

                        // إعداد زر الحذف
                        btnDelete.setStyle(
                            "-fx-background-color: #fee2e2; -fx-text-fill: #dc2626; " +
                            "-fx-background-radius: 4; -fx-cursor: hand; " +
                            "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        );
                        btnDelete.setOnMouseEntered(e -> btnDelete.setStyle(
                            "-fx-background-color: #fca5a5; -fx-text-fill: #991b1b; " +
                            "-fx-background-radius: 4; -fx-cursor: hand; " +
                            "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        ));
                        btnDelete.setOnMouseExited(e -> btnDelete.setStyle(
                            "-fx-background-color: #fee2e2; -fx-text-fill: #dc2626; " +
                            "-fx-background-radius: 4; -fx-cursor: hand; " +
                            "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"
                        ));

                        btnDelete.setOnAction(event -> {
                            Attachment attachment = getTableView().getItems().get(getIndex());
                            // Removing from the bound list drops the row from the table right
                            // away.
                            list.remove(attachment);
                            // Only attachments with a positive id are queued for deletion; the
                            // rest are just dropped from the list. For example, a row with id 17
                            // is removed and added to deletedList, while a row with id 0 is only
                            // removed.
                            if (attachment.getId() > 0) {
                                deletedList.add(attachment);
                            }
                            // Keeps the count in step with the shortened list.
                            updateCountLabel(list, countLabel);
                        });
                    }

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        // Empty trailing rows get no graphic, so buttons appear only next to real
                        // attachments.
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(container);
                        }
                    }
                };
            }
        });

        // Sets the initial count for whatever the list already holds when the table is set up.
        updateCountLabel(list, countLabel);
    }

    /**
     * منطق إضافة ملف مرفق (يفتح FileChooser ويسأل عن الاسم).
     */
    public static void handleAddAttachment(
            Stage ownerStage,
            ObservableList<Attachment> list,
            Label countLabel) {
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف المرفق");
        
        // Returns null when the user cancels the chooser; in that case nothing is added and the
        // label is left as is.
        File file = fileChooser.showOpenDialog(ownerStage);
        if (file != null) {
            // طلب اسم مخصص معبّر
            TextInputDialog dialog = new TextInputDialog(file.getName());
            dialog.setTitle("تسمية المرفق");
            dialog.setHeaderText("أدخل اسماً مخصصاً لهذا المرفق (اختياري):");
            dialog.setContentText("اسم المرفق:");
            dialog.initOwner(ownerStage);
            dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            
            try {
                // If the resource is missing, getResource returns null and toExternalForm throws.
                // The catch below absorbs that, and the dialog is shown without the stylesheet.
                String cssPath = AttachmentUIHelper.class.getResource("/com/example/demo/css/add-client.css").toExternalForm();
                dialog.getDialogPane().getStylesheets().add(cssPath);
            } catch (Exception e) {
                // ignore style error
            }

            Optional<String> result = dialog.showAndWait();
            // Cancelling yields an empty Optional and falls back to the file name. Blank input
            // trims to empty and is replaced by it too, so "   " becomes "report.pdf" for a chosen
            // report.pdf.
            String name = result.orElse(file.getName()).trim();
            if (name.isEmpty()) {
                name = file.getName();
            }

            // No id is set here. The source file is kept so the view button can open the
            // attachment before it has been saved.
            Attachment attachment = new Attachment();
            attachment.setFileName(name);
            // The size is read once, when the file is picked; later changes to the file on disk
            // are not reflected.
            attachment.setFileSize(file.length());
            attachment.setSourceFile(file);
            attachment.setFilePath(file.getAbsolutePath());
            
            list.add(attachment);
            updateCountLabel(list, countLabel);
        }
    }

    /**
     * تحديث عداد المرفقات.
     */
    public static void updateCountLabel(ObservableList<Attachment> list, Label countLabel) {
        // A null label is allowed, so callers without a counter can still use the add and delete
        // flows.
        if (countLabel == null) return;
        // An empty list shows the placeholder text; any other size shows the count, for example
        // "(3 مرفقات)" for three rows.
        if (list.isEmpty()) {
            countLabel.setText("(لا توجد مرفقات)");
            countLabel.setStyle("-fx-text-fill: #a0aec0;");
        } else {
            countLabel.setText("(" + list.size() + " مرفقات)");
            countLabel.setStyle("-fx-text-fill: #3182ce; -fx-font-weight: bold;");
        }
    }

    /**
     * يحفظ مرفقات الكيان مع اشتقاق اسمه من نوعه ومعرّفه.
     */
    public static void saveAttachmentsForEntity(
        LegalDAO legalDAO,
        List<Attachment> attachments,
        List<Attachment> deletedAttachments,
        String entityType,
        int entityId,
        Integer lawsuitId,
        Integer stageId) {
        // Passing a null name makes the full overload derive one from entityType and entityId.
        saveAttachmentsForEntity(legalDAO, attachments, deletedAttachments, entityType, entityId, lawsuitId, stageId, null);
    }

    public static void saveAttachmentsForEntity(
            LegalDAO legalDAO,
            List<Attachment> attachments,
            List<Attachment> deletedAttachments,
            String entityType,
            int entityId,
            Integer lawsuitId,
            Integer stageId,
            String entityName) {
        try {
            // An explicit name always wins; derivation happens only when entityName is null.
            String resolvedEntityName = entityName != null
                    ? entityName
                    : deriveEntityName(entityType, entityId);
            // A new service is created around the given DAO on every call, so no state carries
            // over between saves.
            new AttachmentService(legalDAO).saveAttachmentsForEntity(
                attachments,
                deletedAttachments,
                entityType,
                entityId,
                lawsuitId,
                stageId,
                resolvedEntityName
            );
        } catch (Exception e) {
            // Failures are logged and shown in a dialog but not rethrown, so the caller cannot
            // tell from this method whether the save succeeded.
            logger.error("Error saving attachments for {}#{}", entityType, entityId, e);
            com.example.demo.utilities.ErrorDialog.show("خطأ في حفظ المرفقات", "تعذّر حفظ المرفقات: " + e.getMessage());
        }
    }

    /**
     * The stored file of the entity's first unified attachment, or the given path when it has none
     * (or they cannot be read).
     */
    public static String firstAttachmentPath(LegalDAO legalDAO, String entityType, int entityId, String orElse) {
        // Never throws: lookup errors are logged and the fallback is returned, the same as when
        // the entity has no attachments.
        try {
            List<Attachment> attachments = legalDAO.getAttachmentsByEntity(entityType, entityId);
            // "First" means position 0 in the list returned by getAttachmentsByEntity, in whatever
            // order the DAO produces.
            return attachments.isEmpty() ? orElse : attachments.get(0).getFilePath();
        } catch (Exception e) {
            logger.error("Error loading attachments for {}#{}", entityType, entityId, e);
            return orElse;
        }
    }

    /**
     * Maps the known type codes to an Arabic label and appends the id. For example, ("CLIENT", 5)
     * gives "موكل #5", and an unlisted type such as ("NOTE", 3) gives "NOTE #3". A null entityType
     * makes the switch throw, which the try block in the calling overload catches.
     */
    private static String deriveEntityName(String entityType, int entityId) {
        String base = switch (entityType) {
            case "LAWSUIT" -> "قضية";
            case "CLIENT" -> "موكل";
            case "TASK" -> "مهمة";
            case "EXPERT" -> "خبير";
            case "SESSION" -> "جلسة";
            case "INVESTIGATION" -> "تحقيق";
            case "EXECUTION" -> "تنفيذ";
            case "JUDGMENT" -> "حكم";
            case "POLICE_REPORT" -> "محضر شرطة";
            case "COMPANY" -> "شركة";
            case "LITIGANT" -> "خصم";
            case "OPPOSING_COUNSEL" -> "محامي الخصم";
            case "POWER_OF_ATTORNEY" -> "توكيل";
            default -> entityType;
        };
        return base + " #" + entityId;
    }
}
