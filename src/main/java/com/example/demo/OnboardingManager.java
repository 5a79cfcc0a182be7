/*
 * Runs a step-by-step guided tour over a JavaFX scene. Callers queue steps that each point at zero
 * or more nodes, then start the tour, which adds a full-size overlay to the scene's root pane and
 * fades it in. A step with targets gets a padded spotlight around the union of their bounds, with
 * the card placed beside it by TooltipPlanner; a step without targets shows the card centered. Key
 * filters, size listeners, buttons and progress dots all go through showStep, nextStep and
 * goToStep, gated by the isActive and transitioning flags. endTour detaches listeners, may clear
 * the first-launch setting, fades the overlay out, then runs any deferred finale action and the
 * onFinished callback.
 */
package com.example.demo;

import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.TooltipPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method changes live scene-graph nodes or starts animations, so calls belong on the JavaFX
 * application thread.
 */
public class OnboardingManager {

    private static final Logger logger = LoggerFactory.getLogger(OnboardingManager.class);

    /**
     * Passed to TooltipPlanner.bestPosition together with EDGE_MARGIN; the planner decides how
     * each gap is applied.
     */
    private static final double TOOLTIP_MARGIN = 30.0;
    /**
     * Added on every side of the target bounds, so a 100x40 target at (50,60) yields a 130x70
     * spotlight at (35,45).
     */
    private static final double SPOTLIGHT_PADDING = 15.0;
    private static final double EDGE_MARGIN = 20.0;
    /**
     * Duration of the move from one spotlight rectangle to the next when consecutive steps both
     * have targets.
     */
    private static final double GLIDE_MILLIS = 380.0;

    private final Stage parentStage;
    private final List<OnboardingStep> steps = new ArrayList<>();
    /**
     * Index into steps of the card on screen; nextStep may briefly set it to steps.size() just
     * before the tour ends.
     */
    private int currentStepIndex = 0;
    private AnchorPane overlay;
    private VBox tooltip;
    private Rectangle spotlightRect;
    private Circle pulsingCircle;
    private Timeline pulseAnimation;
    private Timeline glideAnimation;
    /**
     * True from a successful start until endTour begins, not until the fade-out finishes.
     */
    private boolean isActive = false;
    /**
     * Chooses between the fade-and-scale entrance and the glide from the previous rectangle in
     * updateSpotlight.
     */
    private boolean hasPreviousSpotlight = false;
    /**
     * Set for the length of a nextStep fade-out so extra key presses or clicks can't start a
     * second move.
     */
    private boolean transitioning = false;

    /**
     * Sized to the scene and left pickable, so clicks outside the card land on it instead of the
     * controls beneath.
     */
    private Rectangle backgroundDim;

    private Runnable onSettingsRequired;
    private Runnable onExploreScreensRequested;
    private Consumer<Boolean> onFinished;
    /**
     * When true, ending the tour, or starting one with no valid steps, clears the first-launch
     * setting in AppSettings.
     */
    private boolean markCompletionOnEnd = true;

    /**
     * Filled only by completeWith and taken, then cleared, by endTour.
     */
    private Runnable postCompletionAction;

    /**
     * The exact listener instances are kept so removeSceneListeners can detach the ones that were
     * added.
     */
    private ChangeListener<Number> widthListener;
    private ChangeListener<Number> heightListener;
    private EventHandler<KeyEvent> keyHandler;

    /**
     * Stays true until a tour ends, or finds no valid steps, while markCompletionOnEnd is set.
     */
    public static boolean shouldShowOnboarding() {
        return AppSettings.isFirstLaunch();
    }

    /**
     * The overlay is built once here and reused by every later start of this manager.
     */
    public OnboardingManager(Stage parentStage) {
        this.parentStage = parentStage;
        createOverlay();
    }

