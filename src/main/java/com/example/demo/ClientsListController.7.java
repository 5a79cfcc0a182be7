package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DateManager;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML
    private VBox clientCasesContainer;

    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
	// Case navigation fields
	private List<Lawsuit> selectedClientCases = new ArrayList<>();
	
	private int currentCaseDisplayIndex = -1;

	private Node createJudgmentCard(Judgment judgment, Lawsuit parentLawsuit) {
		VBox card = new VBox(8);
		card.setPadding(new Insets(12));
		card.getStyleClass().add("session-card");

		// Judgment type-based background color
		String bgColor = getJudgmentTypeColor(judgment.getType());
		// Appends to any existing inline style so earlier settings are kept; the later background
		// declaration wins.
		card.setStyle(card.getStyle() + "-fx-background-color: " + bgColor + ";");

		// Header with judgment type
		HBox header = new HBox(10);
		header.setAlignment(Pos.CENTER_LEFT);

		// A null type shows the generic label instead of an empty title.
		String typeStr = judgment.getType() != null ? judgment.getType() : "حكم";
		Label typeLabel = new Label(typeStr);
		typeLabel.getStyleClass().add("session-card-title");
		HBox.setHgrow(typeLabel, Priority.ALWAYS);

		// View Document button
		Button viewDocButton = new Button("عرض المستند");
		viewDocButton.getStyleClass().add("view-button-small");
		// The button is shown only for a non-blank attachment path. Setting managed to match
		// visibility keeps a hidden button from reserving space in the header.
		viewDocButton.setVisible(judgment.getAttachmentPath() != null && !judgment.getAttachmentPath().trim().isEmpty());
		viewDocButton.setManaged(viewDocButton.isVisible());
		viewDocButton.setOnAction(e -> handleViewJudgmentDocument(judgment));
		Tooltip.install(viewDocButton, new Tooltip("فتح مستند الحكم"));

		// Delete button
		Button deleteButton = new Button("حذف");
		deleteButton.getStyleClass().add("delete-button-small");
		deleteButton.setOnAction(e -> handleDeleteJudgment(judgment, parentLawsuit));

		header.getChildren().addAll(typeLabel, viewDocButton, deleteButton);

		// Details grid
		GridPane detailsGrid = new GridPane();
		detailsGrid.setHgap(15);
		detailsGrid.setVgap(5);

		int rowIndex = 0;
		addGridRow(detailsGrid, rowIndex++, "المرحلة:", getDisplayValue(judgment.getStage(), "-"));

		// Judgment date
		addGridRow(detailsGrid, rowIndex++, "تاريخ الحكم:",
				judgment.getJudgmentDate() != null ? DateManager.getInstance().formatDate(judgment.getJudgmentDate()) : "-");

		// Authority
		addGridRow(detailsGrid, rowIndex++, "الجهة:",
				getDisplayValue(judgment.getAuthorityName(), "-"));

		// Appeal deadline
		if (judgment.getAppealDeadline() != null) {
			String deadlineStyle = getAppealDeadlineStyle(judgment.getAppealDeadline());
			Label deadlineLabel = new Label(DateManager.getInstance().formatDate(judgment.getAppealDeadline()));
			deadlineLabel.setStyle(deadlineStyle);
			addGridRowWithNode(detailsGrid, rowIndex++, "آخر موعد للاعتراض:", deadlineLabel);
		}

		// Verdict preview (first 100 characters)
		if (judgment.getVerdictText() != null && !judgment.getVerdictText().trim().isEmpty()) {
			// Texts over 100 characters are cut to their first 100 and get "..." appended, so a
			// 250-character verdict shows as 103 characters.
			String verdictPreview = judgment.getVerdictText().length() > 100 ?
					judgment.getVerdictText().substring(0, 100) + "..." : judgment.getVerdictText();
			addGridRow(detailsGrid, rowIndex++, "منطوق الحكم:", verdictPreview);
		}

		card.getChildren().addAll(header, new Separator(), detailsGrid);

		// Add attachments section for the judgment
		VBox attachmentsBox = createAttachmentsBoxForEntity("JUDGMENT", judgment.getId());
		if (attachmentsBox != null) {
			card.getChildren().add(attachmentsBox);
		}

		return card;
	}

	/**
	 * Maps the judgment type to a looked-up colour name; null and unknown types both fall back to
	 * the plain card background.
	 */
	private String getJudgmentTypeColor(String type) {
		if (type == null) return "-bg-card";

		return switch (type) {
			case "قطعي" -> "-status-success-bg";
			case "تمهيدي" -> "-status-warning-bg";
			case "تكميلي" -> "-status-info-bg";
			case "وقف تعليقي" -> "-status-danger-bg";
			case "تصحيح" -> "-bg-hover";
			default -> "-bg-card";
		};
	}

	/**
	 * Colours by urgency: red once the deadline has passed, amber when it is within the next 7
	 * days, green otherwise. With today = 10 March, 9 March is red, 10 to 16 March is amber, 17
	 * March is green.
	 */
	private String getAppealDeadlineStyle(LocalDate deadline) {
		LocalDate today = LocalDate.now();
		// A deadline equal to today is not before today, so it falls into the amber band, not red.
		if (deadline.isBefore(today)) {
			return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;";
		} else if (deadline.isBefore(today.plusDays(7))) {
			return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;";
		} else {
			return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";
		}
	}

	private void addGridRowWithNode(GridPane grid, int row, String label, Node valueNode) {
		Label labelNode = new Label(label);
		labelNode.getStyleClass().add("detail-label");
		grid.add(labelNode, 0, row);
		grid.add(valueNode, 1, row);
	}

	private void handleAddJudgment(Lawsuit lawsuit) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
			Parent root = loader.load();

			AddJudgmentController controller = loader.getController();
			controller.setLawsuit(lawsuit);

			Stage stage = new Stage();
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("إضافة حكم جديد - " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
			stage.setScene(new Scene(root));

			// showAndWait blocks until the modal closes, so the refresh runs after the form has
			// finished, whether it saved or was cancelled.
			stage.showAndWait();
			refreshCurrentClientCases();

		} catch (IOException e) {
			logger.error("Error opening add judgment form", e);
			showErrorAlert("خطأ", "فشل فتح نافذة إضافة الحكم: " + e.getMessage());
		}
	}

	private void handleDeleteJudgment(Judgment judgment, Lawsuit parentLawsuit) {
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle("تأكيد الحذف");
		confirm.setHeaderText("هل أنت متأكد من حذف هذا الحكم؟");
		// The content text uses the type as is, so a null type shows as "null".
		confirm.setContentText("نوع الحكم: " + judgment.getType());
		confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		confirm.showAndWait().ifPresent(response -> {
			// Only an explicit OK deletes; closing the dialog gives an empty Optional or another
			// button, and nothing happens.
			if (response == ButtonType.OK) {
				try {
					legalDAO.deleteJudgment(judgment.getId());
					showSuccessAlert("نجاح", "تم حذف الحكم بنجاح");
					refreshCurrentClientCases();
				} catch (SQLException e) {
					logger.error("Error deleting judgment", e);
					showErrorAlert("خطأ", "فشل حذف الحكم: " + e.getMessage());
				}
			}
		});
	}

	private void handleViewJudgmentDocument(Judgment judgment) {
		if (judgment == null || judgment.getAttachmentPath() == null || judgment.getAttachmentPath().trim().isEmpty()) {
			showWarningAlert("لا يوجد مستند", "لا يوجد مستند مرفق لهذا الحكم.");
			return;
		}
		try {
			String documentPath = judgment.getAttachmentPath();
			File documentFile;

			// Absolute paths are used as stored; relative ones are taken relative to the judgments
			// directory.
			if (new File(documentPath).isAbsolute()) {
				documentFile = new File(documentPath);
				logger.debug("Using absolute path for judgment document: {}", documentPath);
			} else {
				documentFile = AppPaths.JUDGMENTS_DIR.resolve(documentPath).toFile();
				logger.debug("Resolved relative path for judgment {} to: {}", judgment.getId(), documentFile.getAbsolutePath());
			}

			// Checks existence and readability first so a missing file gets a warning with the
			// resolved path instead of a failed open.
			if (documentFile.exists() && documentFile.canRead()) {
				logger.info("Opening judgment document: {} (Size: {} bytes)", documentFile.getName(), documentFile.length());
				openFileAsync(documentFile);
			} else {
				logger.warn("Judgment document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {})",
						documentFile.getAbsolutePath(), documentFile.exists(), documentFile.isFile(), documentFile.canRead());
				showWarningAlert("ملف غير موجود", "لا يمكن العثور على مستند الحكم في المسار المحدد:\n" + documentFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			logger.error("Error opening judgment document for judgment ID: {}", judgment.getId(), ex);
			showErrorAlert("خطأ", "حدث خطأ أثناء فتح مستند الحكم: " + ex.getMessage());
		}
	}

	/**
	 * Reloads from the database after an add or delete so judgment cards reflect the stored state;
	 * does nothing when no client is selected.
	 */
	private void refreshCurrentClientCases() {
		if (selectedClient != null) {
			loadClientCases(selectedClient);
		}
	}

	private void loadClientCases(Client client) {
		// Returns quietly when there is no client or the container is not injected yet; nothing is
		// cleared in that case.
		if (client == null || clientCasesContainer == null) return;
		clientCasesContainer.getChildren().clear();
		ProgressIndicator caseLoadingIndicator = new ProgressIndicator();
		caseLoadingIndicator.setPrefSize(30, 30);
		clientCasesContainer.getChildren().add(caseLoadingIndicator);

		// The DAO work runs off the FX thread; the UI update below is handed back to it through
		// Platform::runLater, so scene nodes are only touched there. If the outer lookup fails,
		// the RuntimeException completes the future exceptionally and the accept stage never runs,
		// so the loading indicator stays in the container.
		CompletableFuture.supplyAsync(() -> {
			try {
				List<Lawsuit> cases = legalDAO.getCasesByClientId(client.getId());
				for (Lawsuit lawsuit : cases) {
					try {
						// A failed judgment lookup for one lawsuit gives it an empty list instead
						// of aborting the whole load, so the other cases still display.
						lawsuit.setJudgments(legalDAO.getJudgmentsByLawsuitId(lawsuit.getId()));
					} catch (SQLException e) {
						lawsuit.setJudgments(new ArrayList<>());
					}
				}
				return cases;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}).thenAcceptAsync(cases -> {
			// Clears the loading indicator added before the async call; without this it would sit
			// above the cases.
			clientCasesContainer.getChildren().clear();
			// The list is replaced only after loading completes, so navigation state and the
			// displayed case always come from the same result.
			selectedClientCases = cases;
			if (selectedClientCases.isEmpty()) {
				clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
				// -1 marks "no case shown"; it is reset here so navigation cannot point into a
				// list that is now empty.
				currentCaseDisplayIndex = -1;
			} else {
				currentCaseDisplayIndex = 0;
				displayCaseByIndex(currentCaseDisplayIndex);
			}
			updateCaseNavigation();
		}, Platform::runLater);
	}


	private VBox createEnhancedPartiesContainer(String title, List<?> parties, Lawsuit lawsuit, boolean isClients) {
		VBox container = new VBox(12);
		container.getStyleClass().add("enhanced-parties-container");

		// Header with title and add button
		HBox headerBox = new HBox(10);
		headerBox.setAlignment(Pos.CENTER_LEFT);

		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("parties-container-title");
		HBox.setHgrow(titleLabel, Priority.ALWAYS);

		// Only the litigant section offers an add button; the clients section is read-only here.
		if (!isClients) { // Only show add button for litigants
			Button addButton = new Button("+ إضافة");
			addButton.getStyleClass().add("add-party-button");
			addButton.setOnAction(e -> handleAddLitigant(lawsuit));
			headerBox.getChildren().addAll(titleLabel, addButton);
		} else {
			headerBox.getChildren().add(titleLabel);
		}

		container.getChildren().add(headerBox);

		// Parties list with enhanced cards
		if (parties != null && !parties.isEmpty()) {
			VBox partiesList = new VBox(8);
			partiesList.getStyleClass().add("parties-list");

			for (Object party : parties) {
				VBox partyCard = createEnhancedPartyCard(party, lawsuit, isClients);
				partiesList.getChildren().add(partyCard);
			}

			container.getChildren().add(partiesList);
		} else {
			Label emptyLabel = new Label("لا يوجد " + (isClients ? "موكلون" : "خصوم") + " مسجلون");
			emptyLabel.getStyleClass().add("empty-parties-label");
			container.getChildren().add(emptyLabel);
		}

		return container;
	}

	private VBox createEnhancedPartyCard(Object party, Lawsuit lawsuit, boolean isClient) {
		VBox card = new VBox(8);
		card.getStyleClass().add("enhanced-party-card");

		String name = "";
		String phone = "";
		String primaryRole = "";
		String appealRole = "";
		String cassationRole = "";

		// Party data is read only when the object's class matches the flag. A mismatch leaves
		// every field empty, and the card shows only the default name display.
		if (isClient && party instanceof Client) {
			Client client = (Client) party;
			name = client.getName();
			phone = client.getPhone();
			primaryRole = lawsuit.getClientPrimaryRole(client.getId());
			appealRole = lawsuit.getClientAppealRole(client.getId());
			// The role values are read but not placed on the card; only name and phone are shown.
			cassationRole = lawsuit.getClientCassationRole(client.getId());
		} else if (!isClient && party instanceof Litigant) {
			Litigant litigant = (Litigant) party;
			name = litigant.getName();
			phone = litigant.getPhone();
			primaryRole = lawsuit.getLitigantPrimaryRole(litigant.getId());
			appealRole = lawsuit.getLitigantAppealRole(litigant.getId());
			cassationRole = lawsuit.getLitigantCassationRole(litigant.getId());
		}

		// Name header
		HBox headerBox = new HBox(8);
		headerBox.setAlignment(Pos.CENTER_LEFT);

		Label nameLabel = new Label(getDisplayValue(name));
		nameLabel.getStyleClass().add("party-name");
		HBox.setHgrow(nameLabel, Priority.ALWAYS);

		headerBox.getChildren().add(nameLabel);

		// Contact info
		if (phone != null && !phone.trim().isEmpty()) {
			Label phoneLabel = new Label("📞 " + phone);
			phoneLabel.getStyleClass().add("party-contact");
			card.getChildren().addAll(headerBox, phoneLabel);
		} else {
			card.getChildren().add(headerBox);
		}

		return card;
	}

	private GridPane createEnhancedLawsuitDetailsGrid(Lawsuit lawsuit) {
		GridPane grid = new GridPane();
		grid.setHgap(20);
		grid.setVgap(12);
		grid.getStyleClass().add("enhanced-details-grid");

		// Four equal-width columns
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setPercentWidth(25);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setPercentWidth(25);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setPercentWidth(25);
		ColumnConstraints col4 = new ColumnConstraints();
		col4.setPercentWidth(25);
		grid.getColumnConstraints().addAll(col1, col2, col3, col4);

		int row = 0;

		// First row - Essential case info
		addDetailItem(grid, "رقم القضية:", getDisplayValue(lawsuit.getCaseNumber()), 0, row);
		addDetailItem(grid, "سنة القضية:", lawsuit.getCaseYear() != null ? lawsuit.getCaseYear().toString() : "غير محدد", 1, row);
		addDetailItem(grid, "رقم الملف:", getDisplayValue(lawsuit.getCaseCode()), 2, row);
		addDetailItem(grid, "الرقم الآلي:", getDisplayValue(lawsuit.getAutomaticCaseNumber()), 3, row);
		row++;

		// Second row - Case classification
		addDetailItem(grid, "نوع الدعوى:", getDisplayValue(lawsuit.getCaseType()), 0, row);
		addDetailItem(grid, "موضوع الدعوى:", getDisplayValue(lawsuit.getCaseSubject()), 1, row);
		addDetailItem(grid, "تصنيف القضية:", getDisplayValue(lawsuit.getClassification()), 2, row);
		addDetailItem(grid, "تاريخ القيد:",
				lawsuit.getCaseRegistrationDate() != null ?
						DateManager.getInstance().formatDate(lawsuit.getCaseRegistrationDate()) : "غير محدد", 3, row);
		row++;

		// Third row - Additional info
		if (lawsuit.getPowerOfAttorneyNumber() != null && !lawsuit.getPowerOfAttorneyNumber().trim().isEmpty()) {
			addDetailItem(grid, "رقم التوكيل:", getDisplayValue(lawsuit.getPowerOfAttorneyNumber()), 0, row);
			row++;
		}

		return grid;
	}

}
