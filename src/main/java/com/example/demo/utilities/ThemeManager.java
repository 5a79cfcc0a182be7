package com.example.demo.utilities;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Theme Manager
 * Manages application-wide theme switching and CSS loading
 */
public class ThemeManager {
    
    private static final Logger logger = Logger.getLogger(ThemeManager.class.getName());
    
    // CSS resource paths
    private static final String CORE_CSS = "/com/example/demo/css/core/core.css";
    private static final String DARK_THEME_CSS = "/com/example/demo/css/core/dark-theme.css";
    private static final String LIGHT_THEME_CSS = "/com/example/demo/css/core/light-theme.css";
    
    // Component CSS files
    private static final String[] COMPONENT_CSS = {
        "/com/example/demo/css/components/layout.css",
        "/com/example/demo/css/components/buttons.css",
        "/com/example/demo/css/components/theme-toggle.css",
        "/com/example/demo/css/components/forms.css",
        "/com/example/demo/css/components/cards.css",
        "/com/example/demo/css/components/tables.css",
        "/com/example/demo/css/components/tabs.css",
        "/com/example/demo/css/components/lists.css",
        "/com/example/demo/css/components/dialogs.css",
        "/com/example/demo/css/components/navigation.css",
        "/com/example/demo/css/components/status.css",
        "/com/example/demo/css/components/utility.css"
    };
    
    // Current theme state
    private static ThemeType currentTheme = ThemeType.LIGHT;
    
    // Global listener registered flag
    private static boolean globalListenerRegistered = false;
    
    // Theme types
    public enum ThemeType {
        LIGHT("light"),
        DARK("dark");
        
        private final String value;
        
        ThemeType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Initialize the theme manager and load saved preferences
     */
    public static void initialize() {
        // Load saved theme preference
        String savedTheme = AppSettings.getTheme();
        try {
            // Stored values are lower case ("light" or "dark") and are upper-cased here to match
            // the enum constant names.
            currentTheme = ThemeType.valueOf(savedTheme.toUpperCase());
            logger.info("Loaded theme preference: " + currentTheme.getValue());
        } catch (IllegalArgumentException e) {
            // Default to light theme if invalid preference
            currentTheme = ThemeType.LIGHT;
            logger.warning("Invalid theme preference, using light theme");
        }
        
        // Register global theme listener for all JavaFX windows
        registerGlobalThemeListener();
    }
    
    /**
     * Register a global listener that automatically applies themes to all JavaFX scenes
     */
    private static void registerGlobalThemeListener() {
        if (globalListenerRegistered) {
            return;
        }
        
        // Set before registration, so if registration throws, later calls do not retry it.
        globalListenerRegistered = true;
        
        try {
            // Apply to already open windows
            for (Window stage : Window.getWindows()) {
                if (stage.getScene() != null) {
                    applyTheme(stage.getScene());
                }
                
                // Listen for scene changes on this stage
                stage.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene != null) {
                        applyTheme(newScene);
                    }
                });
            }
            