    /**
     * Children are added back to front: dim, spotlight, pulse, then the card on top. Because the
     * spotlight and pulse ignore the mouse, a click inside the spotlight still reaches the dim,
     * not the highlighted control.
     */
    private void createOverlay() {
        overlay = new AnchorPane();
        // Empty areas of the overlay itself catch no clicks; only its pickable children do.
        overlay.setPickOnBounds(false);
        overlay.setVisible(false);

        backgroundDim = new Rectangle();
        backgroundDim.getStyleClass().add("onboarding-dim");
        backgroundDim.setMouseTransparent(false);

        spotlightRect = new Rectangle();
        spotlightRect.getStyleClass().add("onboarding-spotlight");
        spotlightRect.setFill(Color.TRANSPARENT);
        spotlightRect.setMouseTransparent(true);

        // The initial radius is replaced by the pulse timeline before the circle is shown.
        pulsingCircle = new Circle(30.0);
        pulsingCircle.getStyleClass().add("onboarding-pulse");
        pulsingCircle.setFill(Color.TRANSPARENT);
        pulsingCircle.setVisible(false);
        pulsingCircle.setMouseTransparent(true);

        tooltip = new VBox(14);
        tooltip.getStyleClass().add("onboarding-tooltip");
        tooltip.setMaxWidth(460);
        tooltip.setAlignment(Pos.CENTER);

        overlay.getChildren().addAll(backgroundDim, spotlightRect, pulsingCircle, tooltip);
    }
    /**
     * Steps are shown in the order they are added; the list is stored as given.
     */
    public void addStep(List<Node> targets, String title, String description,
                        String buttonText, boolean isImportant, String icon) {
        steps.add(new OnboardingStep(targets, title, description, buttonText, isImportant, icon));
    }

    /**
     * A null target gives an empty target list, which makes a centered card step.
     */
    public void addStep(Node target, String title, String description,
                        String buttonText, boolean isImportant, String icon) {
        steps.add(new OnboardingStep(target, title, description, buttonText, isImportant, icon));
    }

    /**
     * Shorthand for an ordinary step: no badge, skip button allowed, no icon.
     */
    public void addStep(Node target, String title, String description, String buttonText) {
        addStep(target, title, description, buttonText, false, null);
    }

    public void setOnSettingsRequired(Runnable callback) {
        this.onSettingsRequired = callback;
    }

    public void setOnExploreScreensRequested(Runnable callback) {
        this.onExploreScreensRequested = callback;
    }

    public void setOnFinished(Consumer<Boolean> onFinished) {
        this.onFinished = onFinished;
    }

    /**
     * Read when the tour ends, so it must be set before then.
     */
    public void setMarkCompletionOnEnd(boolean markCompletionOnEnd) {
        this.markCompletionOnEnd = markCompletionOnEnd;
    }

    public void startTour() {
        startInScene(parentStage.getScene());
    }

    /**
     * The root must be a Pane because the overlay joins its children; a missing scene or other
     * root just logs and returns, with no state changed.
     */
    public void startInScene(Scene scene) {
        if (isActive) {
            logger.info("Onboarding tour is already active");
            return;
        }
        if (scene == null || !(scene.getRoot() instanceof Pane)) {
            logger.warn("Cannot start onboarding: scene not ready yet. Will retry next launch.");
            return;
        }
        int before = steps.size();
        // A step is dropped whole if any of its targets is null or detached; target-less steps
        // survive because anyMatch on an empty list is false. With 5 steps, 2 of them pointing at
        // detached nodes, the log reports 2 removed and 3 remaining.
        steps.removeIf(step -> step.targets.stream().anyMatch(t -> t == null || t.getScene() == null));
        if (steps.size() != before) {
            logger.warn("Removed {} invalid onboarding steps ({} valid remain)",
                    (before - steps.size()), steps.size());
        }
        // With nothing to show, the first-launch setting is still cleared but onFinished is never
        // called.
        if (steps.isEmpty()) {
            logger.warn("No valid onboarding steps defined");
            if (markCompletionOnEnd) {
                AppSettings.setFirstLaunch(false);
            }
            return;
        }

        isActive = true;
        // Resetting here lets the same manager run another tour after an earlier one ended.
        currentStepIndex = 0;
        hasPreviousSpotlight = false;

        Pane rootPane = (Pane) scene.getRoot();

        // The dim is sized before the listeners exist, since they only react to later size
        // changes.
        backgroundDim.setWidth(scene.getWidth());
        backgroundDim.setHeight(scene.getHeight());
        installSceneListeners(scene);

        // A node can't be added twice to the same children list, so a second start skips the add.
        if (!rootPane.getChildren().contains(overlay)) {
            rootPane.getChildren().add(overlay);
            // These anchors only take effect when the root is an AnchorPane.
            AnchorPane.setTopAnchor(overlay, 0.0);
            AnchorPane.setBottomAnchor(overlay, 0.0);
            AnchorPane.setLeftAnchor(overlay, 0.0);
            AnchorPane.setRightAnchor(overlay, 0.0);
        }

        overlay.setVisible(true);
        // Later children are drawn over earlier ones, so moving the overlay last keeps it above
        // the app's content.
        overlay.toFront();

        FadeTransition fadeIn = new FadeTransition(Duration.millis(500), overlay);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        // The first card appears only once the overlay is fully faded in.
        fadeIn.setOnFinished(e -> showStep(currentStepIndex));
        fadeIn.play();

        logger.info("Onboarding tour started on scene '{}' with {} steps",
                rootPane.getClass().getSimpleName(), steps.size());
    }

