package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Custom TableCell factory for date display in TableView columns.
 * Automatically formats LocalDate values using the DateManager based on current date mode.
 *
 * Supports:
 * - Automatic date formatting based on current settings (Gregorian/Hijri)
 * - Custom styling (background color, text color)
 * - Null-safe handling of date values
 * - Reusable across multiple date columns
 *
 * Usage:
 * <pre>
 * // Simple usage - automatic formatting
 * TableColumn<Case, LocalDate> filingDateColumn = new TableColumn<>("Filing Date");
 * filingDateColumn.setCellValueFactory(new PropertyValueFactory<>("filingDate"));
 * filingDateColumn.setCellFactory(new DateTableCellFactory<>());
 *
 * // With custom styling
 * TableColumn<Case, LocalDate> sessionColumn = new TableColumn<>("Session");
 * sessionColumn.setCellFactory(new DateTableCellFactory<>("#F0F0F0", "#333333"));
 * </pre>
 *
 * @param <S> The type of the TableView's data model objects
 */
public class DateTableCellFactory<S> implements Callback<TableColumn<S, LocalDate>, TableCell<S, LocalDate>> {

    // Default styles for different date types
    private static final String DEFAULT_STYLE = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px;";
    /**
     * Every style repeats the DEFAULT_STYLE properties so that each one can replace the whole
     * inline style on its own.
     */
    private static final String PAST_DATE_STYLE = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px; -fx-text-fill: #6c757d;";
    private static final String TODAY_STYLE = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px; -fx-text-fill: #28a745; -fx-font-weight: bold;";
    private static final String NEAR_FUTURE_STYLE = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px; -fx-text-fill: #fd7e14; -fx-font-weight: bold;";
    private static final String FUTURE_STYLE = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px; -fx-text-fill: #007bff;";

    /**
     * All four settings are final and shared by every cell this factory creates.
     */
    private final boolean useColorCoding;
    private final String customBackgroundColor;
    private final String customTextColor;
    private final boolean showNumericFormat;

    /**
     * Creates a DateTableCellFactory with default settings.
     * Uses automatic color coding based on date relationship to today.
     */
    public DateTableCellFactory() {
        this(true, null, null, false);
    }

    /**
     * Creates a DateTableCellFactory with optional color coding.
     *
     * @param useColorCoding Whether to apply color coding based on date relationship
     */
    public DateTableCellFactory(boolean useColorCoding) {
        this(useColorCoding, null, null, false);
    }

    /**
     * Creates a DateTableCellFactory with custom colors.
     * Disables automatic color coding to use the specified colors.
     *
     * @param backgroundColor CSS color string for background (e.g., "#FFFFFF", "rgb(255,255,255)")
     * @param textColor CSS color string for text (e.g., "#333333", "black")
     */
    public DateTableCellFactory(String backgroundColor, String textColor) {
        // Custom colors take precedence in applyStyle, so color coding is turned off here to
        // match.
        this(false, backgroundColor, textColor, false);
    }

    /**
     * Full constructor with all customization options.
     *
     * @param useColorCoding Whether to apply automatic color coding (ignored if a custom color is given)
     * @param backgroundColor Custom background color
     * @param textColor Custom text color
     * @param showNumericFormat Whether to show date in numeric format
     */
    public DateTableCellFactory(boolean useColorCoding, String backgroundColor, String textColor, boolean showNumericFormat) {
        this.useColorCoding = useColorCoding;
        this.customBackgroundColor = backgroundColor;
        this.customTextColor = textColor;
        this.showNumericFormat = showNumericFormat;
    }

