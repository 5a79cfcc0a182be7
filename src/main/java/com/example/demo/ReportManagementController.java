/*
 * Drives a JavaFX screen that lists the PDF files in the application's reports folder, previews
 * the chosen one, and opens or deletes it. It also creates new client, lawsuit, sessions, schedule
 * and detailed-session reports. File listing, database reads, PDF writing and deletion all run on
 * one single-thread executor, so those tasks run one at a time in the order they are submitted;
 * their effects on the UI are posted back to the FX thread with Platform.runLater. The shared
 * state (the table's list, the client and lawsuit caches, the selected report and the progress
 * window) is changed there. When the folder is scanned, each file name is matched against a set of
 * name shapes to recover its client, date and type, falling back to the file's modification time
 * or today.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.PDFReportGenerator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManagementController {

	/**
	 * Static, so the nested ReportItem can log through it as well.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ReportManagementController.class);

	// Background executor for file operations
	private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Becomes the table's backing list once loadReports binds it; it is changed only on the FX
	 * thread. The generate methods insert their new row at index 0 instead of re-sorting, so the
	 * newest-first order holds only until the next reload.
	 */
	private ObservableList<ReportItem> reportItems = FXCollections.observableArrayList();
	/**
	 * Follows the table's selected row through the listener in initialize, and is null whenever
	 * nothing is selected; the view and delete handlers check it before use.
	 */
	private ReportItem selectedReport;
	/**
	 * Filled once by loadLawsuits. The lawsuit picker filters copies of it and never writes back,
	 * so it keeps the lawsuits read at startup.
	 */
	private ObservableList<Lawsuit> allLawsuits = FXCollections.observableArrayList();

	@FXML
	private BorderPane mainBorderPane;

	@FXML
	private HBox actionButtonsContainer;

	@FXML
	private Button generateReportButton;

	@FXML
	private Button viewReportButton;

	@FXML
	private Button deleteReportButton;

	@FXML
	private Button refreshButton;

	@FXML
	private TableView<ReportItem> reportsTable;

	@FXML
	private TableColumn<ReportItem, String> reportNameColumn;

	@FXML
	private TableColumn<ReportItem, String> reportTypeColumn;

	@FXML
	private StackPane previewPane;

	/**
	 * Placeholder node from the FXML. displayReportPreview clears previewPane's children, so
	 * showNoReportSelected has to add this node back each time.
	 */
	@FXML
	private VBox noReportSelectedPane;

	@FXML
	private HBox reportDetailsContainer;

	@FXML
	private Label reportNameLabel;

	@FXML
	private Label reportDateLabel;

	@FXML
	private Label reportTypeLabel;

	@FXML
	private Label reportSizeLabel;

	// AppData handlers
	private final LegalDAO legalDAO = new LegalDAOImpl();
	/**
	 * Filled once by loadClients and read by the client picker; empty until the background load
	 * has finished.
	 */
	private ObservableList<Client> allClients = FXCollections.observableArrayList();
	/**
	 * Holds at most one progress window: showProgressDialog closes any earlier one before opening
	 * a new one, and hideProgressDialog closes it and sets this back to null. Both go through
	 * Platform.runLater, so the field is only touched on the FX thread. handleBack reads it to
	 * decide whether to ask before leaving.
	 */
	private Stage progressDialog;

	@FXML
	public void initialize() {
		logger.info("Initializing ReportManagementController");

		// The columns, row factory and button states are set up before the selection listener is
		// added, so view and delete start disabled.
		setupUI();

		// Runs on every selection change, including the null that arrives when reportItems is
		// cleared by a refresh or by the reload after a delete. It rebuilds the preview and detail
		// labels and toggles the buttons, so selectedReport always matches the table.
		reportsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			selectedReport = newVal;
			if (newVal != null) {
				logger.debug("Report selected: {}", newVal.getReportName());
				displayReportPreview(newVal);
				updateReportDetails(newVal);
				enableActionButtons(true);
			} else {
				logger.debug("No report selected");
				showNoReportSelected();
				enableActionButtons(false);
			}
		});

		// Load data after UI is fully initialized
		Platform.runLater(() -> {
			logger.info("Loading data after UI setup");
			// These three loads are submitted in this order to the single-thread executor, so the
			// clients, then the lawsuits, then the report files are read one after another. Each
			// posts its own results back separately, and a failure in one does not stop the
			// others.
			loadClients();
			loadLawsuits();
			loadReports();
		});
	}

	private void setupUI() {
		logger.info("Setting up UI components");
		// An exception in any step is logged and swallowed; the steps after it are skipped, and
		// the screen opens partly styled instead of failing to load.
		try {
			setupTableColumns();
			setupTableStyling();
			enableActionButtons(false);
			styleActionButtons();
			logger.info("UI setup completed successfully");
		} catch (Exception e) {
			logger.error("Error setting up UI components", e);
		}
	}

	/**
	 * Each column wraps one ReportItem getter in a new read-only string property. ReportItem's
	 * fields are final, so a row's texts never change after it is built.
	 */
	private void setupTableColumns() {
		// Report Name column
		reportNameColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getReportName()));
		reportNameColumn.getStyleClass().add("col-report-name");
		// Both columns share createStyledTableCell and differ only in the extra style class passed
		// in.
		reportNameColumn.setCellFactory(column -> createStyledTableCell("cell-report-name"));

		// Report Type column
		reportTypeColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getReportType()));
		reportTypeColumn.getStyleClass().add("col-report-type");
		reportTypeColumn.setCellFactory(column -> createStyledTableCell("cell-report-type"));
	}

	private void setupTableStyling() {
		// Table settings
		reportsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		// Set placeholder
		reportsTable.setPlaceholder(new Label("لا توجد تقارير متاحة"));

		// Row factory with double-click support
		reportsTable.setRowFactory(tv -> {
			TableRow<ReportItem> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// A double-click opens the file. The isEmpty check ignores clicks on the blank
				// filler rows below the data, which have no item.
				if (event.getClickCount() == 2 && !row.isEmpty()) {
					ReportItem item = row.getItem();
					if (item != null) {
						openReportInDefaultViewer(item);
					}
				}
			});
			return row;
		});
	}

	/**
	 * createButtonIcon returns null when a resource is missing; setGraphic(null) then leaves that
	 * button with its text only.
	 */
	private void styleActionButtons() {
		// Add icons to buttons
		generateReportButton.setGraphic(createButtonIcon("com/example/demo/icons/add-report.png"));
		viewReportButton.setGraphic(createButtonIcon("com/example/demo/icons/reports.png"));
		deleteReportButton.setGraphic(createButtonIcon("com/example/demo/icons/delete.png"));
		refreshButton.setGraphic(createButtonIcon("com/example/demo/icons/refresh.png"));
	}

	private ImageView createButtonIcon(String iconPath) {
		logger.debug("Attempting to load icon: {}", iconPath);
		// The leading slash starts the lookup at the classpath root instead of this class's
		// package. Try-with-resources closes the stream once the Image constructor has read it.
		try (InputStream iconStream = getClass().getResourceAsStream("/" + iconPath)) {
			if (iconStream != null) {
				logger.debug("Icon stream successfully opened for: {}", iconPath);
				ImageView icon = new ImageView(new Image(iconStream));
				icon.setFitHeight(20);
				icon.setFitWidth(20);
				logger.debug("Icon successfully created for: {}", iconPath);
				return icon;
			} else {
				logger.warn("Icon file not found at classpath root: {}", iconPath);
				// Callers pass this null straight to setGraphic, which shows no icon.
				return null;
			}
		} catch (Exception e) {
			logger.warn("Failed to load icon: {}", iconPath, e);
			return null;
		}
	}

	/**
	 * Only view and delete depend on a selection. Refresh is never touched here, so it keeps
	 * whatever state the FXML gives it.
	 */
	private void enableActionButtons(boolean enable) {
		// generateReportButton is always enabled
		viewReportButton.setDisable(!enable);
		deleteReportButton.setDisable(!enable);
	}

	/**
	 * Builds one table row from a PDF on disk. The file name supplies the client, date and type
	 * through parseFileName, and the size is shown in whole units.
	 */
	private ReportItem createReportItemFromFile(Path path) {
		try {
			String fileName = path.getFileName().toString();
			// Files.size throws IOException if the file cannot be read, for example when it was
			// removed after the folder was listed; the catch then builds a fallback row.
			long fileSize = Files.size(path);

			// Parse file name using the new format
			ReportInfo info = parseFileName(fileName);
			logger.debug("Parsed report info - Name: {}, Client: {}, Date: {}, Type: {}",
					fileName, info.clientName, info.dateStr, info.reportType);

			return new ReportItem(
					fileName,
					info.clientName,
					info.dateStr,
					info.reportType,
					path.toString(),
					formatFileSize(fileSize));
		} catch (Exception e) {
			logger.warn("Failed to create report item from file: {}", path, e);
			// Fallback row: unknown client, the file's modification day (or today if that also
			// fails), the plain report type and 0 B. A file that cannot be read therefore still
			// shows up in the list.
			String fallbackDate = parseFileDate(path);
			logger.debug("Using fallback date: {} for file: {}", fallbackDate, path);
			return new ReportItem(
					path.getFileName().toString(),
					"غير معروف",
					fallbackDate,
					"تقرير",
					path.toString(),
					formatFileSize(0));
		}
	}

	/**
	 * Returns the client label, date text and type label for a report file name. Prefixes are
	 * tested in a fixed order and the first matching branch wins; a branch whose inner check fails
	 * drops through to the unknown-format result at the end. Any exception, such as a name shorter
	 * than four characters, gives an unknown client with today's date.
	 */
	private ReportInfo parseFileName(String fileName) {
		try {
			// تم إزالة الامتداد .pdf
			String baseName = fileName.substring(0, fileName.length() - 4);
			logger.debug("Parsing file name: {}", baseName);

			// Pattern 1: تقرير_<ClientName>_بتاريخ_yyyyMMdd_HHmm.pdf
			if (baseName.startsWith("تقرير_") && baseName.contains("_بتاريخ_")
					&& !baseName.startsWith("تقرير_قضية_") && !baseName.startsWith("تقرير_الجلسات_")
					&& !baseName.startsWith("تقرير_المواعيد_")) {
				int nameStart = "تقرير_".length();
				// indexOf finds the first marker, so a client name that itself contains the marker
				// is cut at that point. If the marker begins at or before the end of the prefix,
				// there is no client name between them, the check below fails, and control reaches
				// the unknown-format result.
				int dateStart = baseName.indexOf("_بتاريخ_");

				if (dateStart > nameStart) {
					String clientName = baseName.substring(nameStart, dateStart);
					// The date text is everything after the marker. For the yyyy-MM-dd form used
					// in the client row names built by generateClientReport, ReportItem.parseDate
					// reads it directly.
					String dateStr = baseName.substring(dateStart + "_بتاريخ_".length());
					return new ReportInfo(clientName, dateStr, "تقرير موكل");
				}
			}
			// Pattern 2: تقرير_قضية_<CaseNo>_<Year>_<Date>.pdf
			else if (baseName.startsWith("تقرير_قضية_")) {
				// Splitting a name in the shape generateLawsuitReport writes gives prefix, case
				// word, case number, year, date marker and date, so index 2 is the case number and
				// index 3 the year. A case number that contains an underscore moves every later
				// index by one.
				String[] parts = baseName.split("_");
				// parts[0]="تقرير", parts[1]="قضية", parts[2]=<CaseNo>, parts[3]=<Year>,
				// parts[4]=<Date>
				if (parts.length >= 4) {
					String caseInfo = parts[2];
					String dateStr = parts[3]; // dateStr is actually the Year, which is used as date in parseDate
					// A four-digit year on its own matches none of ReportItem's date patterns, so
					// these rows take their sort date from the file's modification time, looked up
					// under this file name in the reports folder.
					return new ReportInfo("قضية " + caseInfo, dateStr, "تقرير قضية");
				}
			}
			// Pattern 3: تقرير_الجلسات_...
			else if (baseName.startsWith("تقرير_الجلسات_")) {
				// Sessions names hold the two range dates before the date marker.
				// extractDateFromSessionsReport takes the last underscore part, which is the
				// creation date.
				return new ReportInfo("كل الجلسات", extractDateFromSessionsReport(baseName), "تقرير جلسات");
			}
			// Pattern 3b: تقرير_المواعيد_... (the next-week schedule), labelled as when it is made
			else if (baseName.startsWith("تقرير_المواعيد_")) {
				// Schedule names contain only dash-written dates. extractDateFromFileName splits
				// on dashes as well, which breaks those dates into short pieces that match none of
				// its patterns, so the date shown comes from the file's modification time, or
				// today if the file is not found.
				return new ReportInfo("مواعيد شاملة", extractDateFromFileName(baseName), "تقرير مواعيد");
			}
			// Pattern 3c: تقرير_جلسة_مفصل_... (the detailed session report), labelled as when it is made
			else if (baseName.startsWith("تقرير_جلسة_مفصل_")) {
				// For this shape the name ends with the session id, an eight-digit date and a
				// four-digit time. Scanning from the end skips the time and returns the
				// eight-digit date, which ReportItem then reads through its yyyyMMdd_HHmm branch
				// only if the time is still attached, and otherwise falls to the file time.
				return new ReportInfo("جلسة مفصلة", extractDateFromFileName(baseName), "تقرير جلسة مفصل");
			}
			// Pattern 4: Existing patterns
			else {
				// Generic shape type_name_...: the first part chooses the type through
				// mapReportType, the second is the client, and the date is the first later part in
				// a date-like form, else the last part. A name with fewer than three parts, or no
				// underscore, reaches the unknown-format result.
				if (baseName.contains("_")) {
					String[] parts = baseName.split("_");
					if (parts.length >= 3) {
						String type = parts[0];
						String name = parts[1];
						String dateStr = "";

						// البحث عن التاريخ بدءاً من index 2
						for (int i = 2; i < parts.length; i++) {
							// Parts are tested from left to right, so when two parts look like
							// dates the earlier one is used.
							if (parts[i].matches("\\d{4}-\\d{2}-\\d{2}") || // yyyy-MM-dd
									parts[i].matches("\\d{8}") || // yyyyMMdd
									parts[i].matches("\\d{1,2}-\\d{1,2}-\\d{4}") || // d-M-yyyy
									parts[i].matches("\\d{8}_\\d{4}")) { // yyyyMMdd_HHmm
								dateStr = parts[i];
								break;
							}
						}

						// إذا لم نجد تاريخ، نستخدم الجزء الأخير
						if (dateStr.isEmpty()) {
							dateStr = parts[parts.length - 1];
						}

						String reportType = mapReportType(type);
						return new ReportInfo(name, dateStr, reportType);
					}
				}
			}

			// تنسيق غير معروف
			return new ReportInfo("غير معروف", extractDateFromFileName(baseName), "تقرير");

		} catch (Exception e) {
			logger.warn("Failed to parse file name: {}", fileName, e);
			return new ReportInfo("غير معروف", getCurrentDate(), "تقرير");
		}
	}

	/**
	 * A generated sessions name splits into six parts (prefix, word, start, end, marker, creation
	 * date), so the last part is the creation date. A name with fewer than five parts gets today's
	 * date.
	 */
	private String extractDateFromSessionsReport(String baseName) {
		try {
			// Pattern: تقرير_الجلسات_YYYY-MM-DD_YYYY-MM-DD_بتاريخ_YYYY-MM-DD
			String[] parts = baseName.split("_");
			if (parts.length >= 5) {
				return parts[parts.length - 1]; // آخر جزء هو التاريخ
			}
		} catch (Exception e) {
			logger.warn("Failed to extract date from sessions report name: {}", baseName, e);
		}
		return getCurrentDate();
	}

	/**
	 * Scans the parts from the end, so the right-most date-like part wins. Dashes are separators
	 * here too, so a dash-written date only reaches the checks as separate pieces; an unbroken
	 * eight-digit part is the form that matches.
	 */
	private String extractDateFromFileName(String baseName) {
		try {
			// البحث عن أي جزء يشبه التاريخ
			String[] parts = baseName.split("[_\\-]");
			// Walking backwards means a trailing time or id made of digits is passed over unless
			// it fits one of the date forms.
			for (int i = parts.length - 1; i >= 0; i--) {
				String part = parts[i];
				// فحص أنماط التاريخ المختلفة
				if (part.matches("\\d{8}_\\d{4}") || // yyyyMMdd_HHmm
						part.matches("\\d{4}-\\d{2}-\\d{2}") || // yyyy-MM-dd
						part.matches("\\d{2}-\\d{2}-\\d{4}") || // dd-MM-yyyy
						part.matches("\\d{1,2}-\\d{1,2}-\\d{4}") || // d-M-yyyy
						part.matches("\\d{8}")) { // yyyyMMdd
					return part;
				}
			}
			// إذا لم نجد تاريخ، نحاول الحصول على تاريخ الملف من النظام
			try {
				// Rebuilds the path as reports folder + name + lower-case ".pdf", because the
				// caller stripped the extension before calling.
				Path filePath = Paths.get(AppPaths.REPORTS_DIR.toString(), baseName + ".pdf");
				if (Files.exists(filePath)) {
					LocalDateTime modTime = LocalDateTime.ofInstant(
							Files.getLastModifiedTime(filePath).toInstant(),
							ZoneId.systemDefault()
					);
					// The d-M-yyyy form is the same one getCurrentDate uses, so every fallback
					// gives ReportItem text that its first pattern accepts.
					return modTime.format(DateTimeFormatter.ofPattern("d-M-yyyy"));
				}
			} catch (Exception ex) {
				logger.debug("Could not get file modification time", ex);
			}
		} catch (Exception e) {
			logger.warn("Failed to extract date from file name: {}", baseName, e);
		}
		return getCurrentDate();
	}

	/**
	 * Maps the first underscore part of a generic name to a type label. Lower-casing only changes
	 * letters that have case, and any value not listed becomes the plain report label.
	 */
	private String mapReportType(String type) {
		switch (type.toLowerCase()) {
			case "تقرير":
				return "تقرير موكل";
			case "قضية":
			case "تقريرقضية":
				return "تقرير قضية";
			case "جلسة":
			case "جلسات":
			case "تقريرجلسات":
				return "تقرير جلسات";
			default:
				return "تقرير";
		}
	}

	/**
	 * Uses the d-M-yyyy form that ReportItem.parseDate tries first, so a fallback date parses back
	 * to today at midnight.
	 */
	private String getCurrentDate() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
	}

	private LocalDateTime parseDate(String dateStr) {
		try {
			// Try different date formats with proper separators
			DateTimeFormatter[] formatters = {
					DateTimeFormatter.ofPattern("d-M-yyyy"), // 1-1-2024 or 01-01-2024
					DateTimeFormatter.ofPattern("yyyy-MM-dd"), // 2024-01-01
					DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"), // 20240101_1200
					DateTimeFormatter.ofPattern("dd-MM-yyyy"), // 01-01-2024
			};

			for (DateTimeFormatter formatter : formatters) {
				try {
					if (formatter.equals(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"))) {
						// Special handling for yyyyMMdd_HHmm format
						if (dateStr.length() >= 8) {
							String datePart = dateStr.substring(0, 8);
							int year = Integer.parseInt(datePart.substring(0, 4));
							int month = Integer.parseInt(datePart.substring(4, 6));
							int day = Integer.parseInt(datePart.substring(6, 8));
							return LocalDateTime.of(year, month, day, 0, 0);
						}
					} else {
						return LocalDateTime.parse(dateStr, formatter);
					}
				} catch (Exception e) {
					// Try next format
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to parse date: {}", dateStr, e);
		}
		// If all parsing fails, return current date
		return LocalDateTime.now();
	}

	private String extractClientName(String fileName) {
		try {
			// تم إزالة الامتداد .pdf
			String baseName = fileName.substring(0, fileName.length() - 4);

			logger.debug("Extracting client name from: {}", baseName);

			// Pattern new: تقرير_<ClientName>_بتاريخ_yyyyMMdd_HHmm
			if (baseName.startsWith("تقرير_") && baseName.contains("_بتاريخ_")) {
				int start = "تقرير_".length();
				int end = baseName.indexOf("_بتاريخ_");
				if (end > start) {
					String clientName = baseName.substring(start, end);
					logger.debug("Extracted client name: {}", clientName);
					return clientName;
				}
			}
			// Pattern old 1: تقرير <ClientName> بتاريخ <Date>
			else if (baseName.startsWith("تقرير ") && baseName.contains(" بتاريخ ")) {
				int start = "تقرير ".length();
				int end = baseName.indexOf(" بتاريخ ");
				if (end > start) {
					String clientName = baseName.substring(start, end).trim();
					logger.debug("Extracted client name: {}", clientName);
					return clientName;
				}
			}
			// Pattern old 2: تقرير_<ClientName>_...
			else if (baseName.startsWith("تقرير_")) {
				String[] parts = baseName.split("_");
				// parts[0]="تقرير", parts[1]=<ClientName>
				if (parts.length >= 3) {
					return parts[1];
				}
			}

			// Fallback for other patterns or unexpected formats
			if (!baseName.contains("_")) {
				return "غير معروف";
			}

			String[] parts = baseName.split("_");
			if (parts.length < 2) {
				return "غير معروف";
			}

			// Handle pattern like تقرير_ClientName_...
			if (parts[0].equals("تقرير") && parts.length >= 3) {
				return parts[1] + (parts.length > 3 ? " " + parts[2] : "");
			}

			return parts[1];
		} catch (Exception e) {
			logger.warn("Failed to extract client name from file name: {}", fileName, e);
			return "غير معروف";
		}
	}

	private String extractDate(String fileName) {
		try {
			// تم إزالة الامتداد .pdf
			String baseName = fileName.substring(0, fileName.length() - 4);

			logger.debug("Extracting date from: {}", baseName);

			// Pattern new: تقرير_<ClientName>_بتاريخ_yyyyMMdd_HHmm
			if (baseName.startsWith("تقرير_") && baseName.contains("_بتاريخ_")) {
				int start = baseName.indexOf("_بتاريخ_") + "_بتاريخ_".length();
				if (start < baseName.length()) {
					String dateStr = baseName.substring(start).trim();
					logger.debug("Extracted date string: {}", dateStr);
					return dateStr;
				}
			}
			// Pattern old 1: تقرير <ClientName> بتاريخ <Date>
			else if (baseName.startsWith("تقرير ") && baseName.contains(" بتاريخ ")) {
				int start = baseName.indexOf(" بتاريخ ") + " بتاريخ ".length();
				if (start < baseName.length()) {
					String dateStr = baseName.substring(start).trim();
					logger.debug("Extracted date string: {}", dateStr);
					return dateStr;
				}
			}
			// Pattern old 2: For standard names like تقرير_<ClientName>_<Date>.pdf
			else if (baseName.contains("_")) {
				String[] parts = baseName.split("_");
				if (parts.length >= 3) {
					// Check last part or second-to-last part for date formats
					for (int i = parts.length - 1; i >= Math.max(1, parts.length - 2); i--) {
						String part = parts[i];
						if (part.matches("\\d{4}-\\d{2}-\\d{2}") || // yyyy-MM-dd
								part.matches("\\d{8}") || // yyyyMMdd
								part.matches("\\d{1,2}-\\d{1,2}-\\d{4}")) { // d-M-yyyy
							return part;
						}
					}
					// Fallback to the last part if no pattern match is found (e.g., for old format)
					return parts[parts.length - 1];
				}
			}

			// Fallback to file modification time
			try {
				Path filePath = Paths.get(AppPaths.REPORTS_DIR.toString(), fileName);
				if (Files.exists(filePath)) {
					LocalDateTime modTime = LocalDateTime.ofInstant(
							Files.getLastModifiedTime(filePath).toInstant(),
							ZoneId.systemDefault());
					return modTime.format(DateTimeFormatter.ofPattern("d-M-yyyy"));
				}
			} catch (Exception ex) {
				logger.debug("Could not get file modification time", ex);
			}

		} catch (Exception e) {
			logger.warn("Failed to extract date from file name: {}", fileName, e);
		}
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
	}

	/**
	 * The modification time is converted in the system time zone and reduced to a day. Files
	 * changed on the same day therefore get equal sort dates once ReportItem parses this text.
	 */
	private String parseFileDate(Path path) {
		try {
			// Try to get file creation or modification date directly from file system
			LocalDateTime modTime = LocalDateTime.ofInstant(
					Files.getLastModifiedTime(path).toInstant(),
					ZoneId.systemDefault());
			return modTime.format(DateTimeFormatter.ofPattern("d-M-yyyy"));
		} catch (Exception e) {
			logger.warn("Failed to get file modification date for: {}", path, e);
			return getCurrentDate();
		}
	}

	/**
	 * Integer division truncates: 1536 bytes shows as 1 KB, 1048575 as 1023 KB, and 1048576 as 1
	 * MB.
	 */
	private String formatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1024 * 1024) {
			return (bytes / 1024) + " KB";
		} else {
			return (bytes / (1024 * 1024)) + " MB";
		}
	}

	/**
	 * Rebuilds the whole list from disk on the executor and swaps it in on the FX thread. This is
	 * the only place where the reports folder is created.
	 */
	private void loadReports() {
		logger.info("Starting to load reports");

		backgroundExecutor.submit(() -> {
			try {
				List<ReportItem> reports = new ArrayList<>();
				Path reportsDir = AppPaths.REPORTS_DIR;
				logger.info("Reports directory path: {}", reportsDir);

				// Ensure directory exists
				if (!Files.exists(reportsDir)) {
					logger.info("Reports directory does not exist, creating: {}", reportsDir);
					try {
						Files.createDirectories(reportsDir);
						logger.info("Created reports directory: {}", reportsDir);
					} catch (Exception e) {
						logger.error("Failed to create reports directory", e);
					}
					Platform.runLater(() -> {
						// Clear data and refresh UI
						reportItems.clear();
						reportsTable.refresh();
					});
					return;
				}

				// Files.list is not recursive and has to be closed, hence the try-with-resources.
				// The suffix check on the lower-cased path also lets .PDF files through.
				try (Stream<Path> paths = Files.list(reportsDir)) {
					List<Path> pdfFiles = paths
							.filter(path -> path.toString().toLowerCase().endsWith(".pdf"))
							.collect(Collectors.toList());

					logger.info("Found {} PDF files in reports directory", pdfFiles.size());

					// Each file gets its own try, so one bad file is skipped instead of ending the
					// scan. The collected rows are then sorted newest first by getDate, which is
					// never null because ReportItem.parseDate ends in the current time; rows that
					// fell back to now() sort to the top.
					for (Path path : pdfFiles) {
						try {
							ReportItem reportItem = createReportItemFromFile(path);
							reports.add(reportItem);
							logger.debug("Added report item: {}", reportItem.getReportName());
						} catch (Exception e) {
							logger.warn("Failed to process report file: {}", path, e);
						}
					}
				}

				// Sort by date (newest first)
				reports.sort(Comparator.comparing(ReportItem::getDate).reversed());
				logger.info("Sorted {} reports by date", reports.size());

				Platform.runLater(() -> {
					try {
						// Always clear existing data first
						reportItems.clear();

						// Add all reports
						reportItems.addAll(reports);

						// Ensure table is properly bound to the data source
						if (reportsTable.getItems() != reportItems) {
							// Binds the table to reportItems the first time; on later loads the
							// table already shows this list and only its contents are replaced.
							reportsTable.setItems(reportItems);
						}

						// Force table refresh
						reportsTable.refresh();

						logger.info("Reports loaded successfully. Count: {}", reports.size());

						// Update UI state
						if (reports.isEmpty()) {
							// An empty result leaves nothing to select, so the preview and buttons
							// are reset here rather than waiting for a selection event.
							showNoReportSelected();
							enableActionButtons(false);
						} else {
							// Debug: Verify table state
							logger.info("Reports table now contains {} items", reportsTable.getItems().size());
						}

					} catch (Exception e) {
						logger.error("Error updating UI with reports", e);
					}
				});

			} catch (Exception e) {
				logger.error("Error loading reports", e);
				// Reached for failures outside the per-file loop, such as the folder listing
				// itself failing; the message is shown on the FX thread.
				Platform.runLater(() -> {
					showAlert(AlertType.ERROR, "خطأ في تحميل التقارير",
							"حدث خطأ أثناء تحميل قائمة التقارير: " + e.getMessage());
				});
			}
		});
	}

	/**
	 * Rebuilds the preview card from nothing each time a row is selected. Clearing previewPane
	 * first means only one card, or the placeholder, is ever shown. The card's open button is
	 * bound to this report, not to the current selection.
	 */
	private void displayReportPreview(ReportItem report) {
		logger.info("Starting displayReportPreview for report: {}", report.getReportName());
		previewPane.getChildren().clear();

		try {
			// Create beautiful preview card
			VBox previewCard = new VBox(10);
			previewCard.setPadding(new Insets(20));
			previewCard.setStyle(
					"-fx-background-color: white; " +
							"-fx-background-radius: 10; " +
							"-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 10, 0, 0, 5);");

			// Add header with icon
			HBox header = new HBox();
			header.setAlignment(Pos.CENTER_LEFT);
			header.setPadding(new Insets(0, 0, 10, 0));

			// PDF icon placeholder
			Rectangle iconRect = new Rectangle(30, 30, Color.web("#3498db"));
			iconRect.setArcHeight(5);
			iconRect.setArcWidth(5);
			Text iconText = new Text("PDF");
			iconText.setFont(Font.font("Arial", FontWeight.BOLD, 14));
			iconText.setFill(Color.WHITE);
			StackPane iconStack = new StackPane(iconRect, iconText);

			Label titleLabel = new Label(report.getReportName());
			titleLabel.setFont(Font.font("Arial", FontWeight.BOLD, 16));
			titleLabel.setStyle("-fx-text-fill: #2c3e50;");

			header.getChildren().addAll(iconStack, titleLabel);
			HBox.setHgrow(titleLabel, Priority.ALWAYS);

			// Add report details
			GridPane detailsGrid = new GridPane();
			detailsGrid.setHgap(10);
			detailsGrid.setVgap(10);
			detailsGrid.setPadding(new Insets(10, 0, 0, 0));

			detailsGrid.add(createDetailLabel("اسم الموكل:"), 0, 0);
			detailsGrid.add(createValueLabel(report.getClientName()), 1, 0);

			detailsGrid.add(createDetailLabel("تاريخ الإنشاء:"), 0, 1);
			detailsGrid.add(createValueLabel(report.getReportDate()), 1, 1);

			detailsGrid.add(createDetailLabel("نوع التقرير:"), 0, 2);
			detailsGrid.add(createValueLabel(report.getReportType()), 1, 2);

			detailsGrid.add(createDetailLabel("حجم الملف:"), 0, 3);
			detailsGrid.add(createValueLabel(report.getFileSize()), 1, 3);

			// Add preview area
			StackPane previewImageContainer = new StackPane();
			previewImageContainer.setPrefSize(550, 300);
			previewImageContainer.setStyle(
					"-fx-background-color: #f8f9fa; " +
							"-fx-border-color: #dee2e6; " +
							"-fx-border-radius: 5;");

			// Add PDF icon
			InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/pdf-icon.png");
			ImageView previewImage = null;
			// A missing icon is tolerated: an empty ImageView of the same size keeps the layout
			// the same.
			if (iconStream != null) {
				previewImage = new ImageView(new Image(iconStream));
				previewImage.setFitWidth(100);
				previewImage.setFitHeight(100);
				previewImage.setPreserveRatio(true);
			} else {
				logger.warn("PDF icon file not found");
				previewImage = new ImageView();
				previewImage.setFitWidth(100);
				previewImage.setFitHeight(100);
			}

			Label previewLabel = new Label("معاينة التقرير");
			previewLabel.setFont(Font.font("Arial", 14));
			previewLabel.setStyle("-fx-text-fill: #6c757d;");

			VBox previewPlaceholder = new VBox(15, previewImage, previewLabel);
			previewPlaceholder.setAlignment(Pos.CENTER);

			previewImageContainer.getChildren().add(previewPlaceholder);

			// Add action buttons
			HBox previewActions = new HBox(10);
			previewActions.setAlignment(Pos.CENTER_RIGHT);
			previewActions.setPadding(new Insets(15, 0, 0, 0));

			Button openPdfButton = new Button("فتح التقرير");
			openPdfButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white;");
			// Falls back to a text-only button when the icon resource is missing, since
			// createButtonIcon then returns null.
			openPdfButton.setGraphic(createButtonIcon("com/example/demo/icons/pdf-icon.png"));
			openPdfButton.setOnAction(e -> openReportInDefaultViewer(report));

			previewActions.getChildren().add(openPdfButton);

			// Assemble the preview
			previewCard.getChildren().addAll(header, detailsGrid, previewImageContainer, previewActions);
			previewPane.getChildren().add(previewCard);

		} catch (Exception e) {
			logger.error("Error creating report preview", e);
			previewPane.getChildren().add(new Label("خطأ في عرض المعاينة"));
		}
	}

	private Label createDetailLabel(String text) {
		Label label = new Label(text);
		label.setFont(Font.font("Arial", FontWeight.BOLD, 12));
		label.setStyle("-fx-text-fill: #495057;");
		return label;
	}

	private Label createValueLabel(String text) {
		Label label = new Label(text);
		label.setFont(Font.font("Arial", 12));
		label.setStyle("-fx-text-fill: #212529;");
		return label;
	}

	/**
	 * Fills the FXML detail labels from the row's stored texts; the date shown is the text, not
	 * the parsed sort date.
	 */
	private void updateReportDetails(ReportItem report) {
		reportNameLabel.setText(report.getReportName());
		reportDateLabel.setText(report.getReportDate());
		reportTypeLabel.setText(report.getReportType());
		reportSizeLabel.setText(report.getFileSize());
	}

	private void showNoReportSelected() {
		previewPane.getChildren().clear();
		// Re-adds the FXML placeholder because displayReportPreview's clear() has removed it from
		// the pane.
		previewPane.getChildren().add(noReportSelectedPane);

		// Reset details
		reportNameLabel.setText("-");
		reportDateLabel.setText("-");
		reportTypeLabel.setText("-");
		reportSizeLabel.setText("-");
	}

	@FXML
	private void handleGenerateReport() {
		logger.info("handleGenerateReport method called");
		try {
			Dialog<String> dialog = new Dialog<>();
			dialog.setTitle("اختر نوع التقرير");
			dialog.setHeaderText("اختر نوع التقرير الذي ترغب في إنشائه");

			// Needs the view to be in a scene already. Owner and modality have to be set before
			// the dialog is shown, and APPLICATION_MODAL blocks every window of the app until the
			// dialog closes.
			dialog.initOwner(mainBorderPane.getScene().getWindow());
			dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

			// Set dialog icon
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			try {
				InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
				if (iconStream != null) {
					stage.getIcons().add(new Image(iconStream));
				}
			} catch (Exception e) {
				logger.warn("Could not load dialog icon", e);
			}

			// Create the content
			VBox content = new VBox(15);
			content.setPadding(new Insets(20));
			content.setPrefWidth(400);

			Label label = new Label("اختر نوع التقرير:");
			label.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

			RadioButton clientReportRadio = new RadioButton("تقرير موكل");
			RadioButton lawsuitReportRadio = new RadioButton("تقرير قضية");
			RadioButton sessionsReportRadio = new RadioButton("تقرير جلسات لفترة زمنية");
			RadioButton weeklyScheduleRadio = new RadioButton("تقرير مواعيد الأسبوع القادم");

			ToggleGroup group = new ToggleGroup();
			clientReportRadio.setToggleGroup(group);
			lawsuitReportRadio.setToggleGroup(group);
			sessionsReportRadio.setToggleGroup(group);
			weeklyScheduleRadio.setToggleGroup(group);
			clientReportRadio.setSelected(true);

			content.getChildren().addAll(label, clientReportRadio, lawsuitReportRadio, sessionsReportRadio,
					weeklyScheduleRadio);
			dialog.getDialogPane().setContent(content);

			// Add buttons
			ButtonType generateButtonType = new ButtonType("إنشاء", ButtonBar.ButtonData.OK_DONE);
			ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
			dialog.getDialogPane().getButtonTypes().addAll(generateButtonType, cancelButtonType);

			// Convert result
			dialog.setResultConverter(dialogButton -> {
				// Maps the chosen radio button to a key string. Cancel or closing the window
				// returns null, which showAndWait turns into an empty Optional, so nothing is
				// generated.
				if (dialogButton == generateButtonType) {
					if (clientReportRadio.isSelected()) {
						return "client";
					} else if (lawsuitReportRadio.isSelected()) {
						return "lawsuit";
					} else if (sessionsReportRadio.isSelected()) {
						return "sessions";
					} else if (weeklyScheduleRadio.isSelected()) {
						return "weeklySchedule";
					}
				}
				return null;
			});

			// showAndWait blocks this handler until the dialog closes. The client and lawsuit
			// choices then open a picker, and the sessions and schedule choices open their own
			// date dialogs, before any background work starts.
			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()) {
				if ("client".equals(result.get())) {
					Client selectedClient = showClientSelectionDialog();
					if (selectedClient != null) {
						generateClientReport(selectedClient);
					}
				} else if ("lawsuit".equals(result.get())) {
					Lawsuit selectedLawsuit = showLawsuitSelectionDialog();
					if (selectedLawsuit != null) {
						generateLawsuitReport(selectedLawsuit);
					}
				} else if ("sessions".equals(result.get())) {
					generateSessionsReport();
				} else if ("weeklySchedule".equals(result.get())) {
					generateWeeklyScheduleReport();
				}
			}
		} catch (Exception e) {
			logger.error("Error in generate report dialog", e);
			showAlert(AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء فتح مربع حوار إنشاء التقرير: " + e.getMessage());
		}
	}

	// AppData handlers
	private void loadClients() {
		logger.info("Loading clients");

		// The DAO call runs off the FX thread. clear and addAll run together in one runLater
		// block, so the FX thread never sees the list half filled.
		backgroundExecutor.submit(() -> {
			try {
				List<Client> clients = legalDAO.getAllClients();

				Platform.runLater(() -> {
					allClients.clear();
					allClients.addAll(clients);
					logger.info("Loaded {} clients", clients.size());
				});

			} catch (Exception e) {
				logger.error("Error loading clients", e);
				Platform.runLater(() -> {
					showAlert(Alert.AlertType.ERROR, "خطأ",
							"حدث خطأ أثناء تحميل قائمة الموكلين: " + e.getMessage());
				});
			}
		});
	}

	private void loadLawsuits() {
		logger.info("Loading lawsuits");

		// Same pattern as loadClients; an empty allLawsuits later makes the lawsuit picker show
		// its warning instead of opening.
		backgroundExecutor.submit(() -> {
			try {
				List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();

				Platform.runLater(() -> {
					allLawsuits.clear();
					allLawsuits.addAll(lawsuits);
					logger.info("Loaded {} lawsuits", lawsuits.size());
				});

			} catch (Exception e) {
				logger.error("Error loading lawsuits", e);
				Platform.runLater(() -> {
					showAlert(Alert.AlertType.ERROR, "خطأ",
							"حدث خطأ أثناء تحميل قائمة القضايا: " + e.getMessage());
				});
			}
		});
	}

	/**
	 * The Client from the picker is only used for its id. The full record is read again on the
	 * executor before the PDF is written, and a null result shows a not-found error instead of a
	 * report.
	 */
	private void generateClientReport(Client selectedClient) {
		try {
			logger.info("Generating report for client: {}", selectedClient.getName());

			// Show progress
			showProgressDialog("جاري إنشاء تقرير الموكل: " + selectedClient.getName());

			backgroundExecutor.submit(() -> {
				try {
					// Runs on the executor, so the DAO call does not block the UI; the progress
					// window queued just before is already on its way to the screen.
					Client fullClient = legalDAO.getClientById(selectedClient.getId());

					if (fullClient != null) {
						File reportFile = PDFReportGenerator.generateClientReport(fullClient);

						// Create report item
						String reportName = "تقرير_" + fullClient.getName() + "_بتاريخ_" +
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".pdf";

						// The row's path and size come from the file the generator wrote, while
						// its display name is built above. After the next reload the table shows
						// the real file name instead, as read by loadReports.
						ReportItem newReport = new ReportItem(
								reportName,
								fullClient.getName(),
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
								"تقرير موكل",
								reportFile.getAbsolutePath(),
								formatFileSize(reportFile.length()));

						Platform.runLater(() -> {
							hideProgressDialog();

							// Add to reports list
							reportItems.add(0, newReport); // Add at beginning
							reportsTable.refresh();

							showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير",
									"تم إنشاء تقرير الموكل بنجاح: " + fullClient.getName() +
											"\nمسار التقرير: " + reportFile.getAbsolutePath());
						});

					} else {
						Platform.runLater(() -> {
							hideProgressDialog();
							showAlert(Alert.AlertType.ERROR, "خطأ", "لم يتم العثور على بيانات الموكل");
						});
					}

				} catch (Exception e) {
					logger.error("Error generating client report", e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(Alert.AlertType.ERROR, "خطأ",
								"فشل في إنشاء التقرير: " + e.getMessage());
					});
				}
			});

		} catch (Exception e) {
			logger.error("Error in client report generation", e);
			showAlert(Alert.AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء إنشاء تقرير الموكل: " + e.getMessage());
		}
	}

	/**
	 * The view button is disabled while nothing is selected, so the warning branch is a guard
	 * rather than the usual path.
	 */
	@FXML
	private void handleViewReport() {
		logger.info("handleViewReport method called");
		if (selectedReport != null) {
			logger.debug("Opening report in default viewer: {}", selectedReport.getReportName());
			openReportInDefaultViewer(selectedReport);
		} else {
			logger.warn("No report selected for viewing");
			showAlert(AlertType.WARNING, "لا يوجد تقرير محدد",
					"الرجاء تحديد تقرير لعرضه");
		}
	}

	/**
	 * Hands the file to the desktop's default application for it. A row whose file was removed
	 * outside the app gets a not-found alert; Desktop failures, such as a system without desktop
	 * support, end in the catch as an error alert.
	 */
	private void openReportInDefaultViewer(ReportItem report) {
		try {
			File file = new File(report.getFilePath());
			if (file.exists()) {
				Desktop.getDesktop().open(file);
			} else {
				showAlert(AlertType.ERROR, "ملف غير موجود",
						"ملف التقرير غير موجود في المسار:\n" + report.getFilePath());
			}
		} catch (Exception e) {
			logger.error("Error opening report", e);
			showAlert(AlertType.ERROR, "خطأ في الفتح",
					"حدث خطأ أثناء فتح التقرير: " + e.getMessage());
		}
	}

	@FXML
	private void handleDeleteReport() {
		logger.info("handleDeleteReport method called");
		if (selectedReport == null) {
			logger.warn("No report selected for deletion");
			return;
		}

		// Create final reference for use in lambda
		final ReportItem reportToDelete = selectedReport;

		logger.debug("Deleting report: {}", reportToDelete.getReportName());

		// Confirm deletion
		Alert confirmAlert = new Alert(AlertType.CONFIRMATION);
		confirmAlert.setTitle("تأكيد الحذف");
		confirmAlert.setHeaderText("هل أنت متأكد من حذف التقرير؟");
		confirmAlert.setContentText("سيتم حذف التقرير بشكل دائم: " + reportToDelete.getReportName());

		// Any answer other than OK, including closing the alert, leaves the file untouched.
		Optional<ButtonType> result = confirmAlert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			logger.info("User confirmed deletion of report: {}", reportToDelete.getReportName());

			// Show progress dialog on main thread
			showProgressDialog("جاري حذف التقرير...");

			// Submit deletion task to background thread
			backgroundExecutor.submit(() -> {
				try {
					Path filePath = Paths.get(reportToDelete.getFilePath());
					// deleteIfExists returns false when the file is already gone, which is
					// reported with the same failure text as an IOException from the delete.
					// reportToDelete is captured above so the task still uses the confirmed row if
					// the selection changes meanwhile.
					if (Files.deleteIfExists(filePath)) {
						logger.info("Report deleted successfully: {}", reportToDelete.getReportName());
						Platform.runLater(() -> {
							hideProgressDialog();
							showAlert(AlertType.INFORMATION, "تم الحذف",
									"تم حذف التقرير بنجاح");
							// The list is read again from disk instead of just dropping the row.
							// reportItems.clear() clears the selection, and the listener then
							// resets the preview and buttons.
							loadReports(); // Refresh the list
						});
					} else {
						logger.warn("Failed to delete report file: {}", reportToDelete.getFilePath());
						Platform.runLater(() -> {
							hideProgressDialog();
							showAlert(AlertType.ERROR, "خطأ في الحذف",
									"فشل في حذف الملف. قد يكون قيد الاستخدام أو لا توجد صلاحيات كافية.");
						});
					}
				} catch (IOException e) {
					logger.error("Error deleting report file: {}", reportToDelete.getFilePath(), e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(AlertType.ERROR, "خطأ في الحذف",
								"فشل في حذف الملف. قد يكون قيد الاستخدام أو لا توجد صلاحيات كافية.");
					});
				}
			});
		} else {
			logger.debug("User cancelled report deletion");
		}
	}

	@FXML
	private void handleRefresh() {
		logger.info("handleRefresh method called");
		// Clear current state
		Platform.runLater(() -> {
			// This clear is queued before loadReports submits its task, and the task's own
			// runLater is queued only after the folder scan, so the clear always runs before the
			// new rows are added.
			reportItems.clear();
			reportsTable.refresh();
			showNoReportSelected();
			enableActionButtons(false);
		});

		// Load reports
		loadReports();
	}

	@FXML
	private void handleBack() {
		logger.info("handleBack method called");
		try {
			// Check if progress dialog is showing
			if (progressDialog != null && progressDialog.isShowing()) {
				logger.info("Progress dialog is showing, asking user for confirmation");
				Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
				confirmAlert.setTitle("تأكيد العودة");
				confirmAlert.setHeaderText(null);
				confirmAlert.setContentText("هناك عملية جارية. هل تريد المتابعة والعودة للشاشة الرئيسية?");

				Optional<ButtonType> result = confirmAlert.showAndWait();
				if (result.isEmpty() || result.get() != ButtonType.OK) {
					logger.info("User cancelled back operation");
					return;
				}
			}

			// Clean up resources
			logger.info("Cleaning up resources before navigating back");
			cleanupResources();

			// Navigate to main view
			logger.info("Navigating back to main view");
			navigateToMainView();

		} catch (Exception e) {
			logger.error("Error going back to main view", e);
			showAlert(Alert.AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء العودة للشاشة الرئيسية: " + e.getMessage());
		}
	}

	private void cleanupResources() {
		try {
			// Hide progress dialog
			hideProgressDialog();

			// Shutdown background executor
			if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
				backgroundExecutor.shutdown();
				// shutdown lets queued tasks finish; after 5 seconds shutdownNow interrupts
				// whatever is left. This waits on the FX thread, so the window can freeze for up
				// to that long. The executor is final and never replaced, so after this the
				// controller can submit no further tasks.
				if (!backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
					backgroundExecutor.shutdownNow();
				}
				logger.info("Background executor shutdown completed");
			}

			// Clear any selected items
			selectedReport = null;
			if (reportsTable != null) {
				reportsTable.getSelectionModel().clearSelection();
			}

			logger.info("Resources cleaned up successfully");

		} catch (InterruptedException e) {
			logger.warn("Interrupted during resource cleanup.", e);
			// Restores the interrupt flag that awaitTermination cleared, so callers further up can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}

	// Navigation method
	private void navigateToMainView() throws IOException {
		logger.info("Navigating to main view");
		if (mainBorderPane == null || mainBorderPane.getScene() == null || mainBorderPane.getScene().getWindow() == null) {
			logger.error("Main container or scene is not properly initialized");
			throw new IllegalStateException("Main container or scene is not properly initialized");
		}

		// Load main view
		URL resource = getClass().getResource("main-view.fxml");
		// getResource without a leading slash resolves against this class's package, so
		// main-view.fxml must sit beside this class on the classpath.
		logger.info("FXML resource URL: {}", resource);
		if (resource == null) {
			logger.error("Could not find FXML resource: main-view.fxml");
			throw new IOException("Could not find FXML resource: main-view.fxml");
		}

		javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(resource);
		logger.info("FXMLLoader created");
		Parent root = loader.load();
		logger.info("FXML loaded successfully");

		// Create new scene
		javafx.scene.Scene scene = new javafx.scene.Scene(root);
		logger.info("Scene created");

		// Get the current stage from the scene
		javafx.stage.Stage stage = (javafx.stage.Stage) mainBorderPane.getScene().getWindow();
		// The new scene is set on the same Stage that shows this view, so the window stays and
		// only its content changes.
		logger.info("Stage obtained");

		// Set the new scene
		stage.setScene(scene);
		stage.show();

		logger.info("Successfully navigated back to main view");
	}

	// Utility methods
	private void showAlert(Alert.AlertType alertType, String title, String content) {
		// Blocks with showAndWait, so it has to run on the FX thread; every call from executor
		// code in this class reaches it through Platform.runLater.
		Alert alert = new Alert(alertType);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(content);
		alert.showAndWait();
	}

	/**
	 * Wrapped in runLater so it can be called from any thread. Because hideProgressDialog is
	 * queued the same way, a hide asked for after a show always runs after it.
	 */
	private void showProgressDialog(String message) {
		Platform.runLater(() -> {
			if (progressDialog != null) {
				progressDialog.close();
			}

			progressDialog = new Stage();
			progressDialog.initModality(Modality.APPLICATION_MODAL);
			progressDialog.initOwner(mainBorderPane.getScene().getWindow());
			progressDialog.setTitle("جاري المعالجة");

			Label label = new Label(message);
			label.setPadding(new Insets(20));

			ProgressBar progressBar = new ProgressBar();
			progressBar.setPrefWidth(300);
			progressBar.setProgress(-1); // Indeterminate progress

			VBox vbox = new VBox(20, label, progressBar);
			vbox.setAlignment(Pos.CENTER);
			vbox.setPadding(new Insets(20));

			Scene scene = new Scene(vbox);
			progressDialog.setScene(scene);
			progressDialog.show();
		});
	}

	/**
	 * Setting the field back to null is what tells handleBack that no operation is running.
	 */
	private void hideProgressDialog() {
		Platform.runLater(() -> {
			if (progressDialog != null) {
				progressDialog.close();
				progressDialog = null;
			}
		});
	}

	private TableCell<ReportItem, String> createStyledTableCell(String styleClass) {
		return new TableCell<ReportItem, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				// Cells are reused for different rows and for empty rows, so both classes are
				// removed first. Otherwise an emptied cell would keep its styling, and a reused
				// cell would collect the same class several times.
				getStyleClass().removeAll("styled-table-cell", styleClass);

				if (!empty && item != null) {
					setText(item);
					getStyleClass().addAll("styled-table-cell", styleClass);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		};
	}

	private Client showClientSelectionDialog() {
		logger.info("Showing client selection dialog");

		// allClients is filled in the background at startup, so a click before that load finishes,
		// or after it fails, shows this warning instead of an empty picker.
		if (allClients.isEmpty()) {
			showAlert(Alert.AlertType.WARNING, "لا يوجد موكلين",
					"لا يوجد موكلين مسجلين في النظام.\n" +
							"الرجاء إضافة موكل أولاً من شاشة إدارة الموكلين.");
			return null;
		}

		Dialog<Client> dialog = new Dialog<>();
		dialog.setTitle("اختيار موكل");
		dialog.setHeaderText("اختر الموكل لإنشاء التقرير");

		dialog.initOwner(mainBorderPane.getScene().getWindow());
		dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

		// Set dialog icon
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		try {
			InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
			if (iconStream != null) {
				stage.getIcons().add(new javafx.scene.image.Image(iconStream));
			}
		} catch (Exception e) {
			logger.warn("Could not load dialog icon", e);
		}

		// Create the content
		VBox content = new VBox(15);
		content.setPadding(new Insets(20));
		content.setPrefWidth(400);

		// Search field
		TextField searchField = new TextField();
		searchField.setPromptText("البحث عن موكل...");
		searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");

		// Client list
		ListView<Client> clientListView = new ListView<>();
		clientListView.setPrefHeight(300);
		clientListView.setStyle("-fx-font-size: 14px;");

		// Custom cell factory for better display
		clientListView.setCellFactory(listView -> new ListCell<Client>() {
			@Override
			protected void updateItem(Client client, boolean empty) {
				super.updateItem(client, empty);

				// A new graphic is built on each update, and the icon is reloaded every time; if
				// it fails to load, the ImageView is just left empty.
				if (empty || client == null) {
					setText(null);
					setGraphic(null);
				} else {
					// Create custom cell content
					HBox cellContent = new HBox(10);
					cellContent.setAlignment(Pos.CENTER_LEFT);
					cellContent.setPadding(new Insets(5));

					// Add icon
					ImageView icon = new ImageView();
					try {
						InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/user.png");
						if (iconStream != null) {
							icon.setImage(new Image(iconStream));
							icon.setFitWidth(24);
							icon.setFitHeight(24);
						}
					} catch (Exception e) {
						// Ignore icon loading errors
					}

					// Client info
					VBox clientInfo = new VBox(2);
					Label nameLabel = new Label(client.getName());
					nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

					// A null phone gives an empty label; the search filter below also checks for a
					// null phone.
					Label phoneLabel = new Label(client.getPhone());
					phoneLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

					clientInfo.getChildren().addAll(nameLabel, phoneLabel);

					cellContent.getChildren().addAll(icon, clientInfo);
					setGraphic(cellContent);
				}
			}
		});

		// Set items
		ObservableList<Client> filteredClients = FXCollections.observableArrayList(allClients);
		// The list view gets its own copy, so filtering never changes allClients.
		clientListView.setItems(filteredClients);

		// Search functionality
		searchField.textProperty().addListener((obs, oldText, newText) -> {
			// Each change sets a new filtered copy of allClients, matching trimmed, lower-cased
			// text against the name or phone. For example " Ab " becomes "ab" and matches any name
			// containing "Ab" or "ab". Blank text restores the full list.
			if (newText == null || newText.trim().isEmpty()) {
				clientListView.setItems(FXCollections.observableArrayList(allClients));
			} else {
				String searchText = newText.toLowerCase().trim();
				ObservableList<Client> filtered = FXCollections.observableArrayList(
						allClients.stream()
								.filter(client -> client.getName().toLowerCase().contains(searchText) ||
										(client.getPhone() != null && client.getPhone().toLowerCase().contains(searchText)))
								.collect(Collectors.toList()));
				clientListView.setItems(filtered);
			}
		});

		// Info label
		Label infoLabel = new Label("عدد الموكلين: " + allClients.size());
		infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

		content.getChildren().addAll(
				new Label("البحث عن موكل:"),
				searchField,
				new Separator(),
				clientListView,
				infoLabel);

		dialog.getDialogPane().setContent(content);

		// Add buttons
		ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, cancelButtonType);

		// Enable/disable select button based on selection
		Button selectButton = (Button) dialog.getDialogPane().lookupButton(selectButtonType);
		// Starts disabled; the listener below enables it only while a row is selected, and the
		// Enter shortcut also checks this state.
		selectButton.setDisable(true);

		clientListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
			selectButton.setDisable(newSelection == null);
		});

		// Double-click to select
		clientListView.setOnMouseClicked(event -> {
			// Double-click and the Enter shortcut both set the result directly and close,
			// bypassing the result converter; both need a selected row.
			if (event.getClickCount() == 2 && clientListView.getSelectionModel().getSelectedItem() != null) {
				dialog.setResult(clientListView.getSelectionModel().getSelectedItem());
				dialog.close();
			}
		});

		// Convert result
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == selectButtonType) {
				return clientListView.getSelectionModel().getSelectedItem();
			}
			return null;
		});

		// Apply styles
		dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");

		// Set up keyboard shortcuts
		dialog.getDialogPane().getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.ENTER),
				() -> {
					// Uses the select button's state as the test, so Enter does nothing until a
					// client is selected.
					if (!selectButton.isDisabled()) {
						dialog.setResult(clientListView.getSelectionModel().getSelectedItem());
						dialog.close();
					}
				});

		// Focus on search field
		Platform.runLater(() -> searchField.requestFocus());

		Optional<Client> result = dialog.showAndWait();
		// Returns null both for cancel and when the dialog is closed without a choice.
		return result.orElse(null);
	}

	private Lawsuit showLawsuitSelectionDialog() {
		logger.info("Showing lawsuit selection dialog");

		// Same early-load case as the client picker: an empty cache gives a warning and a null
		// result.
		if (allLawsuits.isEmpty()) {
			showAlert(Alert.AlertType.WARNING, "لا توجد قضايا",
					"لا توجد قضايا مسجلة في النظام.\n" +
							"الرجاء إضافة قضية أولاً من شاشة إدارة القضايا.");
			return null;
		}

		Dialog<Lawsuit> dialog = new Dialog<>();
		dialog.setTitle("اختيار قضية");
		dialog.setHeaderText("اختر القضية لإنشاء التقرير");

		dialog.initOwner(mainBorderPane.getScene().getWindow());
		dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

		// Set dialog icon
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		try {
			InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
			if (iconStream != null) {
				stage.getIcons().add(new javafx.scene.image.Image(iconStream));
			}
		} catch (Exception e) {
			logger.warn("Could not load dialog icon", e);
		}

		// Create the content
		VBox content = new VBox(15);
		content.setPadding(new Insets(20));
		content.setPrefWidth(500);

		// Search field
		TextField searchField = new TextField();
		searchField.setPromptText("البحث عن قضية...");
		searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");

		// Lawsuit list
		ListView<Lawsuit> lawsuitListView = new ListView<>();
		lawsuitListView.setPrefHeight(300);
		lawsuitListView.setStyle("-fx-font-size: 14px;");

		// Custom cell factory for better display
		lawsuitListView.setCellFactory(listView -> new ListCell<Lawsuit>() {
			@Override
			protected void updateItem(Lawsuit lawsuit, boolean empty) {
				super.updateItem(lawsuit, empty);

				if (empty || lawsuit == null) {
					setText(null);
					setGraphic(null);
				} else {
					// Create custom cell content
					VBox cellContent = new VBox(5);
					cellContent.setPadding(new Insets(5));

					// Add case info
					String caseInfo = String.format("%s/%d",
							lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد",
							lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0);
					// Shown as number/year; a missing number shows the unset label and a missing
					// year shows 0.
					Label caseLabel = new Label(caseInfo);
					caseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

					// Add court name
					Label courtLabel = new Label(lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "غير محدد");
					courtLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

					// Add case type
					Label typeLabel = new Label(lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد");
					typeLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");

					cellContent.getChildren().addAll(caseLabel, courtLabel, typeLabel);
					setGraphic(cellContent);
				}
			}
		});

		// Set items
		ObservableList<Lawsuit> filteredLawsuits = FXCollections.observableArrayList(allLawsuits);
		lawsuitListView.setItems(filteredLawsuits);

		// Search functionality
		searchField.textProperty().addListener((obs, oldText, newText) -> {
			if (newText == null || newText.trim().isEmpty()) {
				lawsuitListView.setItems(FXCollections.observableArrayList(allLawsuits));
			} else {
				// Matches the trimmed, lower-cased text against the case number, court name or
				// case type, and skips any field that is null.
				String searchText = newText.toLowerCase().trim();
				ObservableList<Lawsuit> filtered = FXCollections.observableArrayList(
						allLawsuits.stream()
								.filter(lawsuit -> (lawsuit.getCaseNumber() != null
										&& lawsuit.getCaseNumber().toLowerCase().contains(searchText)) ||
										(lawsuit.getCourtName() != null
												&& lawsuit.getCourtName().toLowerCase().contains(searchText))
										||
										(lawsuit.getCaseType() != null
												&& lawsuit.getCaseType().toLowerCase().contains(searchText)))
								.collect(Collectors.toList()));
				lawsuitListView.setItems(filtered);
			}
		});

		// Info label
		Label infoLabel = new Label("عدد القضايا: " + allLawsuits.size());
		infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

		// The chosen lawsuit's latest session opens in the session details dialog, which writes
		// the detailed session report.
		Button sessionDetailsButton = new Button("تقرير مفصل لآخر جلسة");
		// Enabled only while a lawsuit is selected, so getSelectedItem in the handler below is
		// never null.
		sessionDetailsButton.disableProperty().bind(lawsuitListView.getSelectionModel().selectedItemProperty().isNull());
		sessionDetailsButton.setOnAction(event -> {
			try {
				// Reads the lawsuit's sessions on the FX thread, drops the ones without a date and
				// opens the latest by date. A lawsuit with no dated session gets an information
				// alert. The details dialog opens on top of this picker, which stays open.
				legalDAO.getSessionsByLawsuitId(lawsuitListView.getSelectionModel().getSelectedItem().getId()).stream()
						.filter(session -> session.getDate() != null).max(Comparator.comparing(JudicialSession::getDate))
						.ifPresentOrElse(this::showSessionDetailsDialog, () -> showAlert(AlertType.INFORMATION,
								"لا توجد جلسات", "لا توجد جلسات مسجلة لهذه القضية."));
			} catch (Exception e) {
				logger.error("Error loading the lawsuit's sessions", e);
				showAlert(AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل جلسات القضية: " + e.getMessage());
			}
		});

		content.getChildren().addAll(
				new Label("البحث عن قضية:"),
				searchField,
				new Separator(),
				lawsuitListView,
				sessionDetailsButton,
				infoLabel);

		dialog.getDialogPane().setContent(content);

		// Add buttons
		ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, cancelButtonType);

		// Enable/disable select button based on selection
		Button selectButton = (Button) dialog.getDialogPane().lookupButton(selectButtonType);
		selectButton.setDisable(true);

		lawsuitListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
			selectButton.setDisable(newSelection == null);
		});

		// Double-click to select
		lawsuitListView.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2 && lawsuitListView.getSelectionModel().getSelectedItem() != null) {
				dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
				dialog.close();
			}
		});

		// Convert result
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == selectButtonType) {
				return lawsuitListView.getSelectionModel().getSelectedItem();
			}
			return null;
		});

		// Apply styles
		dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");

		// Set up keyboard shortcuts
		dialog.getDialogPane().getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.ENTER),
				() -> {
					if (!selectButton.isDisabled()) {
						dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
						dialog.close();
					}
				});

		// Focus on search field
		Platform.runLater(() -> searchField.requestFocus());

		Optional<Lawsuit> result = dialog.showAndWait();
		return result.orElse(null);
	}

	/**
	 * Builds a modal dialog for choosing the start and end of a sessions report and returns the
	 * two dates, or null.
	 */
	private LocalDate[] showSessionDateRangeDialog() {
		logger.info("Showing session date range dialog");

		Dialog<LocalDate[]> dialog = new Dialog<>();
		dialog.setTitle("تحديد الفترة الزمنية");
		dialog.setHeaderText("اختر الفترة الزمنية للجلسات");

		dialog.initOwner(mainBorderPane.getScene().getWindow());
		dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

		// Set dialog icon
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		try {
			InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
			if (iconStream != null) {
				stage.getIcons().add(new javafx.scene.image.Image(iconStream));
			}
		} catch (Exception e) {
			logger.warn("Could not load dialog icon", e);
		}

		// Create the content
		VBox content = new VBox(15);
		content.setPadding(new Insets(20));
		content.setPrefWidth(400);

		// Start date
		HijriDatePicker startDatePicker = new HijriDatePicker();
		startDatePicker.setPromptText("تاريخ البدء");
		startDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
		startDatePicker.setValue(LocalDate.now());

		// End date
		HijriDatePicker endDatePicker = new HijriDatePicker();
		endDatePicker.setPromptText("تاريخ الانتهاء");
		endDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
		// The defaults give a range from today to seven days later; the pickers are not tied to
		// each other.
		endDatePicker.setValue(LocalDate.now().plusDays(7));

		content.getChildren().addAll(
				new Label("تاريخ البدء:"),
				startDatePicker,
				new Label("تاريخ الانتهاء:"),
				endDatePicker);

		dialog.getDialogPane().setContent(content);

		// Add buttons
		ButtonType generateButtonType = new ButtonType("إنشاء التقرير", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(generateButtonType, cancelButtonType);

		// Generate button starts enabled
		Button generateButton = (Button) dialog.getDialogPane().lookupButton(generateButtonType);
		generateButton.setDisable(false);

		// Convert result
		dialog.setResultConverter(dialogButton -> {
			// If either date is empty the converter returns null, which the caller treats as
			// cancel. Whether start comes before end is checked by the caller, not here.
			if (dialogButton == generateButtonType) {
				LocalDate startDate = startDatePicker.getValue();
				LocalDate endDate = endDatePicker.getValue();

				if (startDate != null && endDate != null) {
					return new LocalDate[] { startDate, endDate };
				}
			}
			return null;
		});

		// Apply styles
		dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");

		Optional<LocalDate[]> result = dialog.showAndWait();
		return result.orElse(null);
	}

	/**
	 * Shows a modal dialog with one session's details and its lawsuit, from which the detailed
	 * session report can be started.
	 */
	private void showSessionDetailsDialog(JudicialSession session) {
		logger.info("Showing session details dialog for session ID: {}", session.getId());

		try {
			// Get the lawsuit associated with this session
			Lawsuit lawsuit = legalDAO.getLawsuitBySessionId(session.getId());

			Dialog<Void> dialog = new Dialog<>();
			dialog.setTitle("تفاصيل الجلسة");
			dialog.setHeaderText("تفاصيل الجلسة رقم: " + session.getId());

			dialog.initOwner(mainBorderPane.getScene().getWindow());
			dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

			// Set dialog icon
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			try {
				InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
				if (iconStream != null) {
					stage.getIcons().add(new javafx.scene.image.Image(iconStream));
				}
			} catch (Exception e) {
				logger.warn("Could not load dialog icon", e);
			}

			// Create the content
			ScrollPane scrollPane = new ScrollPane();
			scrollPane.setFitToWidth(true);
			scrollPane.setPrefHeight(500);

			VBox content = new VBox(10);
			content.setPadding(new Insets(15));
			content.setPrefWidth(500);

			// Session Information Section
			Label sessionTitle = new Label("معلومات الجلسة");
			sessionTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

			GridPane sessionGrid = new GridPane();
			sessionGrid.setHgap(10);
			sessionGrid.setVgap(5);

			// row++ hands out consecutive grid rows, so adding or removing a line here shifts the
			// lines after it with no other changes.
			int row = 0;
			addGridRow(sessionGrid, row++, "رقم الجلسة:", String.valueOf(session.getId()));
			addGridRow(sessionGrid, row++, "تاريخ الجلسة:",
					session.getDate() != null ? session.getDate().toString() : "-");
			addGridRow(sessionGrid, row++, "نوع الجلسة:", session.getType());
			addGridRow(sessionGrid, row++, "سكرتير الجلسة:", session.getSessionSecretary());
			addGridRow(sessionGrid, row++, "تاريخ الجلسة القادمة:",
					session.getNextSessionDate() != null ? session.getNextSessionDate().toString() : "-");
			addGridRow(sessionGrid, row++, "قرار الجلسة:", session.getDecision());
			addGridRow(sessionGrid, row++, "قرار الجلسة السابقة:", session.getPreviousSessionDecision());
			addGridRow(sessionGrid, row++, "ملاحظات:", session.getNotes());

			// Lawsuit Information Section
			Label lawsuitTitle = new Label("معلومات القضية");
			lawsuitTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

			GridPane lawsuitGrid = new GridPane();
			lawsuitGrid.setHgap(10);
			lawsuitGrid.setVgap(5);

			// The lawsuit comes from the session id and can be null; the dialog then shows a
			// single no-information row, and null is passed on to the report.
			if (lawsuit != null) {
				int lawsuitRow = 0;
				addGridRow(lawsuitGrid, lawsuitRow++, "رقم القضية:", lawsuit.getCaseNumber());
				addGridRow(lawsuitGrid, lawsuitRow++, "سنة القضية:",
						lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : "-");
				addGridRow(lawsuitGrid, lawsuitRow++, "المحكمة:", lawsuit.getCourtName());
				addGridRow(lawsuitGrid, lawsuitRow++, "نوع القضية:", lawsuit.getCaseType());
				addGridRow(lawsuitGrid, lawsuitRow++, "موضوع القضية:", lawsuit.getCaseSubject());
				addGridRow(lawsuitGrid, lawsuitRow++, "رقم ملف القضية:", lawsuit.getCaseFileNumber());
				addGridRow(lawsuitGrid, lawsuitRow++, "رقم الدائرة:", lawsuit.getCircuitNumber());
				addGridRow(lawsuitGrid, lawsuitRow++, "النيابة:", lawsuit.getCircuitName());
				addGridRow(lawsuitGrid, lawsuitRow++, "القاضي:", lawsuit.getJudgeName());
				addGridRow(lawsuitGrid, lawsuitRow++, "تاريخ قيد القضية:",
						lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : "-");
				addGridRow(lawsuitGrid, lawsuitRow++, "التصنيف:", lawsuit.getClassification());
				addGridRow(lawsuitGrid, lawsuitRow++, "درجة الترافع:", lawsuit.getLitigationDegree());
			} else {
				lawsuitGrid.add(new Label("لا توجد معلومات عن القضية"), 0, 0);
			}

			// Action buttons
			HBox buttonBox = new HBox(10);
			buttonBox.setAlignment(Pos.CENTER_RIGHT);

			Button generateDetailedReportButton = new Button("إنشاء تقرير مفصل");
			// Starts the background report and closes this dialog straight away; progress and the
			// result alert come from generateDetailedSessionReport.
			generateDetailedReportButton.setOnAction(e -> {
				generateDetailedSessionReport(session, lawsuit);
				dialog.close();
			});

			Button closeButton = new Button("إغلاق");
			closeButton.setOnAction(e -> dialog.close());

			buttonBox.getChildren().addAll(generateDetailedReportButton, closeButton);

			// Assemble content
			content.getChildren().addAll(
					sessionTitle, sessionGrid,
					new Separator(),
					lawsuitTitle, lawsuitGrid,
					new Separator(),
					buttonBox);

			scrollPane.setContent(content);

			dialog.getDialogPane().setContent(scrollPane);
			// The CLOSE button type lets the dialog be dismissed from its button bar and window
			// close control; a JavaFX Dialog with no button types cannot be closed that way.
			dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

			dialog.showAndWait();

		} catch (Exception e) {
			logger.error("Error showing session details dialog", e);
			showAlert(AlertType.ERROR, "خطأ", "حدث خطأ أثناء عرض تفاصيل الجلسة: " + e.getMessage());
		}
	}

	private void addGridRow(GridPane grid, int row, String label, String value) {
		Label labelLabel = new Label(label);
		labelLabel.setStyle("-fx-font-weight: bold;");

		// Null values show as "-", so the callers can pass DAO fields without checking them.
		Label valueLabel = new Label(value != null ? value : "-");
		valueLabel.setWrapText(true);

		grid.add(labelLabel, 0, row);
		grid.add(valueLabel, 1, row);
	}

	/**
	 * Writes the detailed PDF on the executor and adds its row at the top of the table; the
	 * session and lawsuit are the objects the details dialog already loaded.
	 */
	private void generateDetailedSessionReport(JudicialSession session, Lawsuit lawsuit) {
		try {
			logger.info("Generating detailed session report for session ID: {}", session.getId());

			showProgressDialog("جاري إنشاء تقرير الجلسة المفصل...");

			backgroundExecutor.submit(() -> {
				try {
					File reportFile = PDFReportGenerator.generateDetailedSessionReport(session, lawsuit);

					String reportName = "تقرير_جلسة_مفصل_" + session.getId() + "_" +
							LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".pdf";

					// The client label is the lawsuit's first client, or the generic
					// detailed-session label when there is no lawsuit or it has no clients.
					String clientName = "جلسة مفصلة";
					if (lawsuit != null && lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
						clientName = lawsuit.getClients().get(0).getName();
					}

					// This date uses dd-MM-yyyy; ReportItem's first pattern, d-M-yyyy, also
					// accepts two-digit days and months, so it parses to today at midnight.
					ReportItem newReport = new ReportItem(
							reportName,
							clientName,
							LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
							"تقرير جلسة مفصل",
							reportFile.getAbsolutePath(),
							formatFileSize(reportFile.length()));

					Platform.runLater(() -> {
						hideProgressDialog();

						reportItems.add(0, newReport);
						reportsTable.refresh();

						showAlert(AlertType.INFORMATION, "تم إنشاء التقرير",
								"تم إنشاء تقرير الجلسة المفصل بنجاح\n" +
										"رقم الجلسة: " + session.getId() + "\n" +
										"مسار التقرير: " + reportFile.getAbsolutePath());
					});

				} catch (Exception e) {
					logger.error("Error generating detailed session report", e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(AlertType.ERROR, "خطأ",
								"فشل في إنشاء تقرير الجلسة المفصل: " + e.getMessage());
					});
				}
			});

		} catch (Exception e) {
			logger.error("Error in detailed session report generation", e);
			showAlert(AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء إنشاء تقرير الجلسة المفصل: " + e.getMessage());
		}
	}

	private void generateLawsuitReport(Lawsuit selectedLawsuit) {
		try {
			logger.info("Generating report for lawsuit: {}", selectedLawsuit.getId());

			// Show progress
			showProgressDialog("جاري إنشاء تقرير القضية: " + selectedLawsuit.getCaseNumber());

			backgroundExecutor.submit(() -> {
				try {
					// Reads the lawsuit again by id on the executor; the picker's copy only
					// supplies the id and the progress text.
					Lawsuit fullLawsuit = legalDAO.getLawsuitById(selectedLawsuit.getId());

					if (fullLawsuit != null) {
						// getLawsuitById leaves the clients and opponents empty; they are read as the
						// lawsuit details screen reads them.
						fullLawsuit.setClients(legalDAO.getClientsByLawsuitId(fullLawsuit.getId()));
						fullLawsuit.setLitigants(legalDAO.getLitigantsByLawsuitId(fullLawsuit.getId()));
						File reportFile = PDFReportGenerator.generateLawsuitReport(fullLawsuit);

						// Create report item
						String reportName = String.format("تقرير_قضية_%s_%d_بتاريخ_%s.pdf",
								fullLawsuit.getCaseNumber(),
								fullLawsuit.getCaseYear(),
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

						// One client gives that client's name; none or several give the
						// several-clients label. For example, a lawsuit with 0 clients and one
						// with 3 clients both show that label.
						String clientName = "عدة موكلين";
						if (fullLawsuit.getClients() != null && !fullLawsuit.getClients().isEmpty() &&
								fullLawsuit.getClients().size() == 1) {
							clientName = fullLawsuit.getClients().get(0).getName();
						}

						ReportItem newReport = new ReportItem(
								reportName,
								clientName,
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
								"تقرير قضية",
								reportFile.getAbsolutePath(),
								formatFileSize(reportFile.length()));

						Platform.runLater(() -> {
							hideProgressDialog();

							// Add to reports list
							reportItems.add(0, newReport); // Add at beginning
							reportsTable.refresh();

							showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير",
									"تم إنشاء تقرير القضية بنجاح: " + fullLawsuit.getCaseNumber() +
											"\nمسار التقرير: " + reportFile.getAbsolutePath());
						});

					} else {
						Platform.runLater(() -> {
							hideProgressDialog();
							showAlert(Alert.AlertType.ERROR, "خطأ", "لم يتم العثور على بيانات القضية");
						});
					}

				} catch (Exception e) {
					logger.error("Error generating lawsuit report", e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(Alert.AlertType.ERROR, "خطأ",
								"فشل في إنشاء التقرير: " + e.getMessage());
					});
				}
			});

		} catch (Exception e) {
			logger.error("Error in lawsuit report generation", e);
			showAlert(Alert.AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء إنشاء تقرير القضية: " + e.getMessage());
		}
	}

	/**
	 * Asks for a date range, then reads the sessions and writes the PDF on the executor; nothing
	 * is submitted if the range is cancelled or reversed.
	 */
	private void generateSessionsReport() {
		try {
			logger.info("Generating sessions report for date range");

			// Show date range selection dialog
			LocalDate[] dateRange = showSessionDateRangeDialog();
			// A null result covers both cancel and an empty picker; when the array is not null the
			// dialog always builds it with two dates.
			if (dateRange == null || dateRange.length != 2) {
				logger.info("User cancelled date range selection");
				return;
			}

			LocalDate startDate = dateRange[0];
			LocalDate endDate = dateRange[1];

			// Equal dates pass, giving a one-day range.
			if (startDate.isAfter(endDate)) {
				showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح",
						"تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء");
				return;
			}

			// Show progress
			showProgressDialog("جاري إنشاء تقرير الجلسات من " + startDate + " إلى " + endDate);

			backgroundExecutor.submit(() -> {
				try {
					// Get sessions from database
					List<JudicialSession> sessions = legalDAO.getSessionsByDateRange(startDate, endDate);

					// An empty range writes no file and adds no row; only the information alert is
					// shown.
					if (sessions.isEmpty()) {
						Platform.runLater(() -> {
							hideProgressDialog();
							showAlert(Alert.AlertType.INFORMATION, "لا توجد جلسات",
									"لا توجد جلسات في الفترة المحددة: من " + startDate + " إلى " + endDate);
						});
						return;
					}

					// Generate PDF report
					File reportFile = PDFReportGenerator.generateSessionsReport(sessions, startDate, endDate);

					// The row is built on the FX thread after the file exists, using the file's
					// real path and size.
					Platform.runLater(() -> {
						hideProgressDialog();

						// Create report item
						String reportName = "تقرير_الجلسات_" +
								startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								"_" + endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								"_بتاريخ_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								".pdf";

						ReportItem newReport = new ReportItem(
								reportName,
								"كل الجلسات", // Clear indication that this is all sessions
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
								"تقرير جلسات",
								reportFile.getAbsolutePath(),
								formatFileSize(reportFile.length()));

						// Add to reports list
						reportItems.add(0, newReport); // Add at beginning
						reportsTable.refresh();

						showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير",
								"تم إنشاء تقرير الجلسات بنجاح\n" +
										"من: " + startDate + "\n" +
										"إلى: " + endDate + "\n" +
										"مسار التقرير: " + reportFile.getAbsolutePath());
					});

				} catch (Exception e) {
					logger.error("Error generating sessions report", e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(Alert.AlertType.ERROR, "خطأ",
								"فشل في إنشاء تقرير الجلسات: " + e.getMessage());
					});
				}
			});

		} catch (Exception e) {
			logger.error("Error in sessions report generation", e);
			showAlert(Alert.AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء إنشاء تقرير الجلسات: " + e.getMessage());
		}
	}

	/**
	 * Asks for a range through the schedule dialog, then gathers four kinds of entries for it and
	 * writes one combined PDF on the executor.
	 */
	private void generateWeeklyScheduleReport() {
		try {
			logger.info("Generating weekly schedule report");

			// Show date range selection dialog
			LocalDate[] dateRange = showScheduleDateRangeDialog();
			// The schedule dialog returns null on cancel and also when its own checks fail, so
			// both cases stop here without a further message.
			if (dateRange == null || dateRange.length != 2) {
				logger.info("User cancelled date range selection");
				return;
			}

			LocalDate startDate = dateRange[0];
			LocalDate endDate = dateRange[1];

			if (startDate.isAfter(endDate)) {
				showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح",
						"تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء");
				return;
			}

			// Show progress
			showProgressDialog("جاري إنشاء تقرير المواعيد من " + startDate + " إلى " + endDate);

			backgroundExecutor.submit(() -> {
				try {
					// Get all types of sessions and tasks from database
					List<JudicialSession> sessions = legalDAO.getSessionsByDateRange(startDate, endDate);
					// The four DAO reads run one after another on the executor; an exception in
					// any of them ends the whole task in the catch below, and no file is written.
					List<AdministrativeTask> tasks = legalDAO.getAdministrativeTasksInPeriod(startDate, endDate);
					List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsInPeriod(startDate, endDate);
					List<ExecutionProcedure> procedures = legalDAO.getExecutionProceduresInPeriod(startDate, endDate);

					// Generate PDF report
					File reportFile = PDFReportGenerator.generateWeeklyScheduleReport(sessions, tasks, investigations, procedures, startDate, endDate);

					Platform.runLater(() -> {
						hideProgressDialog();

						// Create report item
						String reportName = "تقرير_المواعيد_" +
								startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								"_" + endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								"_بتاريخ_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) +
								".pdf";

						ReportItem newReport = new ReportItem(
								reportName,
								"مواعيد شاملة",
								LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
								"تقرير مواعيد",
								reportFile.getAbsolutePath(),
								formatFileSize(reportFile.length()));

						// Add to reports list
						reportItems.add(0, newReport); // Add at beginning
						reportsTable.refresh();

						// The counts come from the lists the PDF was built from, so they match
						// what the report contains.
						showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير",
								"تم إنشاء تقرير المواعيد الشامل بنجاح\n" +
										"من: " + startDate + "\n" +
										"إلى: " + endDate + "\n" +
										"عدد الجلسات القضائية: " + sessions.size() + "\n" +
										"عدد جلسات التحقيق: " + investigations.size() + "\n" +
										"عدد طلبات التنفيذ: " + procedures.size() + "\n" +
										"عدد المهام الإدارية: " + tasks.size() + "\n" +
										"مسار التقرير: " + reportFile.getAbsolutePath());
					});

				} catch (Exception e) {
					logger.error("Error generating weekly schedule report", e);
					Platform.runLater(() -> {
						hideProgressDialog();
						showAlert(Alert.AlertType.ERROR, "خطأ",
								"فشل في إنشاء التقرير: " + e.getMessage());
					});
				}
			});

		} catch (Exception e) {
			logger.error("Error in weekly schedule report generation", e);
			showAlert(Alert.AlertType.ERROR, "خطأ",
					"حدث خطأ أثناء إنشاء تقرير المواعيد: " + e.getMessage());
		}
	}

	/**
	 * Builds a modal dialog that picks a start date and a length in days, shows the resulting end
	 * date, and returns the inclusive start and end, or null.
	 */
	private LocalDate[] showScheduleDateRangeDialog() {
		logger.info("Showing schedule date range dialog");

		Dialog<LocalDate[]> dialog = new Dialog<>();
		dialog.setTitle("اختيار الفترة الزمنية");
		dialog.setHeaderText("اختر الفترة الزمنية لتقرير المواعيد");

		dialog.initOwner(mainBorderPane.getScene().getWindow());
		dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);

		// Set dialog icon
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		try {
			InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
			if (iconStream != null) {
				stage.getIcons().add(new javafx.scene.image.Image(iconStream));
			}
		} catch (Exception e) {
			logger.warn("Could not load dialog icon", e);
		}

		// Create the content
		VBox content = new VBox(15);
		content.setPadding(new Insets(20));
		content.setPrefWidth(450);

		// Start date
		Label startLabel = new Label("تاريخ البداية:");
		startLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

		HijriDatePicker startDatePicker = new HijriDatePicker();
		startDatePicker.setPromptText("اختر تاريخ البداية");
		startDatePicker.setStyle("-fx-font-size: 14px;");
		startDatePicker.setValue(LocalDate.now());

		// Quick date buttons
		HBox quickStartBox = new HBox(10);
		quickStartBox.setAlignment(Pos.CENTER_RIGHT);

		Button todayButton = new Button("اليوم");
		Button tomorrowButton = new Button("غداً");
		Button nextSaturdayButton = new Button("السبت القادم");

		// The quick buttons only set the start picker; its value listener then recomputes the end
		// date shown.
		todayButton.setOnAction(e -> startDatePicker.setValue(LocalDate.now()));
		tomorrowButton.setOnAction(e -> startDatePicker.setValue(LocalDate.now().plusDays(1)));

		// Calculate next Saturday
		nextSaturdayButton.setOnAction(e -> {
			LocalDate today = LocalDate.now();
			// See getNextSaturday: on a Saturday this jumps a full week ahead instead of returning
			// today.
			LocalDate nextSaturday = getNextSaturday(today);
			startDatePicker.setValue(nextSaturday);
		});

		quickStartBox.getChildren().addAll(todayButton, tomorrowButton, nextSaturdayButton);

		// Duration selection
		Label durationLabel = new Label("المدة:");
		durationLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

		// Duration options
		RadioButton oneWeekRadio = new RadioButton("أسبوع واحد (7 أيام)");
		RadioButton twoWeeksRadio = new RadioButton("أسبوعين (14 يوم)");
		RadioButton threeWeeksRadio = new RadioButton("ثلاثة أسابيع (21 يوم)");
		RadioButton oneMonthRadio = new RadioButton("شهر واحد (30 يوم)");
		RadioButton customRadio = new RadioButton("مدة مخصصة");

		ToggleGroup group = new ToggleGroup();
		oneWeekRadio.setToggleGroup(group);
		twoWeeksRadio.setToggleGroup(group);
		threeWeeksRadio.setToggleGroup(group);
		oneMonthRadio.setToggleGroup(group);
		customRadio.setToggleGroup(group);

		oneWeekRadio.setSelected(true); // Default selection

		// Custom duration field
		HBox customBox = new HBox(10);
		customBox.setAlignment(Pos.CENTER_RIGHT);
		Label customLabel = new Label("عدد الأيام:");
		TextField customField = new TextField();
		customField.setPromptText("أدخل عدد الأيام");
		customField.setPrefWidth(100);
		customField.setDisable(true);
		customBox.getChildren().addAll(customField, customLabel);

		// Enable/disable custom field based on selection
		customRadio.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			// The custom field can be edited only while its radio is selected; its text is read
			// only when that radio is the active choice.
			customField.setDisable(!isSelected);
			if (isSelected) {
				customField.requestFocus();
			}
		});

		// End date display
		Label endDateLabel = new Label("تاريخ الانتهاء:");
		endDateLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

		Label endDateDisplay = new Label();
		endDateDisplay.setStyle("-fx-font-size: 14px; -fx-text-fill: #0066cc; -fx-font-weight: bold;");

		// Update end date calculation
		Runnable updateEndDate = () -> {
			// Preview only: uses the same day counts as the converter, but falls back to 7 on
			// custom text that is not a number instead of rejecting it.
			LocalDate start = startDatePicker.getValue();
			if (start != null) {
				int days = 7; // default

				if (twoWeeksRadio.isSelected()) {
					days = 14;
				} else if (threeWeeksRadio.isSelected()) {
					days = 21;
				} else if (oneMonthRadio.isSelected()) {
					days = 30;
				} else if (customRadio.isSelected()) {
					try {
						days = Integer.parseInt(customField.getText().trim());
					} catch (NumberFormatException e) {
						days = 7; // fallback
					}
				}

				// The range is inclusive: 7 days from a Monday ends on the following Sunday, which
				// is start + 6.
				LocalDate end = start.plusDays(days - 1); // inclusive
				endDateDisplay.setText(end.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
			}
		};

		// Add listeners
		startDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
		oneWeekRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
		twoWeeksRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
		threeWeeksRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
		oneMonthRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
		customField.textProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());

		// Initial calculation
		updateEndDate.run();

		content.getChildren().addAll(
				startLabel,
				startDatePicker,
				quickStartBox,
				new Separator(),
				durationLabel,
				oneWeekRadio,
				twoWeeksRadio,
				threeWeeksRadio,
				oneMonthRadio,
				customRadio,
				customBox,
				new Separator(),
				endDateLabel,
				endDateDisplay);

		dialog.getDialogPane().setContent(content);

		// Add buttons
		ButtonType generateButtonType = new ButtonType("إنشاء", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(generateButtonType, cancelButtonType);

		// Convert result
		dialog.setResultConverter(dialogButton -> {
			// Failed checks return null, so the dialog closes with no result and the caller stops.
			// Each warning is queued with runLater because the converter runs while the dialog is
			// closing.
			if (dialogButton == generateButtonType) {
				LocalDate startDate = startDatePicker.getValue();

				// Validate start date
				if (startDate == null) {
					Platform.runLater(() -> {
						showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح",
								"الرجاء اختيار تاريخ البداية");
					});
					return null;
				}

				// Calculate end date based on selected duration
				int days = 7; // default

				if (twoWeeksRadio.isSelected()) {
					days = 14;
				} else if (threeWeeksRadio.isSelected()) {
					days = 21;
				} else if (oneMonthRadio.isSelected()) {
					days = 30;
				} else if (customRadio.isSelected()) {
					try {
						days = Integer.parseInt(customField.getText().trim());
						// Accepts 1 to 365 days; for example 30 gives end = start + 29, and 1
						// gives a one-day range.
						if (days <= 0 || days > 365) {
							Platform.runLater(() -> {
								showAlert(Alert.AlertType.WARNING, "قيمة غير صحيحة",
										"الرجاء إدخال عدد أيام بين 1 و 365");
							});
							return null;
						}
					} catch (NumberFormatException e) {
						Platform.runLater(() -> {
							showAlert(Alert.AlertType.WARNING, "قيمة غير صحيحة",
									"الرجاء إدخال رقم صحيح");
						});
						return null;
					}
				}

				LocalDate endDate = startDate.plusDays(days - 1); // inclusive
				return new LocalDate[] { startDate, endDate };
			}
			return null;
		});

		// Apply styles
		dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");

		Optional<LocalDate[]> result = dialog.showAndWait();
		return result.orElse(null);
	}

	private LocalDate getNextSaturday(LocalDate date) {
		// DayOfWeek runs from Monday = 1 to Sunday = 7. For example Friday (5) gives 1 day;
		// Saturday (6) gives 0, raised to 7, so the same day is never returned; Sunday (7) gives
		// -1, raised to 6.
		int daysUntilSaturday = 6 - date.getDayOfWeek().getValue(); // Saturday is 6
		if (daysUntilSaturday <= 0) {
			// If today is Saturday (6) or later, get next Saturday
			daysUntilSaturday += 7;
		}
		return date.plusDays(daysUntilSaturday);
	}

	// Report Item class
	public static class ReportItem {
		/**
		 * Immutable table row: the display texts are kept exactly as given, and date is worked out
		 * once from reportDate, for sorting only.
		 */
		private final String reportName;
		private final String clientName;
		private final String reportDate;
		private final String reportType;
		private final String filePath;
		private final String fileSize;
		private final LocalDateTime date;

		public ReportItem(String reportName, String clientName, String reportDate, String reportType,
				String filePath, String fileSize) {
			this.reportName = reportName;
			this.clientName = clientName;
			this.reportDate = reportDate;
			this.reportType = reportType;
			this.filePath = filePath;
			this.fileSize = fileSize;
			// Computed once in the constructor. Parsing falls back as far as the current time, so
			// date is never null.
			this.date = parseDate(reportDate);
		}

		public String getReportName() {
			return reportName;
		}

		public String getClientName() {
			return clientName;
		}

		public String getReportDate() {
			return reportDate;
		}

		public String getReportType() {
			return reportType;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getFileSize() {
			return fileSize;
		}

		public LocalDateTime getDate() {
			return date;
		}

		private LocalDateTime parseDate(String dateStr) {
			// Order of attempts: blank text gives now; an eight-digit date plus four-digit time
			// gives that day at midnight; then six patterns; then the text before the first space;
			// then the file's modification time; finally now. A null dateStr throws on trim and
			// ends in the outer catch, which also gives now.
			try {
				// Clean the date string
				String cleanDateStr = dateStr.trim();
				if (cleanDateStr.isEmpty()) {
					return LocalDateTime.now();
				}

				// Try the new format first (yyyyMMdd_HHmm)
				if (cleanDateStr.matches("\\d{8}_\\d{4}")) {
					// Only the first eight digits are used, so the four-digit time is dropped and
					// all reports from one day sort the same.
					String datePart = cleanDateStr.substring(0, 8);
					int year = Integer.parseInt(datePart.substring(0, 4));
					int month = Integer.parseInt(datePart.substring(4, 6));
					int day = Integer.parseInt(datePart.substring(6, 8));
					return LocalDateTime.of(year, month, day, 0, 0);
				}

				// Try different date formats
				DateTimeFormatter[] formatters = {
						DateTimeFormatter.ofPattern("d-M-yyyy"), // 1-1-2024 or 01-01-2024
						DateTimeFormatter.ofPattern("yyyy-MM-dd"), // 2024-01-01
						DateTimeFormatter.ofPattern("dd-MM-yyyy"), // 01-01-2024
						DateTimeFormatter.ofPattern("yyyy-M-d"), // 2024-1-1
						DateTimeFormatter.ofPattern("d/M/yyyy"), // 1/1/2024
						DateTimeFormatter.ofPattern("yyyy/M/d") // 2024/1/1
				};

				// The patterns hold no time, so parse a date and take its start of day
				for (DateTimeFormatter formatter : formatters) {
					try {
						// The patterns are tried in order and the first success wins. Because d
						// and M accept one or two digits, d-M-yyyy also reads dd-MM-yyyy text.
						return LocalDate.parse(cleanDateStr, formatter).atStartOfDay();
					} catch (Exception e) {
						// Try next format
					}
				}

				// If the date string contains additional text, try to extract just the date
				// part
				if (cleanDateStr.contains(" ")) {
					// Handles text where a date is followed by more words after a space; only the
					// part before the first space is tried again.
					String datePart = cleanDateStr.split(" ")[0];
					for (DateTimeFormatter formatter : formatters) {
						try {
							return LocalDate.parse(datePart, formatter).atStartOfDay();
						} catch (Exception e) {
							// Try next format
						}
					}
				}

				// If all parsing fails, try to get file creation or modification date
				try {
					// Uses reportName as the file name, which matches the file on disk for rows
					// built by loadReports from the folder listing.
					Path filePath = Paths.get(AppPaths.REPORTS_DIR.toString(), reportName);
					if (Files.exists(filePath)) {
						return LocalDateTime.ofInstant(
								Files.getLastModifiedTime(filePath).toInstant(),
								ZoneId.systemDefault());
					}
				} catch (Exception e) {
					// Log and continue
					logger.debug("Could not get file modification time for fallback", e);
				}

			} catch (Exception e) {
				logger.warn("Failed to parse date: {}", dateStr, e);
			}
			// If all parsing fails, return current date
			return LocalDateTime.now();
		}
	}

	private static class ReportInfo {
		/**
		 * Package-private fields filled only by parseFileName and read directly by
		 * createReportItemFromFile.
		 */
		String clientName, dateStr, reportType;

		ReportInfo(String clientName, String dateStr, String reportType) {
			this.clientName = clientName;
			this.dateStr = dateStr;
			this.reportType = reportType;
		}
	}
}