    private void installSceneListeners(Scene scene) {
        // Each resize re-runs showStep, which rebuilds and replays the card; the width listener
        // leaves a centered card alone, while the height listener re-renders every step.
        widthListener = (obs, oldVal, newVal) -> {
            backgroundDim.setWidth(newVal.doubleValue());
            if (isActive && !isHeroStep()) {
                showStep(currentStepIndex);
            }
        };
        heightListener = (obs, oldVal, newVal) -> {
            backgroundDim.setHeight(newVal.doubleValue());
            if (isActive) showStep(currentStepIndex);
        };
        scene.widthProperty().addListener(widthListener);
        scene.heightProperty().addListener(heightListener);

        // Right-to-left layout: LEFT moves forward, RIGHT moves back.
        keyHandler = event -> {
            if (!isActive) return;
            KeyCode code = event.getCode();
            if (code == KeyCode.ENTER || code == KeyCode.SPACE || code == KeyCode.LEFT) {
                advanceStep();
                event.consume();
            } else if (code == KeyCode.RIGHT) {
                // On the first step this asks for step 0, which goToStep ignores because it is
                // already current.
                goToStep(Math.max(0, currentStepIndex - 1));
                event.consume();
            } else if (code == KeyCode.ESCAPE) {
                skipTour();
                event.consume();
            }
        };
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
    }

    /**
     * Each reference is cleared after removal, so a repeated call, or one on a null scene, does
     * nothing.
     */
    private void removeSceneListeners(Scene scene) {
        if (scene == null) return;
        if (widthListener != null) {
            scene.widthProperty().removeListener(widthListener);
            widthListener = null;
        }
        if (heightListener != null) {
            scene.heightProperty().removeListener(heightListener);
            heightListener = null;
        }
        if (keyHandler != null) {
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
            keyHandler = null;
        }
    }

    /**
     * An index past the end counts as finishing the tour.
     */
    private void showStep(int stepIndex) {
        if (!isActive) return;
        if (stepIndex >= steps.size()) {
            endTour(true);
            return;
        }

        OnboardingStep step = steps.get(stepIndex);

        if (isHero(step)) {
            renderHeroStep(step, stepIndex);
            return;
        }

        // Scrolling and layout happen first so the bounds measured next reflect where the targets
        // now sit.
        ensureTargetsVisible(step.targets);

        Bounds unionBounds = unionBoundsInScene(step.targets);
        // Targets that are collapsed, hidden or detached give no usable bounds; the step is
        // skipped forward after the usual card fade-out.
        if (unionBounds == null || unionBounds.getWidth() <= 0 || unionBounds.getHeight() <= 0) {
            logger.warn("Invalid bounds for target in step {}", stepIndex);
            nextStep(true);
            return;
        }

        // The card is filled before it is positioned because positioning measures its rendered
        // size.
        updateSpotlight(unionBounds);
        updateTooltip(step, stepIndex);
        positionTooltipNear(unionBounds);
        startAnimations(step.isImportant, unionBounds);
    }

    // A step without targets is shown as a centered card with no spotlight.
    private static boolean isHero(OnboardingStep step) {
        return step.targets.isEmpty();
    }

