/*
 * Drives a form dialog that creates or edits one CalendarEvent, then saves or deletes it through
 * CalendarDAO. initialize sets up the type, priority and notification controls and wires the
 * buttons. It also starts loading lawsuits and clients into their combos. The caller then supplies
 * the CalendarController with setCalendarController, and optionally a date or an event to edit.
 * Saving runs validateForm, copies the form into the event with populateEventFromForm and hands
 * the DAO call to BackgroundTask, whose success callback refreshes the calendar and closes the
 * window. The editingEvent and isEditMode fields are shared by the form, the lookup callback and
 * the save and delete paths.
 */
package com.example.demo;

import com.example.demo.dao.CalendarDAO;
import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.HijriDatePicker;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog Controller for Adding/Editing Calendar Events
 * Handles form input and validation
 */
public class AddEventDialogController implements Initializable {
    
    private static final Logger logger = LoggerFactory.getLogger(AddEventDialogController.class);
    
    // Root container
    @FXML private VBox rootPane;
    @FXML private Label dialogTitle;
    
    // Basic Information Section
    @FXML private TextField titleField;
    @FXML private TextArea descriptionField;
    /**
     * Holds the event date; initialize sets it to today, and setSelectedDate or
     * populateFormWithEvent may replace it afterwards.
     */
    @FXML private HijriDatePicker eventDatePicker;
    @FXML private TextField eventTimeField;
    /**
     * Filled with every EventType constant and shown through each constant's Arabic name;
     * validateForm rejects a null value here and in priorityCombo.
     */
    @FXML private ComboBox<CalendarEvent.EventType> eventTypeCombo;
    @FXML private ComboBox<CalendarEvent.EventPriority> priorityCombo;
    
    // Location Section  
    @FXML private TextField locationField;
    
    // Related Items Section
    @FXML private ComboBox<Lawsuit> lawsuitCombo;
    /**
     * Both related-item combos start with a null entry that stands for no selection, followed by
     * the loaded records; populateEventFromForm stores that null as id 0.
     */
    @FXML private ComboBox<Client> clientCombo;
    
    // Notification Section
    @FXML private CheckBox notificationEnabledCheck;
    /**
     * Limited to 5 through 1440 minutes in steps of 5, default 60; it is disabled whenever
     * notificationEnabledCheck is cleared.
     */
    @FXML private Spinner<Integer> notificationMinutesSpinner;
    /**
     * This container may be absent from the FXML, so setupEventHandlers binds it only when it is
     * non-null.
     */
    @FXML private HBox notificationTimeContainer;
    
    // Additional Information Section
    @FXML private TextArea notesField;
    
    // Status Section (Edit Mode Only)
    @FXML private VBox statusSection;
    /**
     * Read only in edit mode; for a new event populateEventFromForm leaves the completed flag
     * untouched.
     */
    @FXML private CheckBox completedCheck;
    
    // Action Buttons
    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    /**
     * Shown only after setEventForEditing; handleDelete also returns early outside edit mode.
     */
    @FXML private Button deleteButton;
    
    // Dependencies
    private CalendarController calendarController;
    /**
     * Taken from the calendar controller in setCalendarController, so saving and deleting need
     * that call first; legalDAO is instead created in initialize.
     */
    private CalendarDAO calendarDAO;
    private LegalDAO legalDAO;
    
    // Dialog State
    private CalendarEvent editingEvent;
    /**
     * Set by setEventForEditing; it chooses update over insert in handleSave, enables delete, and
     * makes populateEventFromForm copy the completed flag.
     */
    private boolean isEditMode = false;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // These setup steps run when the FXML is loaded, before any setter from the caller, so the
        // defaults set here (today's date, OTHER type, MEDIUM priority, notifications on) are what
        // a new event starts with.
        logger.info("[AddEventDialogController] Initializing add event dialog...");
        
        // Initialize services
        this.legalDAO = new LegalDAOImpl();
        
        // Setup form controls
        setupEventTypes();
        setupPriorities();
        setupNotificationSpinner();
        setupEventHandlers();
        
