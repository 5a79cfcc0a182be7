/*
 * Backs the account statement window for one record, either a lawsuit or a company, chosen by the
 * UnifiedFeeSummary handed to setSummary. That call fills the header labels, loads the record's
 * transactions from LegalDAO into an observable list bound to the table, and shows the summary's
 * totals. The add and edit actions open modal FXML dialogs, and delete opens a confirmation; the
 * add and edit dialogs receive refreshData as their save callback, and a confirmed delete calls it
 * directly, so changes reload the rows and recompute the totals from them. The record kind decides
 * which DAO method and which model class each action uses, and the statement can also be exported
 * to PDF, invoiced or printed.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.Expense;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.UnifiedFeeSummary;
import com.example.demo.utilities.AccountStatementPDFGenerator;
import com.example.demo.utilities.ModalDialogHelper;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.UnifiedInvoiceGenerator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * متحكم كشف الحساب (Account Statement)
 * يدعم الشركات والقضايا
 */
public class AccountStatementController implements Initializable {

    // ===== FXML Components =====
    @FXML
    private Label recordNameLabel;
    @FXML
    private Label clientNameLabel;
    @FXML
    private Label clientSourceLabel;
    @FXML
    private Label dateLabel;

    /**
     * The table shows one row per fee item, expense or payment, and colActions may be missing from
     * the FXML.
     */
    @FXML
    private TableView<AccountTransaction> transactionsTable;
    @FXML
    private TableColumn<AccountTransaction, String> colDate;
    @FXML
    private TableColumn<AccountTransaction, String> colType;
    @FXML
    private TableColumn<AccountTransaction, String> colDescription;
    @FXML
    private TableColumn<AccountTransaction, String> colRequired;
    @FXML
    private TableColumn<AccountTransaction, String> colPaid;
    @FXML
    private TableColumn<AccountTransaction, String> colCurrentDue;
    @FXML
    private TableColumn<AccountTransaction, String> colCurrentBalance;
    @FXML
    private TableColumn<AccountTransaction, Void> colActions;

    /**
     * These totals are filled by updateSummary from the summary object, not read from the table
     * rows directly.
     */
    @FXML
    private Label totalFeesLabel;
    @FXML
    private Label totalExpensesLabel;
    @FXML
    private Label totalRequiredLabel;
    @FXML
    private Label totalPaidLabel;
    @FXML
    private Label dueLabel;
    @FXML
    private Label balanceLabel;

    // ===== Data =====
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Formats money with grouping and two decimals, so 1234.5 shows as 1,234.50 in the summary
     * labels.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.00");
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * The single list the table shows; loadTransactions replaces its contents instead of swapping
     * the list, so the binding made in initialize stays valid, and recalculateSummary sums over
     * it.
     */
    private final ObservableList<AccountTransaction> transactionsList = FXCollections.observableArrayList();
    /**
     * Set by setSummary and null until then, which is why most handlers return early when it is
     * missing.
     */
    private UnifiedFeeSummary summary;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Columns are configured before the items are attached.
        setupTableColumns();
        transactionsTable.setItems(transactionsList);

