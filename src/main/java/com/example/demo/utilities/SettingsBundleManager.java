package com.example.demo.utilities;

import com.example.demo.jurisdiction.UserCustomizationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to export/import the application settings and the user's
 * jurisdiction customizations as a single zip bundle. Each source file is
 * added as one zip entry and its content is streamed.
 * <h3>Bundle entry whitelist</h3>
 * <ul>
 *   <li>{@code settings.properties}</li>
 *   <li>{@code jurisdiction-custom.properties}</li>
 * </ul>
 */
public final class SettingsBundleManager {

    // -------------------------------------------------------------------------
    // Bundle entry names
    // -------------------------------------------------------------------------

    public static final String SETTINGS_ENTRY = "settings.properties";
    /** The file AppSettings reads and writes (user.home/.lawfirm/settings.properties). */
    private static final Path SETTINGS_FILE = Path.of(System.getProperty("user.home"), ".lawfirm", SETTINGS_ENTRY);
    /**
     * Entry names must match the destination files' own names, since exportToZip names each entry
     * after its source file and import finds entries by these exact strings.
     */
    public static final String JURISDICTION_ENTRY = "jurisdiction-custom.properties";

    private SettingsBundleManager() {
        // static utility — no instances
    }

    /**
     * Packs the given source files into {@code zipOut}. Null and non-existent
     * paths are skipped. Each source becomes one zip entry whose name is the
     * file's own name; content is streamed.
     *
     * @param sources source files (may contain nulls / non-existent paths)
     * @param zipOut  destination zip file (created or overwritten)
     * @throws IOException on any read/write/close failure
     */
    public static void exportToZip(List<Path> sources, File zipOut) throws IOException {
        // The try-with-resources closes the stream even on failure, and closing writes the zip's
        // central directory; the log line below runs only on success.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipOut))) {
            for (Path src : sources) {
                // Files that do not exist are skipped without error, so the bundle may have fewer
                // entries than sources, or none.
                if (src == null || !Files.exists(src)) {
                    continue; // optional file absent
                }
                // Only the file name is used, with no directories; two sources with the same file
                // name would produce duplicate entry names.
                zos.putNextEntry(new ZipEntry(src.getFileName().toString()));
                Files.copy(src, zos);
                zos.closeEntry();
            }
        }
        PathLogger.log("تصدير حزمة الإعدادات إلى: " + zipOut.getAbsolutePath());
    }

    /**
     * Exports the app's current settings file and jurisdiction customization
     * file (if any) into one zip.
     *
     * @param zipOut destination zip file
     * @throws IOException on I/O failure
     */
    public static void exportCurrentSettings(File zipOut) throws IOException {
        List<Path> sources = new ArrayList<>();
        sources.add(SETTINGS_FILE);
        // The jurisdiction file is optional; a null path is left out rather than being passed on.
        Path jurisdictionFile = UserCustomizationService.getDefaultFilePath();
        if (jurisdictionFile != null) {
            sources.add(jurisdictionFile);
        }
        exportToZip(sources, zipOut);
    }

    /**
     * Imports a bundle directly into the app's real settings locations. Only the
     * whitelisted entries are written.
     *
     * @param zip the bundle ZIP file to read
     * @return number of files written
     * @throws IOException on I/O failure
     */
    public static int importIntoLiveLocations(File zip) throws IOException {
        // Only the entries named here are written, so an archive holding other names changes
        // nothing else.
        Map<String, Path> destinations = new HashMap<>();
        destinations.put(SETTINGS_ENTRY, SETTINGS_FILE);
        Path jurisdictionFile = UserCustomizationService.getDefaultFilePath();
        if (jurisdictionFile != null) {
            destinations.put(JURISDICTION_ENTRY, jurisdictionFile);
        }
        // Counts the files written; if the archive repeats an entry, the file is written again and
        // counted twice.
        int count = extractWhitelisted(zip, destinations).size();
        PathLogger.log("استيراد حزمة الإعدادات: " + count + " ملف");
        return count;
    }

    /**
     * Extracts the whitelisted entries of {@code zip} into the given targets. Each
     * target's parent directory is created if missing; existing files are replaced.
     * Entries not in the map are ignored.
     *
     * @param destinations entry-name → destination path
     * @return the paths actually written (in archive order)
     * @throws IOException on I/O failure
     */
    public static List<Path> extractWhitelisted(File zip, Map<String, Path> destinations)
            throws IOException {
        List<Path> written = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // Entries are processed in archive order; when an entry name repeats, the later copy
            // overwrites the earlier one.
            while ((entry = zis.getNextEntry()) != null) {
                Path dest = destinations.get(entry.getName());
                if (dest == null) {
                    continue; // unknown entry — ignore
                }
                // A bare file name has no parent, so creating directories is skipped for it.
                if (dest.getParent() != null) {
                    Files.createDirectories(dest.getParent());
                }
                // Copies only the current entry's data, because the stream reads up to the end of
                // this entry; REPLACE_EXISTING overwrites the live file.
                Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                written.add(dest);
            }
        }
        return written;
    }

    /** Logs bundle operations. */
    private static final class PathLogger {
        private static final Logger logger =
                LoggerFactory.getLogger(SettingsBundleManager.class);

        static void log(String message) {
            logger.info(message);
        }
    }
}