    @Override
    public TableCell<S, LocalDate> call(TableColumn<S, LocalDate> column) {
        // A new anonymous cell is created for each call; it reads the factory's fields, so every
        // cell in the column is styled the same way.
        return new TableCell<S, LocalDate>() {
            @Override
            protected void updateItem(LocalDate date, boolean empty) {
                // The super call must come first so the cell's item and empty state are updated
                // before it is repainted.
                super.updateItem(date, empty);

                // Cells are reused while scrolling, so clearing both the text and the style stops
                // an old date or color from showing in an empty row.
                if (empty || date == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The formatter is looked up on every update, so a change to the date mode
                    // shows up the next time the cell is redrawn.
                    DateManager dateManager = DateManager.getInstance();
                    String formattedDate;

                    if (showNumericFormat) {
                        formattedDate = dateManager.formatDateNumeric(date);
                    } else {
                        formattedDate = dateManager.formatDate(date);
                    }

                    setText(formattedDate);
                    applyStyle(date);
                }
            }

            /**
             * Applies the appropriate style to the cell based on date and settings.
             *
             * @param date The date to style for
             */
            private void applyStyle(LocalDate date) {
                // If custom colors are specified, use them
                if (customBackgroundColor != null || customTextColor != null) {
                    // Custom colors are added after the defaults, so a later -fx-text-fill takes
                    // precedence; only the colors given are added.
                    StringBuilder style = new StringBuilder(DEFAULT_STYLE).append(" ");
                    if (customBackgroundColor != null) {
                        style.append("-fx-background-color: ").append(customBackgroundColor).append("; ");
                    }
                    if (customTextColor != null) {
                        style.append("-fx-text-fill: ").append(customTextColor).append("; ");
                    }
                    setStyle(style.toString());
                } else if (useColorCoding) {
                    // Apply color coding based on date relationship to today
                    setStyle(getStyleForDate(date));
                } else {
                    // Default style only
                    setStyle(DEFAULT_STYLE);
                }
            }
        };
    }

    /**
     * Determines the appropriate style based on the date's relationship to today.
     *
     * @param date The date to evaluate
     * @return CSS style string
     */
    private String getStyleForDate(LocalDate date) {
        // Today is read at render time, so the colors change after midnight only when the cell
        // updates again.
        LocalDate today = LocalDate.now();

        if (date.isEqual(today)) {
            return TODAY_STYLE;
        } else if (date.isBefore(today)) {
            return PAST_DATE_STYLE;
        } else {
            // Future date - check if within 7 days
            long daysUntil = ChronoUnit.DAYS.between(today, date);
            if (daysUntil <= 7) {
                return NEAR_FUTURE_STYLE;
            } else {
                return FUTURE_STYLE;
            }
        }
    }

    // ============================================
    // Static Factory Methods for Common Use Cases
    // ============================================

    /**
     * Creates a simple DateTableCellFactory without color coding.
     *
     * @param <S> The type of the TableView's data model objects
     * @return A new DateTableCellFactory instance
     */
    public static <S> DateTableCellFactory<S> simple() {
        return new DateTableCellFactory<>(false);
    }

    /**
     * Creates a DateTableCellFactory with automatic color coding.
     *
     * @param <S> The type of the TableView's data model objects
     * @return A new DateTableCellFactory instance
     */
    public static <S> DateTableCellFactory<S> withColorCoding() {
        return new DateTableCellFactory<>(true);
    }

    /**
     * Creates a DateTableCellFactory with custom colors.
     *
     * @param <S> The type of the TableView's data model objects
     * @param backgroundColor CSS background color
     * @param textColor CSS text color
     * @return A new DateTableCellFactory instance
     */
    public static <S> DateTableCellFactory<S> withColors(String backgroundColor, String textColor) {
        return new DateTableCellFactory<>(backgroundColor, textColor);
    }

    /**
     * Creates a DateTableCellFactory that shows the numeric date format.
     *
     * @param <S> The type of the TableView's data model objects
     * @return A new DateTableCellFactory instance
     */
    public static <S> DateTableCellFactory<S> numeric() {
        // Numeric format is combined here with no color coding and no custom colors.
        return new DateTableCellFactory<>(false, null, null, true);
    }
}
