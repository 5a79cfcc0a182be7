/*
 * Builds application-modal dialogs sized and placed to fit the screen that holds the owner window.
 * prepareModal picks that screen, caps the requested size to fractions of its visible area and
 * sets modality and owner. It then attaches a themed scene and centres the stage over the owner,
 * or over the screen when no owner is showing, kept 10 pixels inside the edges. A handler run once
 * the stage is shown re-checks the real window size. showModal and showModalAndWait create a new
 * Stage, prepare it, and show it without or with blocking.
 */
package com.example.demo.utilities;

import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Helper centralizado para abrir ventanas modales con dimensiones y
 * posicionamiento consistentes. Ajusta las ventanas a la pantalla visible y
 * las centra sobre la ventana padre cuando existe.
 */
public final class ModalDialogHelper {

	private ModalDialogHelper() {
		// Utility class
	}

	public static Stage prepareModal(Stage stage, Parent root, Window owner, String title, double preferredWidth,
			double preferredHeight) {

		// Uses the primary screen when the owner is null or hidden, or when no screen intersects
		// it; otherwise the first intersecting screen wins.
		Screen targetScreen = Screen.getPrimary();
		if (owner != null && owner.isShowing()) {
			ObservableList<Screen> screens = Screen.getScreensForRectangle(owner.getX(), owner.getY(),
					owner.getWidth(), owner.getHeight());
			if (!screens.isEmpty()) {
				targetScreen = screens.get(0);
			}
		}

		Rectangle2D visualBounds = targetScreen.getVisualBounds();
		double maxSafeWidth = visualBounds.getWidth() * 0.94;
		double maxSafeHeight = visualBounds.getHeight() * 0.88;

		// Non-positive sizes fall back to 640 by 650. On a 1366-pixel-wide visible area the width
		// cap is 1284.04, so 640 stands.
		double targetWidth = Math.min(preferredWidth > 0 ? preferredWidth : 640, maxSafeWidth);
		double targetHeight = Math.min(preferredHeight > 0 ? preferredHeight : 650, maxSafeHeight);

		stage.initModality(Modality.APPLICATION_MODAL);
		if (owner != null && owner.isShowing()) {
			stage.initOwner(owner);
		}

		stage.setTitle(title != null ? title : "");
		stage.setResizable(true);
		// The minimum never exceeds the initial size, so small screens don't force the window
		// larger than it opens.
		stage.setMinWidth(Math.min(420, targetWidth));
		stage.setMinHeight(Math.min(350, targetHeight));
		stage.setMaxWidth(visualBounds.getWidth() * 0.98);
		stage.setMaxHeight(visualBounds.getHeight() * 0.94);

		Scene scene = new Scene(root, targetWidth, targetHeight);
		try {
			// A theming failure is swallowed, so the dialog still opens without the theme.
			ThemeManager.applyTheme(scene);
		} catch (Exception ignored) {
			// Los errores al aplicar el tema se ignoran
		}
		stage.setScene(scene);

		double centerX;
		double centerY;
		if (owner != null && owner.isShowing() && owner.getWidth() > 0 && owner.getHeight() > 0) {
			centerX = owner.getX() + (owner.getWidth() - targetWidth) / 2.0;
			centerY = owner.getY() + (owner.getHeight() - targetHeight) / 2.0;
		} else {
			centerX = visualBounds.getMinX() + (visualBounds.getWidth() - targetWidth) / 2.0;
			centerY = visualBounds.getMinY() + (visualBounds.getHeight() - targetHeight) / 2.0;
		}

		// Example: bounds 0 to 1920 and width 640 keep x within 10 to 1270. If the dialog is wider
		// than the bounds minus 20, the outer max wins and the left edge sits at minX + 10.
		centerX = Math.max(visualBounds.getMinX() + 10,
				Math.min(centerX, visualBounds.getMaxX() - targetWidth - 10));
		centerY = Math.max(visualBounds.getMinY() + 10,
				Math.min(centerY, visualBounds.getMaxY() - targetHeight - 10));

		stage.setX(centerX);
		stage.setY(centerY);

		// Runs after showing, when the real window size is known. It replaces any onShown handler
		// already set on this stage.
		stage.setOnShown(event -> {
			if (stage.getHeight() > visualBounds.getHeight() * 0.92) {
				stage.setHeight(visualBounds.getHeight() * 0.92);
			}
			if (stage.getY() < visualBounds.getMinY()) {
				stage.setY(visualBounds.getMinY() + 10);
			} else if (stage.getY() + stage.getHeight() > visualBounds.getMaxY()) {
				stage.setY(Math.max(visualBounds.getMinY() + 10, visualBounds.getMaxY() - stage.getHeight() - 10));
			}
			if (stage.getX() < visualBounds.getMinX()) {
				stage.setX(visualBounds.getMinX() + 10);
			} else if (stage.getX() + stage.getWidth() > visualBounds.getMaxX()) {
				stage.setX(Math.max(visualBounds.getMinX() + 10, visualBounds.getMaxX() - stage.getWidth() - 10));
			}
		});

		return stage;
	}

	public static Stage showModal(Parent root, Window owner, String title, double preferredWidth,
			double preferredHeight) {
		Stage stage = new Stage();
		prepareModal(stage, root, owner, title, preferredWidth, preferredHeight);
		stage.show();
		return stage;
	}

	public static void showModalAndWait(Parent root, Window owner, String title, double preferredWidth,
			double preferredHeight) {
		Stage stage = new Stage();
		prepareModal(stage, root, owner, title, preferredWidth, preferredHeight);
		stage.showAndWait();
	}
}
