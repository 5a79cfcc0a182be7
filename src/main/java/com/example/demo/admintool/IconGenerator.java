/*
 * Renders a fixed set of PNG icons by fetching Phosphor SVG markup over HTTP, rebuilding its path
 * data as JavaFX shapes and taking a snapshot of the result. start fills a map from output file
 * name to IconDef, then gives the whole map to one background thread. That thread calls
 * downloadAndGenerate for each entry in turn and finally asks the FX platform to exit.
 * downloadAndGenerate builds the scene graph on the worker thread, but it takes the snapshot on
 * the FX application thread: it posts the work with Platform.runLater and polls a shared
 * one-element array until the image arrives or it gives up. Each finished image is written to the
 * source resources folder and, if it exists, to the compiled classes folder.
 */
package com.example.demo.admintool;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Application only so that the JavaFX toolkit starts; no window is shown and primaryStage
 * is never used.
 */
public class IconGenerator extends Application {

    private static final Logger logger = LoggerFactory.getLogger(IconGenerator.class);

    // الألوان الأساسية المستخدمة في الأيقونات
    private static final Color BLUE_START = Color.web("#4f46e5"); // Indigo 600
    /**
     * The _END colors are read only as the second gradient stop, so they matter only for entries
     * with hasCircleBg set; plain icons pass null there.
     */
    private static final Color BLUE_END = Color.web("#2563eb"); // Blue 600

    private static final Color GREEN_START = Color.web("#10b981"); // Emerald 500
    private static final Color GREEN_END = Color.web("#059669"); // Emerald 600

    private static final Color RED_START = Color.web("#ef4444"); // Red 500
    private static final Color RED_END = Color.web("#b91c1c"); // Red 700

    private static final Color GOLD_START = Color.web("#f59e0b"); // Amber 500
    private static final Color GOLD_END = Color.web("#d97706"); // Amber 600

    private static final Color GRAY_START = Color.web("#94a3b8"); // Slate 400
    private static final Color GRAY_END = Color.web("#475569"); // Slate 600

    /**
     * Single-tone colors with no partner, used only for plain icons whose endColor is null.
     */
    private static final Color DARK_SLATE = Color.web("#1e293b"); // Slate 800
    private static final Color SLATE_GRAY = Color.web("#64748b"); // Slate 500

    // تحديد تعريفات الأيقونات بناءً على مكوناتها الأساسية في أيقونات Phosphor
    private static class IconDef {
        /**
         * Appended after /ph/ in the download URL; the renderer honours any opacity attribute it
         * finds on that SVG's paths.
         */
        String phosphorName;
        /**
         * Width and height in pixels of both the pane and the output PNG; the circle radius is
         * half of it.
         */
        int size;
        Color startColor;
        /**
         * Left null for plain icons, which works because it is read only when hasCircleBg is true.
         */
        Color endColor;
        /**
         * True gives a gradient disc with a white glyph at 55% of size; false gives a full-size
         * glyph in startColor with a white halo.
         */
        boolean hasCircleBg;

        IconDef(String phosphorName, int size, Color startColor, Color endColor, boolean hasCircleBg) {
            this.phosphorName = phosphorName;
            this.size = size;
            this.startColor = startColor;
            this.endColor = endColor;
            this.hasCircleBg = hasCircleBg;
        }
    }