            // Listen for new windows being added
            Window.getWindows().addListener((ListChangeListener.Change<? extends Window> change) -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (Window stage : change.getAddedSubList()) {
                            // Set up theme when new window is added
                            stage.sceneProperty().addListener((obs, oldScene, newScene) -> {
                                if (newScene != null) {
                                    applyTheme(newScene);
                                }
                            });
                            
                            // Apply theme to current scene if available
                            if (stage.getScene() != null) {
                                applyTheme(stage.getScene());
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to register global theme listener", e);
        }
    }
    
    /**
     * Apply current theme to a scene
     */
    public static void applyTheme(Scene scene) {
        if (scene == null) {
            logger.warning("Cannot apply theme to null scene");
            return;
        }
        
        try {
            // Ensure we re-apply the theme when the scene root changes
            if (scene.getProperties().putIfAbsent("themeRootListenerRegistered", true) == null) {
                scene.rootProperty().addListener((obs, oldRoot, newRoot) -> {
                    if (newRoot != null) {
                        // Re-applying on a new root moves the dark-theme class and the root-level
                        // sheet onto that root. Since the marker is already set, this does not add
                        // another listener.
                        applyTheme(scene);
                    }
                });
            }

            // AUTO-CLASS on ROOT: add dark-theme when in DARK so CSS like .dark-theme takes effect
            Parent rootNode = scene.getRoot();
            if (rootNode != null) {
                if (currentTheme == ThemeType.DARK) {
                    if (!rootNode.getStyleClass().contains("dark-theme")) {
                        rootNode.getStyleClass().add("dark-theme");
                    }
                } else {
                    rootNode.getStyleClass().remove("dark-theme");
                }
            }

            // Load and apply core CSS
            URL coreRes = ThemeManager.class.getResource(CORE_CSS);
            if (coreRes != null) {
                String coreUrl = coreRes.toExternalForm();
                boolean hasCore = false;
                for (String s : scene.getStylesheets()) {
                    // Matching on the "core.css" file name also catches a core sheet added
                    // elsewhere under a different URL, so it is never loaded twice.
                    if (s.contains("core.css") || s.equals(coreUrl)) {
                        hasCore = true;
                        break;
                    }
                }
                if (!hasCore) {
                    // Core goes first so that component and theme sheets added later override its
                    // rules.
                    scene.getStylesheets().add(0, coreUrl);
                }
            } else {
                logger.warning("Could not find core CSS resource at: " + CORE_CSS);
            }
            
            // Load and apply component CSS files
            for (String componentCss : COMPONENT_CSS) {
                URL compRes = ThemeManager.class.getResource(componentCss);
                if (compRes != null) {
                    String componentUrl = compRes.toExternalForm();
                    boolean alreadyLoaded = false;
                    for (String s : scene.getStylesheets()) {
                        if (s.equals(componentUrl) || s.contains(componentCss)) {
                            alreadyLoaded = true;
                            break;
                        }
                    }
                    if (!alreadyLoaded) {
                        scene.getStylesheets().add(componentUrl);
                    }
                } else {
                    logger.warning("Could not find component CSS resource at: " + componentCss);
                }
            }
            
            // Remove previous theme CSS and add the current theme AFTER component sheets so it has priority
            scene.getStylesheets().removeIf(stylesheet -> 
                stylesheet.contains("dark-theme.css") || stylesheet.contains("light-theme.css"));
            
            String themeCssPath = currentTheme == ThemeType.DARK ? DARK_THEME_CSS : LIGHT_THEME_CSS;
            URL themeRes = ThemeManager.class.getResource(themeCssPath);
            String themeUrl = themeRes != null ? themeRes.toExternalForm() : null;
            if (themeUrl != null) {
                scene.getStylesheets().add(themeUrl);
                logger.info("Applied " + currentTheme.getValue() + " theme to scene: " + themeUrl);
            } else {
                logger.warning("Could not find theme CSS resource at: " + themeCssPath);
            }

            // Also apply theme stylesheet directly on the root node
            if (rootNode != null && themeUrl != null) {
                // Root-level sheets take precedence over scene sheets, so the root copy must be
                // swapped as well, or an old theme would override the new one.
                rootNode.getStylesheets().removeIf(stylesheet -> 
                    stylesheet.contains("dark-theme.css") || stylesheet.contains("light-theme.css"));
                rootNode.getStylesheets().add(themeUrl);
                logger.info("Applied " + currentTheme.getValue() + " theme to root node stylesheets");
            }
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error applying theme stylesheets to scene", e);
        }
    }
    
    /**
     * Switch between light and dark themes
     * Saves preference and reloads theme
     */
    public static void switchTheme() {
        // Only two themes exist, so switching is a simple toggle. The new value is saved first and
        // then applied to every open window.
        currentTheme = (currentTheme == ThemeType.LIGHT) ? ThemeType.DARK : ThemeType.LIGHT;
        
        // Save preference
        AppSettings.setTheme(currentTheme.getValue());
        
        logger.info("Switched to " + currentTheme.getValue() + " theme");
        
        // Apply theme to all open windows
        applyThemeToAllWindows();
    }
    
    /**
     * Set specific theme
     */
    public static void setTheme(ThemeType theme) {
        // Unlike switchTheme, this takes the target theme directly, so calling it with the theme
        // already in use just re-applies it.
        currentTheme = theme;
        AppSettings.setTheme(theme.getValue());
        logger.info("Set theme to " + theme.getValue());
        applyThemeToAllWindows();
    }
    
    /**
     * Get current theme
     */
    public static ThemeType getCurrentTheme() {
        return currentTheme;
    }
    
    /**
     * Check if current theme is dark
     */
    public static boolean isDarkTheme() {
        return currentTheme == ThemeType.DARK;
    }
    
    /**
     * Apply theme to all currently open windows/scenes
     */
    private static void applyThemeToAllWindows() {
        try {
            for (Window stage : Window.getWindows()) {
                Scene scene = stage.getScene();
                if (scene != null) {
                    applyTheme(scene);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error applying theme to all windows", e);
        }
    }
    
    /**
     * Get theme display name for UI
     */
    public static String getThemeDisplayName() {
        return currentTheme == ThemeType.DARK ? "الوضع المظلم" : "الوضع الفاتح";
    }
    
    /**
     * Get theme display name for specific theme
     */
    public static String getThemeDisplayName(ThemeType theme) {
        return theme == ThemeType.DARK ? "الوضع المظلم" : "الوضع الفاتح";
    }
}
