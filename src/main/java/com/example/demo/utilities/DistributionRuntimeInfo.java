/*
 * Inspects the locally installed distribution without network access. It finds a distribution root
 * from the class's code location, the running Java home and the working directory. From whichever
 * layout that root has, it derives the application, runtime, library and configuration folders.
 * inspectCurrentDistribution then runs a fixed list of file, library, resource, platform and
 * Java-version checks and returns them with the paths in a Snapshot. The private helpers only read
 * the file system and system properties. Every call starts from scratch, and the result is ready
 * only when all checks marked critical pass.
 */
package com.example.demo.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * يفحص التوزيع المحلي، بما يشمل بيئة JRE المدمجة ومكتبات JavaFX والمجلدات
 * الأساسية. يعمل هذا الفحص بالكامل داخل النسخة المحلية ولا يحتاج إلى إنترنت.
 */
public final class DistributionRuntimeInfo {

    private static final Logger logger = LoggerFactory.getLogger(DistributionRuntimeInfo.class);

    /**
     * Serves as the base name for the application JAR, and also names the distribution folder
     * searched under target in the working directory.
     */
    private static final String APPLICATION_NAME = "AlMohamy";
    /**
     * Marks a distribution root (directly or under app) and is filtered out of the library list,
     * so it never counts as a dependency or satisfies a prefix check.
     */
    private static final String APPLICATION_JAR = APPLICATION_NAME + ".jar";
    /**
     * Resolved inside whichever configuration directory is chosen, so its location follows the
     * conf lookup order.
     */
    private static final String SECURE_KEYSTORE = "securestore.jks";

    private DistributionRuntimeInfo() {
    }

    /**
     * When root/app/AlMohamy.jar exists, the jpackage layout is assumed and libraries are read
     * from app itself; otherwise from root/lib. Example: root C:\X with C:\X\app\AlMohamy.jar
     * gives application and library directory C:\X\app; without it, application directory C:\X and
     * libraries C:\X\lib.
     */
    public static Snapshot inspectCurrentDistribution() {
        Path workingDirectory = absolutePath(System.getProperty("user.dir", "."));
        Path javaHome = absolutePath(System.getProperty("java.home", "."));
        Path codeLocation = resolveCodeLocation();
        Path distributionRoot = findDistributionRoot(workingDirectory, javaHome, codeLocation);

        boolean jpackageLayout = Files.isRegularFile(distributionRoot.resolve("app").resolve(APPLICATION_JAR));
        Path applicationDirectory = jpackageLayout ? distributionRoot.resolve("app") : distributionRoot;
        // jre is preferred over runtime; when neither exists, the runtime path is still used, so
        // the later checks report missing files instead of throwing.
        Path runtimeDirectory = Files.isDirectory(distributionRoot.resolve("jre"))
                ? distributionRoot.resolve("jre")
                : distributionRoot.resolve("runtime");
        Path librariesDirectory = jpackageLayout ? applicationDirectory : distributionRoot.resolve("lib");
        // A conf folder at the root wins over one inside the application directory.
        Path configurationDirectory = Files.isDirectory(distributionRoot.resolve("conf"))
                ? distributionRoot.resolve("conf")
                : applicationDirectory.resolve("conf");

        Path runtimeLauncher = runtimeDirectory.resolve("bin").resolve("javaw.exe");
        Path applicationJar = applicationDirectory.resolve(APPLICATION_JAR);
        // The application launcher is the same javaw.exe as the runtime launcher, so the first and
        // third checks test one file.
        Path applicationLauncher = runtimeLauncher;
        Path secureKeystore = configurationDirectory.resolve(SECURE_KEYSTORE);
        Path dataDirectory = AppPaths.APP_BASE_DIR.toAbsolutePath().normalize();

        List<FileEntry> libraries = listFiles(librariesDirectory, ".jar").stream()
                .filter(file -> !APPLICATION_JAR.equalsIgnoreCase(file.name()))
                .toList();
        List<FileEntry> configurationFiles = listFiles(configurationDirectory, null);
        Properties runtimeRelease = readReleaseFile(runtimeDirectory.resolve("release"));

        // True only when the class was loaded from a regular file named AlMohamy.jar, compared
        // case-insensitively; loading from a classes directory gives false.
        boolean runningPackaged = Files.isRegularFile(codeLocation)
                && APPLICATION_JAR.equalsIgnoreCase(codeLocation.getFileName().toString());
        // Path.startsWith compares whole name elements, so java.home C:\X\jre matches runtime
        // C:\X\jre, but C:\X\jre2 would not.
        boolean bundledRuntimeActive = Files.isDirectory(runtimeDirectory)
                && javaHome.startsWith(runtimeDirectory.toAbsolutePath().normalize());
        String packageLayout = jpackageLayout
                ? "jpackage (JAR)"
                : "JAR + JRE المدمّج";
        List<DependencyCheck> checks = buildChecks(
                runningPackaged,
                bundledRuntimeActive,
                applicationLauncher, applicationJar, runtimeLauncher,
                librariesDirectory, configurationDirectory, secureKeystore, dataDirectory,
                libraries);
        // Checks not marked critical are ignored here; with the current list that can only be the
        // active Java source check when not running packaged.
        boolean ready = checks.stream()
                .filter(DependencyCheck::critical)
                .allMatch(DependencyCheck::passed);

        logger.info("فحص حزمة التشغيل: root={}, layout={}, packaged={}, bundledRuntimeActive={}, ready={}, libraries={}",
                distributionRoot, packageLayout, runningPackaged, bundledRuntimeActive, ready, libraries.size());

        // The bundled Java version and vendor come from the runtime's release file and fall back
        // to the running JVM's properties when a key is missing or blank.
        return new Snapshot(
                distributionRoot, workingDirectory, codeLocation, javaHome, applicationDirectory,
                runtimeDirectory, runtimeLauncher, applicationLauncher, applicationJar,
                librariesDirectory, configurationDirectory, secureKeystore, dataDirectory,
                packageLayout, runningPackaged, bundledRuntimeActive, ready,
                System.getProperty("java.version", "غير معروف"),
                System.getProperty("java.vendor", "غير معروف"),
                cleanReleaseProperty(runtimeRelease.getProperty("JAVA_VERSION"), System.getProperty("java.version")),
                cleanReleaseProperty(runtimeRelease.getProperty("IMPLEMENTOR"), System.getProperty("java.vendor")),
                System.getProperty("os.name", "غير معروف"),
                System.getProperty("os.arch", "غير معروف"),
                libraries, configurationFiles, checks);
    }

