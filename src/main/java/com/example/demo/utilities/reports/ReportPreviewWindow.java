/*
 * Shows HTML in a maximized, right-to-left JavaFX window with a toolbar for printing and closing.
 * show wraps fragment HTML in a full styled document via wrapWithDefaults, loads it into a
 * WebView, and wires the print button to printWebContent. printWebContent asks the platform print
 * dialog for a printer and prints the WebView's loaded page. Each call opens a new, independent
 * Stage and nothing is kept between calls, and show must run on the JavaFX application thread
 * because it creates and shows a Stage.
 */
package com.example.demo.utilities.reports;

import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.ThemeManager;

import javafx.geometry.NodeOrientation;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * نافذة معاينة التقارير الحديثة الموحدة.
 * تعرض محتوى HTML داخل WebView مع دعم الطباعة والحفظ كملف PDF عبر نافذة الطباعة.
 *
 * <p><b>الاستخدام:</b></p>
 * <pre>
 *   ReportPreviewWindow.show("كشف حساب", htmlContent);
 * </pre>
 *
 * @see ReportTemplate
 * @see AppSettings
 */
public class ReportPreviewWindow {

    private static final Logger logger = LoggerFactory.getLogger(ReportPreviewWindow.class);

    /**
     * يعرض معاينة التقرير في نافذة جديدة مع شريط أدوات يحتوي زر الطباعة.
     *
     * @param title عنوان النافذة الذي يظهر في شريط العنوان
     * @param html  محتوى الـ HTML الكامل (أو جزئي — يتم تغليفه بقالب افتراضي إذا لم يبدأ بـ DOCTYPE أو html)
     */
    public static void show(String title, String html) {
        Stage stage = new Stage();
        stage.setTitle(title);
        // The window opens maximized with no owner or modality set, so it does not block the
        // window that called show.
        stage.setMaximized(true);

        // ── WebView لعرض المحتوى ──
        WebView webView = new WebView();
        // html must not be null, since wrapWithDefaults calls trim on it before anything is
        // loaded.
        webView.getEngine().loadContent(wrapWithDefaults(html), "text/html");

        // ── شريط الأدوات ──
        HBox toolbar = new HBox(10);
        // -bg-header, -primary-color, -text-secondary and -border-input are JavaFX looked-up
        // colors; they resolve only if a stylesheet reaching these nodes defines them.
        toolbar.setStyle("-fx-background-color: -bg-header; -fx-padding: 10;");
        // With right-to-left orientation, the print button, added first, sits at the right edge
        // and the close button sits to its left.
        toolbar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // زر الطباعة
        Button printButton = new Button("🖨 طباعة / حفظ PDF");
        printButton.setStyle("-fx-background-color: -primary-color; -fx-text-fill: white; " +
                "-fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 8 16; -fx-cursor: hand;");
        printButton.setTooltip(new Tooltip("فتح نافذة الطباعة — اختر \"حفظ كـ PDF\" كطابعة"));
        // The handler captures this stage and webView, so each window prints its own content and
        // owns its own print dialog.
        printButton.setOnAction(e -> printWebContent(stage, webView));

        // زر إغلاق
        Button closeButton = new Button("✖ إغلاق");
        closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: -text-secondary; " +
                "-fx-border-color: -border-input; -fx-border-radius: 8; -fx-padding: 8 16; -fx-cursor: hand;");
        closeButton.setOnAction(e -> stage.close());

        toolbar.getChildren().addAll(printButton, closeButton);

        // ── تخطيط النافذة ──
        BorderPane root = new BorderPane();
        root.setTop(toolbar);
        root.setCenter(webView);

        Scene scene = new Scene(root);
        // Nodes that do not set their own orientation inherit the scene's, so the whole window
        // lays out right to left.
        scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(scene);