    private boolean isHeroStep() {
        // The bounds check covers the moment when currentStepIndex equals steps.size() just before
        // the tour ends.
        return currentStepIndex < steps.size() && isHero(steps.get(currentStepIndex));
    }

    /**
     * Skips null, detached and zero-sized targets and returns null when none are left, which
     * showStep treats as a skipped step.
     */
    private Bounds unionBoundsInScene(List<Node> targets) {
        Bounds union = null;
        for (Node target : targets) {
            if (target == null || target.getScene() == null) continue;
            // Into the overlay's own coordinates: it inherits the root's right-to-left mirroring.
            Bounds b = overlay.sceneToLocal(target.localToScene(target.getBoundsInLocal()));
            if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) continue;
            union = union == null ? b : enclose(union, b);
        }
        return union;
    }

    /**
     * Smallest box holding both: (10,10,50,20) and (100,5,30,40) give min (10,5), max (130,45), so
     * (10,5,120,40).
     */
    private static Bounds enclose(Bounds a, Bounds b) {
        double minX = Math.min(a.getMinX(), b.getMinX());
        double minY = Math.min(a.getMinY(), b.getMinY());
        double maxX = Math.max(a.getMaxX(), b.getMaxX());
        double maxY = Math.max(a.getMaxY(), b.getMaxY());
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * The first spotlight after a start or a centered card fades in while scaling from 80% about
     * its own center; later ones glide from the current rectangle with easing at both ends.
     */
    private void updateSpotlight(Bounds bounds) {
        double x = bounds.getMinX() - SPOTLIGHT_PADDING;
        double y = bounds.getMinY() - SPOTLIGHT_PADDING;
        double width = bounds.getWidth() + SPOTLIGHT_PADDING * 2;
        double height = bounds.getHeight() + SPOTLIGHT_PADDING * 2;

        spotlightRect.setVisible(true);
        if (!hasPreviousSpotlight) {
            spotlightRect.setX(x);
            spotlightRect.setY(y);
            spotlightRect.setWidth(width);
            spotlightRect.setHeight(height);
            spotlightRect.setOpacity(0.0);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(400), spotlightRect);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);

            ScaleTransition scaleIn = new ScaleTransition(Duration.millis(400), spotlightRect);
            scaleIn.setFromX(0.8);
            scaleIn.setFromY(0.8);
            scaleIn.setToX(1.0);
            scaleIn.setToY(1.0);

            new ParallelTransition(fadeIn, scaleIn).play();
            hasPreviousSpotlight = true;
        } else {
            // Stopping the old glide keeps two timelines from driving the same properties at once.
            if (glideAnimation != null) {
                glideAnimation.stop();
            }
            glideAnimation = new Timeline(
                    new KeyFrame(Duration.millis(GLIDE_MILLIS),
                            new KeyValue(spotlightRect.xProperty(), x, Interpolator.EASE_BOTH),
                            new KeyValue(spotlightRect.yProperty(), y, Interpolator.EASE_BOTH),
                            new KeyValue(spotlightRect.widthProperty(), width, Interpolator.EASE_BOTH),
                            new KeyValue(spotlightRect.heightProperty(), height, Interpolator.EASE_BOTH))
            );
            glideAnimation.play();
        }
    }

    /**
     * Clearing the flag makes the next targeted step fade in rather than glide from a stale
     * rectangle.
     */
    private void hideSpotlight() {
        if (glideAnimation != null) {
            glideAnimation.stop();
        }
        hasPreviousSpotlight = false;
        spotlightRect.setVisible(false);
    }

    /**
     * Rebuilds the card from scratch each time, so old buttons and their captured step indexes are
     * dropped. Order: progress row, title row, description, buttons, key hint.
     */
    private void updateTooltip(OnboardingStep step, int stepIndex) {
        tooltip.getChildren().clear();

        HBox progressBox = buildProgressBox(stepIndex);

        HBox titleBox = new HBox(12);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        if (step.icon != null) {
            Label iconLabel = new Label(step.icon);
            iconLabel.getStyleClass().add("onboarding-icon");
            titleBox.getChildren().add(iconLabel);
        }

        VBox titleContent = new VBox(5);
        Label titleLabel = new Label(step.title);
        titleLabel.getStyleClass().add("onboarding-title");
        titleLabel.setWrapText(true);

        // Important steps get a badge here and lose the skip button in buildNavigationButtons.
        if (step.isImportant) {
            Label importantBadge = new Label("مهم جداً");
            importantBadge.getStyleClass().add("onboarding-important-badge");
            titleContent.getChildren().addAll(titleLabel, importantBadge);
        } else {
            titleContent.getChildren().add(titleLabel);
        }

        titleBox.getChildren().add(titleContent);

        Label descLabel = new Label(step.description);
        descLabel.getStyleClass().add("onboarding-desc");
        descLabel.setWrapText(true);
        descLabel.setMaxWidth(400);

        tooltip.getChildren().addAll(progressBox, titleBox, descLabel);

        // The last step swaps navigation for the finale buttons.
        HBox buttonBox = isLastStep(stepIndex)
                ? buildFinaleButtons(step)
                : buildNavigationButtons(stepIndex);

        tooltip.getChildren().add(buttonBox);

        Label hintLabel = new Label("Enter / ← للتالي · → للسابق · Esc للخروج");
        hintLabel.getStyleClass().add("onboarding-hint");
        tooltip.getChildren().add(hintLabel);

        // The card restarts small and transparent, which also undoes the zero opacity left by a
        // nextStep fade-out, then grows and fades in over 350 ms.
        tooltip.setScaleX(0.85);
        tooltip.setScaleY(0.85);
        tooltip.setOpacity(0);

        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(350), tooltip);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        FadeTransition fadeIn = new FadeTransition(Duration.millis(350), tooltip);
        fadeIn.setToValue(1.0);

        new ParallelTransition(scaleIn, fadeIn).play();
    }

    private HBox buildProgressBox(int stepIndex) {
        HBox progressBox = new HBox(10);
        progressBox.setAlignment(Pos.CENTER);

        // Shows a 1-based position, so index 2 of 5 steps reads as 3 of 5.
        Label stepLabel = new Label(String.format("خطوة %d من %d", stepIndex + 1, steps.size()));
        stepLabel.getStyleClass().add("onboarding-step-label");
        progressBox.getChildren().add(stepLabel);

        HBox dotsBox = new HBox(5);
        dotsBox.setAlignment(Pos.CENTER);
        // One fixed 9x9 dot per step; clicking one jumps straight to that step through goToStep.
        for (int i = 0; i < steps.size(); i++) {
            Region dot = new Region();
            dot.getStyleClass().add(i == stepIndex ? "onboarding-dot-active" : "onboarding-dot");
            dot.setPrefSize(9, 9);
            dot.setMinSize(9, 9);
            dot.setMaxSize(9, 9);
            // The loop variable is copied into an effectively final local so the lambda can
            // capture it.
            int target = i;
            dot.setOnMouseClicked(e -> goToStep(target));
            dotsBox.getChildren().add(dot);
        }
        progressBox.getChildren().add(dotsBox);

        return progressBox;
    }

    private boolean isLastStep(int index) {
        // A one-step tour therefore treats step 0 as the last and shows the finale buttons.
        return index >= steps.size() - 1;
    }

    private HBox buildNavigationButtons(int stepIndex) {
        HBox buttonBox = new HBox(12);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        // No back button on the first step.
        if (stepIndex > 0) {
            Button prevButton = new Button("السابق");
            prevButton.getStyleClass().add("onboarding-prev-button");
            // A back move jumps without the fade-out that forward moves use.
            prevButton.setOnAction(e -> goToStep(stepIndex - 1));
            buttonBox.getChildren().add(prevButton);
        }

        // Important steps can't be skipped from the card, though Escape still opens the skip
        // dialog.
        if (!steps.get(stepIndex).isImportant) {
            Button skipButton = new Button("تخطي الجولة");
            skipButton.getStyleClass().add("onboarding-skip-button");
            skipButton.setOnAction(e -> skipTour());
            buttonBox.getChildren().add(skipButton);
        }

        Button nextButton = new Button(steps.get(stepIndex).buttonText);
        nextButton.getStyleClass().add("onboarding-next-button");
        nextButton.setDefaultButton(true);
        nextButton.setOnAction(e -> advanceStep());
        buttonBox.getChildren().add(nextButton);

        return buttonBox;
    }

    /**
     * The settings and explore buttons appear only when their callbacks are set and run them after
     * the fade-out through completeWith; the finish button always appears and becomes the primary
     * default button only when there is no settings button.
     */
    private HBox buildFinaleButtons(OnboardingStep step) {
        HBox buttonBox = new HBox(12);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        if (onSettingsRequired != null) {
            Button settingsButton = new Button("فتح الإعدادات الآن ⚙️");
            settingsButton.getStyleClass().add("onboarding-next-button");
            settingsButton.setDefaultButton(true);
            settingsButton.setOnAction(e -> completeWith(onSettingsRequired));
            buttonBox.getChildren().add(settingsButton);
        }

        if (onExploreScreensRequested != null) {
            Button exploreButton = new Button("🗺️ استكشف أهم الشاشات");
            exploreButton.getStyleClass().add("onboarding-secondary-button");
            exploreButton.setOnAction(e -> completeWith(onExploreScreensRequested));
            buttonBox.getChildren().add(exploreButton);
        }

        Button finishButton = new Button(step.buttonText);
        finishButton.getStyleClass().add(onSettingsRequired == null
                ? "onboarding-next-button" : "onboarding-prev-button");
        if (onSettingsRequired == null) {
            finishButton.setDefaultButton(true);
        }
        finishButton.setOnAction(e -> endTour(true));
        buttonBox.getChildren().add(finishButton);

        return buttonBox;
    }

    // The action runs only after the overlay has faded out.
    private void completeWith(Runnable action) {
        // Stored rather than run, so the scene behind it is only changed after the overlay is
        // gone.
        this.postCompletionAction = action;
        endTour(true);
    }

    /**
     * The card is styled and laid out first so its real size can be measured; an unsized card
     * falls back to 440x300. The planner returns left and top in that order.
     */
    private void positionTooltipNear(Bounds targetBounds) {
        Scene scene = parentStage.getScene();
        double sceneWidth = scene.getWidth();
        double sceneHeight = scene.getHeight();

        tooltip.applyCss();
        tooltip.layout();
        double cardWidth = tooltip.getWidth() > 0 ? tooltip.getWidth() : 440;
        double cardHeight = tooltip.getHeight() > 0 ? tooltip.getHeight() : 300;

        double[] position = TooltipPlanner.bestPosition(targetBounds, cardWidth, cardHeight,
                sceneWidth, sceneHeight, TOOLTIP_MARGIN, EDGE_MARGIN);
        // Anchors are in overlay coordinates, matching the bounds produced by unionBoundsInScene.
        AnchorPane.setLeftAnchor(tooltip, position[0]);
        AnchorPane.setTopAnchor(tooltip, position[1]);
    }

    private void positionTooltipCentered() {
        Scene scene = parentStage.getScene();

        tooltip.applyCss();
        tooltip.layout();
        double cardWidth = tooltip.getWidth() > 0 ? tooltip.getWidth() : 440;
        double cardHeight = tooltip.getHeight() > 0 ? tooltip.getHeight() : 300;

        double[] position = TooltipPlanner.centeredPosition(cardWidth, cardHeight,
                scene.getWidth(), scene.getHeight());
        AnchorPane.setLeftAnchor(tooltip, position[0]);
        AnchorPane.setTopAnchor(tooltip, position[1]);
    }

    /**
     * Clears the previous step's spotlight and pulse before showing the centered card.
     */
    private void renderHeroStep(OnboardingStep step, int stepIndex) {
        hideSpotlight();
        stopPulse();
        updateTooltip(step, stepIndex);
        positionTooltipCentered();
    }
    /**
     * Only important steps pulse. The circle sits at the center of the target bounds and, each 1.5
     * s cycle, grows from half to full radius while fading out. A 200x40 target gives min(70, 100)
     * = 70, so it pulses from 35 to 70; a 30x20 target pulses from 7.5 to 15.
     */
    private void startAnimations(boolean isImportant, Bounds targetBounds) {
        stopPulse();

        if (!isImportant) {
            pulsingCircle.setVisible(false);
            return;
        }

        pulsingCircle.setVisible(true);

        double centerX = targetBounds.getMinX() + targetBounds.getWidth() / 2.0;
        double centerY = targetBounds.getMinY() + targetBounds.getHeight() / 2.0;
        pulsingCircle.setCenterX(centerX);
        pulsingCircle.setCenterY(centerY);

        double maxRadius = Math.min(70, Math.max(targetBounds.getWidth(), targetBounds.getHeight()) / 2.0);

        pulseAnimation = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(pulsingCircle.radiusProperty(), maxRadius / 2),
                        new KeyValue(pulsingCircle.opacityProperty(), 1)),
                new KeyFrame(Duration.seconds(1.5),
                        new KeyValue(pulsingCircle.radiusProperty(), maxRadius),
                        new KeyValue(pulsingCircle.opacityProperty(), 0))
        );
        pulseAnimation.setCycleCount(Timeline.INDEFINITE);
        pulseAnimation.play();
    }

    private void stopPulse() {
        if (pulseAnimation != null) {
            // Nulling the field lets a later stopPulse skip the stop call.
            pulseAnimation.stop();
            pulseAnimation = null;
        }
        pulsingCircle.setVisible(false);
    }

    private void advanceStep() {
        nextStep(true);
    }

    /**
     * The flag blocks input during the 250 ms fade so a double press can't move two steps. Moving
     * past the last step ends the tour as completed; a move below zero keeps the current index.
     */
    private void nextStep(boolean forward) {
        if (!isActive || transitioning) return;
        transitioning = true;

        FadeTransition fadeOut = new FadeTransition(Duration.millis(250), tooltip);
        fadeOut.setToValue(0.0);

        ParallelTransition parallel = new ParallelTransition(fadeOut);
        parallel.setOnFinished(e -> {
            transitioning = false;
            if (!isActive) return;
            int next = forward ? currentStepIndex + 1 : currentStepIndex - 1;
            if (next < 0) return;
            currentStepIndex = next;
            if (currentStepIndex < steps.size()) {
                showStep(currentStepIndex);
            } else {
                endTour(true);
            }
        });
        parallel.play();
    }

    /**
     * Jumps ignored during a fade-out, to the current step, or out of range; otherwise the card is
     * rebuilt at once with no fade-out.
     */
    private void goToStep(int targetIndex) {
        if (!isActive || transitioning) return;
        if (targetIndex == currentStepIndex) return;
        if (targetIndex < 0 || targetIndex >= steps.size()) return;

        currentStepIndex = targetIndex;
        showStep(currentStepIndex);
    }

    /**
     * showAndWait blocks until the user answers. Only OK ends the tour, with completedAll false,
     * so no deferred action runs and onFinished receives false; cancelling leaves the tour as it
     * was.
     */
    private void skipTour() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تخطي الجولة التعريفية");
        alert.setHeaderText("هل أنت متأكد من تخطي الجولة؟");
        alert.setContentText("يمكنك إعادة تشغيل الجولة لاحقاً من الإعدادات");
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                endTour(false);
            }
        });
    }

    /**
     * The isActive check makes repeated calls harmless. The deferred action is taken before
     * clearing, and listeners are removed from the stage's current scene.
     */
    private void endTour(boolean completedAll) {
        if (!isActive) {
            return;
        }

        isActive = false;
        Runnable deferred = postCompletionAction;
        postCompletionAction = null;
        stopPulse();
        if (glideAnimation != null) {
            glideAnimation.stop();
            glideAnimation = null;
        }
        removeSceneListeners(parentStage.getScene());

        // The setting is cleared whether the tour was finished or skipped.
        if (markCompletionOnEnd) {
            logger.info("Ending onboarding tour - marking as completed (completedAll={})", completedAll);
            AppSettings.setFirstLaunch(false);
        } else {
            logger.info("Ending guided tour segment (completedAll={})", completedAll);
        }

        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), overlay);
        fadeOut.setToValue(0.0);
        // After the fade the overlay is hidden and detached, then the deferred action runs only
        // for a completed tour, and onFinished runs last with the completion flag.
        fadeOut.setOnFinished(e -> {
            overlay.setVisible(false);
            if (overlay.getParent() instanceof Pane) {
                ((Pane) overlay.getParent()).getChildren().remove(overlay);
            }
            if (completedAll && deferred != null) {
                deferred.run();
            }
            if (onFinished != null) {
                onFinished.accept(completedAll);
            }
            logger.info("Onboarding segment removed from scene");
        });
        fadeOut.play();
    }
    /**
     * Two passes: first each target's nearest scroll pane is scrolled toward it, then CSS and
     * layout are applied to each target's parent pane so measured bounds are current. When several
     * targets share one scroll pane, the last one scrolled decides the final position.
     */
    private void ensureTargetsVisible(List<Node> targets) {
        for (Node target : targets) {
            if (target == null || target.getScene() == null) continue;
            ScrollPane scrollPane = findScrollPaneAncestor(target);
            if (scrollPane != null && scrollPane.getContent() != null) {
                scrollToNode(scrollPane, target);
            }
        }
        for (Node target : targets) {
            if (target == null || target.getScene() == null) continue;
            target.applyCss();
            if (target.getParent() instanceof Pane parentPane) {
                parentPane.applyCss();
                parentPane.layout();
            }
        }
    }

    /**
     * Returns the innermost scroll pane; outer ones are left where they are.
     */
    private ScrollPane findScrollPaneAncestor(Node node) {
        Node current = node.getParent();
        while (current != null) {
            if (current instanceof ScrollPane) {
                return (ScrollPane) current;
            }
            current = current.getParent();
        }
        return null;
    }

    // Scrolls so the node's center sits in the middle of the viewport, where possible.
    private void scrollToNode(ScrollPane scrollPane, Node node) {
        Node content = scrollPane.getContent();
        Bounds boundsInContent = boundsWithin(content, node);
        if (boundsInContent == null) return;

        double contentHeight = content.getBoundsInLocal().getHeight();
        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        // Only scrolls when content is taller than the viewport; otherwise the divisor below would
        // be zero or negative.
        if (viewportHeight > 0 && contentHeight > viewportHeight) {
            double targetCenterY = boundsInContent.getMinY() + boundsInContent.getHeight() / 2.0;
            // Assumes the default 0-to-1 value range. Content 1000 tall, viewport 400, target
            // center 700: (700 - 200) / 600 ≈ 0.83. A center of 100 gives a negative value,
            // clamped to 0.
            double desiredV = (targetCenterY - viewportHeight / 2.0) / (contentHeight - viewportHeight);
            scrollPane.setVvalue(clamp01(desiredV));
        }

        double contentWidth = content.getBoundsInLocal().getWidth();
        double viewportWidth = scrollPane.getViewportBounds().getWidth();
        if (viewportWidth > 0 && contentWidth > viewportWidth) {
            double targetCenterX = boundsInContent.getMinX() + boundsInContent.getWidth() / 2.0;
            double desiredH = (targetCenterX - viewportWidth / 2.0) / (contentWidth - viewportWidth);
            scrollPane.setHvalue(clamp01(desiredH));
        }
    }

    // Bounds of the node in the ancestor's coordinates, or null if it is not a descendant.
    private static Bounds boundsWithin(Node ancestor, Node node) {
        Bounds b = node.getBoundsInLocal();
        Node current = node;
        while (current != null && current != ancestor) {
            // localToParent applies each node's own transforms on the way up.
            b = current.localToParent(b);
            current = current.getParent();
        }
        return current == ancestor ? b : null;
    }

    /**
     * Keeps a scroll value inside the default 0-to-1 range.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Turns false as soon as endTour starts, before the overlay has finished fading out.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Immutable data for one step; an empty target list marks a centered card step.
     */
    public static class OnboardingStep {
        public final List<Node> targets;
        public final String title;
        public final String description;
        public final String buttonText;
        public final boolean isImportant;
        public final String icon;

        public OnboardingStep(List<Node> targets, String title, String description,
                              String buttonText, boolean isImportant, String icon) {
            this.targets = targets;
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.isImportant = isImportant;
            this.icon = icon;
        }

        public OnboardingStep(Node target, String title, String description,
                              String buttonText, boolean isImportant, String icon) {
            // List.of rejects null elements, so a null target has to map to an empty list here.
            this(target == null ? List.of() : List.of(target),
                    title, description, buttonText, isImportant, icon);
        }
    }
}
