package com.example.demo.utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step Status Manager
 * Manages step progression indicators (completed, current, pending, skipped)
 */
public class StepStatusManager {
    
    private static final Logger logger = LoggerFactory.getLogger(StepStatusManager.class);
    
    /**
     * The order of the constants is not relied on; the behaviour for each status is set out in the
     * switches below.
     */
    public enum StepStatus {
        PENDING,    // Step not yet started
        CURRENT,    // Currently active step
        COMPLETED,  // Step completed successfully
        SKIPPED     // Step was skipped or eliminated
    }
    
    // Client-specific step status tracking
    private static final Map<Integer, Map<Integer, StepStatus>> clientStepStatuses = new HashMap<>();
    
    // Current client being worked on
    private static Integer currentClientId = null;
    
    // Status colors
    private static final String PENDING_COLOR = "#6c757d";    // Gray
    private static final String CURRENT_COLOR = "#007bff";    // Blue  
    private static final String COMPLETED_COLOR = "#28a745";  // Green
    private static final String SKIPPED_COLOR = "#ffc107";    // Yellow
    
    // Status icons
    private static final String PENDING_ICON = "○";
    private static final String CURRENT_ICON = "▶";
    private static final String COMPLETED_ICON = "✓";
    private static final String SKIPPED_ICON = "—";
    
    /**
     * Set the current client being worked on
     */
    public static void setCurrentClientId(Integer clientId) {
        currentClientId = clientId;
        // Existing progress is kept when switching back to a client; only a client seen for the
        // first time is initialised.
        if (clientId != null && !clientStepStatuses.containsKey(clientId)) {
            initializeStepsForClient(clientId);
        }
        logger.info("Current client set to: {}", clientId);
    }
    
    /**
     * Get the current client ID
     */
    public static Integer getCurrentClientId() {
        return currentClientId;
    }
    
    /**
     * Initialize all steps as PENDING for a new client
     */
    private static void initializeStepsForClient(Integer clientId) {
        // The flow has exactly 10 steps, and completeStepAndMoveNext and skipStepAndMoveNext rely
        // on the same upper bound of 10.
        Map<Integer, StepStatus> stepMap = new HashMap<>();
        for (int i = 1; i <= 10; i++) {
            stepMap.put(i, StepStatus.PENDING);
        }
        // Set first step as current by default
        stepMap.put(1, StepStatus.CURRENT);
        clientStepStatuses.put(clientId, stepMap);
    }
    
    /**
     * Set the status of a specific step
     */
    public static void setStepStatus(int stepNumber, StepStatus status) {
        if (currentClientId == null) {
            logger.warn("No current client set. Cannot update step status.");
            return;
        }
        
        Map<Integer, StepStatus> stepMap = clientStepStatuses.get(currentClientId);
        if (stepMap == null) {
            initializeStepsForClient(currentClientId);
            stepMap = clientStepStatuses.get(currentClientId);
        }
        
        // No range check is made, so a step number outside 1 to 10 adds an extra entry, and that
        // entry counts in the completed and skipped totals.
        stepMap.put(stepNumber, status);
        logger.info("Step {} status set to {} for client {}", stepNumber, status, currentClientId);
    }
    
    /**
     * Get the status of a specific step for the current client
     */
    public static StepStatus getStepStatus(int stepNumber) {
        if (currentClientId == null) {
            // With no client set or no map yet, every step reads as PENDING instead of failing.
            return StepStatus.PENDING;
        }
        
        Map<Integer, StepStatus> stepMap = clientStepStatuses.get(currentClientId);
        if (stepMap == null) {
            return StepStatus.PENDING;
        }
        
        return stepMap.getOrDefault(stepNumber, StepStatus.PENDING);
    }
    
    /**
     * Update step visual representation
     */
    public static void updateStepVisual(HBox stepContainer, int stepNumber) {
        StepStatus status = getStepStatus(stepNumber);
        
        // Find the label within the container
        Label stepLabel = null;
        // Only the first Label in the container is styled; any other labels keep their look.
        for (Node node : stepContainer.getChildren()) {
            if (node instanceof Label) {
                stepLabel = (Label) node;
                break;
            }
        }
        
        if (stepLabel == null) {
            logger.warn("No label found in step container {}", stepNumber);
            return;
        }
        
        // Update text with icon and color
        String originalText = stepLabel.getText();
        String icon = getIconForStatus(status);
        String color = getColorForStatus(status);
        
        // Remove any existing icon prefix
        originalText = originalText.replaceAll("^[○▶✓—]\\s*", "");
        
        // Apply new icon and styling
        stepLabel.setText(icon + " " + originalText);
        stepLabel.setTextFill(Color.web(color));
        
        // Update font weight for current and completed steps
        if (status == StepStatus.CURRENT || status == StepStatus.COMPLETED) {
            stepLabel.setFont(Font.font(stepLabel.getFont().getFamily(), FontWeight.BOLD, stepLabel.getFont().getSize()));
        } else {
            stepLabel.setFont(Font.font(stepLabel.getFont().getFamily(), FontWeight.NORMAL, stepLabel.getFont().getSize()));
        }
        
        // Update container background for the step status
        updateContainerBackground(stepContainer, status);
    }
    
