/*
 * Drives a two-pane lawyer screen: a background load fetches every lawyer from the DAO, attaches
 * per-lawyer case and task counts, and fills the left pane with one FXML-loaded card per lawyer.
 * Clicking a card highlights it and rebuilds the right-hand details panel in code. Search replaces
 * the cards with DAO search results. The details buttons open the add/edit form as a modal dialog,
 * a separate lawsuits window, or a delete confirmation, and a save or delete re-runs the full
 * load. Back either closes an owned window or swaps the main view into the same stage.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the lawyers list view screen.
 * Manages the lawyer list, search filtering, and detail display.
 * Implements Initializable to load initial data.
 */
public class LawyersListController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LawyersListController.class);

    // ==================== FXML Components ====================
    @FXML private BorderPane mainContainer;
    @FXML private SplitPane mainSplitPane;
    @FXML private Button backButton;
    @FXML private TextField searchField;
    @FXML private Label totalCountLabel;

    // Left pane
    @FXML private VBox lawyersListContainer;

    // Right pane
    @FXML private StackPane detailsContainer;
    /**
     * The empty-state box and the details scroll pane occupy the same StackPane, and showDetails
     * keeps exactly one of them visible and managed at a time.
     */
    @FXML private VBox emptyState;
    @FXML private ScrollPane detailsScrollPane;
    @FXML private VBox detailsContent;

    /** Observable list of the loaded lawyers */
    private final ObservableList<Lawyer> lawyersList = FXCollections.observableArrayList();

    // ==================== Initialization ====================

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs after field injection, so the asynchronous load can safely touch
        // lawyersListContainer and totalCountLabel when it finishes.
        loadLawyers();
    }

    /**
     * Loads all lawyers through the DAO in a background task.
     */
    private void loadLawyers() {
        // The DAO work runs inside the supplied lambda off the calling thread, and results reach
        // the UI only through the onSuccess and onError callbacks registered below.
        BackgroundTask.<List<Lawyer>>of(() -> {
            try {
                List<Lawyer> lawyers = LawyerDAOImpl.getInstance().getAllLawyers();
                // Fetch case counts for each lawyer
                LawyerDAOImpl dao = LawyerDAOImpl.getInstance();
                // Each lawyer costs three extra DAO calls, so loading N lawyers issues 1 + 3N
                // queries; for example, 10 lawyers means 31 calls.
                for (Lawyer l : lawyers) {
                    // A failure on one lawyer's counts is swallowed, so that lawyer still appears
                    // with whatever count values it already held, and the remaining lawyers are
                    // still processed.
                    try {
                        l.setActiveCasesCount(dao.getLawyerActiveCasesCount(l.getId()));
                        l.setTotalCasesCount(dao.getLawyerTotalCasesCount(l.getId()));
	                    l.setTasksCount(dao.getLawyerTasksCount(l.getId()));
                    } catch (Exception e) {
                        // If counts fail, keep the lawyer in the list anyway
                    }
                }
                return lawyers;
            } catch (Exception e) {
                // Wrapping the checked failure of getAllLawyers in a RuntimeException lets it
                // leave the lambda and reach the onError handler instead of producing a list.
                throw new RuntimeException(e);
            }
        })
                .named("تحميل قائمة المحامين")
                .onSuccess(lawyers -> {
                    // The callback reuses the same list for the observable copy, the cards and the
                    // count, so all three agree on how many lawyers were loaded.
                    lawyersList.setAll(lawyers);
                    populateList(lawyers);
                    updateCount(lawyers.size());
                })
                .onError(e -> {
                    logger.error("Failed to load lawyers", e);
                    // On failure the old cards are removed and replaced by a single error label,
                    // while the count label keeps its previous value.
                    lawyersListContainer.getChildren().clear();
                    Label errorLabel = new Label("⚠ خطأ في تحميل قائمة المحامين");
                    errorLabel.getStyleClass().add("lawyer-empty-state");
                    lawyersListContainer.getChildren().add(errorLabel);
                })
                .run();
    }

    /**
     * Updates the lawyer count display.
     */
    private void updateCount(int count) {
        totalCountLabel.setText(String.valueOf(count));
    }

    /**
     * Populates the lawyer list container with lawyer card components.
     * Clears previous items and creates each card from lawyer-card.fxml.
     *
     * @param lawyers the list of Lawyer objects to display
     */
    private void populateList(List<Lawyer> lawyers) {
        // The container is cleared first so repeated calls, whether from a reload or a search,
        // replace the cards rather than append to them.
        lawyersListContainer.getChildren().clear();

        // An empty result shows a placeholder box and returns early; the caller still sets the
        // count, so the label reads 0.
        if (lawyers.isEmpty()) {
            VBox emptyBox = new VBox(12);
            emptyBox.setAlignment(javafx.geometry.Pos.CENTER);
            emptyBox.setPadding(new javafx.geometry.Insets(30));
            Label icon = new Label("⚖");
            icon.getStyleClass().add("lawyer-empty-icon");
            Label text = new Label("لا يوجد محامون");
            text.setStyle("-fx-font-size: 15px; -fx-text-fill: -text-secondary;");
            Label hint = new Label("اضغط على \"إضافة محامي\" للبدء");
            hint.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");
            emptyBox.getChildren().addAll(icon, text, hint);
            lawyersListContainer.getChildren().add(emptyBox);
            return;
        }

        for (Lawyer lawyer : lawyers) {
            try {
                // A fresh FXMLLoader is needed for each card, because one loader instance loads a
                // single FXML root and its single controller.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyer-card.fxml"));
                HBox card = loader.load();
                LawyerCardController controller = loader.getController();
                controller.setLawyer(lawyer);

                // The lambda captures this lawyer and this card, so each click selects exactly the
                // record that the card was built from.
                card.setOnMouseClicked(e -> selectLawyer(lawyer, card));

                lawyersListContainer.getChildren().add(card);
            } catch (IOException e) {
                // A card that fails to load is logged and skipped, so the list can show fewer
                // cards than the count label reports.
                logger.error("Error loading lawyer card for: {}", lawyer.getName(), e);
            }
        }
    }

    /**
     * Selects a lawyer card, deselects all others, and shows lawyer details on the right pane.
     *
     * @param lawyer the selected Lawyer object
     * @param selectedCard the card HBox to highlight as active
     */
    private void selectLawyer(Lawyer lawyer, HBox selectedCard) {
        // Deselect all cards
        for (javafx.scene.Node node : lawyersListContainer.getChildren()) {
            // Clearing the active class from every child, including any non-card node, before
            // adding it to the clicked card leaves at most one card highlighted.
            node.getStyleClass().remove("lawyer-card-active");
        }
        selectedCard.getStyleClass().add("lawyer-card-active");

        // Show details
        showDetails(lawyer);
    }

    /**
     * Displays detailed information for the selected lawyer on the right pane.
     *
     * @param lawyer the Lawyer to display, or null to show empty state
     */
    private void showDetails(Lawyer lawyer) {
        // A null lawyer restores the placeholder; delete passes null to clear the details of the
        // lawyer it just removed.
        if (lawyer == null) {
            // Visibility and managed are switched together so the hidden node also gives up its
            // layout space inside the StackPane.
            emptyState.setVisible(true);
            emptyState.setManaged(true);
            detailsScrollPane.setVisible(false);
            detailsScrollPane.setManaged(false);
            return;
        }

        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(true);
        detailsScrollPane.setManaged(true);

        // setAll replaces the previous lawyer's panel instead of stacking another panel under it.
        detailsContent.getChildren().setAll(buildDetailsContent(lawyer));
    }

    /**
     * Builds the detailed lawyer information panel with all fields displayed.
     */
    private VBox buildDetailsContent(Lawyer lawyer) {
        VBox box = new VBox(18);
        box.getStyleClass().add("lawyer-details-panel");
        // Right-to-left orientation mirrors the rows so labels sit on the right with values
        // flowing leftward, matching createInfoRow's TOP_RIGHT alignment.
        box.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // ---- Header: Name and badges ----
        Label nameLabel = new Label(lawyer.getName() != null ? lawyer.getName() : "بدون اسم");
        nameLabel.getStyleClass().add("lawyer-details-name");

        HBox badgesBox = new HBox(8);
        // The admin badge is optional and the status badge is always added, so the badge row holds
        // one or two labels.
        if (lawyer.isAdmin()) {
            Label adminBadge = new Label("⭐ مدير المكتب");
            adminBadge.getStyleClass().add("lawyer-role-badge");
            badgesBox.getChildren().add(adminBadge);
        }
        Label statusBadge = new Label(lawyer.isActive() ? "● نشط" : "● موقوف");
        statusBadge.getStyleClass().add(lawyer.isActive() ? "lawyer-status-badge-active" : "lawyer-status-badge-inactive");
        badgesBox.getChildren().add(statusBadge);

        // ---- Stats boxes ----
        HBox statsRow = new HBox(12);
        statsRow.setPadding(new javafx.geometry.Insets(5, 0, 5, 0));
        // The counts come from the values set during loadLawyers; a lawyer whose counts were not
        // set shows the Lawyer object's stored values.
        statsRow.getChildren().addAll(
                createStatBox(String.valueOf(lawyer.getTotalCasesCount()), "إجمالي القضايا"),
                createStatBox(String.valueOf(lawyer.getActiveCasesCount()), "قضايا نشطة"),
                createStatBox(String.valueOf(lawyer.getTasksCount()), "مهام مكلف بها")
        );

        // ---- Professional Information ----
        VBox proSection = new VBox(8);
        Label proTitle = new Label("📋 البيانات المهنية");
        proTitle.getStyleClass().add("lawyer-details-section-title");
        proSection.getChildren().add(proTitle);

        proSection.getChildren().addAll(
                createInfoRow("التخصص", lawyer.getSpecialization()),
                createInfoRow("رقم القيد بالنقابة", lawyer.getBarAssociationNumber()),
                createInfoRow("رقم الترخيص", lawyer.getLicenseNumber()),
                createInfoRow("المكتب", lawyer.getOfficeName())
        );

        // ---- Contact Information ----
        VBox contactSection = new VBox(8);
        Label contactTitle = new Label("📞 معلومات التواصل");
        contactTitle.getStyleClass().add("lawyer-details-section-title");
        contactSection.getChildren().add(contactTitle);

        contactSection.getChildren().addAll(
                createInfoRow("الهاتف", lawyer.getPhone()),
                createInfoRow("هاتف إضافي", lawyer.getSecondaryPhone()),
                createInfoRow("البريد الإلكتروني", lawyer.getEmail()),
                createInfoRow("العنوان", lawyer.getAddress())
        );

        box.getChildren().addAll(nameLabel, badgesBox, statsRow, proSection, contactSection);

        // ---- Notes ----
        if (lawyer.getNotes() != null && !lawyer.getNotes().trim().isEmpty()) {
            VBox notesSection = new VBox(6);
            Label notesTitle = new Label("📝 ملاحظات");
            notesTitle.getStyleClass().add("lawyer-details-section-title");
            Label notesText = new Label(lawyer.getNotes());
            notesText.setWrapText(true);
            notesText.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; -fx-background-color: -bg-hover; -fx-background-radius: 8; -fx-padding: 10 14;");
            notesSection.getChildren().addAll(notesTitle, notesText);
            box.getChildren().add(notesSection);
        }

        // ---- Action Buttons ----
        HBox actionsBox = new HBox(10);
        actionsBox.setPadding(new javafx.geometry.Insets(10, 0, 0, 0));

        Button editButton = new Button("✏ تعديل");
        editButton.getStyleClass().addAll("lawyer-edit-button");
        editButton.setOnAction(e -> handleEditLawyer(lawyer));
        actionsBox.getChildren().add(editButton);

        Button viewCasesButton = new Button("⚖ عرض القضايا");
        viewCasesButton.getStyleClass().addAll("lawyer-edit-button");
        viewCasesButton.setStyle("-fx-background-color: -secondary-color;");
        viewCasesButton.setOnAction(e -> openLawyerCases(lawyer));
        actionsBox.getChildren().add(viewCasesButton);

        // Only admin can delete (but not themselves)
        if (AuthService.isCurrentAdmin() && AuthService.getCurrentLawyer() != null && AuthService.getCurrentLawyer().getId() != lawyer.getId()) {
            Button deleteButton = new Button("🗑 حذف");
            deleteButton.getStyleClass().addAll("lawyer-delete-button");
            deleteButton.setOnAction(e -> handleDeleteLawyer(lawyer));
            actionsBox.getChildren().add(deleteButton);
        }

        box.getChildren().add(actionsBox);

        return box;
    }

    /**
     * Creates a statistics box for the details panel.
     */
    private VBox createStatBox(String number, String label) {
        VBox box = new VBox(4);
        box.getStyleClass().add("lawyer-stats-box");
        Label num = new Label(number);
        num.getStyleClass().add("lawyer-stats-number");
        Label lbl = new Label(label);
        lbl.getStyleClass().add("lawyer-stats-label");
        box.getChildren().addAll(num, lbl);
        return box;
    }

    /**
     * Creates an information row for displaying lawyer details.
     *
     * @param label the label text (Arabic)
     * @param value the value to display (may be null)
     * @return HBox containing label and value
     */
    private HBox createInfoRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.TOP_RIGHT);

        Label lbl = new Label(label + ":");
        lbl.getStyleClass().add("lawyer-details-label");

        // Null or blank values show a dash, and other values are trimmed; for example, "  0123 "
        // is displayed as "0123".
        String displayValue = (value != null && !value.trim().isEmpty()) ? value.trim() : "—";
        Label val = new Label(displayValue);
        val.getStyleClass().add("lawyer-details-value");
        val.setWrapText(true);
        // Letting the value grow and lifting its max width lets long text use the rest of the row
        // and wrap, instead of being cut off at its preferred width.
        HBox.setHgrow(val, Priority.ALWAYS);
        val.setMaxWidth(Double.MAX_VALUE);

        row.getChildren().addAll(lbl, val);
        return row;
    }

    // ==================== Event Handlers ====================

    /**
     * Searches lawyers by the text in the search field and shows the results.
     */
    @FXML
    private void handleSearch() {
        String term = searchField.getText();
        try {
            // The search runs on the calling thread, unlike the background load. Its results skip
            // the count loop, so details opened from them show whatever counts searchLawyers
            // returns. On failure the error is only logged and the current cards stay.
            List<Lawyer> results = LawyerDAOImpl.getInstance().searchLawyers(term);
            populateList(results);
            updateCount(results.size());
        } catch (Exception e) {
            logger.error("Error searching lawyers", e);
        }
    }

    /**
     * Opens the Add Lawyer modal form to create a new lawyer.
     */
    @FXML
    private void handleAddLawyer() {
        // Passing null selects add mode, which skips setEditingLawyer and uses the add title.
        openLawyerForm(null);
    }

    /**
     * Opens the modal form to edit the selected lawyer.
     */
    private void handleEditLawyer(Lawyer lawyer) {
        openLawyerForm(lawyer);
    }

    /**
     * Opens the Add/Edit Lawyer form as a modal dialog.
     *
     * @param editingLawyer the lawyer to edit, or null for adding a new lawyer
     */
    private void openLawyerForm(Lawyer editingLawyer) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-lawyer-form.fxml"));
            Parent root = loader.load();

            // The controller must be taken after load(), because FXMLLoader creates it during
            // loading; setEditingLawyer is called before the stage is shown so the form can
            // prefill.
            AddLawyerFormController controller = loader.getController();
            if (editingLawyer != null) {
                controller.setEditingLawyer(editingLawyer);
            }

            Scene scene = new Scene(root, 720, 600);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);

            Stage stage = new Stage();
            stage.setTitle(editingLawyer != null ? "✏ تعديل محامي" : "➕ إضافة محامي جديد");
            stage.setScene(scene);
            // Application modality plus showAndWait blocks this method until the form closes,
            // which lets isSaved be read right afterwards.
            stage.initModality(Modality.APPLICATION_MODAL);
            // Modality and owner must be set before the stage is first shown.
            stage.initOwner(mainContainer.getScene().getWindow());
            stage.setResizable(true);
            stage.setMinWidth(720);
            stage.setMinHeight(600);

            stage.showAndWait();

            // Refresh the list if data was saved
            if (controller.isSaved()) {
                // The list is reloaded only after a save, so cancelling the form leaves the
                // current cards and selection untouched.
                loadLawyers();
            }
        } catch (IOException e) {
            logger.error("Error opening lawyer form", e);
            showError("فشل في فتح نموذج المحامي: " + e.getMessage());
        }
    }

    /**
     * Handles deleting a lawyer with confirmation.
     */
    private void handleDeleteLawyer(Lawyer lawyer) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف المحامي: " + lawyer.getName());
        confirm.setContentText("هل أنت متأكد؟ سيتم إزالة المحامي من القائمة.\nالقضايا المرتبطة به ستبقى محفوظة.");
        confirm.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(confirm.getDialogPane().getScene());

        // Only an explicit OK deletes; Cancel or closing the dialog yields another value or none,
        // and nothing happens.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    LawyerDAOImpl.getInstance().deleteLawyer(lawyer.getId());
                    // The reload runs in the background, so the success message can appear before
                    // the refreshed list does; the details pane is reset at once because the
                    // deleted record may still be shown there.
                    loadLawyers();
                    showDetails(null);
                    showInfo("تم", "تم حذف المحامي بنجاح");
                } catch (Exception e) {
                    logger.error("Error deleting lawyer", e);
                    showError("فشل في حذف المحامي: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Opens the lawsuits list in a new window titled with the lawyer's name.
     */
    private void openLawyerCases(Lawyer lawyer) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawsuits-listview.fxml"));
            Parent root = loader.load();
            ((LawsuitsListController) loader.getController()).setLawyerId(lawyer.getId());

            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);

            // This window is owned by the current one but not modal, so the lawyers screen stays
            // usable while the cases are open.
            Stage stage = new Stage();
            stage.setTitle("قضايا المحامي: " + lawyer.getName());
            stage.setScene(scene);
            stage.initOwner(mainContainer.getScene().getWindow());
            stage.setMaximized(true);
            stage.show();
        } catch (IOException e) {
            logger.error("Error opening lawsuits for lawyer", e);
            showError("فشل في فتح قائمة القضايا: " + e.getMessage());
        }
    }

    /**
     * Back has two paths: an owned stage is a separate window and is simply closed, while an
     * owner-less stage has its scene replaced with the main view.
     */
    @FXML
    private void handleBack() {
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            // Opened from the settings in its own window: back closes that window.
            if (stage.getOwner() != null) {
                stage.close();
                return;
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Scene scene = new Scene(loader.load());
            // The BootstrapFX stylesheet is added before the theme is applied, so the theme's
            // sheet comes later in the list and wins on conflicting rules.
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            WindowManager.setupWindow(stage);
            stage.show();
        } catch (IOException e) {
            logger.error("Error navigating back to main view", e);
            showError("فشل في العودة: " + e.getMessage());
        }
    }

    // ==================== Utility Methods ====================

    /**
     * Shows an error dialog with a Right-to-Left orientation.
     */
    private void showError(String message) {
        // Deferring through runLater lets this be called from any thread, with the dialog built
        // and shown on the JavaFX thread once the current event finishes.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }

    /**
     * Shows an information dialog with a Right-to-Left orientation.
     */
    private void showInfo(String title, String message) {
        // Works like showError, but with a caller-supplied title; the header is cleared so only
        // the message text appears.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }
}
