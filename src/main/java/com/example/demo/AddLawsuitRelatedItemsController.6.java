package com.example.demo;
import com.example.demo.model.Client;
import com.example.demo.model.Litigant;
import java.util.Optional;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitRelatedItemsController {
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);
    @FXML private Label clientNameDisplay; // Sidebar: client name
    @FXML private Label clientPhoneDisplay; // Sidebar: client phone
    @FXML private Label clientIdDisplay; // Sidebar: client ID number or commercial register
    @FXML private Label clientIdTypeDisplay; // Sidebar: ID type label

    @FXML private VBox litigantsCardsContainer; // Sidebar: container for multiple litigants cards

    @FXML private Label clientTypeDisplay; // Sidebar: show client type
    @FXML private Label clientEmailDisplay; // Sidebar: show client email
    @FXML private Label clientAddressDisplay; // Sidebar: show client address
    @FXML private HBox clientEmailRow; // Sidebar: email row container
    @FXML private HBox clientAddressRow; // Sidebar: address row container
    
    // Control Buttons
    @FXML private Button backButton;
    @FXML private Button saveButton;
    
    // Overlay
    @FXML private StackPane formOverlayContainer;
    
    
     private Client client;
     private ObservableList<Litigant> litigants= FXCollections.observableArrayList();

    private void showFormOverlay() {
        if (formOverlayContainer != null) {
            // Reset any size constraints that might prevent full screen
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);
            // -1 is the USE_COMPUTED_SIZE value, and together with the unbounded max sizes it lets
            // the parent stretch the overlay.
            formOverlayContainer.setPrefWidth(-1); // Computed width
            formOverlayContainer.setPrefHeight(-1); // Computed height
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

            // Add fade-in animation
            formOverlayContainer.setOpacity(0);
            Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 0)),
                new KeyFrame(Duration.millis(300), new KeyValue(formOverlayContainer.opacityProperty(), 1))
            );
            timeline.play();
        }
    }

    private void hideFormOverlay() {
        if (formOverlayContainer != null) {
            Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(200), new KeyValue(formOverlayContainer.opacityProperty(), 0))
            );
            // The finish handler runs only after the 200 ms fade, so any change it makes to the
            // overlay happens after it has become fully transparent.
            timeline.setOnFinished(e -> _lambda$hideFormOverlay$50(e));
            timeline.play();
        }
    }


    private void setupKeyboardShortcuts() {
        // Shortcuts are registered on the scene
        if (saveButton.getScene() != null) {
            saveButton.getScene().setOnKeyPressed(e -> _lambda$setupKeyboardShortcuts$51(e));
        }
    }

    private Button createCompactActionButton(String text, String color, String icon) {
        // Only the icon is drawn, with a fixed 24 px square size; the text is reachable only
        // through the tooltip.
        Button btn = new Button(icon);
        btn.setTooltip(new Tooltip(text));
        btn.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-text-fill: white; " +
            "-fx-font-size: 10px; " +
            "-fx-padding: 3 6; " +
            "-fx-background-radius: 12; " +
            "-fx-cursor: hand; " +
            "-fx-min-width: 24; " +
            "-fx-max-width: 24; " +
            "-fx-min-height: 24; " +
            "-fx-max-height: 24;",
            color
        ));
        
        // Add hover effect
        btn.setOnMouseEntered(e -> _lambda$createCompactActionButton$52(btn, e));
        
        btn.setOnMouseExited(e -> _lambda$createCompactActionButton$53(btn, e));
        
        return btn;
    }
    
    private Button createEnhancedActionButton(String text, String color, String icon) {
        Button btn = new Button(icon + " " + text);
        btn.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-text-fill: white; " +
            "-fx-font-size: 11px; " +
            "-fx-padding: 4 8; " +
            "-fx-background-radius: 15; " +
            "-fx-cursor: hand; " +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 3, 0, 0, 1);",
            color
        ));
        
        // Add hover effect
        btn.setOnMouseEntered(e -> _lambda$createEnhancedActionButton$54(btn, e));
        
        btn.setOnMouseExited(e -> _lambda$createEnhancedActionButton$55(btn, e));
        
        return btn;
    }
    
    private void showNotification(String message, String colorHex) {
        // Each call opens its own always-on-top window, so calls made in quick succession stack on
        // top of each other.
        Stage notificationStage = new Stage();
        notificationStage.initStyle(StageStyle.TRANSPARENT);
        notificationStage.setAlwaysOnTop(true);
        
        VBox notification = new VBox(10);
        notification.setAlignment(Pos.CENTER);
        notification.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-padding: 15 25; " +
            "-fx-background-radius: 25; " +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);",
            colorHex
        ));
        
        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        
        notification.getChildren().add(messageLabel);
        
        Scene scene = new Scene(notification);
        scene.setFill(Color.TRANSPARENT);
        notificationStage.setScene(scene);
        
        // Position notification
        if (saveButton.getScene() != null) {
            Window parentWindow = saveButton.getScene().getWindow();
            notificationStage.setX(parentWindow.getX() + parentWindow.getWidth() / 2 - 100);
            notificationStage.setY(parentWindow.getY() + 50);
        }
        
        notificationStage.show();
        
        // Fade out over 2 seconds after a 1 second pause
        FadeTransition fadeOut = new FadeTransition(Duration.seconds(2), notification);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> _lambda$showNotification$56(notificationStage, e));
        
        // The fade starts only when this pause ends, giving 1 s fully visible and then 2 s fading,
        // 3 s in all. The stage is then handled in the fade's finish handler.
        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        pause.setOnFinished(e -> _lambda$showNotification$57(fadeOut, e));
        pause.play();
    }
    
    private void showDeleteConfirmationDialog(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        // Style the dialog
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setStyle("-fx-background-color: white; -fx-font-family: 'Segoe UI';");
        
        // Customize buttons
        ButtonType deleteButton = new ButtonType("حذف", ButtonType.OK.getButtonData());
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonType.CANCEL.getButtonData());
        alert.getButtonTypes().setAll(deleteButton, cancelButton);
        
        // Blocks until the dialog closes, so this must be called on the FX thread and not from
        // inside an animation or layout pass.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }
    private void updateClientSidebar() {
        // Update client name
        if (clientNameDisplay != null) {
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }
        
        // Update client type
        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }
        
        // Update client phone
        if (clientPhoneDisplay != null) {
            if (client != null && client.getPhone() != null) {
                // A null phone shows "-", but an empty phone string is shown as-is, unlike email
                // and address, which are also checked for blank text.
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }
        
        // Update client ID/commercial register
        if (clientIdDisplay != null) {
            // The national ID wins over the commercial register when both are set.
            // clientIdTypeDisplay is not null-checked, so it must be injected whenever
            // clientIdDisplay is.
            if (client != null && client.getNationalId()!= null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");
            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }
        
        // Update client email
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // A blank or whitespace-only email collapses the whole row: setManaged(false) removes
            // it from layout, so no gap is left where it was.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }
        
        // Update client address
        if (clientAddressDisplay != null && clientAddressRow != null) {
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }
    
    private void addEmptyLitigantsCard() {
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 20; -fx-background-radius: 8; -fx-border-color: #dee2e6; -fx-border-width: 1; -fx-border-radius: 8;");
        
        Label emptyIcon = new Label("👥");
        emptyIcon.setStyle("-fx-font-size: 24px; -fx-opacity: 0.5;");
        
        Label emptyText = new Label("لا يوجد خصوم");
        emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        
        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        litigantsCardsContainer.getChildren().add(emptyCard);
    }
    
    private void updateLitigantsSidebar() {
        // Delegates to updateEnhancedLitigantsDisplay
        updateEnhancedLitigantsDisplay();
    }
    
    /**
     * The name is placed left of the badge in the header, which is aligned to the right, so the
     * badge ends up at the far right.
     */
    private VBox createEnhancedLitigantCard(Litigant litigant, int index) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 12; -fx-background-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");
        
        // Header with index and name
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        
        Label indexBadge = new Label(String.valueOf(index));
        indexBadge.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 12; -fx-font-size: 11px;");
        
        Label nameLabel = new Label(litigant.getName());
        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");
        
        header.getChildren().addAll(nameLabel, indexBadge);
        card.getChildren().add(header);
        
        // Add phone if available
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createDetailRow("📱", litigant.getPhone());
            card.getChildren().add(phoneRow);
        }
        
        // Add address if available
        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Addresses longer than 30 characters are cut to the first 30 plus "...", so a
            // 45-character address shows as 33 characters.
            HBox addressRow = createDetailRow("📍", litigant.getAddress().length() > 30 ? 
                litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }
        
        return card;
    }
    
    private void updateEnhancedLitigantsDisplay() {
        if (litigantsCardsContainer == null) return;
        
        // Clear existing content, keeping only the section header row
        litigantsCardsContainer.getChildren().removeIf(node ->
            !(node instanceof HBox) || !((HBox) node).getChildren().stream()
                .anyMatch(child -> child instanceof Label && ((Label) child).getText().equals("الخصوم")));
        
        // Add litigant cards
        if (litigants != null && !litigants.isEmpty()) {
            // Cards are rebuilt on every call, and each one gets a new fade-in.
            for (int i = 0; i < litigants.size(); i++) {
                Litigant litigant = litigants.get(i);
                // The badge number is 1-based, so the first litigant shows "1".
                VBox litigantCard = createEnhancedLitigantCard(litigant, i + 1);
                
                // Add fade-in animation
                FadeTransition fadeIn = new FadeTransition(Duration.millis(300), litigantCard);
                fadeIn.setFromValue(0.0);
                fadeIn.setToValue(1.0);
                fadeIn.play();
                
                litigantsCardsContainer.getChildren().add(litigantCard);
            }
        } else {
            // An empty or null list still gets a visible card, so the section is never left blank
            // below its header.
            addEmptyLitigantsCard();
        }
    }
    
    /**
     * A null litigant, or any exception while building the card, produces the same "-" placeholder
     * card, so callers always get a card back.
     */
    private VBox createLitigantCard(Litigant litigant) {
        if (litigant == null) {
            return createPlaceholderCard();
        }
        
        VBox litigantCard = new VBox(8);
        litigantCard.getStyleClass().add("litigant-card");
        
        try {
            // Litigant name
            String name = litigant.getName();
            // A blank or whitespace-only name shows "-".
            Label litigantName = new Label((name != null && !name.trim().isEmpty()) ? name : "-");
            litigantName.getStyleClass().add("info-value");
            
            // Litigant caption
            Label litigantLabel = new Label("الخصم");
            litigantLabel.getStyleClass().add("info-label");
            
            litigantCard.getChildren().addAll(litigantName, litigantLabel);
            
            // Add additional litigant details if available
            String phone = litigant.getPhone();
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                litigantCard.getChildren().add(phoneLabel);
            }
            
        } catch (Exception e) {
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderCard();
        }
        
        return litigantCard;
    }
    
    private VBox createPlaceholderCard() {
        VBox placeholderCard = new VBox(8);
        placeholderCard.getStyleClass().add("info-card-sidebar");
        Label placeholderName = new Label("-");
        placeholderName.getStyleClass().add("info-value");
        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");
        placeholderCard.getChildren().addAll(placeholderName, placeholderLabel);
        return placeholderCard;
    }
    
    /**
     * Show enhanced error dialog for save failures
     */
    private void showSaveErrorDialog(String title, String headerMessage, String contentMessage) {
        // Queued with runLater so it is safe to call from a worker thread. The dialog is built and
        // shown later on the FX thread, and this method returns at once.
        javafx.application.Platform.runLater(() -> {
            try {
                // Create enhanced error dialog
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(headerMessage);
                
                // Enhanced content message with better formatting
                String formattedContent = contentMessage != null ? contentMessage : "";
                // The blank-line separator is added only when there is real content, so a null or
                // empty message starts straight with the suggested steps.
                if (contentMessage != null && !contentMessage.isEmpty()) {
                    formattedContent += "\n\n";
                }
                formattedContent += "الإجراءات المقترحة:\n" +
                    "• تحقق من صحة البيانات المدخلة.\n" +
                    "• تأكد من اتصال قاعدة البيانات.\n" +
                    "• إذا استمر الخطأ، تواصل مع الدعم الفني.";
                
                alert.setContentText(formattedContent);
                
                // Make dialog larger for better readability
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);
                
                // Enhanced styling for better visibility
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #fff5f5; " + // Light red background
                    "-fx-border-color: #dc3545; " +     // Red border
                    "-fx-border-width: 3px; " +
                    "-fx-border-radius: 10px; " +
                    "-fx-background-radius: 10px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );
                
                // Style header with better colors
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #dc3545; " +
                        "-fx-padding: 10px;"
                    );
                }
                
                // Error icon
                Label errorLabel = new Label("❌");
                errorLabel.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(errorLabel);
                
                // Enhanced OK button styling with better colors
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                    "-fx-background-color: #dc3545; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 10px 20px; " +
                    "-fx-border-radius: 6px; " +
                    "-fx-background-radius: 6px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );
                
                // Set modality and show
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.showAndWait();
                
            } catch (Exception e) {
                logger.error("Error showing save error dialog", e);
                // Fallback to simple alert
                Alert fallbackAlert = new Alert(Alert.AlertType.ERROR, contentMessage);
                fallbackAlert.setTitle(title);
                fallbackAlert.setHeaderText(headerMessage);
                fallbackAlert.showAndWait();
            }
        });
    }
    
    /**
     * Show enhanced success dialog that disappears quickly
     */
    private void showSaveSuccessDialog(String title, String message) {
        // Runs later on the FX thread. A failure here falls back to a blocking confirmation and
        // then still navigates away, so a successful save always leaves the screen.
        javafx.application.Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                
                // Set enhanced dialog properties
                alert.getDialogPane().setPrefWidth(400);
                alert.initOwner(currentStage);
                // Non-modal and shown with show() rather than showAndWait(), so the caller is not
                // blocked while the dialog waits to be closed by the timeline.
                alert.initModality(Modality.NONE);
                
                // Style for better appearance
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #f8fff9; " + // Light green background
                    "-fx-border-color: #28a745; " +     // Green border
                    "-fx-border-width: 2px; " +
                    "-fx-border-radius: 12px; " +
                    "-fx-background-radius: 12px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                );
                
                // Style header with green color for success
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #28a745; " + // Green text for success
                        "-fx-padding: 15px;"
                    );
                }
                
                // Add success icon with green color
                Label successLabel = new Label("✅");
                successLabel.setStyle(
                    "-fx-font-size: 48px; " +
                    "-fx-text-fill: #28a745; " +
                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);"
                );
                alert.setGraphic(successLabel);

                // Hide the OK button for automatic closing
                dialogPane.lookupButton(ButtonType.OK).setVisible(false);
                
                alert.show();
                
                // Follow-up handler after 2.5 seconds
                Timeline timeline = new Timeline(
                    new KeyFrame(Duration.seconds(2.5), e -> _lambda$showSaveSuccessDialog$62(dialogPane, alert, e))
                );
                timeline.play();
                
            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                showConfirmation("نجاح", "تم حفظ الدعوى بنجاح.");
                navigateToPreviousScreen();
            }
        });
    }
    
    private void showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
    
}