    /**
     * Builds the checks in a fixed order that the snapshot keeps for display; the list is returned
     * as an unmodifiable copy.
     */
    private static List<DependencyCheck> buildChecks(boolean runningPackaged,
                                                      boolean bundledRuntimeActive,
                                                      Path applicationLauncher,
                                                      Path applicationJar,
                                                      Path runtimeLauncher,
                                                      Path librariesDirectory,
                                                      Path configurationDirectory,
                                                      Path secureKeystore,
                                                      Path dataDirectory,
                                                      List<FileEntry> libraries) {
        List<DependencyCheck> checks = new ArrayList<>();
        checks.add(check("مشغّل البرنامج", applicationLauncher,
                isReadableNonEmptyFile(applicationLauncher), true));
        checks.add(check("ملف التطبيق", applicationJar,
                isReadableNonEmptyFile(applicationJar), true));
        checks.add(check("Java المضمّن", runtimeLauncher,
                isReadableNonEmptyFile(runtimeLauncher), true));
        // Its critical flag equals runningPackaged, so running on an external JDK blocks readiness
        // only when the code runs from the packaged JAR.
        checks.add(new DependencyCheck("مصدر Java النشط",
                bundledRuntimeActive
                        ? "التشغيل الحالي يستخدم JRE الموجود داخل مجلد AlMohamy"
                        : "التشغيل الحالي لا يستخدم JRE المضمّن: "
                        + System.getProperty("java.home", "غير معروف"),
                bundledRuntimeActive, runningPackaged));
        // Passes only when the folder exists and holds at least one JAR besides the application
        // JAR.
        checks.add(new DependencyCheck("مجلد المكتبات",
                librariesDirectory + " (عدد ملفات JAR: " + libraries.size() + ")",
                Files.isDirectory(librariesDirectory) && !libraries.isEmpty(), true));
        // Each prefix must match the start of at least one library file name, ignoring case; a
        // missing prefix is named in the detail text.
        checks.add(libraryGroupCheck("مكتبات JavaFX", libraries,
                List.of("javafx-controls-", "javafx-fxml-", "javafx-graphics-", "javafx-web-", "javafx-media-"),
                true));
        checks.add(libraryGroupCheck("قاعدة البيانات SQLite", libraries,
                List.of("sqlite-jdbc-", "HikariCP-"), true));
        checks.add(libraryGroupCheck("التقارير والطباعة", libraries,
                List.of("kernel-", "io-", "layout-", "icu4j-"), true));
        checks.add(libraryGroupCheck("بصمة الجهاز", libraries,
                List.of("oshi-core-", "jna-", "jna-platform-"), true));
        // These checks open library JARs and look for the named native entry inside them, and they
        // are always critical.
        checks.add(nativeEntryCheck("JavaFX Windows DLLs", librariesDirectory, libraries,
                "javafx-graphics-", "glass.dll"));
        checks.add(nativeEntryCheck("SQLite Windows DLL", librariesDirectory, libraries,
                "sqlite-jdbc-", "windows/x86_64/sqlitejdbc.dll"));
        checks.add(nativeEntryCheck("JNA Windows DLL", librariesDirectory, libraries,
                "jna-", "win32-x86-64/jnidispatch.dll"));
        checks.add(new DependencyCheck("مجلد الإعدادات", configurationDirectory.toString(),
                Files.isDirectory(configurationDirectory), true));
        checks.add(check("مفتاح التشفير والترخيص", secureKeystore,
                isReadableNonEmptyFile(secureKeystore), true));

        // The resources are looked up on the classpath, so they also resolve from a classes
        // directory and not only from inside the JAR that the detail text names.
        boolean resourcesAvailable = DistributionRuntimeInfo.class.getResource("/com/example/demo/main-view.fxml") != null
                && DistributionRuntimeInfo.class.getResource("/com/example/demo/css/core/core.css") != null
                && DistributionRuntimeInfo.class.getResource("/logback.xml") != null;
        checks.add(new DependencyCheck("موارد الواجهة والسجل",
                "main-view.fxml + core.css + logback.xml داخل " + APPLICATION_JAR, resourcesAvailable, true));
        checks.add(new DependencyCheck("مجلد بيانات المستخدم",
                dataDirectory + (isPathWritable(dataDirectory) ? " (قابل للكتابة)" : " (غير قابل للكتابة)"),
                isPathWritable(dataDirectory), true));

        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Example: os.name "Windows 11" lowercases to contain "win" and os.arch "amd64" passes;
        // os.arch "aarch64" fails.
        boolean supportedPlatform = osName.contains("win")
                && (architecture.contains("amd64") || architecture.contains("x86_64"));
        checks.add(new DependencyCheck("نظام التشغيل والمعمارية",
                System.getProperty("os.name", "غير معروف") + " / "
                        + System.getProperty("os.arch", "غير معروف")
                        + " (الحزمة الحالية Windows 64-bit)",
                supportedPlatform, true));
        // javaMajorVersion returns 0 when the version cannot be parsed, which fails this check.
        boolean supportedJava = javaMajorVersion() >= 21;
        checks.add(new DependencyCheck("إصدار Java",
                System.getProperty("java.version", "غير معروف") + " (المطلوب 21 أو أحدث)",
                supportedJava, true));
        return List.copyOf(checks);
    }

