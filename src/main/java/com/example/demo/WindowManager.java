package com.example.demo;

import com.example.demo.utilities.ThemeManager;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class WindowManager {

    /**
     * تعيين النافذة في الشاشة الأساسية وتعيينها على وضع ملء
     */
    public static void setupWindow(Stage stage) {
        Screen screen = Screen.getPrimary();
        Rectangle2D bounds = screen.getVisualBounds();

        // تعيين أبعاد الشاشة الكاملة
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        // The explicit bounds give the stage a size on the primary screen's visual area (excluding
        // taskbars) before it is maximized.
        stage.setMaximized(true);
    }

    /**
     * تعيين نافذة الحوار (Dialog) في منتصف الشاشة
     */
    public static void setupDialogWindow(Stage stage) {
        Screen screen = Screen.getPrimary();
        Rectangle2D bounds = screen.getVisualBounds();

        double width = 500;
        double height = 550;

        // Centers using only the primary screen's width and height, e.g. a 1920-wide area gives x
        // = (1920 - 500) / 2 = 710.
        stage.setX((bounds.getWidth() - width) / 2);
        stage.setY((bounds.getHeight() - height) / 2);
        stage.setWidth(width);
        stage.setHeight(height);
        stage.setResizable(false);
    }

    /**
     * Sets up a responsive dialog window with proper sizing based on screen resolution.
     * The dialog will have a minimum size and be centered on the owner window.
     *
     * @param stage The dialog stage
     * @param root The root parent node to render
     * @param prefWidth Preferred width (will be adjusted based on screen size)
     * @param prefHeight Preferred height (will be adjusted based on screen size)
     */
    public static void setupResponsiveDialog(Stage stage, Parent root, double prefWidth, double prefHeight) {
        // Get the owner window/screen information
        Window owner = stage.getOwner();
        Rectangle2D screenBounds;
        Screen targetScreen = null;

        if (owner != null) {
            // Find the screen where the owner window is located
            double ownerCenterX = owner.getX() + owner.getWidth() / 2;
            double ownerCenterY = owner.getY() + owner.getHeight() / 2;

            for (Screen s : Screen.getScreens()) {
                Rectangle2D bounds = s.getVisualBounds();
                if (bounds.contains(ownerCenterX, ownerCenterY)) {
                    targetScreen = s;
                    break;
                }
            }
        }

        // Default to primary screen if owner not found
        if (targetScreen == null) {
            targetScreen = Screen.getPrimary();
        }

        screenBounds = targetScreen.getVisualBounds();

        // Calculate responsive dimensions (90% of screen width, 85% of screen height)
        double maxWidth = screenBounds.getWidth() * 0.9;
        double maxHeight = screenBounds.getHeight() * 0.85;

        // Use preferred size but cap at max
        double dialogWidth = Math.min(prefWidth, maxWidth);
        double dialogHeight = Math.min(prefHeight, maxHeight);

        // Ensure minimum usable size
        dialogWidth = Math.max(dialogWidth, 400);
        dialogHeight = Math.max(dialogHeight, 350);

        // Create and configure scene
        Scene scene = new Scene(root, dialogWidth, dialogHeight);
        stage.setScene(scene);

        // Apply theme
        ThemeManager.applyTheme(scene);

        // Set reasonable limits
        stage.setMinWidth(400);
        stage.setMinHeight(350);

        // Allow resizing
        stage.setResizable(true);

        // Center on owner window, or on the target screen if there is no usable owner
        double x, y;
        // An owner with zero size has no usable geometry, so the dialog is centered on the chosen
        // screen instead.
        if (owner != null && owner.getWidth() > 0 && owner.getHeight() > 0) {
            x = owner.getX() + (owner.getWidth() - dialogWidth) / 2;
            y = owner.getY() + (owner.getHeight() - dialogHeight) / 2;
        } else {
            x = screenBounds.getMinX() + (screenBounds.getWidth() - dialogWidth) / 2;
            y = screenBounds.getMinY() + (screenBounds.getHeight() - dialogHeight) / 2;
        }

        stage.setX(x);
        stage.setY(y);
    }
}