    /**
     * Update container background based on step status
     */
    private static void updateContainerBackground(HBox container, StepStatus status) {
        String backgroundColor;
        switch (status) {
            case CURRENT:
                // These rgba values are the *_COLOR constants at 10% opacity, so the background
                // tint matches the text colour.
                backgroundColor = "-fx-background-color: rgba(0, 123, 255, 0.1); -fx-background-radius: 5;";
                break;
            case COMPLETED:
                backgroundColor = "-fx-background-color: rgba(40, 167, 69, 0.1); -fx-background-radius: 5;";
                break;
            case SKIPPED:
                backgroundColor = "-fx-background-color: rgba(255, 193, 7, 0.1); -fx-background-radius: 5;";
                break;
            default: // PENDING
                backgroundColor = "-fx-background-color: transparent;";
                break;
        }
        container.setStyle(backgroundColor);
    }
    
    /**
     * Get icon for status
     */
    private static String getIconForStatus(StepStatus status) {
        switch (status) {
            case COMPLETED:
                return COMPLETED_ICON;
            case CURRENT:
                return CURRENT_ICON;
            case SKIPPED:
                return SKIPPED_ICON;
            default: // PENDING
                return PENDING_ICON;
        }
    }
    
    /**
     * Get color for status
     */
    private static String getColorForStatus(StepStatus status) {
        switch (status) {
            case COMPLETED:
                return COMPLETED_COLOR;
            case CURRENT:
                return CURRENT_COLOR;
            case SKIPPED:
                return SKIPPED_COLOR;
            default: // PENDING
                return PENDING_COLOR;
        }
    }
    
    /**
     * Update all step visuals for current client
     */
    public static void updateAllStepsVisual(List<HBox> stepContainers) {
        for (int i = 0; i < stepContainers.size(); i++) {
            // List index 0 maps to step 1, so the containers must be in step order.
            updateStepVisual(stepContainers.get(i), i + 1);
        }
    }
    
    /**
     * Complete current step and move to next
     */
    public static void completeStepAndMoveNext(int currentStep) {
        setStepStatus(currentStep, StepStatus.COMPLETED);
        
        // Move to next step if it exists
        int nextStep = currentStep + 1;
        if (nextStep <= 10) {
            // Only set as current if it's currently pending
            StepStatus nextStatus = getStepStatus(nextStep);
            // The next step becomes CURRENT only if it is still PENDING, so a step already
            // completed or skipped keeps its status when an earlier step is redone.
            if (nextStatus == StepStatus.PENDING) {
                setStepStatus(nextStep, StepStatus.CURRENT);
            }
        }
    }
    
    /**
     * Skip current step and move to next
     */
    public static void skipStepAndMoveNext(int currentStep) {
        setStepStatus(currentStep, StepStatus.SKIPPED);
        
        // Move to next step if it exists
        int nextStep = currentStep + 1;
        if (nextStep <= 10) {
            StepStatus nextStatus = getStepStatus(nextStep);
            if (nextStatus == StepStatus.PENDING) {
                setStepStatus(nextStep, StepStatus.CURRENT);
            }
        }
    }
    
    /**
     * Reset all steps for current client
     */
    public static void resetAllSteps() {
        if (currentClientId != null) {
            initializeStepsForClient(currentClientId);
        }
    }
    
    /**
     * Get completion statistics for current client
     */
    public static int getCompletedStepsCount() {
        if (currentClientId == null) return 0;
        
        Map<Integer, StepStatus> stepMap = clientStepStatuses.get(currentClientId);
        if (stepMap == null) return 0;
        
        // Counts every entry in the map, which is normally the 10 steps plus any extra step
        // numbers set directly.
        return (int) stepMap.values().stream()
            .filter(status -> status == StepStatus.COMPLETED)
            .count();
    }
    
    /**
     * Get skipped steps count for current client
     */
    public static int getSkippedStepsCount() {
        if (currentClientId == null) return 0;
        
        Map<Integer, StepStatus> stepMap = clientStepStatuses.get(currentClientId);
        if (stepMap == null) return 0;
        
        return (int) stepMap.values().stream()
            .filter(status -> status == StepStatus.SKIPPED)
            .count();
    }
}