        stage.setScene(scene);
        stage.show();
    }

    /**
     * يفتح مربّع حوار الطباعة الأصلي لنظام التشغيل ويرسل المحتوى للطباعة.
     *
     * @param owner   النافذة المالكة (لضبط المودالية)
     * @param webView عنصر الـ WebView الذي يحتوي المحتوى
     */
    private static void printWebContent(Stage owner, WebView webView) {
        // createPrinterJob returns null when no printer is available. The method then only logs a
        // warning, and the user sees no dialog.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            logger.warn("لا توجد طابعة متاحة.");
            return;
        }

        // showPrintDialog blocks while the dialog is open and returns false when the user cancels;
        // passing owner makes the dialog belong to the preview window.
        boolean showDialog = job.showPrintDialog(owner);
        if (showDialog) {
            // WebEngine.print lays out the currently loaded page on the chosen printer's pages,
            // and endJob then completes the job.
            webView.getEngine().print(job);
            job.endJob();
            logger.info("تم إرسال التقرير للطباعة.");
        } else {
            // Cancelling releases the job when the dialog is dismissed, so no unused job is left
            // open.
            job.cancelJob();
        }
    }

    /**
     * إذا لم يبدأ المحتوى بتعريف DOCTYPE أو وسم html (أي أنه جزء HTML فقط)،
     * يتم تغليفه بقالب كامل يتضمن الأنماط الافتراضية واتجاه RTL.
     */
    private static String wrapWithDefaults(String html) {
        // The check trims surrounding whitespace and ignores case, so '  <HTML lang=ar>' passes
        // through unchanged, while a fragment such as '<h1>Statement</h1>' is wrapped. Content
        // that starts with a comment or an XML declaration also counts as a fragment and is
        // wrapped.
        if (html.trim().toLowerCase().startsWith("<!doctype") || html.trim().toLowerCase().startsWith("<html")) {
            return html;
        }
        // تغليف المحتوى الجزئي بقالب افتراضي
        AppSettings.getOfficeName();
        // All seven %s placeholders in the style block receive this same color.
        String primaryColor = getPrimaryColor();
        // formatted runs only on the header text block, and html is concatenated afterwards, so
        // percent signs in the content are never read as format codes. Inside the block, 100%% is
        // escaped so that it renders as 100%. Adding a %s without adding a matching argument makes
        // formatted throw MissingFormatArgumentException.
        return """
            <!DOCTYPE html>
            <html lang="ar" dir="rtl">
            <head>
                <meta charset="UTF-8">
                <style>
                  *, *::before, *::after { box-sizing: border-box; }
                  body { font-family: 'Segoe UI', 'Tahoma', Arial, sans-serif; margin: 0; padding: 40px;
                         color: #1e293b; background: #ffffff; line-height: 1.7; font-size: 14px; }
                  h1 { color: %s; border-bottom: 3px solid %s;
                       padding-bottom: 10px; font-size: 24px; font-weight: 800; margin-top: 0; }
                  h2 { color: %s; font-size: 18px; font-weight: bold;
                       border-right: 4px solid %s; padding-right: 12px; margin-top: 28px; }
                  h3 { color: #334155; font-size: 15px; }
                  table { width: 100%%; border-collapse: collapse; margin: 16px 0;
                          border-radius: 10px; overflow: hidden;
                          box-shadow: 0 2px 10px rgba(0,0,0,0.04); border: 1px solid #e2e8f0; }
                  th { background: linear-gradient(135deg, %s, #312e81); color: white;
                       padding: 12px 14px; text-align: right; font-size: 13px; font-weight: 700; }
                  td { padding: 11px 14px; border-bottom: 1px solid #e2e8f0; text-align: right;
                       font-size: 13px; color: #334155; }
                  tr:nth-child(even) { background: #f8fafc; }
                  tr:last-child td { border-bottom: none; }
                  .header { display: flex; justify-content: space-between; align-items: center;
                           background: linear-gradient(135deg, %s, #312e81); color: #ffffff;
                           padding: 22px 30px; border-radius: 14px; margin-bottom: 24px;
                           box-shadow: 0 6px 20px rgba(30,58,138,0.18); }
                  .total { font-size: 18px; font-weight: bold; color: %s;
                          text-align: left; margin-top: 18px; padding: 14px 18px;
                          background: linear-gradient(135deg, #eff6ff, #ffffff);
                          border: 1px solid #bfdbfe; border-radius: 10px;
                          box-shadow: 0 2px 8px rgba(30,58,138,0.06); }
                  .badge { display: inline-block; padding: 3px 12px; border-radius: 12px;
                          font-size: 11px; font-weight: bold; }
                  .badge-success { background: #d1fae5; color: #065f46; }
                  .badge-warning { background: #fef3c7; color: #92400e; }
                  .badge-danger { background: #fee2e2; color: #991b1b; }
                  .badge-info { background: #dbeafe; color: #1e40af; }
                  .info-card { background: #ffffff; border: 1px solid #e2e8f0; border-right: 3px solid #3b82f6;
                              border-radius: 10px; padding: 14px 16px; margin-bottom: 12px; }
                  .text-muted { color: #94a3b8; }
                  @media print { .no-print { display: none !important; } body { padding: 15mm 18mm; }
                   .header, th { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
                </style>
            </head>
            <body>
            """.formatted(primaryColor, primaryColor, primaryColor, primaryColor,
                          primaryColor, primaryColor, primaryColor) + html + """
            </body>
            </html>
            """;
    }

    /**
     * Returns a fixed hex color. Changing it recolors the headings, table header gradient, header
     * card and total text of every wrapped fragment.
     */
    private static String getPrimaryColor() {
        return "#192A56";
    }
}