    /**
     * Appends a present or missing/unreadable suffix to the path, based on the given result.
     */
    private static DependencyCheck check(String name, Path path, boolean passed, boolean critical) {
        return new DependencyCheck(name,
                path + (passed ? " (موجود)" : " (مفقود أو غير قابل للقراءة)"),
                passed, critical);
    }

    private static DependencyCheck libraryGroupCheck(String name,
                                                      List<FileEntry> libraries,
                                                      List<String> requiredPrefixes,
                                                      boolean critical) {
        // Example: libraries [sqlite-jdbc-X.jar] with prefixes sqlite-jdbc- and HikariCP- give
        // missing [HikariCP-], so the check fails and its detail lists HikariCP-.
        List<String> missing = requiredPrefixes.stream()
                .filter(prefix -> libraries.stream()
                        .noneMatch(file -> startsWithIgnoreCase(file.name(), prefix)))
                .toList();
        return new DependencyCheck(name,
                missing.isEmpty() ? "كل المكتبات الأساسية موجودة"
                        : "مفقود: " + String.join(", ", missing),
                missing.isEmpty(), critical);
    }

    private static DependencyCheck nativeEntryCheck(String name,
                                                     Path librariesDirectory,
                                                     List<FileEntry> libraries,
                                                     String jarPrefix,
                                                     String requiredEntry) {
        // Takes the first JAR, in the sorted library order, whose name matches the prefix and that
        // contains the required entry; null means none did.
        Path jar = libraries.stream().map(FileEntry::name)
                .filter(fileName -> startsWithIgnoreCase(fileName, jarPrefix))
                .filter(fileName -> !"jna-".equalsIgnoreCase(jarPrefix)
                        || !fileName.toLowerCase(Locale.ROOT).startsWith("jna-platform-"))
                .map(librariesDirectory::resolve)
                .filter(path -> jarContains(path, requiredEntry))
                .findFirst()
                .orElse(null);
        return new DependencyCheck(name,
                jar != null ? jar.getFileName() + " يحتوي على " + requiredEntry
                        : "لم يُعثر على " + requiredEntry,
                jar != null, true);
    }

