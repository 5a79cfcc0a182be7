/*
 * Shows one client's profile window. setClientId stores the id and starts a background load that
 * fetches the client, that client's lawsuits and each lawsuit's sessions, then passes the lawsuit
 * list to a success handler that fills each section of the view. initialize runs first when the
 * FXML is loaded and only wires buttons and the lawsuits table, so nothing is rendered until
 * setClientId is called. The background step writes the client and sessionCourtMap fields, which
 * the render methods then read; powers of attorney and companies are queried separately while
 * rendering. Double-clicking a lawsuit row opens a modal details window, and the folder button
 * opens the client's attachments folder or the shared clients directory.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitLifecycleStatus;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentSectionController;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProfileController {

    private static final Logger logger = LoggerFactory.getLogger(ClientProfileController.class);
    /**
     * Pattern yyyy/MM/dd prints year, zero-padded month and zero-padded day separated by slashes;
     * shared by the header, POA cards and expiry labels.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * One DAO instance serves both the background load and the render-time POA and company
     * queries.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // ===== FXML Fields - Header =====
    @FXML private Button backButton;
    @FXML private Label headerTitleLabel;
    @FXML private Label headerSubtitleLabel;
    @FXML private Button openFolderButton;
    @FXML private Button editClientButton;

    // ===== FXML Fields - Loading =====
    @FXML private VBox loadingContainer;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private ScrollPane mainScrollPane;
    @FXML private VBox mainContentBox;

    // ===== FXML Fields - Client Card =====
    @FXML private Circle avatarCircle;
    @FXML private Label clientInitialLabel;
    @FXML private Label clientNameLabel;
    @FXML private Label clientTypeBadge;
    @FXML private Label poaStatusBadge;
    @FXML private Label clientSourceLabel;
    @FXML private Label clientSinceLabel;

    // ===== FXML Fields - Contact Info =====
    @FXML private Label phoneLabel;
    @FXML private Label secondaryPhoneLabel;
    @FXML private Label emailLabel;
    @FXML private Label addressLabel;
    @FXML private Label nationalIdLabel;
    @FXML private Label commercialRegisterLabel;
    @FXML private Label taxCardLabel;
    @FXML private Label sourceLabel;
    @FXML private VBox companyFieldsBox;

    // ===== FXML Fields - Stats =====
    @FXML private Label lawsuitsCountLabel;
    @FXML private Label sessionsCountLabel;
    @FXML private Label balanceLabel;
    @FXML private Label poaCountLabel;

    // ===== FXML Fields - Lawsuits Table =====
    @FXML private TableView<Lawsuit> lawsuitsTable;
    @FXML private TableColumn<Lawsuit, String> colCaseCode;
    @FXML private TableColumn<Lawsuit, String> colCourt;
    @FXML private TableColumn<Lawsuit, String> colSubject;
    @FXML private TableColumn<Lawsuit, String> colStatus;

    // ===== FXML Fields - POA =====
    @FXML private VBox poaContainer;

    // ===== FXML Fields - Companies =====
    @FXML private VBox companiesContainer;

    // ===== FXML Fields - Sessions =====
    @FXML private VBox upcomingSessionsContainer;

    // ===== FXML Fields - Financial =====
    @FXML private VBox financialSummaryContainer;

    // ===== FXML Fields - Attachments =====
    @FXML private VBox attachmentComponentHost;

    // ===== Data =====
    private Client client;
    /**
     * Set by setClientId before loading; the DAO lookups key on it, while the header and
     * attachments use the loaded client's own id.
     */
    private int clientId;
    /**
     * Maps a session id to the court name of its lawsuit; filled during the background load and
     * read by createSessionRow, which falls back to the placeholder court text when an id is
     * absent.
     */
    private Map<Integer, String> sessionCourtMap = new HashMap<>();

    // ===== Initialization =====

    public void setClientId(int id) {
        // Must be called after the FXML is loaded, because loadClientData touches the injected
        // loading and scroll panes; each call starts a new background load.
        this.clientId = id;
        loadClientData();
    }

    /**
     * Called by FXMLLoader once fields are injected; it only wires handlers, so the view stays
     * empty until setClientId supplies an id.
     */
    @FXML
    public void initialize() {
        setupButtons();
        setupTableColumns();
    }

    /**
     * The back button closes this window, the edit button only shows a notice, and the folder
     * button opens the attachments folder.
     */
    private void setupButtons() {
        backButton.setOnAction(event -> goBack());
        editClientButton.setOnAction(event -> handleEditClient());
        openFolderButton.setOnAction(event -> openClientFolder());
    }

    private void setupTableColumns() {
        // The placeholder appears whenever the items list is empty, for example a client with zero
        // lawsuits.
        lawsuitsTable.setPlaceholder(createEmptyState("لا توجد قضايا لهذا الموكل"));
        lawsuitsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // PropertyValueFactory finds the Lawsuit getters matching these names by reflection, so
        // renaming getCaseCode, getCourtName or getCaseSubject would leave the column blank.
        colCaseCode.setCellValueFactory(new PropertyValueFactory<>("caseCode"));
        colCourt.setCellValueFactory(new PropertyValueFactory<>("courtName"));
        colSubject.setCellValueFactory(new PropertyValueFactory<>("caseSubject"));
        // The status column is filled only if the FXML declares it; a null lifecycle status gets
        // its own text, separate from the default branch used by every status other than ARCHIVED
        // and SUSPENDED.
        if (colStatus != null) {
            colStatus.setCellValueFactory(cellData -> {
                Lawsuit l = cellData.getValue();
                if (l != null && l.getLifecycleStatus() != null) {
                    switch (l.getLifecycleStatus()) {
                        case ARCHIVED: return new SimpleStringProperty("📦 محفوظة بالأرشيف");
                        case SUSPENDED: return new SimpleStringProperty("⏸️ موقوفة / معلقة");
                        default: return new SimpleStringProperty("🟢 متداولة");
                    }
                }
                return new SimpleStringProperty("🟢 جارية");
            });
        }

        // Rows are created by the table, so the click handler reads row.getItem() at click time;
        // the isEmpty check skips filler rows beneath the last lawsuit.
        lawsuitsTable.setRowFactory(tv -> {
            TableRow<Lawsuit> row = new TableRow<>();
            row.setStyle("-fx-cursor: hand;");
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    openLawsuitDetails(row.getItem().getId());
                }
            });
            return row;
        });
    }

    // ===== Data Loading =====

    private void loadClientData() {
        // The loading panel stays shown until the success or error handler hides it, and the main
        // scroll pane stays hidden so a half-filled view is not seen.
        loadingContainer.setVisible(true);
        mainScrollPane.setVisible(false);

        BackgroundTask.<List<Lawsuit>>of(() -> {
            // Fetch client on background thread
            try {
                // Assigned to the field so the render methods, which take no client argument, can
                // read it later.
                client = legalDAO.getClientById(clientId);
            } catch (SQLException e) {
                logger.error("Failed to load client {}", clientId, e);
                // UI changes from the loader go through Platform.runLater because this block runs
                // off the JavaFX thread; returning null tells onSuccess to skip rendering.
                Platform.runLater(() -> {
                    loadingContainer.setVisible(false);
                    ErrorDialog.showUnexpected(e);
                });
                return null;
            }

            // A missing client is handled like a failed lookup: warning shown, loading panel
            // hidden, null returned and nothing rendered.
            if (client == null) {
                Platform.runLater(() -> {
                    loadingContainer.setVisible(false);
                    ErrorDialog.showWarning("تنبيه",
                            "لم يتم العثور على بيانات الموكل رقم " + clientId);
                });
                return null;
            }

            // Fetch lawsuits for this client
            List<Lawsuit> lawsuits;
            // Lawsuit failures are not fatal: an empty list still renders the profile, with zero
            // counts and the empty-table placeholder.
            try {
                lawsuits = legalDAO.getLawsuitsByClientId(clientId);
            } catch (SQLException e) {
                logger.error("Failed to load lawsuits for client {}", clientId, e);
                lawsuits = new ArrayList<>();
            }
            if (lawsuits == null) lawsuits = new ArrayList<>();

            // Load sessions and build court map
            for (Lawsuit l : lawsuits) {
                try {
                    List<JudicialSession> sessions = legalDAO.getSessionsByLawsuitId(l.getId());
                    if (sessions != null) {
                        l.setSessions(sessions);
                        String courtName = l.getCourtName() != null ? l.getCourtName() : "محكمة غير محددة";
                        for (JudicialSession s : sessions) {
                            sessionCourtMap.put(s.getId(), courtName);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to load sessions for lawsuit {}", l.getId(), e);
                }
            }

            return lawsuits;
        })
        .named("تحميل بيانات الموكل")
        .onSuccess(result -> {
            if (result == null) return; // Load failed or client missing, already handled above
            final List<Lawsuit> lawsuits = result;

            // =================================================================
            // UI RENDERING
            // =================================================================
            renderHeader();
            // The render methods read the client field, which is non-null here because a missing
            // client returned null above; renderPOAs and renderCompanies also query the DAO at
            // this point.
            renderContactInfo();
            renderLegalInfo();
            renderStats(lawsuits);
            renderLawsuitsTable(lawsuits);
            renderPOAs();
            renderCompanies();
            renderSessions(lawsuits);
            renderFinancialSummary();
            renderAttachments();

            // Panels are swapped before the fade so the content is visible; the fade then takes
            // mainContentBox from fully transparent to opaque over 300 ms.
            loadingContainer.setVisible(false);
            mainScrollPane.setVisible(true);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), mainContentBox);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();
        })
        .onError(e -> {
            // Reached for failures not caught inside the task; only the loading panel is hidden,
            // so the main pane stays hidden.
            loadingContainer.setVisible(false);
            ErrorDialog.showUnexpected(e);
        })
        .run();
    }

    // ===== Render Methods =====

    private void renderHeader() {
        // The name falls back to a placeholder, so name is never null below; an empty name string
        // still gets the question-mark initial.
        String name = client.getName() != null ? client.getName() : "غير معروف";
        clientNameLabel.setText(name);
        headerSubtitleLabel.setText("ملف رقم #" + client.getId());

        // Avatar initial
        String initial = (name != null && !name.isEmpty()) ? name.substring(0, 1) : "؟";
        // The initial is the first character of the displayed name, so the placeholder name also
        // yields one.
        clientInitialLabel.setText(initial);

        // Client type badge
        boolean isCompany = client.getClientType() != null && "شركة".equals(client.getClientType());
        // The client type is compared to the literal Arabic word for company; any other value,
        // including null, is treated as an individual and keeps the badge style set in the FXML.
        if (isCompany) {
            clientTypeBadge.setText("🏢 شركة");
            clientTypeBadge.setStyle("-fx-background-color: -secondary-light; -fx-text-fill: -secondary-color; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else {
            clientTypeBadge.setText("👤 فرد");
        }

        // Client source badge
        clientSourceLabel.setText(client.getClientSourceDisplay());
        // The same source text fills both the card badge and the contact section label.
        sourceLabel.setText(client.getClientSourceDisplay());

        // Client since date
        if (client.getCreatedDate() != null) {
            // When the created date is null the label keeps whatever text the FXML gave it.
            clientSinceLabel.setText("موكل منذ " + dateFormatter.format(client.getCreatedDate()));
        }
    }

    private void renderContactInfo() {
        // Each contact field shows a dash when its value is null or blank.
        setInfoOrDash(phoneLabel, client.getPhone());
        setInfoOrDash(secondaryPhoneLabel, client.getSecondaryPhone());
        setInfoOrDash(emailLabel, client.getEmail());
        setInfoOrDash(addressLabel, client.getAddress());
    }

    private void renderLegalInfo() {
        setInfoOrDash(nationalIdLabel, client.getNationalId());

        // Show company-specific fields only for companies
        boolean isCompany = client.getClientType() != null && "شركة".equals(client.getClientType());
        // setManaged(false) together with setVisible(false) also removes the box from layout, so
        // the individual view leaves no gap; the register and tax card labels are only written for
        // companies.
        if (isCompany) {
            companyFieldsBox.setVisible(true);
            companyFieldsBox.setManaged(true);
            setInfoOrDash(commercialRegisterLabel, client.getCommercialRegister());
            setInfoOrDash(taxCardLabel, client.getTaxCard());
        } else {
            companyFieldsBox.setVisible(false);
            companyFieldsBox.setManaged(false);
        }
    }

    private void setInfoOrDash(Label label, String value) {
        // Whitespace-only values count as empty, so a value of two spaces shows the dash in muted
        // style, while real values get the bold primary style.
        if (value != null && !value.trim().isEmpty()) {
            label.setText(value);
            label.setStyle("-fx-text-fill: -text-primary; -fx-font-weight: bold; -fx-font-size: 14px;");
        } else {
            label.setText("—");
            label.setStyle("-fx-text-fill: -text-muted; -fx-font-size: 14px;");
        }
    }

    /**
     * Counts use %,d, which adds the default locale's grouping separators, for example 1234 as
     * 1,234.
     */
    private void renderStats(List<Lawsuit> lawsuits) {
        // Lawsuits count
        lawsuitsCountLabel.setText(String.format("%,d", lawsuits.size()));

        // Active / archived breakdown shown as tooltip
        long activeCount = lawsuits.stream()
                .filter(l -> l.getLifecycleStatus() != LawsuitLifecycleStatus.ARCHIVED)
                .count();
        // Anything not ARCHIVED counts as active, including a null status; 5 lawsuits with 2
        // archived gives 3 active, and the tooltip is only set when at least one is archived.
        long archivedCount = lawsuits.size() - activeCount;
        if (archivedCount > 0) {
            lawsuitsCountLabel.setTooltip(new Tooltip(activeCount + " جارية / " + archivedCount + " محفوظة بالأرشيف"));
        }

        // Sessions count
        int totalSessions = 0;
        // Sessions were attached during the background load, so a lawsuit whose session fetch
        // failed adds nothing.
        for (Lawsuit l : lawsuits) {
            if (l.getSessions() != null) totalSessions += l.getSessions().size();
        }
        sessionsCountLabel.setText(String.format("%,d", totalSessions));

        // Balance
        double remaining = client.getRemainingFees();
        // The sign is dropped from the text and carried by color: remaining 1500 shows 1,500 in
        // danger color, -1500 shows 1,500 in success color, and 0 also uses success.
        balanceLabel.setText(String.format("%,.0f", Math.abs(remaining)));
        if (remaining > 0) {
            balanceLabel.setStyle("-fx-text-fill: -status-danger; -fx-font-weight: bold; -fx-font-size: 30px;");
        } else {
            balanceLabel.setStyle("-fx-text-fill: -status-success; -fx-font-weight: bold; -fx-font-size: 30px;");
        }
    }

    private void renderLawsuitsTable(List<Lawsuit> lawsuits) {
        // Wraps a new observable list around the lawsuits, replacing any previous items.
        ObservableList<Lawsuit> data = FXCollections.observableArrayList(lawsuits);
        lawsuitsTable.setItems(data);
    }

    private void renderPOAs() {
        // Cleared first so a repeated render does not stack cards.
        poaContainer.getChildren().clear();

        List<PowerOfAttorney> poas;
        try {
            // On a database error the section renders as if there were no POAs, with a count of 0.
            poas = legalDAO.getPowerOfAttorneysByClientId(clientId);
        } catch (SQLException e) {
            logger.error("Failed to load POAs for client {}", clientId, e);
            poas = new ArrayList<>();
        }
        poaCountLabel.setText(String.format("%,d", poas.size()));

        if (poas.isEmpty()) {
            poaContainer.getChildren().add(createEmptyState("لا توجد توكيلات مسجلة"));
            poaStatusBadge.setText("⚪ لا يوجد توكيل");
            poaStatusBadge.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else {
            for (PowerOfAttorney poa : poas) {
                poaContainer.getChildren().add(createPOACard(poa));
            }
            // Status badge: worst expiry state across all POAs
            boolean hasExpired = false;
            boolean hasExpiringSoon = false;
            // The badge reflects the worst state: any negative day count marks expired and ends
            // the scan, otherwise a count from 0 to 29 marks expiring soon. An expiry 10 days
            // ahead gives 10 and the warning badge, exactly 30 days gives the valid badge, and
            // POAs without an expiry date are skipped.
            for (PowerOfAttorney poa : poas) {
                if (poa.getExpiryDate() == null) continue;
                long days = ChronoUnit.DAYS.between(LocalDate.now(), poa.getExpiryDate());
                if (days < 0) {
                    hasExpired = true;
                    break; // worst case, stop scanning
                }
                if (days < 30) hasExpiringSoon = true;
            }
            if (hasExpired) {
                poaStatusBadge.setText("\uD83D\uDD34 \u062A\u0648\u0643\u064A\u0644 \u0645\u0646\u062A\u0647\u064D \u2014 \u064A\u0644\u0632\u0645 \u0627\u0644\u062A\u062C\u062F\u064A\u062F");
                poaStatusBadge.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                        "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
            } else if (hasExpiringSoon) {
                poaStatusBadge.setText("\uD83D\uDFE1 \u062A\u0648\u0643\u064A\u0644 \u0639\u0644\u0649 \u0648\u0634\u0643 \u0627\u0644\u0627\u0646\u062A\u0647\u0627\u0621");
                poaStatusBadge.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                        "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
            } else {
                poaStatusBadge.setText("\uD83D\uDFE2 \u0627\u0644\u062A\u0648\u0643\u064A\u0644\u0627\u062A \u0633\u0627\u0631\u064A\u0629");
                poaStatusBadge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                        "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
            }
        }
    }

    /**
     * Builds one card from an accent bar, an icon and a text body; expired POAs add the expired
     * style classes to the card, the accent bar and the badge, whose look comes from the
     * stylesheet.
     */
    private HBox createPOACard(PowerOfAttorney poa) {
        HBox card = new HBox(0);
        card.getStyleClass().add("cp-poa-card");

        // Left accent bar — extra style class when expired
        VBox accent = new VBox();
        accent.getStyleClass().add("cp-poa-accent");

        // Expiry logic — computed first, used for the visual warnings below
        long daysLeft = poa.getExpiryDate() != null
                ? ChronoUnit.DAYS.between(LocalDate.now(), poa.getExpiryDate()) : 0;
        // daysLeft defaults to 0 for a missing expiry, but both flags require a date, so such a
        // POA shows the valid badge. An expiry of yesterday gives -1 and expired; an expiry of
        // today gives 0 and the countdown badge with 0 days.
        boolean expired = poa.getExpiryDate() != null && daysLeft < 0;
        boolean expiringSoon = poa.getExpiryDate() != null && daysLeft >= 0 && daysLeft < 30;

        if (expired) {
            accent.getStyleClass().add("cp-poa-accent-expired");
        }

        // Icon
        StackPane iconCircle = new StackPane();
        iconCircle.getStyleClass().add("cp-poa-icon-circle");
        Label icon = new Label("📜");
        icon.getStyleClass().add("cp-poa-icon");
        iconCircle.getChildren().add(icon);

        // Content panel — right-aligned for Arabic
        VBox body = new VBox(6);
        body.setPadding(new Insets(14, 18, 14, 18));
        body.setAlignment(Pos.CENTER_RIGHT);
        // Hgrow lets the body take the card's spare width beside the fixed accent bar and icon.
        HBox.setHgrow(body, Priority.ALWAYS);

        // Number + Type
        Label titleLabel = new Label("توكيل رقم: " + (poa.getPoaNumber() != null && !poa.getPoaNumber().isEmpty() ? poa.getPoaNumber() : "—"));
        titleLabel.getStyleClass().add("cp-poa-title");

        Label typeLabel = new Label("النوع: " + (poa.getPoaType() != null ? poa.getPoaType() : "غير محدد"));
        typeLabel.getStyleClass().add("cp-poa-subtitle");

        // Issue info
        String issuer = poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "—";
        String issueDate = poa.getIssueDate() != null ? dateFormatter.format(poa.getIssueDate()) : "—";
        Label issueLabel = new Label("جهة الإصدار: " + issuer + "  ·  تاريخ الإصدار: " + issueDate);
        issueLabel.getStyleClass().add("cp-poa-subtitle");

        // Lawyer
        Label lawyerLabel = new Label("⚖️ المحامي الوكيل: " + (poa.getLawyerName() != null ? poa.getLawyerName() : "—"));
        lawyerLabel.getStyleClass().add("cp-poa-subtitle");

        // Status badge row
        HBox statusBox = new HBox(10);
        statusBox.setAlignment(Pos.CENTER_RIGHT);
        statusBox.setPadding(new Insets(6, 0, 0, 0));

        Label statusBadge = new Label();
        statusBadge.getStyleClass().add("cp-poa-status-badge");

        if (expired) {
            statusBadge.setText("🔴 \u0645\u0646\u062a\u0647\u064d");
            statusBadge.getStyleClass().add("cp-poa-status-danger");
            card.getStyleClass().add("cp-poa-card-expired");
        } else if (expiringSoon) {
            statusBadge.setText("🟡 خلال " + daysLeft + " يوم");
            statusBadge.getStyleClass().add("cp-poa-status-warning");
        } else {
            statusBadge.setText("🟢 ساري");
            statusBadge.getStyleClass().add("cp-poa-status-ok");
        }

        // The date label goes before the badge in the row and is left out when there is no expiry
        // date.
        if (poa.getExpiryDate() != null) {
            Label expDateLabel = new Label("📅 " + dateFormatter.format(poa.getExpiryDate()));
            expDateLabel.getStyleClass().add("cp-poa-subtitle");
            statusBox.getChildren().addAll(expDateLabel, statusBadge);
        } else {
            statusBox.getChildren().add(statusBadge);
        }

        body.getChildren().addAll(titleLabel, typeLabel, issueLabel, lawyerLabel, statusBox);

        card.getChildren().addAll(accent, iconCircle, body);
        return card;
    }

    private void renderCompanies() {
        // Cleared so a re-render replaces, rather than appends to, the cards.
        companiesContainer.getChildren().clear();

        List<Company> companies;
        try {
            // A database error is not logged here and shows the same empty state as a null or
            // empty list.
            companies = legalDAO.getCompaniesByClientId(clientId);
        } catch (SQLException e) {
            companies = new ArrayList<>();
        }

        if (companies == null || companies.isEmpty()) {
            companiesContainer.getChildren().add(createEmptyState("لا توجد شركات مسجلة"));
            return;
        }

        for (Company company : companies) {
            companiesContainer.getChildren().add(createCompanyCard(company));
        }
    }

    /**
     * Reuses the POA card style classes so company and POA cards match; the right-hand box reports
     * only the commercial register expiry.
     */
    private HBox createCompanyCard(Company company) {
        HBox card = new HBox(15);
        card.getStyleClass().add("cp-poa-card");

        // Name + details
        VBox info = new VBox(5);
        HBox.setHgrow(info, Priority.ALWAYS);

        Label nameLabel = new Label("🏢 " + company.getDisplayName());
        nameLabel.getStyleClass().add("cp-poa-title");

        Label typeLabel = new Label("النوع: " + (company.getCompanyType() != null ? company.getCompanyType() : "—"));
        typeLabel.getStyleClass().add("cp-poa-subtitle");

        Label crLabel = new Label("السجل التجاري: " + (company.getCommercialRegisterNumber() != null ? company.getCommercialRegisterNumber() : "—"));
        crLabel.getStyleClass().add("cp-poa-subtitle");

        Label actLabel = new Label("النشاط: " + (company.getMainActivity() != null ? company.getMainActivity() : "—"));
        actLabel.getStyleClass().add("cp-poa-subtitle");

        info.getChildren().addAll(nameLabel, typeLabel, crLabel, actLabel);

        // Expiry indicator
        VBox expiryBox = new VBox(4);
        expiryBox.setAlignment(Pos.CENTER);
        expiryBox.setMinWidth(120);

        boolean issue = false;
        // Only a register expiring within 30 days is flagged: d = 12 shows a 12-day warning, d =
        // -3 shows the expired text in danger style, and d = 30 or a null date falls through to
        // the valid-documents label.
        if (company.getRegisterExpiryDate() != null) {
            long d = ChronoUnit.DAYS.between(LocalDate.now(), company.getRegisterExpiryDate());
            if (d < 30) {
                Label l = new Label(d < 0 ? "السجل: \u0645\u0646\u062a\u0647\u064d" : "السجل: " + d + " يوم");
                l.getStyleClass().add(d < 0 ? "cp-expiry-danger" : "cp-expiry-warning");
                expiryBox.getChildren().add(l);
                issue = true;
            }
        }
        if (!issue) {
            Label ok = new Label("✓ مستندات سارية");
            ok.getStyleClass().add("cp-expiry-ok");
            ok.setStyle("-fx-font-size: 12px;");
            expiryBox.getChildren().add(ok);
        }

        card.getChildren().addAll(info, expiryBox);
        VBox.setMargin(card, new Insets(0, 0, 4, 0));
        return card;
    }

    private void renderSessions(List<Lawsuit> lawsuits) {
        upcomingSessionsContainer.getChildren().clear();

        // Today is taken once so each session is compared against the same day; sessions dated
        // today count as upcoming, and undated ones are left out, which keeps createSessionRow
        // from getting a null date.
        LocalDate today = LocalDate.now();
        List<JudicialSession> upcoming = new ArrayList<>();

        for (Lawsuit l : lawsuits) {
            if (l.getSessions() != null) {
                for (JudicialSession s : l.getSessions()) {
                    if (s.getDate() != null && !s.getDate().isBefore(today)) {
                        upcoming.add(s);
                    }
                }
            }
        }

        // Sorted ascending by date across all lawsuits, so the nearest hearing comes first
        // whichever lawsuit it belongs to.
        upcoming.sort(Comparator.comparing(JudicialSession::getDate));

        if (upcoming.isEmpty()) {
            upcomingSessionsContainer.getChildren().add(createEmptyState("لا توجد جلسات قادمة"));
            return;
        }

        // At most 15 rows: with 20 upcoming sessions only the 15 earliest are shown.
        int limit = Math.min(upcoming.size(), 15);
        for (int i = 0; i < limit; i++) {
            upcomingSessionsContainer.getChildren().add(createSessionRow(upcoming.get(i)));
        }
    }

    /**
     * Expects a non-null session date, which renderSessions ensures by filtering.
     */
    private HBox createSessionRow(JudicialSession session) {
        HBox row = new HBox(12);
        row.getStyleClass().add("cp-session-row");
        row.setAlignment(Pos.CENTER_RIGHT);

        // Date badge
        VBox dateBox = new VBox(2);
        dateBox.setAlignment(Pos.CENTER);
        dateBox.setMinWidth(60);
        dateBox.setMaxWidth(60);
        Label dayLabel = new Label(String.valueOf(session.getDate().getDayOfMonth()));
        dayLabel.getStyleClass().add("cp-session-day");
        String[] months = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};
        // getMonthValue runs from 1 to 12, so subtracting one indexes the twelve month names;
        // month 3 reads index 2.
        Label monthLabel = new Label(months[session.getDate().getMonthValue() - 1]);
        monthLabel.getStyleClass().add("cp-session-month");
        dateBox.getChildren().addAll(dayLabel, monthLabel);

        // Info
        VBox info = new VBox(4);
        HBox.setHgrow(info, Priority.ALWAYS);
        // The court comes from sessionCourtMap, filled in the background load; ids missing from
        // the map show the placeholder court text.
        Label courtLabel = new Label(sessionCourtMap.getOrDefault(session.getId(), "محكمة غير محددة"));
        courtLabel.getStyleClass().add("cp-session-court");
        Label detailLabel = new Label(session.getDecision() != null ? session.getDecision() : "—");
        detailLabel.getStyleClass().add("cp-session-detail");
        detailLabel.setWrapText(true);
        info.getChildren().addAll(courtLabel, detailLabel);

        // Countdown
        VBox countdownBox = new VBox();
        countdownBox.setAlignment(Pos.CENTER);
        countdownBox.setMinWidth(80);
        // Recounts days from today: 0 shows the today label in danger color, 1 the tomorrow label
        // in warning color, and any other count such as 6 shows that number of days.
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), session.getDate());
        Label cd = new Label();
        if (daysLeft == 0) {
            cd.setText("اليوم");
            cd.setStyle("-fx-text-fill: -status-danger; -fx-font-weight: bold; -fx-font-size: 13px;");
        } else if (daysLeft == 1) {
            cd.setText("غداً");
            cd.setStyle("-fx-text-fill: -status-warning; -fx-font-weight: bold; -fx-font-size: 13px;");
        } else {
            cd.setText(daysLeft + " يوم");
            cd.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 13px;");
        }
        countdownBox.getChildren().add(cd);

        row.getChildren().addAll(dateBox, info, countdownBox);
        VBox.setMargin(row, new Insets(0, 0, 2, 0));
        return row;
    }

    private void renderFinancialSummary() {
        financialSummaryContainer.getChildren().clear();

        Label header = new Label("الملخص المالي عبر جميع القضايا");
        header.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary; -fx-padding: 0 0 15 0;");
        financialSummaryContainer.getChildren().add(header);

        // All three amounts come from the client record rather than being summed from lawsuits
        // here.
        double totalFees = client.getTotalFees();
        double paidFees = client.getPaidFees();
        // The remaining amount is shown as an absolute value in the emphasized row, danger color
        // when positive and success color when zero or negative, matching balanceLabel.
        double remainingFees = client.getRemainingFees();

        // Total fees row
        financialSummaryContainer.getChildren().add(createFinanceRow("إجمالي الأتعاب", totalFees, "-text-primary", false));

        // Paid row
        financialSummaryContainer.getChildren().add(createFinanceRow("إجمالي المدفوعات", paidFees, "-status-success-strong", false));

        // Remaining row — highlighted
        financialSummaryContainer.getChildren().add(createFinanceRow(
                "الرصيد المستحق", Math.abs(remainingFees),
                remainingFees > 0 ? "-status-danger-strong" : "-status-success-strong", true));
    }

    /**
     * color is a CSS looked-up color name inserted into the inline style, such as
     * -status-success-strong; emphasize bolds the title and makes the amount one pixel larger.
     */
    private HBox createFinanceRow(String title, double amount, String color, boolean emphasize) {
        HBox row = new HBox();
        row.getStyleClass().add("cp-finance-row");
        row.setAlignment(Pos.CENTER_RIGHT);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("cp-finance-title");
        if (emphasize) titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        // The amount is rounded to whole units with grouping, so 12345.6 becomes 12,346 followed
        // by the currency suffix.
        Label amountLabel = new Label(String.format("%,.0f د.إ", amount));
        amountLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold; -fx-font-size: " +
                (emphasize ? "16px" : "15px") + ";");

        row.getChildren().addAll(titleLabel, amountLabel);
        return row;
    }

    private void renderAttachments() {
        attachmentComponentHost.getChildren().clear();
        // No section is built without a loaded client with a positive id; any failure while
        // creating it is logged and the host stays empty.
        if (client == null || client.getId() <= 0) return;
        try {
            Node section = AttachmentSectionController.create("CLIENT", client.getId(), client.getName(), null, null, false);
            attachmentComponentHost.getChildren().add(section);
        } catch (Exception e) {
            logger.warn("Failed to render attachment section for client", e);
        }
    }

    /**
     * Used both as the table placeholder and as the empty message in the card containers; an
     * infinite max width lets the label stretch so its centered text sits mid-container.
     */
    private Label createEmptyState(String msg) {
        Label l = new Label(msg);
        l.setStyle("-fx-text-fill: -text-muted; -fx-font-size: 14px; -fx-padding: 40; -fx-alignment: center; -fx-max-width: infinity;");
        return l;
    }

    // ===== Actions =====

    @FXML
    private void goBack() {
        // The window is found through the back button's scene, so this needs the view to be shown
        // in a Stage; failures are logged, not shown.
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.close();
        } catch (Exception e) {
            logger.error("Failed to close client profile window", e);
        }
    }

    /**
     * Shows an info dialog only and changes no data.
     */
    private void handleEditClient() {
        ErrorDialog.showInfo("قريباً", "سيتم تفعيل تعديل بيانات الموكل قريباً");
    }

    private void openClientFolder() {
        // Opening runs inside the background task: the client's own folder is tried first when its
        // path is set and exists, then the shared clients directory, and false means neither was
        // opened.
        BackgroundTask.<Boolean>of(() -> {
            try {
                if (client.getAttachmentsFolder() != null && !client.getAttachmentsFolder().isEmpty()) {
                    Path p = Paths.get(client.getAttachmentsFolder());
                    if (Files.exists(p) && Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(p.toFile());
                        return true;
                    }
                }
                Path cd = AppPaths.CLIENTS_BASE_DIR;
                if (Files.exists(cd) && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(cd.toFile());
                    return true;
                }
                return false;
            } catch (Exception e) {
                // Checked exceptions such as IOException from Desktop.open are wrapped so they
                // reach onError and the unexpected-error dialog.
                throw new RuntimeException(e);
            }
        })
        .named("فتح مجلد الموكل")
        .onSuccess(opened -> {
            // Only a false result warns; a true result needs no message because the folder opened.
            if (Boolean.FALSE.equals(opened)) {
                ErrorDialog.showWarning("تنبيه", "مجلد الموكل غير موجود");
            }
        })
        .onError(ErrorDialog::showUnexpected)
        .run();
    }

    private void openLawsuitDetails(int lawsuitId) {
        try {
            // The details controller is called through reflection by method name, so it needs a
            // public loadLawsuitDetails(int); if the lookup or call fails, a warning is logged and
            // the window still opens.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent root = loader.load();
            Object ctrl = loader.getController();
            if (ctrl != null) {
                try {
                    Method m = ctrl.getClass().getMethod("loadLawsuitDetails", int.class);
                    m.invoke(ctrl, lawsuitId);
                } catch (Exception e) {
                    logger.warn("Could not call loadLawsuitDetails", e);
                }
            }
            // The new scene gets the BootstrapFX stylesheet and the app theme; the stage is
            // application-modal and owned by this profile window, so other windows of the
            // application are blocked until it is closed.
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(backButton.getScene().getWindow());
            stage.setScene(scene);
            stage.setTitle("تفاصيل القضية #" + lawsuitId);
            WindowManager.setupWindow(stage);
            stage.show();
        } catch (IOException e) {
            ErrorDialog.showUnexpected(e);
        }
    }
}
