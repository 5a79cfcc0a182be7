package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CountryPhoneCodeMapper;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the logic for the clients list view.
 * This includes displaying a searchable list of clients, showing details for a selected client,
 * and providing actions to edit, delete, or communicate with the client.
 */
public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML
    private BorderPane rootPane;
    @FXML
    private ListView<Client> clientListView;
    @FXML
    private VBox clientDetailsPane;


    private final ObservableList<Client> displayedClients = FXCollections.observableArrayList();

    private Client selectedClient;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();

    private List<Lawsuit> selectedClientCases = new ArrayList<>();
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();


    private void loadScene(String fxmlFileName, String stageTitle) throws IOException {
        String resourcePath = "/com/example/demo/" + fxmlFileName;
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resourcePath));
        Parent root = loader.load();
        // Replaces the scene in the current window instead of opening a new stage.
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.setScene(new Scene(root));
        stage.setTitle(stageTitle);
        stage.show();
    }

    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // Dialog text is laid out right to left to match the Arabic messages.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Ensure alert is modal to the main window for better usability
        try {
            // Each link in the owner chain is checked because the controller may show an alert
            // before its root is attached to a window. Without an owner, the alert falls back to
            // blocking the whole application.
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                // Fallback to application modality if owner cannot be determined
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            // In case of any issue getting the window, set a safe modality
            logger.error("Could not set owner/modality for alert: " + e.getMessage());
            // Reached only if setting the owner or modality threw; the alert is still shown, as
            // application-modal.
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, "خطأ", content);
    }
    private void showWarningAlert(String title, String content) {
        showAlert(Alert.AlertType.WARNING, title, "تنبيه", content);
    }
    private void showSuccessAlert(String title, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, "نجاح", content);
    }

    private Image loadImageForIcon(String path, int size) {
        // The cache key joins path and size, so the same icon at two sizes is cached as two
        // separate images.
        String cacheKey = path + "@" + size;
        WeakReference<Image> cachedRef = imageCache.get(cacheKey);
        if (cachedRef != null) {
            // Entries are weak references, so an image can be collected once nothing else holds
            // it; a cleared entry is reloaded from the resource below.
            Image cached = cachedRef.get();
            if (cached != null) {
                return cached;
            }
        }
        try (InputStream stream = getClass().getResourceAsStream(path)) {
            // A missing resource yields null rather than an exception, so callers must handle a
            // null image.
            if (stream == null) {
                logger.error("Icon not found: " + path);
                return null;
            }
            // Decodes directly at the requested size, keeping the aspect ratio and using smooth
            // filtering, so the full-size image is never kept.
            Image image = new Image(stream, size, size, true, true);
            this.imageCache.put(cacheKey, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    private int getFirstVisibleIndex() {
        try {
            // Reads the visible range through the list's internal VirtualFlow by reflection. Any
            // lookup or reflection failure falls back to index 0 instead of propagating.
            javafx.scene.Node virtualFlow = clientListView.lookup(".virtual-flow");
            if (virtualFlow == null) return 0;

            var method = virtualFlow.getClass().getMethod("getFirstVisibleCell");
            method.setAccessible(true);
            Object cell = method.invoke(virtualFlow);

            if (cell == null) return 0;

            var indexMethod = cell.getClass().getMethod("getIndex");
            indexMethod.setAccessible(true);
            return (int) indexMethod.invoke(cell);

        } catch (Exception e) {
            return 0;
        }
    }

    private int getLastVisibleIndex() {
        try {
            var virtualFlow = clientListView.lookup(".virtual-flow");
            if (virtualFlow != null) {
                var method = virtualFlow.getClass().getMethod("getLastVisibleCell");
                method.setAccessible(true);
                Object cell = method.invoke(virtualFlow);

                if (cell != null) {
                    var indexMethod = cell.getClass().getMethod("getIndex");
                    indexMethod.setAccessible(true);
                    return (int)indexMethod.invoke(cell);
                }
            }
        } catch (Exception e) {
            // Do nothing, fallback
        }
        // Fallback when the flow or cell cannot be read: assumes about the first 21 rows are
        // visible. On an empty list this returns -1.
        return Math.min(displayedClients.size() - 1, 20);
    }


    @FXML
    private void handleUpdateClient() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لتعديل بياناته.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-client-form.fxml"));
            Parent editViewRoot = loader.load();
            EditClientController controller = loader.getController();

            controller.setClientToEdit(selectedClient);

            controller.setCallback(new EditClientController.ClientEditCallback() {
                @Override
                public void onClientSaved(Client updatedClient) {
                    try {
                        // Runs on whatever thread the edit controller calls back on. UI work is
                        // therefore posted through Platform.runLater, and the client is updated
                        // before its attachments are saved.
                        legalDAO.updateClient(updatedClient);
                        controller.saveAttachments(updatedClient);
                        Platform.runLater(() -> {
                            showSuccessAlert("تم التحديث", "تم تحديث بيانات الموكل بنجاح.");
                            hideFormOverlay();
                            // The list is rebuilt before reselecting, so the select and scroll
                            // calls act on the refreshed items.
                            filterAndDisplayClients(); // نعيد تحميل القائمة
                            clientListView.getSelectionModel().select(updatedClient);
                            clientListView.scrollTo(updatedClient);
                        });
                    } catch (SQLException e) {
                        // Only SQL failures are reported here; the overlay stays open so the user
                        // can retry.
                        Platform.runLater(() -> showErrorAlert("خطأ في التحديث", "فشل حفظ التعديلات: " + e.getMessage()));
                    }
                }

                @Override
                public void onCancel() {
                    Platform.runLater(() -> hideFormOverlay());
                }
            });
            showFormInOverlay((VBox) editViewRoot);

        } catch (IOException e) {
            logger.error("Failed to load the edit client view.", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تعديل الموكل: " + e.getMessage());
        }
    }

    private void navigateToClientListView(Stage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/clients-listview.fxml"));
            Parent clientListRoot = loader.load();
            stage.setScene(new Scene(clientListRoot));
            stage.setTitle("قائمة الموكلين");
        } catch (IOException e) {
            logger.error("Failed to navigate back to client list view.", e);
            showErrorAlert("خطأ في التنقل", "فشل في العودة إلى قائمة الموكلين.");
        }
    }


    @FXML
    private void handleDeleteClient() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل الذي ترغب في حذفه.");
            return;
        }
        String msg = String.format(
                "هل أنت متأكد أنك تريد حذف الموكل '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.",
                selectedClient.getName()
        );
        Optional<ButtonType> result = showConfirmationAlert("تأكيد الحذف", msg);

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Captured into a final local because selectedClient may change while the background
            // delete is running.
            final Client clientToRemove = selectedClient;
            // The delete runs on the background pool so the database call does not block the FX
            // thread. Removal from the list and the success alert happen only after the delete
            // returns.
            CompletableFuture.runAsync(() -> {
                try {
                    legalDAO.deleteClient(clientToRemove.getId());
                    Platform.runLater(() -> {
                        clearClientDetailsView();
                        // Removal relies on Client equality, so this must be the same instance or
                        // an equal one to the item in the list.
                        displayedClients.remove(clientToRemove);
                        showSuccessAlert("تم الحذف", "تم حذف الموكل بنجاح.");
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> showErrorAlert("فشل الحذف", "حدث خطأ أثناء حذف الموكل: " + e.getMessage()));
                }
            }, backgroundExecutor);
        }
    }

    private Optional<ButtonType> showConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Ensure alert is modal to the main window for better usability
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                // Fallback to application modality if owner cannot be determined
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            // In case of any issue getting the window, set a safe modality
            logger.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        // An empty Optional means the dialog was closed without a button; callers then treat this
        // the same as a cancel.
        return alert.showAndWait();
    }

    @FXML
    private void handleCraftDocument() {
        if (selectedClient == null) {
            showWarningAlert("تحذير", "لم يتم تحديد موكل. الرجاء اختيار موكل أولاً لصياغة مستند.");
            return;
        }
        Lawsuit lawsuit = null;
        // Only the first case in the loaded list is passed on. With no cases, the document dialog
        // receives a null lawsuit.
        if (selectedClientCases != null && !selectedClientCases.isEmpty()) {
            lawsuit = selectedClientCases.get(0);
        }
        DocumentGeneratorDialogController.showDialog(
                (Stage) clientDetailsPane.getScene().getWindow(),
                lawsuit,
                selectedClient,
                null
        );
    }

    @FXML
    private void handleOpenWhatsApp() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        String phoneNumber = selectedClient.getPhone();
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            // Country code comes from the app settings
            String selectedCountry = AppSettings.getSelectedCountry();
            String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);

            // Strips everything except digits and plus signs, so spaces, dashes and brackets
            // vanish; for example "+20 (10) 123-4567" becomes "+20101234567".
            String formattedNumber = phoneNumber.replaceAll("[^\\d+]", "");
            // A "00" international prefix is dropped rather than replaced, so "00201012345678"
            // becomes "201012345678", which already carries its own country code.
            if (formattedNumber.startsWith("00")) {
                formattedNumber = formattedNumber.substring(2);
            } else if (formattedNumber.startsWith("+")) {
                formattedNumber = formattedNumber.substring(1);
            } else if (formattedNumber.startsWith("0")) {
                formattedNumber = countryCode + formattedNumber.substring(1);
            } else if (!formattedNumber.startsWith(countryCode)) {
                // Only bare local numbers of 9 to 11 digits get the code prepended. Other lengths
                // trigger a warning, but the number is still checked by the length test below and
                // may still be opened.
                if (formattedNumber.length() >= 9 && formattedNumber.length() <= 11) {
                    formattedNumber = countryCode + formattedNumber;
                } else {
                    showWarningAlert("تنسيق رقم الهاتف؟", "تنسيق رقم الهاتف غير مؤكد (" + phoneNumber + "). حاول استخدام التنسيق الدولي مثل +" + countryCode + "xxxxxxxxx.");
                }
            }

            // The final number must be 10 to 15 digits long. The upper bound matches the E.164
            // maximum; anything outside this range is reported to the user and never opened.
            if (formattedNumber.length() >= 10 && formattedNumber.length() <= 15) {
                String message = "";
                try {
                    // The message is empty, so the chat opens with no prefilled text; encoding
                    // keeps the query valid if text is added later.
                    String encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.toString());
                    String whatsappUrl = "https://wa.me/" + formattedNumber + "?text=" + encodedMessage;
                    logger.info("Opening WhatsApp URL: " + whatsappUrl + " (Country: " + selectedCountry + ", Code: " + countryCode + ")");
                    Desktop.getDesktop().browse(new URI(whatsappUrl));
                } catch (IOException | URISyntaxException e) {
                    showErrorAlert("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
                } catch (UnsupportedOperationException e) {
                    showErrorAlert("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
                } catch (SecurityException e) {
                    showErrorAlert("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
                }
            } else {
                showWarningAlert("رقم هاتف غير صالح", "رقم الهاتف (" + phoneNumber + ") يبدو غير صالح بعد التنسيق: " + formattedNumber);
            }
        } else {
            showWarningAlert("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الموكل.");
        }
    }


}
