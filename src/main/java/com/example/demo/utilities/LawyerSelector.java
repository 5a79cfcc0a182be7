package com.example.demo.utilities;

import com.example.demo.AddLawyerFormController;
import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.model.Lawyer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مكوّن موحّد لاختيار المحامي وإضافة محامي جديد من أي نموذج.
 *
 * <p>يتألّف من:</p>
 * <ul>
 *   <li>{@link ComboBox} بقائمة المحامين النشطين — يحوي عنصراً فارغاً اختيارياً
 *       (تعريف {@code null} ويُمكن ضبطه عبر {@code includeNoneOption}).</li>
 *   <li>زر «➕» لفتح <code>add-lawyer-form.fxml</code> كنافذة منبثقة ثم إعادة تحميل
 *       القائمة واختيار المحامي المُضاف تلقائياً.</li>
 * </ul>
 *
 * <h3>الاستخدام</h3>
 * <pre>
 * LawyerSelector selector = new LawyerSelector();
 * HBox parent = ...; // موجود في الـ FXML أصلاً
 * parent.getChildren().add(selector.getNode());
 * selector.setOnLawyerSelected(l -&gt; System.out.println("Selected: " + l.getName()));
 *
 * // عند الحفظ:
 * Integer lawyerId = selector.getSelectedLawyerId();
 * </pre>
 */
public class LawyerSelector {

    private static final Logger logger = LoggerFactory.getLogger(LawyerSelector.class);

    private final HBox container;
    private final ComboBox<Lawyer> comboBox;
    private final ObservableList<Lawyer> lawyersList = FXCollections.observableArrayList();
    /** A lawyer chosen by id while the list was still loading. */
    private Integer pendingLawyerId;
    private final Button addNewButton;

    private Consumer<Lawyer> onLawyerSelected;
    private boolean includeNoneOption = true;

    /**
     * منشئ أساسي مع خيار «—» في أعلى القائمة وزر الإضافة.
     */
    public LawyerSelector() {
        // Defaults to showing the "—" none entry at the top and showing the add button.
        this(true, true);
    }

    /**
     * @param includeNoneOption إظهار خيار «— بدون —» في أعلى القائمة
     * @param showAddButton     إظهار زر «➕» لفتح نموذج المحامي الجديد
     */
    public LawyerSelector(boolean includeNoneOption, boolean showAddButton) {
        // Must be set before configureComboBox() and loadLawyers(), because the cell renderers and
        // the list loader both read this flag.
        this.includeNoneOption = includeNoneOption;

        // ─── الحاوية الأفقية ───
        container = new HBox(8);
        container.setAlignment(Pos.CENTER_RIGHT);

        // ─── الـ ComboBox ───
        comboBox = new ComboBox<>();
        // The combo box shares lawyersList directly, so clearing and refilling it in loadLawyers()
        // updates the shown items without calling setItems again.
        comboBox.setItems(lawyersList);
        comboBox.getStyleClass().add("lawyer-selector-combo");
        comboBox.setPrefWidth(280);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(comboBox, Priority.ALWAYS);
        configureComboBox();

        // ─── زر إضافة محامي جديد ───
        addNewButton = new Button("➕");
        addNewButton.getStyleClass().add("lawyer-selector-add-btn");
        addNewButton.setTooltip(new Tooltip("إضافة محامي جديد"));
        addNewButton.setStyle("-fx-cursor: hand;");
        addNewButton.setVisible(showAddButton);
        // Making the button unmanaged as well as invisible means a hidden button takes no space in
        // the HBox.
        addNewButton.setManaged(showAddButton);
        addNewButton.setOnAction(e -> openAddLawyerForm());

        container.getChildren().addAll(comboBox, addNewButton);

        // ─── تحميل القائمة ───
        loadLawyers();
    }

    // ============================================================
    // CONFIG
    // ============================================================

