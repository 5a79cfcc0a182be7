package com.example.demo.utilities.reports;

import com.example.demo.utilities.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * محرّك قوالب بسيط — يقرأ قالب HTML من ملف ويستبدل المتغيرات.
 *
 * أنواع العلامات المدعومة:
 * - {{variable}} — استبدال نصي مباشر
 * - {{#items}}...{{/items}} — حلقة تكرار (iteration)
 *
 * يبحث عن القوالب في مجلّدين بالترتيب:
 * 1. المجلّد القابل للتعديل من المستخدم: {app-data}/templates/
 * 2. الموارد المدمجة في التطبيق: classpath:/templates/
 *
 * هذا يمكّن المستخدم من تخصيص التقارير دون تعديل كود.
 */
public class ReportTemplate {

    private static final Logger logger = LoggerFactory.getLogger(ReportTemplate.class);

    /** مجلّد القوالب المخصّصة من المستخدم */
    private static final Path CUSTOM_TEMPLATES_DIR = AppPaths.DATA_DIR.resolve("templates");

    /** مجلّد القوالب الافتراضية المدمجة في التطبيق */
    private static final String DEFAULT_TEMPLATES_PATH = "/templates/";

    private final String templateContent;
    private final Map<String, String> variables = new HashMap<>();
    private final Map<String, List<Map<String, String>>> loops = new HashMap<>();

    private ReportTemplate(String templateContent) {
        this.templateContent = templateContent;
    }

    /**
     * يحمّل قالباً بالاسم.
     * يبحث أولاً في مجلّد المستخدم، ثم في موارد التطبيق.
     */
    public static ReportTemplate load(String templateName) throws IOException {
        // 1. ابحث في مجلّد المستخدم أولاً
        Path customPath = CUSTOM_TEMPLATES_DIR.resolve(templateName);
        // A file in the user folder overrides a bundled resource with the same name.
        if (Files.exists(customPath)) {
            logger.debug("تحميل قالب مخصّص: {}", customPath);
            String content = Files.readString(customPath, StandardCharsets.UTF_8);
            return new ReportTemplate(content);
        }

        // 2. ابحث في موارد التطبيق
        String resourcePath = DEFAULT_TEMPLATES_PATH + templateName;
        // getResourceAsStream returns null when the resource is absent. The leading '/' makes the
        // path absolute on the classpath.
        try (InputStream stream = ReportTemplate.class.getResourceAsStream(resourcePath)) {
            if (stream != null) {
                logger.debug("تحميل قالب افتراضي: {}", resourcePath);
                String content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                return new ReportTemplate(content);
            }
        }

        // Reached only when neither location has the template. The message lists both paths that
        // were tried.
        throw new IOException("القالب غير موجود: " + templateName
                + " (بحث في " + customPath + " و " + resourcePath + ")");
    }

    /**
     * يضع قيمة لمتغيّر عادي.
     *
     * @param key   اسم المتغيّر (بدون {{}})
     * @param value القيمة (سيتم HTML-escape)
     */
    public ReportTemplate set(String key, String value) {
        // A null value is stored as empty, so its placeholder renders as nothing rather than the
        // text "null".
        variables.put(key, value != null ? value : "");
        return this;
    }

    /**
     * يضع قيمة رقمية (يحولها لنص تلقائياً).
     */
    public ReportTemplate set(String key, Number value) {
        // A null Number goes through String.valueOf(Object) and renders as the literal text
        // "null".
        return set(key, String.valueOf(value));
    }

    /**
     * يعرّف حلقة تكرار.
     *
     * @param listName اسم القائمة في القالب
     * @param items    قائمة من الخرائط، كل خريطة تمثّل عنصر
     */
    public ReportTemplate loop(String listName, List<Map<String, String>> items) {
        // A null list is stored as empty, so its block is removed from the output.
        loops.put(listName, items != null ? items : new ArrayList<>());
        return this;
    }

    /**
     * يُنفّذ الاستبدال ويُرجع HTML النهائي.
     */
    public String render() {
        // Loops run first, so item keys fill placeholders inside blocks. Any placeholder an item
        // leaves unfilled can still be filled by a top-level variable of the same name.
        String result = templateContent;

        // 1. معالجة الحلقات أولاً (لأن استبدال المتغيرات داخلها سيحدث لاحقاً)
        result = processLoops(result);

        // 2. استبدال المتغيرات العادية
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            String placeholder = "{{" + entry.getKey() + "}}";
            result = result.replace(placeholder, escapeHtml(entry.getValue()));
        }

        // 3. مسح أي متغيرات لم تُستبدل (غير المعرّفة)
        result = cleanupUnresolved(result);

        return result;
    }

    /**
     * يعالج حلقات التكرار: {{#items}}...{{/items}}
     */
    private String processLoops(String content) {
        for (Map.Entry<String, List<Map<String, String>>> entry : loops.entrySet()) {
            String listName = entry.getKey();
            String openTag = "\\{\\{#" + Pattern.quote(listName) + "\\}}\\s*";
            String closeTag = "\\s*\\{\\{/" + Pattern.quote(listName) + "\\}}";
            // The reluctant group makes each block end at the nearest matching close tag, so a
            // block nested inside another of the same name is not paired correctly. DOTALL lets a
            // block span several lines.
            String fullRegex = openTag + "(.*?)" + closeTag;

            Pattern pattern = Pattern.compile(fullRegex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content);

            StringBuilder expandedLoop = new StringBuilder();
            while (matcher.find()) {
                String blockTemplate = matcher.group(1);

                for (Map<String, String> item : entry.getValue()) {
                    String expandedItem = blockTemplate;
                    for (Map.Entry<String, String> var : item.entrySet()) {
                        String itemPlaceholder = "{{" + var.getKey() + "}}";
                        expandedItem = expandedItem.replace(itemPlaceholder, escapeHtml(var.getValue()));
                    }
                    expandedLoop.append(expandedItem).append("\n");
                }

                matcher.appendReplacement(expandedLoop, Matcher.quoteReplacement(expandedLoop.toString()));
                expandedLoop.setLength(0);
            }

            // Each block expands to its body once per item, with "\n" after each copy. Because the
            // open and close patterns swallow the whitespace next to the tags,
            // "{{#rows}}\n<tr>{{n}}</tr>\n{{/rows}}" with n=1 and n=2 becomes
            // "<tr>1</tr>\n<tr>2</tr>\n". An empty list removes the block.
            content = pattern.matcher(content).replaceAll(matchResult -> {
                String blockTemplate = matchResult.group(1);
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> item : entry.getValue()) {
                    String expandedItem = blockTemplate;
                    for (Map.Entry<String, String> var : item.entrySet()) {
                        String itemPlaceholder = "{{" + var.getKey() + "}}";
                        expandedItem = expandedItem.replace(itemPlaceholder, escapeHtml(var.getValue()));
                    }
                    sb.append(expandedItem).append("\n");
                }
                // quoteReplacement keeps any '$' or '\' in item values literal instead of being
                // read as group references.
                return Matcher.quoteReplacement(sb.toString());
            });
        }
        return content;
    }

    /**
     * يمسح أي {{xxx}} لم يُستبدل (لأنها غير مُعرّفة).
     */
    private String cleanupUnresolved(String content) {
        // Removes every remaining {{...}} with no '}' inside it. This includes open and close tags
        // of lists never passed to loop().
        return content.replaceAll("\\{\\{[^}]+}}", "");
    }

    /**
     * Escape خفيف للHTML (يشمل علامات الاقتباس لحماية قيم السمات).
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        // '&' must be replaced first. Otherwise the '&' in the entities added by later
        // replacements would be escaped again.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * يُعيد مسار مجلّد القوالب المخصّصة.
     */
    public static Path getCustomTemplatesDir() {
        return CUSTOM_TEMPLATES_DIR;
    }

    /**
     * يُنشئ مجلّد القوالب المخصّصة إن لم يكن موجوداً.
     */
    public static void ensureTemplatesDir() throws IOException {
        // Does nothing if the folder already exists, and creates any missing parent folders.
        Files.createDirectories(CUSTOM_TEMPLATES_DIR);
    }
}