    /**
     * Reports whether any entry name ends with the required path, ignoring case; unreadable JARs
     * count as lacking it and are logged.
     */
    private static boolean jarContains(Path jarPath, String requiredEntry) {
        if (!Files.isRegularFile(jarPath)) {
            return false;
        }
        // Backslashes become forward slashes to match JAR entry names, so
        // win32-x86-64\jnidispatch.dll would also match.
        String normalizedRequiredEntry = requiredEntry.toLowerCase(Locale.ROOT).replace('\\', '/');
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            return jar.stream()
                    .map(entry -> entry.getName().toLowerCase(Locale.ROOT))
                    .anyMatch(entry -> entry.endsWith(normalizedRequiredEntry));
        } catch (IOException e) {
            logger.warn("تعذر فحص محتويات المكتبة: {}", jarPath, e);
            return false;
        }
    }

    /**
     * A file counts only if it is a regular, readable file of at least one byte; an IOException
     * while reading its size counts as a failure.
     */
    private static boolean isReadableNonEmptyFile(Path path) {
        try {
            return Files.isRegularFile(path) && Files.isReadable(path) && Files.size(path) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Climbs to the nearest existing ancestor, so a data directory not yet created counts as
     * writable when that ancestor is a writable directory. Example: …\X\data missing, …\X writable
     * → true.
     */
    private static boolean isPathWritable(Path path) {
        Path candidate = path.toAbsolutePath().normalize();
        // The loop ends at the file-system root, whose parent is null; the result is then false.
        while (candidate != null && !Files.exists(candidate)) {
            candidate = candidate.getParent();
        }
        return candidate != null && Files.isDirectory(candidate) && Files.isWritable(candidate);
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    /**
     * Example: "1.8" → 8 (the part after the last dot), "21" → 21, and any text Integer.parseInt
     * rejects → 0.
     */
    private static int javaMajorVersion() {
        String version = System.getProperty("java.specification.version", "0");
        try {
            return Integer.parseInt(version.contains(".") ? version.substring(version.lastIndexOf('.') + 1) : version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the JAR file when packaged or the classes directory otherwise; if the location is
     * absent or conversion throws, it falls back to the working directory.
     */
    private static Path resolveCodeLocation() {
        try {
            CodeSource codeSource = DistributionRuntimeInfo.class.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                return Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            }
        } catch (Exception e) {
            logger.warn("تعذر تحديد موقع ملف التطبيق", e);
        }
        return absolutePath(System.getProperty("user.dir", "."));
    }

    /**
     * Candidates are tried in order and the first that looks like a root wins. Example: code at
     * C:\X\app\AlMohamy.jar tries C:\X, then C:\X\app, then java.home's parent if it ends in jre
     * or runtime, then the working directory and its target\AlMohamy. With no match, the working
     * directory is used even though it lacks every marker.
     */
    private static Path findDistributionRoot(Path workingDirectory, Path javaHome, Path codeLocation) {
        List<Path> candidates = new ArrayList<>();
        if (Files.isRegularFile(codeLocation)) {
            Path jarDirectory = codeLocation.getParent();
            if (jarDirectory != null) {
                if (jarDirectory.getFileName() != null
                        && "app".equalsIgnoreCase(jarDirectory.getFileName().toString())
                        && jarDirectory.getParent() != null) {
                    candidates.add(jarDirectory.getParent());
                }
                candidates.add(jarDirectory);
            }
        }
        if (javaHome.getFileName() != null
                && ("jre".equalsIgnoreCase(javaHome.getFileName().toString())
                || "runtime".equalsIgnoreCase(javaHome.getFileName().toString()))
                && javaHome.getParent() != null) {
            candidates.add(javaHome.getParent());
        }
        candidates.add(workingDirectory);
        candidates.add(workingDirectory.resolve("target").resolve(APPLICATION_NAME));
        return candidates.stream()
                .map(path -> path.toAbsolutePath().normalize())
                .filter(DistributionRuntimeInfo::isDistributionRoot)
                .findFirst()
                .orElse(workingDirectory);
    }

    /**
     * Any one of the four markers is enough, so a folder holding only a jre directory also
     * qualifies.
     */
    private static boolean isDistributionRoot(Path directory) {
        return Files.isRegularFile(directory.resolve(APPLICATION_JAR))
                || Files.isRegularFile(directory.resolve("app").resolve(APPLICATION_JAR))
                || Files.isDirectory(directory.resolve("jre"))
                || Files.isDirectory(directory.resolve("runtime"));
    }

    private static Path absolutePath(String rawPath) {
        return Paths.get(rawPath).toAbsolutePath().normalize();
    }

    /**
     * A null extension keeps every regular file; otherwise the lowercased name must end with the
     * extension, so it must be given in lowercase. The result is sorted by name ignoring case, and
     * a missing folder or a listing failure yields an empty list.
     */
    private static List<FileEntry> listFiles(Path directory, String extension) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> extension == null
                            || path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension))
                    .map(DistributionRuntimeInfo::toFileEntry)
                    .sorted(Comparator.comparing(FileEntry::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } catch (IOException e) {
            logger.warn("تعذر قراءة محتويات مجلد التوزيع: {}", directory, e);
            return List.of();
        }
    }

    /**
     * A size that cannot be read is recorded as 0 bytes rather than dropping the entry.
     */
    private static FileEntry toFileEntry(Path path) {
        try {
            return new FileEntry(path.getFileName().toString(), Files.size(path));
        } catch (IOException e) {
            return new FileEntry(path.getFileName().toString(), 0L);
        }
    }

    /**
     * A missing file gives empty properties; if loading fails partway, the keys read so far are
     * kept.
     */
    private static Properties readReleaseFile(Path releaseFile) {
        Properties properties = new Properties();
        if (!Files.isRegularFile(releaseFile)) {
            return properties;
        }
        try (InputStream stream = Files.newInputStream(releaseFile)) {
            properties.load(stream);
        } catch (IOException e) {
            logger.warn("تعذر قراءة بيانات إصدار Java المضمّن: {}", releaseFile, e);
        }
        return properties;
    }

    /**
     * Release values are quoted, e.g. "21" in quotes becomes 21; a missing or blank value uses the
     * fallback with quotes stripped, or the unknown label if the fallback is null.
     */
    private static String cleanReleaseProperty(String rawValue, String fallback) {
        if (rawValue == null || rawValue.isBlank()) {
            return fallback == null ? "غير معروف" : fallback.replace("\"", "").trim();
        }
        return rawValue.replace("\"", "").trim();
    }

    /**
     * Holds the resolved paths, layout label, status flags, Java and OS details, file lists and
     * checks from one inspection.
     */
    public record Snapshot(Path distributionRoot,
                           Path workingDirectory,
                           Path codeLocation,
                           Path javaHome,
                           Path applicationDirectory,
                           Path runtimeDirectory,
                           Path runtimeLauncher,
                           Path applicationLauncher,
                           Path applicationJar,
                           Path librariesDirectory,
                           Path configurationDirectory,
                           Path secureKeystore,
                           Path dataDirectory,
                           String packageLayout,
                           boolean runningPackaged,
                           boolean bundledRuntimeActive,
                           boolean ready,
                           String activeJavaVersion,
                           String activeJavaVendor,
                           String bundledJavaVersion,
                           String bundledJavaVendor,
                           String operatingSystem,
                           String architecture,
                           List<FileEntry> libraries,
                           List<FileEntry> configurationFiles,
                           List<DependencyCheck> checks) {
    }

    /**
     * A failed check with critical set to false is shown but does not block readiness.
     */
    public record DependencyCheck(String name, String detail, boolean passed, boolean critical) {
    }

    /**
     * A size of 0 can also mean the size could not be read.
     */
    public record FileEntry(String name, long sizeBytes) {
    }
}