    private void configureComboBox() {
        // كيف تُعرض العنصر في القائمة المنسدلة
        comboBox.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Lawyer item, boolean empty) {
                super.updateItem(item, empty);
                // A null item is the "none" entry that loadLawyers() inserts. It shows "—" only
                // when that option is enabled.
                if (empty || item == null) {
                    setText(includeNoneOption ? "—" : "");
                } else {
                    setText(formatLawyer(item));
                }
            }
        });

        // كيف يُعرض العنصر المختار (مرئي للمستخدم حتى الإغلاق)
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Lawyer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    // With no none option, an empty selection shows a prompt instead of a dash.
                    setText(includeNoneOption ? "—" : "اختر محامياً...");
                } else {
                    setText(formatLawyer(item));
                }
            }
        });

        // تحويل موحّد بين الكائن ونصّه المعروض
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Lawyer l) {
                return l == null ? "" : formatLawyer(l);
            }
            @Override
            public Lawyer fromString(String s) {
                // The converter is only used for display. No typed text is ever turned back into a
                // Lawyer.
                return null; // القائمة ثابتة - لا نُحلّل النصوص
            }
        });

        // مستمع الاختيار
        comboBox.setOnAction(e -> {
            if (onLawyerSelected != null) {
                // The value is null when the "—" entry is chosen, so callbacks must accept null.
                onLawyerSelected.accept(comboBox.getValue());
            }
        });
    }

    private String formatLawyer(Lawyer l) {
        StringBuilder sb = new StringBuilder();
        // A missing name falls back to the id. For example, id 7 with a specialization of " Civil
        // " becomes "محامي #7 — Civil", and an inactive lawyer also gets " (موقوف)" appended.
        sb.append(l.getName() != null ? l.getName() : "محامي #" + l.getId());
        if (l.getSpecialization() != null && !l.getSpecialization().trim().isEmpty()) {
            sb.append(" — ").append(l.getSpecialization().trim());
        }
        if (!l.isActive()) {
            sb.append(" (موقوف)");
        }
        return sb.toString();
    }

    // ============================================================
    // DATA LOAD / REFRESH
    // ============================================================

    /** إعادة تحميل قائمة المحامين. */
    private void loadLawyers() {
        // The DAO call runs through BackgroundTask, not inline on the UI thread. Checked
        // exceptions are wrapped so the lambda can throw them, and they arrive in onError.
        BackgroundTask.of(() -> {
                    try {
                        return LawyerDAOImpl.getInstance().getActiveLawyers();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .named("تحميل المحامين النشطين")
                .onSuccess(raw -> {
                    // A null result from the DAO is treated as an empty list.
                    List<Lawyer> lawyers = raw == null ? new ArrayList<>() : raw;
                    lawyersList.clear();
                    if (includeNoneOption) {
                        // The null entry is added first so that the none option always sits at the
                        // top.
                        lawyersList.add(null);
                    }
                    lawyersList.addAll(lawyers);
                    // A lawyer chosen before the list arrived is selected now.
                    if (pendingLawyerId != null) selectLawyerById(pendingLawyerId);
                })
                .onError(e -> {
                    logger.error("Failed to load lawyers for selector", e);
                    // On failure the old entries are dropped, and only the optional none entry
                    // remains.
                    lawyersList.clear();
                    if (includeNoneOption) {
                        lawyersList.add(null);
                    }
                })
                .run();
    }

    // ============================================================
    // ADD NEW LAWYER
    // ============================================================

    /** يفتح نموذج المحامي الجديد كنافذة منبثقة فوق النافذة الحالية. */
    private void openAddLawyerForm() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawyer-form.fxml"));
            Parent root = loader.load();
            AddLawyerFormController controller = loader.getController();

            Scene scene = new Scene(root, 720, 600);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);

            Stage dialog = new Stage();
            dialog.setTitle("➕ إضافة محامي جديد");
            dialog.setScene(scene);
            // The dialog is application-modal, and showAndWait() blocks until it closes. That is
            // why controller.isSaved() can be read right after.
            dialog.initModality(Modality.APPLICATION_MODAL);
            // An owner is set only when the selector is already attached to a window. Otherwise
            // the dialog opens unowned.
            if (container.getScene() != null && container.getScene().getWindow() != null) {
                dialog.initOwner(container.getScene().getWindow());
            }
            dialog.setResizable(true);
            dialog.setMinWidth(720);
            dialog.setMinHeight(600);

            dialog.showAndWait();

            // إذا تم الحفظ → أعد التحميل واختر المحامي المُضاف
            if (controller.isSaved()) {
                Lawyer saved = controller.getSavedLawyer();
                loadLawyers();
                if (saved != null) {
                    // Selecting the new lawyer is queued with runLater rather than run directly
                    // after the reload call. selectLawyerById clears the selection if the id is
                    // not in the list at that moment.
                    Platform.runLater(() -> selectLawyerById(saved.getId()));
                }
            }
        } catch (Exception e) {
            logger.error("Error opening lawyer form from selector", e);
            showAlert("خطأ",
                    "فشل في فتح نموذج المحامي: " + e.getMessage());
        }
    }

    private void showAlert(String title, String content) {
        // The alert is wrapped in runLater, so showAlert can be called from any thread.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }

    // ============================================================
    // PUBLIC API
    // ============================================================

    /** عقدة الحاوية الجاهزة للدمج في أي تخطيط. */
    public Node getNode() {
        return container;
    }

    /** المحامي المختار (أو null إذا لم يتم اختيار). */
    public Lawyer getSelectedLawyer() {
        return comboBox.getValue();
    }

    /** معرّف المحامي المختار (أو null إن لم يتم اختيار). */
    public Integer getSelectedLawyerId() {
        Lawyer l = comboBox.getValue();
        return l != null ? l.getId() : null;
    }

    /** اختيار محامي برقمه. يبحث في القائمة المحمّلة. */
    public void selectLawyerById(Integer lawyerId) {
        // A null id clears the selection.
        if (lawyerId == null) {
            comboBox.setValue(null);
            pendingLawyerId = null;
            return;
        }
        for (Lawyer l : lawyersList) {
            // The null none entry is skipped. Ids are compared as int values.
            if (l != null && l.getId() == lawyerId) {
                comboBox.setValue(l);
                pendingLawyerId = null;
                return;
            }
        }
        // لم يُعثر عليه – مسح الاختيار
        comboBox.setValue(null);
        pendingLawyerId = lawyerId;
    }

    /**
     * اختيار محامي برقمه (مرادف لـ {@link #selectLawyerById(Integer)}).
     *
     * @deprecated الاسم القديم — استخدم {@link #selectLawyerById(Integer)} بدلاً منه.
     */
    @Deprecated
    public void setSelectedLawyerById(int lawyerId) {
        selectLawyerById(lawyerId);
    }

    /** اختيار محامي عبر الكائن نفسه (عند تحميل السجل للتعديل). */
    public void setSelectedLawyer(Lawyer lawyer) {
        comboBox.setValue(lawyer);
    }

    /** إيقاف/تفعيل الـ ComboBox والزر. */
    public void setDisable(boolean disable) {
        comboBox.setDisable(disable);
        addNewButton.setDisable(disable);
    }

    /** إعادة تحميل القائمة (مفيدة بعد إضافة محامي من خارج المكوّن). */
    public void refresh() {
        // The current value is captured before reloading so it can be reselected by id, because
        // the reload replaces the list's objects.
        Lawyer current = comboBox.getValue();
        if (current != null) {
            pendingLawyerId = current.getId();
        }
        loadLawyers();
    }

    /** الاستماع لحدث الاختيار. */
    public void setOnLawyerSelected(Consumer<Lawyer> callback) {
        this.onLawyerSelected = callback;
    }

    /** إرجاع الـ ComboBox الخام (للاستخدامات المتقدمة كالـ adjust styles). */
    public ComboBox<Lawyer> getComboBox() {
        return comboBox;
    }
}
