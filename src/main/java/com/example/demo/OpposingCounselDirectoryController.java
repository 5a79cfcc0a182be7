/*
 * Shows a right-to-left directory of opposing counsel. Records are fetched off the UI thread on a
 * single daemon worker and kept in allCounsel, then filtered by the search text and rendered as
 * one card per normalized name. Clicking a card builds a details panel from that group's first
 * record; when any record links to a lawsuit, the same worker fetches those lawsuits and appends
 * clickable entries that open a modal lawsuit details window. UI changes from the worker go
 * through Platform.runLater. handleBack swaps the stage's scene for the main view, handleClose
 * hides the window and handleRefresh reloads the list.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Opposing Counsel Directory (دليل محامي الخصم).
 * Displays a searchable list of opposing counsel and the details
 * of the selected counsel.
 */
public class OpposingCounselDirectoryController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(OpposingCounselDirectoryController.class);

    @FXML private VBox rootContainer;
    @FXML private TextField searchField;
    @FXML private Label totalCountLabel;
    @FXML private VBox counselListContainer;
    @FXML private ScrollPane detailsScrollPane;
    @FXML private VBox detailsContent;
    @FXML private Label emptyState;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * One worker thread means the list load and the lawsuit lookups run one at a time, in the
     * order they were submitted. The daemon flag lets the JVM exit without this executor being
     * shut down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "counsel-directory");
        t.setDaemon(true);
        return t;
    });

    /**
     * Holds the full, unfiltered result of the last load, and applyFilter always filters from this
     * list, so typing a search never needs another database call. It starts empty, so a filter
     * applied before the load finishes shows the empty state.
     */
    private List<OpposingCounsel> allCounsel = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        rootContainer.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        // The empty-state label and the details pane are both made invisible and unmanaged, so
        // they take no layout space until the first render or the first card click.
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(false);
        detailsScrollPane.setManaged(false);

        // Live search
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilter(newVal));

        // Load data
        loadCounsel();
    }

    private void loadCounsel() {
        // The DAO call runs on the worker thread. Its results are applied only inside runLater,
        // because JavaFX nodes must be changed on the application thread.
        executor.submit(() -> {
            try {
                allCounsel = legalDAO.getAllOpposingCounsel();
                Platform.runLater(() -> {
                    totalCountLabel.setText(allCounsel.size() + " محامي خصم");
                    // Re-applies whatever text is already typed, so a refresh keeps the current
                    // search instead of falling back to the full list.
                    applyFilter(searchField.getText());
                });
            } catch (SQLException e) {
                logger.error("خطأ في تحميل دليل محامي الخصوم.", e);
                // On failure allCounsel keeps its previous content and only the count label
                // changes.
                Platform.runLater(() -> totalCountLabel.setText("خطأ في التحميل"));
            }
        });
    }

    /**
     * A null or blank query shows every record. Otherwise the query is trimmed and lowercased,
     * then matched as a substring of the lowercased name or specialization, or of the phone
     * compared as is. For example, "  Ali " becomes "ali" and matches a name "ALI Hassan".
     */
    private void applyFilter(String query) {
        List<OpposingCounsel> filtered;
        if (query == null || query.trim().isEmpty()) {
            filtered = allCounsel;
        } else {
            String q = query.trim().toLowerCase();
            filtered = allCounsel.stream()
                    .filter(c -> (c.getName() != null && c.getName().toLowerCase().contains(q))
                            || (c.getPhone() != null && c.getPhone().contains(q))
                            || (c.getSpecialization() != null && c.getSpecialization().toLowerCase().contains(q)))
                    .collect(Collectors.toList());
        }
        renderList(filtered);
    }

    private void renderList(List<OpposingCounsel> counselList) {
        // Old cards are cleared first, so an empty result leaves only the empty-state label on
        // screen.
        counselListContainer.getChildren().clear();
        if (counselList.isEmpty()) {
            emptyState.setVisible(true);
            emptyState.setManaged(true);
            return;
        }
        emptyState.setVisible(false);
        emptyState.setManaged(false);

        // Group by normalized name (trim + lowercase)
        Map<String, List<OpposingCounsel>> grouped = new LinkedHashMap<>();
        for (OpposingCounsel c : counselList) {
            String key = c.getName() != null ? c.getName().trim().toLowerCase() : "";
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }

        for (Map.Entry<String, List<OpposingCounsel>> entry : grouped.entrySet()) {
            counselListContainer.getChildren().add(createCounselCard(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The card's text comes from the group's first record only. The case count counts records with
     * a positive lawsuit id, while the badge shows the size of the whole group. For example, three
     * records of which two carry lawsuit ids show 2 cases and a badge of 3.
     */
    private HBox createCounselCard(String nameKey, List<OpposingCounsel> records) {
        OpposingCounsel first = records.get(0);
        String displayName = first.getName() != null ? first.getName() : "بدون اسم";
        int caseCount = (int) records.stream().filter(c -> c.getLawsuitId() > 0).count();

        HBox card = new HBox(12);
        card.getStyleClass().add("lawyer-card");
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setCursor(javafx.scene.Cursor.HAND);
        card.setPadding(new javafx.geometry.Insets(12, 14, 12, 14));

        VBox infoBox = new VBox(4);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Label nameLabel = new Label(displayName);
        nameLabel.getStyleClass().add("lawyer-name");

        HBox metaRow = new HBox(12);
        Label specLabel = new Label(first.getSpecialization() != null && !first.getSpecialization().isEmpty()
                ? first.getSpecialization() : "تخصص غير محدد");
        specLabel.getStyleClass().add("lawyer-specialization");

        Label phoneLabel = new Label(first.getPhone() != null && !first.getPhone().isEmpty()
                ? "📞 " + first.getPhone() : "📞 غير متوفر");
        phoneLabel.getStyleClass().add("lawyer-phone");
        metaRow.getChildren().addAll(specLabel, phoneLabel);

        Label casesLabel = new Label("📊 " + caseCount + (caseCount == 1 ? " قضية" : " قضية"));
        casesLabel.getStyleClass().add("lawyer-cases-count");

        infoBox.getChildren().addAll(nameLabel, metaRow, casesLabel);

        // Badge
        StackPane badge = new StackPane();
        badge.setStyle("-fx-background-color: -primary-light; -fx-background-radius: 16; -fx-min-width: 32; -fx-min-height: 32;");
        Label badgeText = new Label(String.valueOf(records.size()));
        badgeText.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -primary-color;");
        badge.getChildren().add(badgeText);

        card.getChildren().addAll(infoBox, badge);
        // The click handler captures this group's key and records, so the details shown are those
        // of the render that built this card.
        card.setOnMouseClicked(event -> showDetails(nameKey, records));

        return card;
    }

    /**
     * Hides the empty state, reveals the details pane, then replaces the pane's content with a
     * freshly built panel.
     */
    private void showDetails(String nameKey, List<OpposingCounsel> records) {
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(true);
        detailsScrollPane.setManaged(true);

        detailsContent.getChildren().setAll(buildDetailsPanel(nameKey, records));
    }

    /**
     * Builds the name, stats and contact rows at once from the first record. The related-lawsuit
     * section is added with only its title and is filled later by the worker, so the panel appears
     * before any lawsuit lookup finishes.
     */
    private VBox buildDetailsPanel(String nameKey, List<OpposingCounsel> records) {
        VBox box = new VBox(16);
        box.getStyleClass().add("lawyer-details-panel");

        OpposingCounsel first = records.get(0);
        String displayName = first.getName() != null ? first.getName() : "بدون اسم";

        // Name
        Label nameLabel = new Label(displayName);
        nameLabel.getStyleClass().add("lawyer-details-name");

        // Stats row
        HBox statsRow = new HBox(12);
        int totalCases = (int) records.stream().filter(c -> c.getLawsuitId() > 0).count();
        statsRow.getChildren().addAll(
                createStatBox(String.valueOf(records.size()), "سجل مرتبط"),
                createStatBox(String.valueOf(totalCases), "قضية")
        );

        // Contact details
        VBox contactSection = new VBox(8);
        Label contactTitle = new Label("📞 معلومات التواصل");
        contactTitle.getStyleClass().add("lawyer-details-section-title");
        contactSection.getChildren().add(contactTitle);

        contactSection.getChildren().addAll(
                createInfoRow("الهاتف", first.getPhone()),
                createInfoRow("هاتف إضافي", first.getSecondaryPhone()),
                createInfoRow("البريد", first.getEmail()),
                createInfoRow("التخصص", first.getSpecialization()),
                createInfoRow("المكتب/الشركة", first.getFirmName()),
                createInfoRow("العنوان", first.getAddress())
        );

        box.getChildren().addAll(nameLabel, statsRow, contactSection);

        // Related lawsuits (if any)
        if (totalCases > 0) {
            VBox casesSection = new VBox(8);
            Label casesTitle = new Label("⚖ القضايا المرتبطة");
            casesTitle.getStyleClass().add("lawyer-details-section-title");
            casesSection.getChildren().add(casesTitle);

            // Load lawsuit details for each related lawsuit
            executor.submit(() -> {
                try {
                    List<com.example.demo.model.Lawsuit> lawsuits = new ArrayList<>();
                    for (OpposingCounsel c : records) {
                        if (c.getLawsuitId() > 0) {
                            try {
                                var ls = legalDAO.getLawsuitById(c.getLawsuitId());
                                if (ls != null) lawsuits.add(ls);
                            } catch (SQLException ignored) {}
                        }
                    }

                    Platform.runLater(() -> {
                        for (com.example.demo.model.Lawsuit ls : lawsuits) {
                            // Falls back to the lawsuit id when the case number is null. A null
                            // court name leaves empty text after the dash.
                            String caseInfo = ls.getCaseNumber() != null ? ls.getCaseNumber() : "قضية #" + ls.getId();
                            String court = ls.getCourtName() != null ? ls.getCourtName() : "";
                            Label caseLabel = new Label("• " + caseInfo + " — " + court);
                            caseLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; -fx-padding: 4 8;");
                            caseLabel.setWrapText(true);
                            caseLabel.setCursor(javafx.scene.Cursor.HAND);
                            caseLabel.setOnMouseClicked(event -> openLawsuit(ls.getId()));
                            casesSection.getChildren().add(caseLabel);
                        }
                        // Shown when every linked lookup failed or came back null, so the section
                        // never keeps only its title.
                        if (lawsuits.isEmpty()) {
                            casesSection.getChildren().add(new Label("لا توجد قضايا قابلة للعرض."));
                        }
                    });
                } catch (Exception e) {
                    logger.error("خطأ في تحميل قضايا محامي الخصم.", e);
                }
            });

            box.getChildren().add(casesSection);
        }

        return box;
    }

    /**
     * A null or empty value shows a dash, so every contact row keeps its label and an aligned
     * value cell.
     */
    private HBox createInfoRow(String label, String value) {
        HBox row = new HBox(10);
        Label lbl = new Label(label + ":");
        lbl.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary; -fx-min-width: 100;");
        Label val = new Label(value != null && !value.isEmpty() ? value : "—");
        val.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; -fx-font-weight: bold;");
        row.getChildren().addAll(lbl, val);
        return row;
    }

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
     * Loads the lawsuit details view into a new, maximized modal stage owned by this window. The
     * loaded controller is set up by reflection, and only when its simple class name matches. A
     * missing back-callback method only logs a warning, and any other failure while setting up the
     * controller is logged while the window still opens.
     */
    private void openLawsuit(int lawsuitId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            Object controllerObj = loader.getController();
            if (controllerObj.getClass().getSimpleName().equals("LawsuitDetailsController")) {
                try {
                    try {
                        java.lang.reflect.Method setOnBackCallback =
                                controllerObj.getClass().getMethod("setOnBackCallback", Runnable.class);
                        setOnBackCallback.invoke(controllerObj, (Runnable) () -> {
                            // The callback looks up the stage from the loaded root when it is
                            // called, because the stage is only created after this setup runs.
                            Stage detailsStage = (Stage) detailsRoot.getScene().getWindow();
                            detailsStage.close();
                        });
                    } catch (Exception e) {
                        logger.warn("setOnBackCallback method not found or failed: {}", e.getMessage());
                    }

                    java.lang.reflect.Method loadLawsuitDetails =
                            controllerObj.getClass().getMethod("loadLawsuitDetails", int.class);
                    loadLawsuitDetails.invoke(controllerObj, lawsuitId);
                } catch (Exception e) {
                    logger.error("Error setting up LawsuitDetailsController", e);
                }
            }

            Stage detailsStage = new Stage();
            // Modality and owner must be set before show(). Application modality blocks input to
            // every other window until this one closes.
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(rootContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية #" + lawsuitId);

            Scene detailsScene = new Scene(detailsRoot);
            ThemeManager.applyTheme(detailsScene);
            detailsStage.setScene(detailsScene);
            detailsStage.setMaximized(true);
            detailsStage.show();
        } catch (Exception e) {
            logger.error("فشل في فتح شاشة تفاصيل القضية", e);
            ErrorDialog.showUnexpected(e);
        }
    }

    @FXML
    private void handleBack() {
        try {
            // Reuses the current stage and replaces only its scene, so going back keeps the same
            // window open.
            Stage stage = (Stage) rootContainer.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Scene scene = new Scene(loader.load());
            // The new scene gets the BootstrapFX stylesheet and the app theme before it is placed
            // on the stage.
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            com.example.demo.WindowManager.setupWindow(stage);
            stage.show();
        } catch (java.io.IOException e) {
            logger.error("Error navigating back to main view", e);
            ErrorDialog.showUnexpected(e);
        }
    }

    @FXML
    private void handleClose() {
        // Hides the window without shutting down the executor; its thread is a daemon, so it does
        // not keep the JVM alive.
        rootContainer.getScene().getWindow().hide();
    }

    @FXML
    private void handleRefresh() {
        // Reloads from the database, and the current search text is re-applied once the data
        // arrives.
        loadCounsel();
    }
}