    /**
     * launch blocks until the worker thread started in start calls Platform.exit.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Runs on the FX application thread and returns at once after starting the worker; blocking
     * here would stop the snapshot tasks that downloadAndGenerate posts with runLater from ever
     * running.
     */
    @Override
    public void start(Stage primaryStage) {
        logger.info("==================================================");
        logger.info("بدء تنزيل وتوليد أيقونات Phosphor الاحترافية...");
        logger.info("==================================================");
        
        // Keys are output file names, so a repeated key would replace the earlier entry; several
        // keys share one icon name (user.png and client.png), which just downloads the same SVG
        // twice. HashMap iteration gives no fixed processing order.
        Map<String, IconDef> icons = new HashMap<>();
        
        // ==========================================
        // 1. أيقونات التقاضي (Litigation & Lawsuits)
        // ==========================================
        icons.put("lawsuit.png", new IconDef("briefcase-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("litigation.png", new IconDef("gavel-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("client.png", new IconDef("user-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("user.png", new IconDef("user-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("company.png", new IconDef("buildings-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("calendar.png", new IconDef("calendar-blank-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("reports.png", new IconDef("file-text-duotone", 48, BLUE_START, BLUE_END, true));
        // Same SVG as reports.png but at 32 px; the map key, not the icon name, decides which file
        // is written.
        icons.put("document.png", new IconDef("file-text-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("task.png", new IconDef("checks-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("categories.png", new IconDef("folder-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("clients-folder.png", new IconDef("folder-user-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("template.png", new IconDef("layout-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("assistant.png", new IconDef("robot-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("backup.png", new IconDef("cloud-arrow-up-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("restore.png", new IconDef("cloud-arrow-down-duotone", 32, BLUE_START, BLUE_END, true));
        icons.put("counsel.png", new IconDef("scales-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("investigation.png", new IconDef("magnifying-glass-duotone", 48, BLUE_START, BLUE_END, true));
        icons.put("all.png", new IconDef("squares-four-duotone", 32, BLUE_START, BLUE_END, true));

        // ==========================================
        // 2. أيقونات المحاسبة والمالية (Accounting & Financial)
        // ==========================================
        icons.put("accounting.png", new IconDef("bank-duotone", 48, GREEN_START, GREEN_END, true));
        icons.put("fees.png", new IconDef("coins-duotone", 48, GREEN_START, GREEN_END, true));
        icons.put("payment.png", new IconDef("credit-card-duotone", 48, GREEN_START, GREEN_END, true));
        icons.put("invoice.png", new IconDef("receipt-duotone", 48, GREEN_START, GREEN_END, true));
        icons.put("invoice-small.png", new IconDef("receipt-duotone", 32, GREEN_START, GREEN_END, true));

        // ==========================================
        // 3. أيقونات السرية، الأمان والجزاءات (Security, Burn & Lighting)
        // ==========================================
        icons.put("lock-close.png", new IconDef("lock-duotone", 32, RED_START, RED_END, true));
        icons.put("police-report.png", new IconDef("shield-warning-duotone", 48, RED_START, RED_END, true));
        icons.put("maritalStatus.png", new IconDef("heart-duotone", 32, RED_START, RED_END, true));
        icons.put("priority.png", new IconDef("star-duotone", 32, GOLD_START, GOLD_END, true));
        icons.put("execution.png", new IconDef("lightning-duotone", 48, GOLD_START, GOLD_END, true));

        // ==========================================
        // 4. أيقونات أسهم التحكم (Navigation)
        // ==========================================
        icons.put("back-arrow.png", new IconDef("arrow-left-bold", 32, DARK_SLATE, null, false));
        // Plain icons pass null as endColor and false for the circle, so they render at full size
        // in the single color with a white halo.
        icons.put("next.png", new IconDef("caret-right-bold", 32, DARK_SLATE, null, false));
        icons.put("prev.png", new IconDef("caret-left-bold", 32, DARK_SLATE, null, false));
        icons.put("dropdown.png", new IconDef("caret-down-bold", 24, DARK_SLATE, null, false));

        // ==========================================
        // 5. أيقونات العمليات والافتراضيات (Actions)
        // ==========================================
        icons.put("plus.png", new IconDef("plus-bold", 32, GREEN_START, null, false));
        icons.put("add.png", new IconDef("plus-bold", 32, GREEN_START, null, false));
        icons.put("save.png", new IconDef("floppy-disk-bold", 32, GREEN_START, null, false));
        icons.put("checkmark.png", new IconDef("check-bold", 32, GREEN_START, null, false));
        icons.put("excel.png", new IconDef("file-xls-bold", 32, GREEN_START, null, false));
        icons.put("lock-open.png", new IconDef("lock-open-bold", 32, GREEN_START, null, false));
        icons.put("whatsapp.png", new IconDef("whatsapp-logo-bold", 32, GREEN_START, null, false));

        icons.put("edit.png", new IconDef("pencil-simple-bold", 32, BLUE_START, null, false));
        
        icons.put("cancel.png", new IconDef("x-bold", 32, RED_START, null, false));
        icons.put("delete.png", new IconDef("trash-bold", 32, RED_START, null, false));
        icons.put("pdf-icon.png", new IconDef("file-pdf-bold", 32, RED_START, null, false));

        // ==========================================
        // 6. أيقونات معلومات الاتصال (Contact Info)
        // ==========================================
        icons.put("phone.png", new IconDef("phone-bold", 32, DARK_SLATE, null, false));
        icons.put("phone-secondary.png", new IconDef("phone-bold", 32, SLATE_GRAY, null, false));
        icons.put("email.png", new IconDef("envelope-simple-bold", 32, DARK_SLATE, null, false));
        icons.put("location.png", new IconDef("map-pin-bold", 32, DARK_SLATE, null, false));

        // ==========================================
        // 7. أيقونات أخرى وإضافية (Misc)
        // ==========================================
        icons.put("attach.png", new IconDef("paperclip-bold", 32, SLATE_GRAY, null, false));
        icons.put("attachment.png", new IconDef("paperclip-bold", 32, SLATE_GRAY, null, false));
        icons.put("help.png", new IconDef("question-bold", 32, SLATE_GRAY, null, false));
        icons.put("search.png", new IconDef("magnifying-glass-bold", 32, DARK_SLATE, null, false));
        icons.put("setting.png", new IconDef("gear-bold", 32, DARK_SLATE, null, false));
        icons.put("id-card.png", new IconDef("identification-card-bold", 32, DARK_SLATE, null, false));
        icons.put("commercial-id.png", new IconDef("identification-badge-bold", 32, DARK_SLATE, null, false));
        icons.put("type.png", new IconDef("tag-bold", 32, SLATE_GRAY, null, false));
        icons.put("draft.png", new IconDef("file-dashed-bold", 32, SLATE_GRAY, null, false));
        icons.put("building.png", new IconDef("building-bold", 32, DARK_SLATE, null, false));
        icons.put("person.png", new IconDef("user-bold", 32, DARK_SLATE, null, false));

        // ==========================================
        // 8. أيقونات الذكاء الاصطناعي (AI Formats)
        // ==========================================
        icons.put("ai.png", new IconDef("sparkle-bold", 32, GOLD_START, null, false));
        icons.put("action.png", new IconDef("play-bold", 32, BLUE_START, null, false));

        // ==========================================
        // 9. أيقونات حالة عدم وجود بيانات (No Data)
        // ==========================================
        icons.put("no-data.png", new IconDef("tray-bold", 96, SLATE_GRAY, null, false));

        // A single worker handles the entries strictly one after another, which keeps at most one
        // snapshot pending at a time and leaves the FX thread free to run it.
        new Thread(() -> {
            int success = 0;
            int failed = 0;
            
            for (Map.Entry<String, IconDef> entry : icons.entrySet()) {
                boolean ok = downloadAndGenerate(entry.getKey(), entry.getValue());
                if (ok) success++; else failed++;
                // The 80 ms pause spaces out HTTP requests; an interruption is swallowed and the
                // loop carries on.
                try {
                    // وقفة صغيرة بين الطلبات
                    Thread.sleep(80);
                } catch (Exception ignored) {}
            }
            
            logger.info("==================================================");
            logger.info("اكتملت العملية بنجاح! تم توليد " + success + " أيقونة بنجاح، وفشل " + failed);
            logger.info("==================================================");
            
            // Reached only after every entry has been tried, because downloadAndGenerate reports
            // failure by returning false instead of throwing.
            Platform.runLater(Platform::exit);
        }).start();
    }

    /**
     * Returns true only when the SVG was fetched, at least one path was found, the snapshot
     * arrived in time and the PNG was written; every failure, including any exception, is logged
     * and returned as false.
     */
    private boolean downloadAndGenerate(String filename, IconDef def) {
        // The icon name goes into the URL path as is, with no encoding.
        // -Dlawfirm.icons.url points at a local stand-in (stubs/drive) instead of Iconify.
        String urlString = System.getProperty("lawfirm.icons.url", "https://api.iconify.design") + "/ph/" + def.phosphorName + ".svg";

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // تعيين User Agent للطلب
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            // Any status other than 200 counts as failure, and the body is not read.
            if (conn.getResponseCode() != 200) {
                logger.error("✗ فشل تحميل " + def.phosphorName + " من الرابط: " + urlString + " (كود الخطأ: " + conn.getResponseCode() + ")");
                return false;
            }

            StringBuilder sb = new StringBuilder();
            // Reads the whole body as UTF-8 line by line and adds a newline after each line, so
            // the regex below sees the markup with its line breaks.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            String svgContent = sb.toString();
            
            // ================================================================
            // بناء رسم SVG داخل JavaFX Pane مع تطبيق تصميم "العجلة البيضاء"
            // ================================================================
            
            Pane pane = new Pane();
            // Fixing preferred, minimum and maximum size keeps the pane at exactly size by size,
            // matching the WritableImage used for the snapshot.
            pane.setPrefSize(def.size, def.size);
            pane.setMinSize(def.size, def.size);
            pane.setMaxSize(def.size, def.size);
            
            // 1. إضافة دائرة خلفية تدرجية إذا كانت مطلوبة
            if (def.hasCircleBg) {
                // Radius and centre at size/2 make the disc touch all four edges; for 48 px that
                // is radius 24 centred at (24, 24).
                Circle circle = new Circle(def.size / 2.0);
                circle.setCenterX(def.size / 2.0);
                circle.setCenterY(def.size / 2.0);
                
                // Proportional coordinates 0,0 to 1,1 run the gradient diagonally from the
                // top-left to the bottom-right of the circle's bounds.
                LinearGradient gradient = new LinearGradient(
                        0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                        new Stop(0, def.startColor),
                        new Stop(1, def.endColor)
                );
                
                circle.setFill(gradient);
                pane.getChildren().add(circle);
                
                // إضافة ظل لطيف للدائرة
                DropShadow bgShadow = new DropShadow();
                bgShadow.setColor(Color.web("#000000", 0.15));
                bgShadow.setRadius(4.0);
                bgShadow.setOffsetY(1.5);
                circle.setEffect(bgShadow);
            }
            
            // 2. استخراج مسارات SVG (Paths) من النص
            // تبحث هذه التعابير النمطية عن المسارات التي تحتوي على d="..."
            Pattern pathPattern = Pattern.compile("<path\\s+([^>]*\\s+)?d=\"([^\"]+)\"([^>]*/>|[^>]*></path>)");
            Matcher matcher = pathPattern.matcher(svgContent);
            
            boolean foundPath = false;
            // حجم مساحة الأيقونة داخل الدائرة (حوالي 55% من حجم الدائرة)
            double iconSize = def.hasCircleBg ? (def.size * 0.55) : def.size;
            // Maps path coordinates from a 256-unit box onto iconSize; for 26.4 px the factor is
            // about 0.103, and for a plain 32 px icon it is 0.125.
            double scale = iconSize / 256.0; // مقياس حجم الأيقونة
            
            while (matcher.find()) {
                foundPath = true;
                // A null group 1 becomes the text "null" here; that does not affect the opacity
                // search, which only looks for opacity=".
                String attributes = matcher.group(1) + " " + matcher.group(3);
                String d = matcher.group(2);
                
                // فحص الـ opacity داخل مسار phosphor-duotone
                double opacity = 1.0;
                // A value that is not a number makes parseDouble throw, and the outer catch then
                // fails the whole icon.
                if (attributes.contains("opacity=\"")) {
                    Pattern opPattern = Pattern.compile("opacity=\"([^\"]+)\"");
                    Matcher opMatcher = opPattern.matcher(attributes);
                    if (opMatcher.find()) {
                        opacity = Double.parseDouble(opMatcher.group(1));
                    }
                }
                
                // Each path is scaled about the origin and then shifted by (size − iconSize)/2 on
                // both axes; for a 48 px circled icon that is (48 − 26.4)/2 = 10.8 px, which
                // centres the glyph box in the disc, while plain icons get an offset of 0.
                SVGPath svgPath = new SVGPath();
                svgPath.setContent(d);
                
                // تحجيم ومركز الأيقونة
                svgPath.getTransforms().add(new Scale(scale, scale, 0, 0));
                
                // تلوين الأيقونة:
                if (def.hasCircleBg) {
                    // الأيقونة بيضاء تماماً لتتناسب مع تصميم العجلة الاحترافي
                    svgPath.setFill(Color.WHITE);
                } else {
                    // أيقونة بلونها الأساسي لعناصر الـ UI
                    svgPath.setFill(def.startColor);
                }
                
                // إعداد شفافية عناصر phosphor-duotone
                svgPath.setOpacity(opacity);
                
                // ضبط مركز الأيقونة داخل الدائرة
                svgPath.setTranslateX((def.size - iconSize) / 2.0);
                svgPath.setTranslateY((def.size - iconSize) / 2.0);
                
                // Only plain icons get the white halo; with spread 0.85, most of its 2.2 px radius
                // is solid, so it works as a white outline around the glyph.
                if (!def.hasCircleBg) {
                    // إضافة وميض ناعم وإضاءة للأيقونات العائمة غير المحاطة بدائرة
                    DropShadow glow = new DropShadow();
                    glow.setColor(Color.web("#ffffff", 0.95));
                    glow.setRadius(2.2);
                    glow.setSpread(0.85);
                    svgPath.setEffect(glow);
                }
                
                // Paths are added in document order, so later paths draw over earlier ones.
                pane.getChildren().add(svgPath);
            }
            
            // An SVG with no matching path produces no file at all, not an empty circle.
            if (!foundPath) {
                logger.error("✗ لم يتم العثور على أي مسار رسومي d داخل SVG للأيقونة: " + def.phosphorName);
                return false;
            }
            
            // 3. أخذ اللقطة المرسومة في JavaFX (Snapshot) وحفظها
            WritableImage writableImage = new WritableImage(def.size, def.size);
            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);
            
            // The one-element array lets the runLater lambda hand the image back to this worker
            // thread, because a lambda cannot assign a local variable.
            final WritableImage[] capturedImage = new WritableImage[1];
            
            // التقاط الصورة داخل خيط JavaFX
            Platform.runLater(() -> {
                // If snapshot throws, the slot stays null and the worker ends in the timeout
                // branch below.
                try {
                    capturedImage[0] = pane.snapshot(params, writableImage);
                } catch (Exception ex) {
                    logger.error("خطأ أثناء أخذ اللقطة: " + ex.getMessage());
                }
            });
            
            // Polls at most 50 times at 20 ms, so it waits about one second for the FX thread
            // before giving up.
            int waitCount = 0;
            while (capturedImage[0] == null && waitCount < 50) {
                Thread.sleep(20);
                waitCount++;
            }
            
            // After a timeout the queued snapshot may still run later, but its result is no longer
            // read.
            if (capturedImage[0] == null) {
                logger.error("✗ فشل التقاط الصورة للأيقونة: " + def.phosphorName + " (Timeout)");
                return false;
            }
            
            // 4. تحويلها إلى BufferedImage وحفظها في الملف
            int width = (int) capturedImage[0].getWidth();
            // The dimensions come from the captured image, which is the size by size image passed
            // to snapshot.
            int height = (int) capturedImage[0].getHeight();
            // The pixel-by-pixel copy into a TYPE_INT_ARGB buffer keeps the transparent background
            // from params when ImageIO writes the PNG.
            BufferedImage bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            
            PixelReader pr = capturedImage[0].getPixelReader();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    bImg.setRGB(x, y, pr.getArgb(x, y));
                }
            }
            
            // الحفظ في مجلد كود المصدر
            File outFile = new File("src/main/resources/com/example/demo/icons/" + filename);
            // Relative paths resolve against the working directory, so the tool must run from the
            // project root for files to land in resources; mkdirs creates the folder when needed,
            // and an existing file of the same name is overwritten.
            outFile.getParentFile().mkdirs();
            ImageIO.write(bImg, "png", outFile);
            
            // الحفظ أيضاً في مجلد target/classes إذا كان موجوداً
            File targetFile = new File("target/classes/com/example/demo/icons/" + filename);
            // The classes copy is written only when that folder already exists, so existing build
            // output gets the new icons without a rebuild, but the folder is never created.
            if (targetFile.getParentFile().exists()) {
                ImageIO.write(bImg, "png", targetFile);
            }
            
            logger.info("✓ تم بنجاح توليد: " + filename + " (" + def.phosphorName + ", " + def.size + "px)");
            return true;
            
        } catch (Exception e) {
            // Covers bad URLs, network errors, bad opacity values, interrupted sleeps and write
            // failures; each is logged and reported as false so the loop in start moves on.
            logger.error("✗ خطأ غير متوقع أثناء معالجة الأيقونة " + filename + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