        // تطبيق تصميم من اليمين لليسار
        transactionsTable.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
    }

    /**
     * إعداد أعمدة الجدول
     */
    private void setupTableColumns() {
        // عمود التاريخ
        colDate.setCellValueFactory(cellData -> {
            // A row without a date shows a dash instead of failing in format.
            LocalDate date = cellData.getValue().getDate();
            return new SimpleStringProperty(date != null ? date.format(dateFormatter) : "-");
        });

        // عمود النوع - بالعربي
        colType.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTypeDisplay()));
        // Cells are reused as the table scrolls, so each update first strips the three type
        // classes; otherwise a recycled cell would keep the colour of the row it showed before.
        colType.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // إزالة جميع الـ classes القديمة
                getStyleClass().removeAll("transaction-type-fee", "transaction-type-expense", "transaction-type-payment");

                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // The switch matches the text from getTypeDisplay, so a style is added only
                    // when that text equals one of the three labels exactly; any other text gets
                    // no type class.
                    switch (item) {
                        case "بند أتعاب":
                            getStyleClass().add("transaction-type-fee");
                            break;
                        case "مصروف":
                            getStyleClass().add("transaction-type-expense");
                            break;
                        case "دفعة":
                            getStyleClass().add("transaction-type-payment");
                            break;
                        default:
                            setStyle("");
                            break;
                    }
                }
            }
        });

        // عمود البيان
        colDescription.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDescription()));

        // عمود المطلوب
        colRequired.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedRequired()));
        // Same reuse rule: the class is removed first and added back only for non-empty text, so
        // rows with no required amount stay unstyled.
        colRequired.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("transaction-required");
                setText(empty ? null : item);
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-required");
                }
            }
        });

        // عمود المدفوع
        colPaid.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedPaid()));
        colPaid.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("transaction-paid");
                setText(empty ? null : item);
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-paid");
                }
            }
        });

        // عمود المستحق الحالي
        colCurrentDue.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedCurrentDue()));
        // A filled row whose text is exactly "0.00", empty or null gets the muted class instead of
        // the due class.
        colCurrentDue.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("transaction-due", "transaction-muted");
                setText(empty ? null : item);
                if (!empty && item != null && !item.equals("0.00") && !item.isEmpty()) {
                    getStyleClass().add("transaction-due");
                } else if (!empty) {
                    getStyleClass().add("transaction-muted");
                }
            }
        });

        // عمود الرصيد الحالي
        colCurrentBalance.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedCurrentBalance()));
        // Mirrors the current-due column with the balance class, so a "0.00" balance appears
        // muted.
        colCurrentBalance.setCellFactory(column -> new TableCell<AccountTransaction, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("transaction-balance", "transaction-muted");
                setText(empty ? null : item);
                if (!empty && item != null && !item.equals("0.00") && !item.isEmpty()) {
                    getStyleClass().add("transaction-balance");
                } else if (!empty) {
                    getStyleClass().add("transaction-muted");
                }
            }
        });

        // عمود الإجراءات (تعديل وحذف) - يُتجاهل إذا لم يكن العنصر موجوداً في FXML
        setupActionsColumn();
    }

    /**
     * إعداد عمود الإجراءات - لا يفعل شيئاً إذا لم يكن العنصر موجوداً
     */
    private void setupActionsColumn() {
        // Without this check the cell factory call would throw on a null field whenever the FXML
        // omits the column.
        if (colActions == null) {
            return; // العنصر غير موجود في FXML، لا حاجة لإعداده
        }
        // Each cell builds its own pair of buttons once in the initializer block and reuses them
        // for whatever row it is later given.
        colActions.setCellFactory(column -> new TableCell<>() {
            private final Button editBtn = new Button("تعديل");
            private final Button deleteBtn = new Button("حذف");
            private final HBox container = new HBox(5);

            {
                editBtn.getStyleClass().add("btn-edit-transaction");
                deleteBtn.getStyleClass().add("btn-delete-transaction");
                container.setAlignment(Pos.CENTER);
                container.getChildren().addAll(editBtn, deleteBtn);

                editBtn.setOnAction(e -> {
                    // getIndex is read at click time, not when the cell was built, so after
                    // scrolling the button acts on the row the cell currently shows.
                    AccountTransaction item = getTableView().getItems().get(getIndex());
                    handleEditTransaction(item);
                });

                deleteBtn.setOnAction(e -> {
                    AccountTransaction item = getTableView().getItems().get(getIndex());
                    handleDeleteTransaction(item);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Buttons appear only on filled rows; the Void item carries nothing, and the row
                // is found through the index.
                setGraphic(empty ? null : container);
            }
        });
    }

    /**
     * تعيين الملخص
     */
    public void setSummary(UnifiedFeeSummary summary) {
        // Must be called after the FXML is loaded, since it writes to injected labels; it also
        // fixes which record every later action works on.
        this.summary = summary;

        // تعيين المعلومات الأساسية
        recordNameLabel.setText(summary.getRecordTypeDisplay() + ": " + summary.getName());
        clientNameLabel.setText("العميل: " + summary.getClientName());

        // تعيين مصدر العميل
        String sourceDisplay = summary.getClientSourceDisplay();
        clientSourceLabel.setText("مصدر الموكل: " + sourceDisplay);

        // The header date is today's date, not one taken from the data.
        dateLabel.setText("التاريخ: " + LocalDate.now().format(dateFormatter));

        // تحميل البيانات
        loadTransactions();
        // Here the totals are shown as the summary arrived; only refreshData recomputes them from
        // the loaded rows.
        updateSummary();
    }

    /**
     * تحديث شامل: إعادة تحميل العمليات وإعادة حساب الملخص
     * يُستخدم بعد إضافة/تعديل/حذف أي عملية
     */
    private void refreshData() {
        // Order matters: the list is reloaded before the sums are taken, or the totals would
        // reflect the rows from before the change.
        loadTransactions();
        recalculateSummary();
    }

    /**
     * إعادة حساب الملخص بناءً على البيانات الحالية (بدون إعادة تحميل من DB)
     */
    private void recalculateSummary() {
        if (summary == null) {
            return;
        }

        double totalFees = 0;
        double totalExpenses = 0;
        double totalPaid = 0;

        // Fee and expense rows count their required amount and payment rows their paid amount;
        // other types are ignored. For example, one fee of 1000, one expense of 200 and one
        // payment of 500 pass 1000, 200 and 500.
        for (AccountTransaction t : transactionsList) {
            if (t.getType() == AccountTransaction.TransactionType.FEE_ITEM) {
                totalFees += t.getRequiredAmount();
            } else if (t.getType() == AccountTransaction.TransactionType.EXPENSE) {
                totalExpenses += t.getRequiredAmount();
            } else if (t.getType() == AccountTransaction.TransactionType.PAYMENT) {
                totalPaid += t.getPaidAmount();
            }
        }

        // The summary derives its displayed figures from these three sums, and updateSummary then
        // copies them into the labels.
        summary.calculateTotals(totalFees, totalExpenses, totalPaid);
        updateSummary();
    }

    /**
     * تحميل جميع العمليات
     */
    private void loadTransactions() {
        try {
            // Any record type other than LAWSUIT is treated as a company.
            boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;
            List<AccountTransaction> transactions = legalDAO.getAccountTransactions(
                    summary.getRecordId(),
                    isLawsuit
            );
            // setAll replaces every row in one change, so the table updates once.
            transactionsList.setAll(transactions);
        } catch (SQLException e) {
            // On a database error the previous rows stay in the list and only an error dialog is
            // shown.
            showError("خطأ في تحميل البيانات", e.getMessage());
        }
    }

    /**
     * تحديث ملخص الأرقام
     */
    private void updateSummary() {
        totalFeesLabel.setText(numberFormat.format(summary.getTotalFees()));
        totalExpensesLabel.setText(numberFormat.format(summary.getTotalExpenses()));
        // The total-required label shows the summary's expected profit value, not a separate sum.
        totalRequiredLabel.setText(numberFormat.format(summary.getExpectedProfit()));
        totalPaidLabel.setText(numberFormat.format(summary.getTotalPaid()));
        dueLabel.setText(numberFormat.format(summary.getDue()));
        balanceLabel.setText(numberFormat.format(summary.getBalance()));
    }

    // ===== إجراءات الأزرار =====
    @FXML
    private void handleExportPDF() {
        try {
            AccountStatementPDFGenerator generator = new AccountStatementPDFGenerator();
            // The generator receives the rows currently in the table; a null path means no file
            // was produced, and then nothing is shown or opened.
            String filePath = generator.generateStatement(summary, transactionsList);

            if (filePath != null) {
                showInfo("تم إنشاء كشف الحساب", "تم حفظ الملف في:\n" + filePath);
                // The info alert blocks, so the file opens with the system's default application
                // only after it is dismissed.
                Desktop.getDesktop().open(new File(filePath));
            }
        } catch (Exception e) {
            showError("خطأ في إنشاء PDF", e.getMessage());
        }
    }

    @FXML
    private void handleAddFee() {
        if (summary == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
            Parent root = loader.load();
            AddUnifiedFeeItemController controller = loader.getController();
            controller.setSummary(summary);
            // Passing refreshData lets the dialog trigger a reload and recount after a save.
            controller.setOnSaveCallback(this::refreshData);
            Stage stage = new Stage();
            stage.setTitle("إضافة بند أتعاب");
            // Application modality plus showAndWait blocks this handler and input to other windows
            // until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // Right-to-left orientation and the current theme are applied to each new scene, as
            // for every dialog opened from this window.
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showError("خطأ في فتح نافذة إضافة الأتعاب", e.getMessage());
        }
    }

    @FXML
    private void handleAddExpense() {
        if (summary == null) {
            return;
        }
        try {
            // Same flow as the fee dialog, with the expense FXML and controller.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
            Parent root = loader.load();
            AddUnifiedExpenseController controller = loader.getController();
            controller.setSummary(summary);
            controller.setOnSaveCallback(this::refreshData);
            Stage stage = new Stage();
            stage.setTitle("إضافة مصروف");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showError("خطأ في فتح نافذة إضافة المصروف", e.getMessage());
        }
    }

    @FXML
    private void handleAddPayment() {
        if (summary == null) {
            return;
        }
        try {
            // Same flow again, with the payment FXML and controller.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
            Parent root = loader.load();
            AddUnifiedPaymentController controller = loader.getController();
            controller.setSummary(summary);
            controller.setOnSaveCallback(this::refreshData);
            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showError("خطأ في فتح نافذة تسجيل الدفعة", e.getMessage());
        }
    }

    @FXML
    private void handleTrustFund() {
        if (summary == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("trust-fund-dialog.fxml"));
            Parent root = loader.load();
            TrustFundDialogController controller = loader.getController();
            controller.setSummary(summary);
            // No save callback is registered here, so the statement is not reloaded after the
            // trust fund dialog closes.
            ModalDialogHelper.showModalAndWait(root, null, "أمانة المصروفات", 460, 440);
        } catch (IOException e) {
            showError("خطأ في فتح نافذة أمانة المصروفات", e.getMessage());
        }
    }

    private void handleEditTransaction(AccountTransaction item) {
        if (item == null || summary == null) {
            return;
        }

        try {
            // The add dialogs are reused for editing; setEditMode gets a model rebuilt from the
            // clicked row and carrying its id.
            boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;
            Parent root;
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);

            // Each branch loads its own FXML, builds the matching model and sets root; a row of
            // any other type returns before a stage is shown.
            if (item.getType() == AccountTransaction.TransactionType.FEE_ITEM) {
                // تعديل بند أتعاب
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
                root = loader.load();
                AddUnifiedFeeItemController controller = loader.getController();
                controller.setSummary(summary);

                // Lawsuit and company records need different model classes, tied to the record by
                // lawsuitId or companyId; the amount comes from the required column.
                if (isLawsuit) {
                    LawsuitFeeItem feeItem = new LawsuitFeeItem();
                    feeItem.setItemId(item.getId());
                    feeItem.setLawsuitId(summary.getRecordId());
                    feeItem.setClientId(summary.getClientId());
                    feeItem.setDescription(item.getDescription());
                    feeItem.setAmount(item.getRequiredAmount());
                    feeItem.setItemDate(item.getDate());
                    controller.setEditMode(feeItem);
                } else {
                    CompanyFeeItem feeItem = new CompanyFeeItem();
                    feeItem.setItemId(item.getId());
                    feeItem.setCompanyId(summary.getRecordId());
                    feeItem.setClientId(summary.getClientId());
                    feeItem.setDescription(item.getDescription());
                    feeItem.setAmount(item.getRequiredAmount());
                    feeItem.setItemDate(item.getDate());
                    controller.setEditMode(feeItem);
                }
                controller.setOnSaveCallback(this::refreshData);
                stage.setTitle("تعديل بند أتعاب");
            } else if (item.getType() == AccountTransaction.TransactionType.EXPENSE) {
                // تعديل مصروف
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
                root = loader.load();
                AddUnifiedExpenseController controller = loader.getController();
                controller.setSummary(summary);

                // The stored expense is read back so that its category and trust-fund link are kept.
                Expense expense = (isLawsuit ? legalDAO.getExpensesByLawsuitId(summary.getRecordId())
                        : legalDAO.getExpensesByCompanyId(summary.getRecordId())).stream()
                        .filter(e -> e.getExpenseId() == item.getId()).findFirst().orElseGet(Expense::new);
                // The row's values then overwrite the stored ones; when no stored expense has this
                // id, a blank Expense is filled from the row alone.
                expense.setExpenseId(item.getId());
                expense.setReferenceId(summary.getRecordId());
                expense.setType(isLawsuit ? Expense.ExpenseType.LAWSUIT : Expense.ExpenseType.COMPANY);
                expense.setDescription(item.getDescription());
                expense.setAmount(item.getRequiredAmount());
                expense.setExpenseDate(item.getDate());
                controller.setEditMode(expense);
                controller.setOnSaveCallback(this::refreshData);
                stage.setTitle("تعديل مصروف");
            } else if (item.getType() == AccountTransaction.TransactionType.PAYMENT) {
                // تعديل دفعة
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
                root = loader.load();
                AddUnifiedPaymentController controller = loader.getController();
                controller.setSummary(summary);

                // Payments take the paid amount, and the row's description becomes the payment
                // notes.
                if (isLawsuit) {
                    LawsuitPayment payment = new LawsuitPayment();
                    payment.setPaymentId(item.getId());
                    payment.setLawsuitId(summary.getRecordId());
                    payment.setAmount(item.getPaidAmount());
                    payment.setPaymentDate(item.getDate());
                    payment.setNotes(item.getDescription());
                    controller.setEditMode(payment);
                } else {
                    CompanyPayment payment = new CompanyPayment();
                    payment.setPaymentId(item.getId());
                    payment.setCompanyId(summary.getRecordId());
                    payment.setAmount(item.getPaidAmount());
                    payment.setPaymentDate(item.getDate());
                    payment.setNotes(item.getDescription());
                    controller.setEditMode(payment);
                }
                controller.setOnSaveCallback(this::refreshData);
                stage.setTitle("تعديل دفعة");
            } else {
                return;
            }

            // The shared scene setup runs only after a branch has assigned root.
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException | SQLException e) {
            // Both a failed FXML load and a failed expense lookup end here.
            showError("خطأ في فتح نافذة التعديل", e.getMessage());
        }
    }

    private void handleDeleteTransaction(AccountTransaction item) {
        if (item == null) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText(null);
        // The description is shown so the user can tell which row will be removed.
        alert.setContentText("هل أنت متأكد من حذف هذه الحركة؟\n(" + item.getDescription() + ")");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Only OK deletes; closing or cancelling the dialog leaves the data untouched.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    // As in editing, the record type picks the lawsuit or company delete method.
                    boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;

                    if (item.getType() == AccountTransaction.TransactionType.FEE_ITEM) {
                        if (isLawsuit) {
                            legalDAO.deleteLawsuitFeeItem(item.getId());
                        } else {
                            legalDAO.deleteCompanyFeeItem(item.getId());
                        }
                    } else if (item.getType() == AccountTransaction.TransactionType.EXPENSE) {
                        Expense.ExpenseType type = isLawsuit ? Expense.ExpenseType.LAWSUIT : Expense.ExpenseType.COMPANY;
                        // Expenses use one delete method that is told the expense type instead of
                        // having separate lawsuit and company methods.
                        legalDAO.deleteExpense(item.getId(), type);
                    } else if (item.getType() == AccountTransaction.TransactionType.PAYMENT) {
                        if (isLawsuit) {
                            legalDAO.deleteLawsuitPayment(item.getId());
                        } else {
                            legalDAO.deleteCompanyPayment(item.getId());
                        }
                    }

                    // Reached only when the delete call did not throw; on failure the list keeps
                    // the row and an error is shown.
                    refreshData();
                } catch (SQLException e) {
                    showError("خطأ في الحذف", e.getMessage());
                }
            }
        });
    }

    @FXML
    private void handlePrintInvoice() {
        if (summary == null) {
            return;
        }

        try {
            UnifiedInvoiceGenerator generator = new UnifiedInvoiceGenerator();
            // Unlike the PDF export, the invoice is built from the summary alone, not from the
            // table rows.
            String filePath = generator.generateInvoice(summary);

            if (filePath != null) {
                showInfo("تم إنشاء الفاتورة", "تم حفظ الفاتورة في:\n" + filePath);
                // Opens the file with the default application, as the PDF export does.
                Desktop.getDesktop().open(new File(filePath));
            }
        } catch (Exception e) {
            showError("خطأ في إنشاء الفاتورة", e.getMessage());
        }
    }

    @FXML
    private void handlePrint() {
        PrinterJob job = PrinterJob.createPrinterJob();
        // A null job means no printer is available; a cancelled print dialog also skips printing.
        if (job != null && job.showPrintDialog(transactionsTable.getScene().getWindow())) {
            VBox printContent = new VBox(10);
            // Adding the table to this box removes it from its current parent in the window, since
            // a JavaFX node can have only one parent; it is set back there once the page is printed.
            BorderPane statementPane = (BorderPane) transactionsTable.getParent();
            printContent.getChildren().addAll(
                    new Label("كشف حساب - " + summary.getName()),
                    new Label("العميل: " + summary.getClientName()),
                    new Label("التاريخ: " + LocalDate.now().format(dateFormatter)),
                    transactionsTable
            );

            // The table goes back to the centre right after printPage whatever the result, so the
            // window keeps its table either way.
            boolean success = job.printPage(printContent);
            statementPane.setCenter(transactionsTable);
            if (success) {
                // The job is ended, and success reported, only after the page printed.
                job.endJob();
                showInfo("تمت الطباعة", "تم إرسال المستند للطابعة");
            }
        }
    }

    @FXML
    private void handleClose() {
        // The window is reached through the table, so this closes whichever stage holds the
        // statement scene.
        Stage stage = (Stage) transactionsTable.getScene().getWindow();
        stage.close();
    }

    // ===== Helper Methods =====
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The theme is applied to the dialog pane's own scene so alerts match the other windows.
        ThemeManager.applyTheme(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    /**
     * Same as showError with an information icon; both block until dismissed.
     */
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(alert.getDialogPane().getScene());
        alert.showAndWait();
    }
}