        // Load combo data
        loadLawsuitsAndClients();
        
        // Set default date to today
        eventDatePicker.setValue(LocalDate.now());
        
        // Set default notification settings
        notificationEnabledCheck.setSelected(true);
        
        logger.info("[AddEventDialogController] Add event dialog initialized successfully.");
    }
    
    /**
     * Setup event type dropdown with Arabic labels
     */
    private void setupEventTypes() {
        // The combo items are the enum constants themselves, so the selected value is the constant
        // and only the displayed text is the Arabic name.
        eventTypeCombo.getItems().addAll(CalendarEvent.EventType.values());
        
        // Custom cell factory for Arabic display
        eventTypeCombo.setCellFactory(listView -> new ListCell<CalendarEvent.EventType>() {
            @Override
            protected void updateItem(CalendarEvent.EventType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getArabicName());
                }
            }
        });
        
        // The button cell renders the closed combo's current value; without it the closed combo
        // would show the constant's default text rather than the Arabic name.
        eventTypeCombo.setButtonCell(new ListCell<CalendarEvent.EventType>() {
            @Override
            protected void updateItem(CalendarEvent.EventType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getArabicName());
                }
            }
        });
        
        // Set default value
        eventTypeCombo.setValue(CalendarEvent.EventType.OTHER);
    }
    
    /**
     * Setup priority dropdown with Arabic labels
     */
    private void setupPriorities() {
        // Same pattern as setupEventTypes: the constants are the values, getArabicName supplies
        // only the text, and both the list cells and the button cell are customised.
        priorityCombo.getItems().addAll(CalendarEvent.EventPriority.values());
        
        // Custom cell factory for Arabic display
        priorityCombo.setCellFactory(listView -> new ListCell<CalendarEvent.EventPriority>() {
            @Override
            protected void updateItem(CalendarEvent.EventPriority item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getArabicName());
                }
            }
        });
        
        priorityCombo.setButtonCell(new ListCell<CalendarEvent.EventPriority>() {
            @Override
            protected void updateItem(CalendarEvent.EventPriority item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getArabicName());
                }
            }
        });
        
        // Set default value
        priorityCombo.setValue(CalendarEvent.EventPriority.MEDIUM);
    }
    
    /**
     * Setup notification minutes spinner
     */
    private void setupNotificationSpinner() {
        // Arguments are min 5, max 1440, initial 60 and step 5, so one press of the up arrow from
        // 60 gives 65, and the upper bound equals a full day of minutes.
        SpinnerValueFactory<Integer> valueFactory = 
            new SpinnerValueFactory.IntegerSpinnerValueFactory(5, 1440, 60, 5);
        notificationMinutesSpinner.setValueFactory(valueFactory);
        // Editable lets the user type a number directly rather than only stepping with the arrows.
        notificationMinutesSpinner.setEditable(true);
    }
    
    /**
     * Setup event handlers for UI interactions
     */
    private void setupEventHandlers() {
        // Save button
        saveButton.setOnAction(e -> handleSave());
        
        // Cancel button
        cancelButton.setOnAction(e -> handleCancel());
        
        // Delete button
        deleteButton.setOnAction(e -> handleDelete());
        
        // Notification enabled checkbox
        notificationEnabledCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Fires only when the selection changes; if the box starts unchecked, initialize's
            // later setSelected(true) triggers it once and leaves the spinner enabled.
            notificationMinutesSpinner.setDisable(!newVal);
        });
        
        // Bind notification container visibility to checkbox
        if (notificationTimeContainer != null) {
            // Binding both visible and managed hides the row and removes its space from the layout
            // when notifications are off; because these properties are bound, calling setVisible
            // or setManaged on the container later would throw.
            notificationTimeContainer.visibleProperty().bind(notificationEnabledCheck.selectedProperty());
            notificationTimeContainer.managedProperty().bind(notificationEnabledCheck.selectedProperty());
        }
    }
    
    /**
     * Load lawsuits and clients for related items dropdowns
     */
    private void loadLawsuitsAndClients() {
        // The supplier fetches all lawsuits and all clients together and wraps them in a ComboData
        // record, so one task feeds both combos and onSuccess sees both lists at once.
        BackgroundTask.of(() -> {
            try {
                return new ComboData(
                    legalDAO.getAllLawsuits(),
                    legalDAO.getAllClients()
                );
            } catch (SQLException e) {
                // Wrapped as a RuntimeException; the onError handler below only logs the message,
                // so on failure the combo items stay empty and populateEventFromForm keeps the
                // event's existing ids.
                throw new RuntimeException(e);
            }
        })
        .named("تحميل قوائم القضايا والموكلين")
        .onSuccess(data -> {
            // Setup lawsuit combo
            lawsuitCombo.getItems().clear();
            // The leading null is the none choice; because it is always added, the items list is
            // non-empty after a successful load, which populateEventFromForm uses to tell a loaded
            // list from an unloaded one.
            lawsuitCombo.getItems().add(null); // Allow none selection
            lawsuitCombo.getItems().addAll(data.lawsuits());
            lawsuitCombo.setCellFactory(listView -> new ListCell<Lawsuit>() {
                @Override
                protected void updateItem(Lawsuit item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                    // The null entry is the none choice and gets the placeholder text; the else
                    // branch is reached only for real lawsuit records.
                    setText(item == null ? "بدون قضية" : null);
                    } else {
                        // A missing case number or subject falls back to placeholder text, so a
                        // lawsuit with case number 12 and no subject still shows a two-part label.
                        setText(String.format("قضية رقم %s - %s", 
                            item.getCaseNumber() != null ? item.getCaseNumber() : "غير محدد",
                            item.getCaseSubject() != null ? item.getCaseSubject() : "بدون موضوع"));
                    }
                }
            });
            lawsuitCombo.setButtonCell(new ListCell<Lawsuit>() {
                @Override
                protected void updateItem(Lawsuit item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                    // When the combo value is null the button cell receives a null item, and the
                    // ternary shows the none placeholder instead of a blank box.
                    setText(item == null ? "بدون قضية" : null);
                    } else {
                        setText(String.format("قضية رقم %s - %s", 
                            item.getCaseNumber() != null ? item.getCaseNumber() : "غير محدد",
                            item.getCaseSubject() != null ? item.getCaseSubject() : "بدون موضوع"));
                    }
                }
            });
            
            // Setup client combo
            clientCombo.getItems().clear();
            clientCombo.getItems().add(null); // Allow none selection
            clientCombo.getItems().addAll(data.clients());
            clientCombo.setCellFactory(listView -> new ListCell<Client>() {
                @Override
                protected void updateItem(Client item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                    setText(item == null ? "بدون موكل" : null);
                    } else {
                        // The phone is appended only when present: a client with a phone shows
                        // name, dash and phone, and one without shows just the name.
                        setText(item.getName() + (item.getPhone() != null ? 
                            " - " + item.getPhone() : ""));
                    }
                }
            });
            clientCombo.setButtonCell(new ListCell<Client>() {
                @Override
                protected void updateItem(Client item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                    setText(item == null ? "بدون موكل" : null);
                    } else {
                        setText(item.getName() + (item.getPhone() != null ? 
                            " - " + item.getPhone() : ""));
                    }
                }
            });

            // Related items of an edited event (the form was filled before the lists arrived)
            if (editingEvent != null && editingEvent.getLawsuitId() > 0) {
                // Find and select the lawsuit by ID
                lawsuitCombo.getItems().stream()
                    .filter(lawsuit -> lawsuit != null && lawsuit.getId() == editingEvent.getLawsuitId())
                    .findFirst()
                    .ifPresent(lawsuitCombo::setValue);
            }
            // As with the lawsuit above, an id of 0 or less means no related item, matching the 0
            // that populateEventFromForm stores for the none choice; the lookup runs only if
            // editingEvent was set when the lists arrived, and an id with no matching record
            // leaves the combo unchanged.
            if (editingEvent != null && editingEvent.getClientId() > 0) {
                // Find and select the client by ID
                clientCombo.getItems().stream()
                    .filter(client -> client != null && client.getId() == editingEvent.getClientId())
                    .findFirst()
                    .ifPresent(clientCombo::setValue);
            }
        })
        .onError(error -> logger.error("[AddEventDialogController] Failed to load lawsuits and clients: " + error.getMessage()))
        .run();
    }
    
    /**
     * Set the calendar controller reference
     */
    public void setCalendarController(CalendarController calendarController) {
        // calendarDAO is read from the given controller here, so a null argument throws and the
        // dialog cannot save or delete without this call; the same controller is refreshed after a
        // successful save or delete.
        this.calendarController = calendarController;
        this.calendarDAO = calendarController.getCalendarDAO();
    }
    
    /**
     * Set the selected date for new events
     */
    public void setSelectedDate(LocalDate selectedDate) {
        // A null date is ignored, keeping the current value, which is today by default.
        if (selectedDate != null) {
            eventDatePicker.setValue(selectedDate);
        }
    }
    
    /**
     * Set event for editing (loads existing event data)
     */
    public void setEventForEditing(CalendarEvent event) {
        // The passed object itself becomes editingEvent; handleSave later writes the form back
        // into this same instance, and the lookup callback reads its lawsuit and client ids.
        this.editingEvent = event;
        this.isEditMode = true;
        
        // Update dialog title and UI
        dialogTitle.setText("تعديل الحدث");
        // Both visible and managed are set so the status row and delete button take layout space
        // only in edit mode.
        statusSection.setVisible(true);
        statusSection.setManaged(true);
        deleteButton.setVisible(true);
        deleteButton.setManaged(true);
        
        // Populate form with event data
        populateFormWithEvent(event);
    }
    
    /**
     * Populate form fields with existing event data
     */
    private void populateFormWithEvent(CalendarEvent event) {
        titleField.setText(event.getTitle());
        descriptionField.setText(event.getDescription());
        
        if (event.getEventDate() != null) {
            eventDatePicker.setValue(event.getEventDate());
        }
        
        if (event.getEventTime() != null) {
            // Formatted with the same HH:mm pattern that validateForm and populateEventFromForm
            // parse, so an unchanged time round-trips, for example 09:05 shows and re-parses as
            // 09:05; a null time leaves the field as it was.
            eventTimeField.setText(event.getEventTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        
        // A null type or priority keeps the defaults from initialize, so validateForm still finds
        // a value.
        if (event.getEventType() != null) {
            eventTypeCombo.setValue(event.getEventType());
        }
        
        if (event.getPriority() != null) {
            priorityCombo.setValue(event.getPriority());
        }
        
        locationField.setText(event.getLocation());
        notesField.setText(event.getNotes());
        
        // Notification settings
        notificationEnabledCheck.setSelected(event.isNotificationEnabled());
        // The lead time is copied even when notifications are off, so re-checking the box shows
        // the stored minutes again.
        notificationMinutesSpinner.getValueFactory().setValue(event.getNotificationMinutesBefore());
        
        // Status
        completedCheck.setSelected(event.isCompleted());
        // The lawsuit and client are selected in loadLawsuitsAndClients, once their lists are
        // loaded.
    }
    
    /**
     * Handle save button action
     */
    private void handleSave() {
        // Validation only marks fields; on failure nothing is saved and the dialog stays open for
        // correction.
        if (!validateForm()) {
            return;
        }
        
        // In edit mode the existing instance is modified in place, keeping its id for updateEvent;
        // otherwise a fresh event is filled and inserted.
        CalendarEvent event = isEditMode ? editingEvent : new CalendarEvent();
        populateEventFromForm(event);
        
        // Save event in background
        BackgroundTask.of(() -> {
            if (isEditMode) {
                return calendarDAO.updateEvent(event);
            } else {
                // addEvent returns the new id; any id above zero counts as success, so 0 or a
                // negative id leads to the failure alert.
                int eventId = calendarDAO.addEvent(event);
                return eventId > 0;
            }
        })
        .named("حفظ الحدث")
        .onSuccess(success -> {
            // success is the boolean from updateEvent or from the id check; false keeps the dialog
            // open with an error alert, while an exception goes to onError instead.
            if (success) {
                logger.info("[AddEventDialogController] Event " + (isEditMode ? "updated" : "saved") + " successfully");
                
                // Refresh calendar
                if (calendarController != null) {
                    calendarController.refreshEvents();
                }
                
                // Close dialog
                closeDialog();
                
            } else {
                showError("فشل في " + (isEditMode ? "تحديث" : "حفظ") + " الحدث");
            }
        })
        .onError(error -> {
            logger.error("[AddEventDialogController] Failed to save event: " + error.getMessage());
            showError("حدث خطأ أثناء " + (isEditMode ? "تحديث" : "حفظ") + " الحدث");
        })
        .run();
    }
    
    /**
     * Validate form data
     */
    private boolean validateForm() {
        // Every check runs even after one fails, so all invalid fields are marked in one pass;
        // clearing first keeps each field from collecting more than one error class.
        clearValidationErrors();
        boolean isValid = true;
        
        // Title validation
        if (titleField.getText() == null || titleField.getText().trim().isEmpty()) {
            showFieldError(titleField, "عنوان الحدث مطلوب");
            isValid = false;
        }
        
        // Date validation
        if (eventDatePicker.getValue() == null) {
            showFieldError(eventDatePicker, "تاريخ الحدث مطلوب");
            isValid = false;
        }
        
        // Time validation (optional but must be valid format if provided)
        if (eventTimeField.getText() != null && !eventTimeField.getText().trim().isEmpty()) {
            // HH:mm needs two-digit hours and minutes, so 10:30 passes while 9:30 fails; a blank
            // field skips this check because the time is optional.
            try {
                LocalTime.parse(eventTimeField.getText().trim(), DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeParseException e) {
                showFieldError(eventTimeField, "صيغة الوقت غير صحيحة (مثال: 10:30)");
                isValid = false;
            }
        }
        
        // Event type validation
        if (eventTypeCombo.getValue() == null) {
            showFieldError(eventTypeCombo, "نوع الحدث مطلوب");
            isValid = false;
        }
        
        // Priority validation
        if (priorityCombo.getValue() == null) {
            showFieldError(priorityCombo, "أولوية الحدث مطلوبة");
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Populate CalendarEvent object from form data
     */
    private void populateEventFromForm(CalendarEvent event) {
        // The title is trimmed without a null check because validateForm, called first in
        // handleSave, already rejected a null or blank title.
        event.setTitle(titleField.getText().trim());
        event.setDescription(descriptionField.getText() != null ? descriptionField.getText().trim() : null);
        event.setEventDate(eventDatePicker.getValue());
        
        // Parse time if provided
        if (eventTimeField.getText() != null && !eventTimeField.getText().trim().isEmpty()) {
            try {
                event.setEventTime(LocalTime.parse(eventTimeField.getText().trim(), DateTimeFormatter.ofPattern("HH:mm")));
            } catch (DateTimeParseException e) {
                // validateForm has already parsed this same text, so this catch only guards the
                // save; a parse failure would store no time instead of aborting.
                event.setEventTime(null);
            }
        } else {
            event.setEventTime(null);
        }
        
        event.setEventType(eventTypeCombo.getValue());
        event.setPriority(priorityCombo.getValue());
        event.setLocation(locationField.getText() != null ? locationField.getText().trim() : null);
        event.setNotes(notesField.getText() != null ? notesField.getText().trim() : null);
        
        // Notification settings
        event.setNotificationEnabled(notificationEnabledCheck.isSelected());
        event.setNotificationMinutesBefore(notificationMinutesSpinner.getValue());
        
        // Related items
        Lawsuit selectedLawsuit = lawsuitCombo.getValue();
        // A null selection from the loaded list, which is the "none" entry added first in the combo,
        // is stored as id 0. While the list is not loaded, the event keeps its current id.
        // That keeps the "> 0" checks in populateFormWithEvent consistent.
        event.setLawsuitId(selectedLawsuit != null ? selectedLawsuit.getId()
            : (lawsuitCombo.getItems().isEmpty() ? event.getLawsuitId() : 0));
        
        // Same rule as for the lawsuit: a chosen client gives its id, the loaded none entry gives
        // 0, and an unloaded list keeps the current id, so an edited event with client 7 still has
        // 7.
        Client selectedClient = clientCombo.getValue();
        event.setClientId(selectedClient != null ? selectedClient.getId()
            : (clientCombo.getItems().isEmpty() ? event.getClientId() : 0));
        
        // Status (edit mode only)
        if (isEditMode) {
            // New events keep whatever completed value CalendarEvent starts with, since the status
            // checkbox is hidden outside edit mode.
            event.setCompleted(completedCheck.isSelected());
        }
    }
    
    /**
     * Handle cancel button action
     */
    private void handleCancel() {
        // Closes without saving; only handleSave copies the form into the event, so nothing typed
        // here reaches it.
        closeDialog();
    }
    
    /**
     * Handle delete button action (edit mode only)
     */
    private void handleDelete() {
        // Needed because the handler is wired in every mode; only a loaded event has an id to
        // delete.
        if (!isEditMode || editingEvent == null) return;
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف الحدث");
        confirmAlert.setContentText("هل أنت متأكد من حذف هذا الحدث؟ لا يمكن التراجع عن هذا الإجراء.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            // Only the OK button deletes; Cancel or closing the alert does nothing and leaves the
            // dialog open.
            if (response == ButtonType.OK) {
                // Deletes by the id of editingEvent and reports success as a boolean; as in
                // handleSave, success refreshes the calendar and closes the dialog, and false or
                // an exception shows an error alert.
                BackgroundTask.of(() -> calendarDAO.deleteEvent(editingEvent.getId()))
                .named("حذف الحدث")
                .onSuccess(success -> {
                    if (success) {
                        logger.info("[AddEventDialogController] Event deleted successfully");
                        
                        // Refresh calendar
                        if (calendarController != null) {
                            calendarController.refreshEvents();
                        }
                        
                        // Close dialog
                        closeDialog();
                        
                    } else {
                        showError("فشل في حذف الحدث");
                    }
                })
                .onError(error -> {
                    logger.error("[AddEventDialogController] Failed to delete event: " + error.getMessage());
                    showError("حدث خطأ أثناء حذف الحدث");
                })
                .run();
            }
        });
    }
    
    /**
     * Clear validation error styles
     */
    private void clearValidationErrors() {
        // Removes the error style class from each validated field; since validateForm clears
        // before adding, each field holds at most one such class.
        titleField.getStyleClass().remove("error");
        eventDatePicker.getStyleClass().remove("error");
        eventTimeField.getStyleClass().remove("error");
        eventTypeCombo.getStyleClass().remove("error");
        priorityCombo.getStyleClass().remove("error");
    }
    
    /**
     * Show validation error for a field
     */
    private void showFieldError(javafx.scene.Node field, String message) {
        // Marks the field with the error style class, which clearValidationErrors removes at the
        // start of the next validation.
        field.getStyleClass().add("error");
    }
    
    /**
     * Show general error message
     */
    private void showError(String message) {
        // showAndWait blocks until the user dismisses the alert, so the calling callback continues
        // only afterwards.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("خطأ");
        alert.setHeaderText("حدث خطأ");
        alert.setContentText(message);
        alert.showAndWait();
    }

    
    /**
     * Close the dialog
     */
    private void closeDialog() {
        // Relies on rootPane being inside a scene shown in a Stage; the window is cast to Stage so
        // it can be closed.
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
    }
    
    /**
     * Carries both lookup lists out of the background supplier together, so onSuccess receives
     * them as one result.
     */
    private record ComboData(List<Lawsuit> lawsuits, List<Client> clients) {
    }
}
