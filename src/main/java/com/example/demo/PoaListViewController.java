/*
 * Drives the power-of-attorney list screen. A background task loads every power of attorney, all
 * clients and each power of attorney's lawsuits through LegalDAO into four cached collections, and
 * the screen then filters that cache by a search query and a status filter and renders one card
 * per match. Only loadAllPoa's success handler replaces the caches, while searching, filtering and
 * rendering read from them without touching the database. Adding runs a client picker and then the
 * form, and editing opens the same form preloaded. Saves and deletes run in the background, and
 * each one that succeeds ends in reload.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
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
 * شاشة قائمة التوكيلات.
 */
public class PoaListViewController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PoaListViewController.class);

    // ═══ العناصر من FXML ═══
    @FXML private BorderPane mainContainer;
    @FXML private Button backButton;
    @FXML private TextField searchField;
    @FXML private ComboBox<String> statusFilterCombo;
    @FXML private Label totalCountLabel;
    @FXML private Label activeCountLabel;
    @FXML private Label expiredCountLabel;
    @FXML private Label revokedCountLabel;
    /**
     * Holds one card per filtered power of attorney; renderCards empties and refills it on every
     * search, filter change or reload.
     */
    @FXML private VBox cardsContainer;
    @FXML private ScrollPane cardsScrollPane;
    /**
     * loadingPane, emptyStatePane and cardsScrollPane share the content area and are toggled as a
     * set by showLoading and updateEmptyState.
     */
    @FXML private VBox loadingPane;
    @FXML private VBox emptyStatePane;
    @FXML private StackPane contentStack;

    // ═══ DAO ═══
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // ═══ بيانات الشاشة ═══
    private final List<PowerOfAttorney> allPoaList = new ArrayList<>();
    /**
     * Maps client id to client name for search matching, card labels and the edit form's preset
     * client; ids missing from the map fall back to placeholder text or an empty string.
     */
    private final Map<Integer, String> clientNamesMap = new HashMap<>();
    /**
     * Keyed by power-of-attorney id, with one entry per loaded power of attorney; an entry is an
     * empty list when its lawsuit query failed.
     */
    private final Map<Integer, List<Lawsuit>> poaLawsuitsMap = new HashMap<>();
    /**
     * Not final because the success handler swaps in the loaded list. It stays empty until the
     * first load succeeds, and handleAddPoa treats that as having no clients.
     */
    private List<Client> allClientsCache = new ArrayList<>();

    /**
     * These labels serve both as the combo items and as the keys matchesStatus compares, so
     * editing one text changes both at once.
     */
    private static final String FILTER_ALL = "كل الحالات";
    private static final String FILTER_ACTIVE = "سارية";
    private static final String FILTER_EXPIRED = "منتهية";
    private static final String FILTER_REVOKED = "ملغاة";

    // ═══════════════════════════════════════════════════════════════
    // Initialization
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The combo must have a value before any render, because applyFilterAndRender reads it.
        // Showing the loading pane first keeps the empty-state pane hidden while the first load
        // runs.
        setupStatusFilter();
        showLoading(true);
        loadAllPoa();
    }

    /** تحميل البيانات + جلب قضايا كل توكيل في الخلفية. */
    private void loadAllPoa() {
        // The lambda is the background work. A failed lawsuit query for one power of attorney is
        // logged and replaced with an empty list, so the rest still load. A failure in the two
        // list queries is wrapped in RuntimeException and reaches onError instead.
        BackgroundTask.<LoadResult>of(() -> {
            try {
                List<PowerOfAttorney> poas = legalDAO.getAllPowerOfAttorneys();
                List<Client> clients = legalDAO.getAllClients();
                Map<Integer, String> names = new HashMap<>();
                // If a client id appears twice, the later name overwrites the earlier one.
                for (Client c : clients) names.put(c.getId(), c.getName());

                // جلب القضايا لكل توكيل
                Map<Integer, List<Lawsuit>> lawsuitsMap = new HashMap<>();
                for (PowerOfAttorney poa : poas) {
                    try {
                        // Makes one DAO call per power of attorney, so a list of 50 makes 50
                        // lawsuit queries after the two list queries.
                        lawsuitsMap.put(poa.getId(), legalDAO.getLawsuitsByPoaId(poa.getId()));
                    } catch (SQLException ex) {
                        logger.warn("تعذّر جلب قضايا التوكيل #{}", poa.getId(), ex);
                        lawsuitsMap.put(poa.getId(), new ArrayList<>());
                    }
                }
                return new LoadResult(poas, clients, names, lawsuitsMap);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .named("تحميل التوكيلات")
        .onSuccess(result -> {
            // Clear followed by addAll replaces the cache instead of merging, so rows deleted in
            // the database also leave the screen on reload.
            allPoaList.clear();
            allPoaList.addAll(result.poas);
            clientNamesMap.clear();
            clientNamesMap.putAll(result.names);
            poaLawsuitsMap.clear();
            poaLawsuitsMap.putAll(result.lawsuitsMap);
            allClientsCache = result.clients;
            // This must come before applyFilterAndRender, because updateEmptyState hides both
            // content panes while loadingPane is still visible.
            showLoading(false);
            applyFilterAndRender();
            logger.info("تم تحميل {} توكيل", result.poas.size());
        })
        .onError(e -> {
            // On failure the previous cache is kept and nothing is rendered. Both content panes
            // stay hidden, as showLoading(true) left them, until a later load succeeds.
            showLoading(false);
            ErrorDialog.show("خطأ في التحميل",
                    "تعذّر تحميل قائمة التوكيلات: " + e.getMessage());
            logger.error("فشل تحميل التوكيلات", e);
        })
        .run();
    }

    /** إعادة التحميل الكاملة (DB → UI). */
    private void reload() {
        // Hides the content before fetching so stale cards are not shown during the reload.
        showLoading(true);
        loadAllPoa();
    }

    private void setupStatusFilter() {
        // Order sets the dropdown order, and FILTER_ALL is preselected so the first render shows
        // every status.
        statusFilterCombo.getItems().addAll(FILTER_ALL, FILTER_ACTIVE, FILTER_EXPIRED, FILTER_REVOKED);
        statusFilterCombo.setValue(FILTER_ALL);
    }

    // ═══════════════════════════════════════════════════════════════
    // Search & Filter
    // ═══════════════════════════════════════════════════════════════

    @FXML private void handleSearch() { applyFilterAndRender(); }
    /**
     * Both handlers recompute from the in-memory cache; neither queries the database.
     */
    @FXML private void handleFilter() { applyFilterAndRender(); }

    private void applyFilterAndRender() {
        // The query is trimmed and lowercased once here. A null or blank field becomes "", which
        // matchesQuery treats as a match for every row.
        String query = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();
        // A null value falls through every branch of matchesStatus and returns true, so it behaves
        // like FILTER_ALL.
        String statusFilter = statusFilterCombo.getValue();

        List<PowerOfAttorney> filtered = allPoaList.stream()
                .filter(poa -> matchesQuery(poa, query))
                .filter(poa -> matchesStatus(poa, statusFilter))
                .collect(Collectors.toList());

        // Counts come from the filtered list, not the full cache. With FILTER_ACTIVE selected, for
        // example, the expired and revoked labels show 0.
        updateStats(filtered);
        renderCards(filtered);
        updateEmptyState(filtered.isEmpty());
    }

    /**
     * Returns true when any listed field or the client's name contains the already-lowercased
     * query.
     */
    private boolean matchesQuery(PowerOfAttorney poa, String query) {
        if (query.isEmpty()) return true;
        // An unknown client id yields "", which matches no non-empty query.
        String clientName = clientNamesMap.getOrDefault(poa.getClientId(), "").toLowerCase();
        // This is a substring match on any one field, so the query "12" matches a number such as
        // "A-123" or an office number containing 12.
        return contains(poa.getPoaNumber(), query)
                || contains(poa.getPoaOfficeNumber(), query)
                || contains(poa.getPoaType(), query)
                || contains(poa.getIssuingAuthority(), query)
                || contains(poa.getLawyerName(), query)
                || clientName.contains(query);
    }

    private boolean contains(String value, String query) {
        // A null field never matches. Only the value is lowercased here, because
        // applyFilterAndRender has already lowercased the query.
        return value != null && value.toLowerCase().contains(query);
    }

    private boolean matchesStatus(PowerOfAttorney poa, String filter) {
        // Filter values outside the four known labels reach the final return and pass every row.
        if (FILTER_ALL.equals(filter)) return true;
        String computed = computeStatus(poa);
        if (FILTER_ACTIVE.equals(filter)) return "active".equals(computed);
        if (FILTER_EXPIRED.equals(filter)) return "expired".equals(computed);
        if (FILTER_REVOKED.equals(filter)) return "revoked".equals(computed);
        return true;
    }

    /**
     * The revoked status string takes precedence over expiry, so a power of attorney that is both
     * revoked and past expiry counts as "revoked". Any other status value falls through to
     * isExpired.
     */
    private String computeStatus(PowerOfAttorney poa) {
        if ("ملغي".equals(poa.getStatus())) return "revoked";
        if (poa.isExpired()) return "expired";
        return "active";
    }

    private void updateStats(List<PowerOfAttorney> list) {
        int total = list.size();
        // computeStatus returns exactly one of three values, so active + expired + revoked always
        // equals total. Each count is a separate pass over the list.
        long active = list.stream().filter(p -> "active".equals(computeStatus(p))).count();
        long expired = list.stream().filter(p -> "expired".equals(computeStatus(p))).count();
        long revoked = list.stream().filter(p -> "revoked".equals(computeStatus(p))).count();
        totalCountLabel.setText(String.valueOf(total));
        activeCountLabel.setText(String.valueOf(active));
        expiredCountLabel.setText(String.valueOf(expired));
        revokedCountLabel.setText(String.valueOf(revoked));
    }

    private void renderCards(List<PowerOfAttorney> list) {
        // The container is rebuilt from scratch, and each card loads its own copy of
        // poa-card.fxml.
        cardsContainer.getChildren().clear();
        // i is the position in the filtered list, not in allPoaList, and is what the card receives
        // as its index.
        for (int i = 0; i < list.size(); i++) {
            PowerOfAttorney poa = list.get(i);
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/poa-card.fxml"));
                HBox card = loader.load();
                PowerOfAttorneyCardController controller = loader.getController();
                // Placeholder names are used when the client id is not in the map or the lawyer
                // name is null.
                String clientName = clientNamesMap.getOrDefault(poa.getClientId(), "موكل غير محدد");
                String lawyerName = poa.getLawyerName() != null ? poa.getLawyerName() : "محامي غير محدد";
                controller.setPowerOfAttorney(poa, i, clientName, lawyerName);

                // تعيين القضايا المرتبطة بالتوكيل الحالي
                List<Lawsuit> relatedLawsuits = poaLawsuitsMap.getOrDefault(poa.getId(), new ArrayList<>());
                // A power of attorney with no map entry gets a fresh empty list.
                controller.setRelatedLawsuits(relatedLawsuits);

                // onEdit uses the power of attorney the card passes back. onDelete ignores idx and
                // deletes the power of attorney captured for this card.
                controller.setCallback(new PowerOfAttorneyCardController.CardActionCallback() {
                    @Override public void onEdit(PowerOfAttorney p, int idx) { openPoaFormForEdit(p); }
                    @Override public void onDelete(int idx) { handleDeletePoa(poa); }
                    // The details dialog receives handleViewDocument as a method reference, so its
                    // document action uses the same path lookup and checks as the card's own
                    // action.
                    @Override public void onViewDetails(PowerOfAttorney p) { ClientsListController.showPowerOfAttorneyDetails(p, backButton.getScene().getWindow(), PoaListViewController.this::handleViewDocument); }
                    @Override public void onViewDocument(PowerOfAttorney p) { handleViewDocument(p); }
                    @Override public void onOpenClient(int clientId) { openClientProfile(clientId); }
                    @Override public void onOpenLawsuit(int lawsuitId) { openLawsuitDetails(lawsuitId); }
                });
                HBox.setHgrow(card, Priority.ALWAYS);
                cardsContainer.getChildren().add(card);
            } catch (IOException e) {
                // A card that fails to load is logged and skipped. updateStats has already counted
                // it, so the totals can exceed the number of cards shown.
                logger.error("فشل تحميل بطاقة التوكيل #{}", poa.getId(), e);
            }
        }
    }

    /**
     * The list or the empty state appears only once loading has ended. Visible and managed are set
     * together so a hidden pane takes no layout space.
     */
    private void updateEmptyState(boolean empty) {
        boolean loading = loadingPane.isVisible();
        emptyStatePane.setVisible(empty && !loading);
        emptyStatePane.setManaged(empty && !loading);
        cardsScrollPane.setVisible(!empty && !loading);
        cardsScrollPane.setManaged(!empty && !loading);
    }

    /**
     * Turning loading on hides both content panes. Turning it off leaves them as they are for
     * updateEmptyState to decide.
     */
    private void showLoading(boolean loading) {
        loadingPane.setVisible(loading);
        loadingPane.setManaged(loading);
        if (loading) {
            emptyStatePane.setVisible(false);
            emptyStatePane.setManaged(false);
            cardsScrollPane.setVisible(false);
            cardsScrollPane.setManaged(false);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Actions
    // ═══════════════════════════════════════════════════════════════

    @FXML
    private void handleAddPoa() {
        // Guard: the picker needs at least one client, and the cache is empty before the first
        // successful load or when no clients exist.
        if (allClientsCache.isEmpty()) {
            ErrorDialog.showWarning("لا يوجد موكلون",
                    "لا يمكن إضافة توكيل بدون موكلين مسجّلين. أضف موكلاً أولاً.");
            return;
        }
        // Returns null when the dialog is cancelled or closed, and the add flow stops there.
        Client selected = showClientPickerDialog();
        if (selected == null) return;
        openPoaFormForAdd(selected);
    }

    private Client showClientPickerDialog() {
        // The picker is built in code rather than FXML, with right-to-left orientation and a fixed
        // preferred size.
        VBox root = new VBox(14);
        root.getStyleClass().add("poa-client-picker-root");
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.setPrefWidth(520);
        root.setPrefHeight(480);

        Label title = new Label("اختيار الموكل");
        title.getStyleClass().add("poa-client-picker-title");
        Label hint = new Label("اختر الموكل الذي سيُربط به التوكيل الجديد");
        hint.getStyleClass().add("poa-client-picker-hint");

        TextField search = new TextField();
        search.setPromptText("🔍 ابحث باسم الموكل أو رقم الهاتف...");
        search.getStyleClass().add("poa-client-picker-search");

        // A separate observable copy, so filtering replaces this list's contents while leaving
        // allClientsCache unchanged.
        ObservableList<Client> filteredList = FXCollections.observableArrayList(allClientsCache);
        ListView<Client> listView = new ListView<>(filteredList);
        listView.getStyleClass().add("poa-client-list");
        listView.setCellFactory(lv -> new ListCell<Client>() {
            @Override protected void updateItem(Client c, boolean empty) {
                super.updateItem(c, empty);
                // Cells are reused, so empty cells must clear their text or they would keep
                // showing an earlier client.
                if (empty || c == null) { setText(null); return; }
                // The phone is appended after a separator only when it is non-blank. For example,
                // a client named Sami with phone 0100 renders as "Sami  ·  0100", and without a
                // phone just "Sami".
                String phone = (c.getPhone() != null && !c.getPhone().trim().isEmpty())
                        ? "  ·  " + c.getPhone() : "";
                setText(c.getName() + phone);
            }
        });

        search.textProperty().addListener((obs, o, n) -> {
            // Every keystroke re-filters from the full cache by a name or phone substring. An
            // empty query restores all clients.
            String q = n == null ? "" : n.trim().toLowerCase();
            filteredList.setAll(allClientsCache.stream()
                    .filter(c -> (c.getName() != null && c.getName().toLowerCase().contains(q))
                            || (c.getPhone() != null && c.getPhone().toLowerCase().contains(q)))
                    .collect(Collectors.toList()));
        });

        Button confirmBtn = new Button("متابعة");
        confirmBtn.getStyleClass().add("poa-client-picker-confirm");
        // Disabled until a row is selected. The listener below enables it.
        confirmBtn.setDisable(true);
        Button cancelBtn = new Button("إلغاء");
        cancelBtn.getStyleClass().add("poa-client-picker-cancel");
        HBox actions = new HBox(12, confirmBtn, cancelBtn);
        actions.getStyleClass().add("poa-client-picker-actions");

        root.getChildren().addAll(title, hint, search, listView, actions);

        Scene dialogScene = new Scene(root);
        dialogScene.getStylesheets().add(getClass().getResource("/com/example/demo/css/core/core.css").toExternalForm());
        dialogScene.getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/poa.css").toExternalForm());
        ThemeManager.applyTheme(dialogScene);

        Stage dialog = new Stage();
        dialog.setTitle("اختيار الموكل");
        dialog.setScene(dialogScene);
        // Application-modal, and showAndWait below blocks until the dialog closes, so the method
        // can return the chosen client synchronously.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(backButton.getScene().getWindow());
        dialog.setResizable(false);
        WindowManager.setupWindow(dialog);

        // A one-element array, because the lambdas cannot assign a local variable. It stays null
        // when the user cancels or closes the window.
        Client[] resultHolder = new Client[1];
        // Filtering can clear the selection, which disables the confirm button again.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> confirmBtn.setDisable(n == null));
        confirmBtn.setOnAction(e -> { resultHolder[0] = listView.getSelectionModel().getSelectedItem(); dialog.close(); });
        cancelBtn.setOnAction(e -> dialog.close());
        dialog.showAndWait();
        return resultHolder[0];
    }

    private void openPoaFormForAdd(Client client) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();
            // Preselects the picked client in the form so the user does not choose it a second
            // time.
            controller.setPresetClient(client.getId(), client.getName());
            Stage poaStage = new Stage();
            poaStage.setTitle("إضافة توكيل للموكل: " + client.getName());
            Scene scene = new Scene(form);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            poaStage.setScene(scene);
            poaStage.setResizable(false);
            poaStage.initOwner(backButton.getScene().getWindow());
            poaStage.initModality(Modality.APPLICATION_MODAL);
            WindowManager.setupWindow(poaStage);
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override public void onPowerOfAttorneySaved(PowerOfAttorney poa) {
                    // If the form returns no positive client id, the client picked in the dialog
                    // is used.
                    if (poa.getClientId() <= 0) poa.setClientId(client.getId());
                    persistPoa(poa, false);
                    // persistPoa only starts the background save, so the form closes before the
                    // save finishes; its outcome appears later as a dialog.
                    poaStage.close();
                }
                @Override public void onFormCancelled() { poaStage.close(); }
            });
            // Blocks until the form closes, so the add flow finishes only after the user saves or
            // cancels.
            poaStage.showAndWait();
        } catch (IOException e) {
            logger.error("فشل فتح نموذج التوكيل", e);
            ErrorDialog.showUnexpected(e);
        }
    }

    private void openPoaFormForEdit(PowerOfAttorney poa) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();
            controller.setPowerOfAttorneyForEdit(poa);
            // The client is preset only for a positive id, and the name falls back to a generic
            // label if the id is not in the map.
            if (poa.getClientId() > 0) {
                String clientName = clientNamesMap.getOrDefault(poa.getClientId(), "موكل");
                controller.setPresetClient(poa.getClientId(), clientName);
            }
            Stage poaStage = new Stage();
            poaStage.setTitle("تعديل التوكيل - " + poa.getPoaNumber());
            Scene scene = new Scene(form);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            poaStage.setScene(scene);
            poaStage.setResizable(false);
            poaStage.initOwner(backButton.getScene().getWindow());
            poaStage.initModality(Modality.APPLICATION_MODAL);
            WindowManager.setupWindow(poaStage);
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override public void onPowerOfAttorneySaved(PowerOfAttorney updated) {
                    // The form returns a new object, so the original id is copied onto it to make
                    // the update target the same row. The client id falls back to the original
                    // when the form leaves it unset.
                    updated.setId(poa.getId());
                    if (updated.getClientId() <= 0) updated.setClientId(poa.getClientId());
                    persistPoa(updated, true);
                    poaStage.close();
                }
                @Override public void onFormCancelled() { poaStage.close(); }
            });
            poaStage.showAndWait();
        } catch (IOException e) {
            logger.error("فشل فتح نموذج تعديل التوكيل", e);
            ErrorDialog.showUnexpected(e);
        }
    }

    /** حفظ/تحديث التوكيل + مرفقاته في الخلفية + إعادة التحميل. */
    private void persistPoa(PowerOfAttorney poa, boolean isEdit) {
        // Runs in the background. On the add path the generated id is set on the object before
        // saveAttachmentsForPoa, which skips ids of 0 or less, so the attachments link to the new
        // row.
        BackgroundTask.<Void>ofRunnable(() -> {
            try {
                if (isEdit) {
                    legalDAO.updatePowerOfAttorney(poa);
                    saveAttachmentsForPoa(poa);
                    logger.info("تم تحديث التوكيل #{}", poa.getId());
                } else {
                    int newId = legalDAO.addPowerOfAttorney(poa);
                    poa.setId(newId);
                    saveAttachmentsForPoa(poa);
                    logger.info("تم حفظ التوكيل الجديد #{}", newId);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .named("حفظ التوكيل")
        .onSuccess(v -> {
            ErrorDialog.showInfo("تم الحفظ", "تم حفظ بيانات التوكيل بنجاح.");
            // On success the screen reloads from the database, so the saved row appears with its
            // stored values and recomputed counts.
            reload();
        })
        .onError(e -> {
            logger.error("فشل حفظ التوكيل", e);
            ErrorDialog.show("خطأ في الحفظ", "تعذّر حفظ التوكيل: " + e.getMessage());
        })
        .run();
    }

    private void saveAttachmentsForPoa(PowerOfAttorney poa) {
        try {
            // Attachments are saved only when the id is positive and the pending-attachment list
            // is non-empty.
            if (poa.getId() > 0 && !poa.getPendingAttachments().isEmpty()) {
                // The display name uses the number when it is non-blank, otherwise the id; for
                // example, id 7 with a blank number gives "توكيل #7".
                String entityName = (poa.getPoaNumber() != null && !poa.getPoaNumber().trim().isEmpty()) ?
                        "توكيل " + poa.getPoaNumber() : "توكيل #" + poa.getId();
                AttachmentUIHelper.saveAttachmentsForEntity(legalDAO,
                        poa.getPendingAttachments(), poa.getPendingDeletedAttachments(),
                        "POWER_OF_ATTORNEY", poa.getId(),
                        poa.getClientId() > 0 ? poa.getClientId() : null, null, entityName);
            }
        } catch (Exception e) {
            // Attachment errors are only logged, so persistPoa still reports a successful save.
            logger.warn("تعذّر حفظ مرفقات التوكيل #{}", poa.getId(), e);
        }
    }

    private void handleDeletePoa(PowerOfAttorney poa) {
        boolean confirm = ErrorDialog.showConfirm(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف التوكيل رقم \"" + poa.getPoaNumber() + "\"؟\nلا يمكن التراجع عن هذا الإجراء."
        );
        // Nothing runs unless the user confirms.
        if (!confirm) return;

        BackgroundTask.<Void>ofRunnable(() -> {
            try {
                // A SQLException is wrapped so BackgroundTask routes it to onError, which shows it
                // in a dialog.
                legalDAO.deletePowerOfAttorney(poa.getId());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .named("حذف التوكيل")
        .onSuccess(v -> {
            ErrorDialog.showInfo("تم الحذف", "تم حذف التوكيل بنجاح.");
            // Reloads so the deleted card and its counts disappear.
            reload();
        })
        .onError(e -> {
            logger.error("فشل حذف التوكيل #{}", poa.getId(), e);
            ErrorDialog.show("خطأ في الحذف", "تعذّر حذف التوكيل: " + e.getMessage());
        })
        .run();
    }

    /** فتح ملف مستند التوكيل إن وُجد. */
    private void handleViewDocument(PowerOfAttorney poa) {
        // A null power of attorney, or a null or blank path, shows a warning instead of trying to
        // open anything.
        if (poa == null || poa.getDocumentPath() == null || poa.getDocumentPath().trim().isEmpty()) {
            ErrorDialog.showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا التوكيل.");
            return;
        }
        try {
            String path = poa.getDocumentPath();
            File documentFile;
            // Absolute paths are used as stored, and relative paths are resolved against
            // AppPaths.POA_DIR.
            if (new File(path).isAbsolute()) {
                documentFile = new File(path);
            } else {
                documentFile = AppPaths.POA_DIR.resolve(path).toFile();
            }
            // The file must both exist and be readable before it is opened.
            if (!documentFile.exists() || !documentFile.canRead()) {
                ErrorDialog.showWarning("ملف غير موجود",
                        "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
                return;
            }
            // The open call runs on a pooled thread rather than the FX thread. Its error dialog is
            // posted back with Platform.runLater because dialogs must be shown on the FX thread.
            // If Desktop is unsupported, nothing happens and no message is shown.
            CompletableFuture.runAsync(() -> {
                try {
                    if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(documentFile);
                } catch (IOException ex) {
                    Platform.runLater(() -> ErrorDialog.show(
                            "خطأ في الفتح", "لا يمكن فتح الملف: " + ex.getMessage()));
                }
            });
        } catch (Exception ex) {
            logger.error("خطأ أثناء فتح مستند التوكيل", ex);
            ErrorDialog.show("خطأ", "حدث خطأ أثناء فتح مستند التوكيل: " + ex.getMessage());
        }
    }

    @FXML
    private void handleBack() {
        try {
            // Replaces the scene of the current window rather than opening a new one, so this
            // screen is discarded.
            Stage stage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            WindowManager.setupWindow(stage);
            stage.show();
        } catch (IOException e) {
            logger.error("فشل العودة إلى الواجهة الرئيسية", e);
            ErrorDialog.show("خطأ في التنقل", "تعذّر العودة إلى الواجهة الرئيسية: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // دوال مساعدة لفتح الشاشات
    // ═══════════════════════════════════════════════════════════════

    private void openClientProfile(int clientId) {
        // Ids of 0 or less are rejected before any FXML is loaded.
        if (clientId <= 0) {
            ErrorDialog.showWarning("لا يمكن الفتح", "معرّف الموكل غير صالح.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/client-profile-view.fxml"));
            Parent root = loader.load();
            ClientProfileController controller = loader.getController();
            controller.setClientId(clientId);
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            Stage profileStage = new Stage();
            profileStage.initModality(Modality.APPLICATION_MODAL);
            profileStage.initOwner(backButton.getScene().getWindow());
            profileStage.setScene(scene);
            profileStage.setTitle("ملف الموكل");
            WindowManager.setupWindow(profileStage);
            // Uses show rather than showAndWait, so this returns at once while the modal window
            // stays open.
            profileStage.show();
        } catch (IOException e) {
            logger.error("فشل فتح ملف الموكل #{}", clientId, e);
            ErrorDialog.showUnexpected(e);
        }
    }

    private void openLawsuitDetails(int lawsuitId) {
        if (lawsuitId <= 0) {
            ErrorDialog.showWarning("لا يمكن الفتح", "معرّف القضية غير صالح.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();
            // The controller is kept as Object and configured by reflection below.
            Object controllerObj = loader.getController();
            // إعداد المتحكم عبر الانعكاس
            if (controllerObj != null && "LawsuitDetailsController".equals(controllerObj.getClass().getSimpleName())) {
                try {
                    Class<?> controllerClass = controllerObj.getClass();
                    Method setOnBackCallback = controllerClass.getMethod("setOnBackCallback", Runnable.class);
                    // The window is looked up when the callback runs, because the scene has not
                    // been created yet at this point.
                    setOnBackCallback.invoke(controllerObj, (Runnable) () -> {
                        Stage s = (Stage) detailsRoot.getScene().getWindow();
                        s.close();
                    });
                    // The back callback is set before the lawsuit details are loaded.
                    Method loadLawsuitDetails = controllerClass.getMethod("loadLawsuitDetails", int.class);
                    loadLawsuitDetails.invoke(controllerObj, lawsuitId);
                } catch (Exception e) {
                    // A reflection failure is only logged, and the window still opens.
                    logger.error("خطأ أثناء إعداد LawsuitDetailsController", e);
                }
            }
            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(backButton.getScene().getWindow());
            Scene detailsScene = new Scene(detailsRoot);
            detailsScene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(detailsScene);
            detailsStage.setScene(detailsScene);
            detailsStage.setTitle("تفاصيل القضية #" + lawsuitId);
            WindowManager.setupWindow(detailsStage);
            detailsStage.show();
        } catch (IOException e) {
            logger.error("فشل فتح تفاصيل القضية #{}", lawsuitId, e);
            ErrorDialog.show("خطأ", "تعذّر فتح نافذة تفاصيل القضية: " + e.getMessage());
        }
    }

    /** حاوية بيانات التحميل. */
    private static class LoadResult {
        /**
         * Carries the four load results from the background work to the success handler. names is
         * derived from clients, and lawsuitsMap is keyed by power-of-attorney id.
         */
        final List<PowerOfAttorney> poas;
        final List<Client> clients;
        final Map<Integer, String> names;
        final Map<Integer, List<Lawsuit>> lawsuitsMap;
        LoadResult(List<PowerOfAttorney> p, List<Client> c, Map<Integer, String> n,
                   Map<Integer, List<Lawsuit>> lm) {
            poas = p; clients = c; names = n; lawsuitsMap = lm;
        }
    }
}
