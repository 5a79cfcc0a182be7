package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.Litigant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FileManager class handles file system operations related to client attachments.
 * It can generate folder paths, create folders, and add files as attachments for clients.
 */
public class FileManager {
    private static final Logger logger = LoggerFactory.getLogger(FileManager.class);

    public FileManager() {
    }

    /**
     * Generates a unique folder path for a client's attachments based on their name.
     * Sanitizes the client name to create a valid directory name and ensures uniqueness.
     *
     * @param client The Client object.
     * @return The generated path for the client's folder.
     * @throws IOException If a unique folder path cannot be generated after multiple attempts.
     * @throws NullPointerException If client or client name is null.
     */
    public String generateFolderPath(Client client) throws IOException {
        // A missing name is rejected up front because the folder name is derived from it.
        if (client == null || client.getName() == null) {
            throw new NullPointerException("Client or client name cannot be null for generating folder path.");
        }

        Path baseDir = AppPaths.CLIENTS_BASE_DIR;

        String sanitizedName = sanitizeFolderName(client.getName());
        Path clientPath = baseDir.resolve(sanitizedName);

        // Ensure uniqueness to avoid conflicts
        int counter = 1;
        Path potentialPath = clientPath; // Start with the simple name
        // Only computes a free path; nothing is created here, so another caller can take the same
        // name before the folder is made.
        while (Files.exists(potentialPath)) {
            // If a file with the same name exists, or an unexpected directory
            if (!Files.isDirectory(potentialPath)) {
                // This is an edge case. Log a warning but still try to make a unique name.
                logger.error("[FileManager] Warning: A file exists with the same name as the desired client folder: " + potentialPath);
            }
            // Suffixes start at _1 after the plain name, giving name, name_1, name_2 and so on.
            potentialPath = baseDir.resolve(sanitizedName + "_" + counter);
            counter++;
            // Gives up once name_999 is also taken, about 1000 candidates in all.
            if (counter > 1000) { // Safety limit
                throw new IOException("Failed to generate unique folder path for client '" + client.getName() + "' after 1000 attempts.");
            }
        }
        clientPath = potentialPath; // Use the found unique path

        logger.info("[FileManager] Generated folder path for client '" + client.getName() + "': " + clientPath.toString());
        return clientPath.toString();
    }

    /**
     * Creates the actual directory on the file system for a client's attachments.
     *
     * @param client The Client object for which to create the folder.
     * @throws IOException If the directory cannot be created.
     * @throws NullPointerException If client or client attachments folder path is null.
     */
    public void createClientFolder(Client client) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null) {
            throw new NullPointerException("Client or client attachment folder path cannot be null for creating folder.");
        }

        Path clientPath = Paths.get(client.getAttachmentsFolder());
        // Succeeds when the folder already exists, so repeated calls are harmless.
        Files.createDirectories(clientPath); // Creates parent directories if they don't exist, and doesn't fail if it already exists

    }

    /**
     * Copies a list of files to a client's attachments folder.
     * Handles filename conflicts by renaming.
     *
     * @param client The Client object whose folder to use.
     * @param files  The list of File objects (source files) to add.
     * @throws IOException If files cannot be read/written.
     * @throws NullPointerException If client, client attachment folder path, or files list is null.
     */
    public void addAttachments(Client client, List<File> files) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null || files == null) {
            throw new NullPointerException("Client, client attachment folder path, or files list cannot be null for adding attachments.");
        }

        Path clientDir = Paths.get(client.getAttachmentsFolder());
        // Creates the directory itself if it doesn't exist
        createClientFolder(client);

        int successCount = 0;
        int failCount = 0;
        StringBuilder errorMessages = new StringBuilder();

        for (File file : files) {
            // Invalid entries are counted as failures but do not stop the remaining files from
            // copying.
            if (file == null || !file.exists() || !file.isFile()) {
                logger.error("[FileManager] Skipping invalid file: " + (file != null ? file.getName() : "null"));
                failCount++;
                errorMessages.append("Skipped invalid file: ").append(file != null ? file.getName() : "null").append("\n");
                continue;
            }

            String originalName = file.getName();
            String baseName = originalName;
            String extension = "";
            int dotIndex = originalName.lastIndexOf('.');
            // A leading dot or a trailing dot leaves the name unsplit, so ".env" becomes ".env_1",
            // not "_1.env".
            if (dotIndex > 0 && dotIndex < originalName.length() - 1) {
                baseName = originalName.substring(0, dotIndex);
                extension = originalName.substring(dotIndex);
            }

            Path destPath = clientDir.resolve(originalName);
            int copyCounter = 1;

            // Handle filename conflicts
            while (Files.exists(destPath)) {
                // Example: report.pdf taken becomes report_1.pdf, then report_2.pdf.
                String newName = baseName + "_" + copyCounter + extension;
                destPath = clientDir.resolve(newName);
                copyCounter++;
                if (copyCounter > 1000) {
                    logger.error("[FileManager] Failed to find unique name for file '" + originalName + "' after 1000 attempts.");
                    failCount++;
                    errorMessages.append("Failed to find unique name for file: ").append(originalName).append("\n");
                    // A null path marks the file as already counted as failed so it is not copied.
                    destPath = null; // Mark as failed
                    break;
                }
            }

            if (destPath == null) {
                continue; // Failed to find unique name, move to next file
            }

            try {
                // Copy without replace; a file appearing at destPath after the existence check
                // makes this throw and count as a failure.
                Files.copy(file.toPath(), destPath);
                successCount++;
            } catch (IOException e) {
                logger.error("[FileManager] Error copying file '" + file.getName() + "' to '" + destPath + "': " + e.getMessage());
                failCount++;
                errorMessages.append("Error copying '").append(file.getName()).append("': ").append(e.getMessage()).append("\n");
            } catch (SecurityException e) {
                logger.error("[FileManager] Security error copying file '" + file.getName() + "' to '" + destPath + "': " + e.getMessage());
                failCount++;
                errorMessages.append("Security error copying '").append(file.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        logger.info("[FileManager] Attachment copy complete for client '" + client.getName() + "'. Success: " + successCount + ", Failed: " + failCount);
        if (failCount > 0) {
            // Thrown after all files are processed, so successful copies stay in place even when
            // the call reports failure.
            throw new IOException("Failed to copy " + failCount + " file(s):\n" + errorMessages.toString());
        }
    }

    /**
     * Sanitizes a string to be used as a valid file system folder name.
     * Replaces invalid characters and spaces with underscores.
     *
     * @param name The original string to sanitize.
     * @return A sanitized string.
     */
    public String sanitizeFolderName(String name) {
        // Null yields a fixed placeholder rather than throwing.
        if (name == null) return "_null_";
        // Remove characters not allowed in directory names or replace them.
        // This regex allows Arabic letters, English alphanumeric, and hyphen.
        // It replaces any sequence of whitespace and other non-allowed characters with a single underscore.
        return name.replaceAll("[^\\p{IsArabic}\\p{Alnum}-]", "_")
                .replaceAll("\\s+", "_") // Replace all whitespace sequences with a single underscore
                .replaceAll("_+", "_") // Collapse multiple underscores into one
                .trim(); // Trim any leading/trailing whitespace
    }

    /**
     * Refreshes the list of attachments for a given client by scanning its folder.
     * Updates the client's attachments list.
     *
     * @param client The Client object whose attachments need to be refreshed.
     * @throws IOException If there's an error reading the directory contents.
     * @throws NullPointerException If client or client attachment folder path is null.
     */
    public void refreshAttachments(Client client) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null) {
            throw new NullPointerException("Client or client attachment folder path cannot be null for refreshing attachments.");
        }

        // The list is cleared before the folder check, so a missing folder leaves the client with
        // no attachments.
        client.getAttachments().clear(); // Clear existing attachments before populating
        Path clientDir = Paths.get(client.getAttachmentsFolder());

        if (!Files.exists(clientDir) || !Files.isDirectory(clientDir)) {
            logger.info("[FileManager] Attachments directory does not exist or is not a directory: " + clientDir);
            return;
        }

        try (Stream<Path> stream = Files.list(clientDir)) {
            // Only regular files are listed; subfolders are skipped and the scan is not recursive.
            stream.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .forEach(client.getAttachments()::add);
        } catch (IOException | SecurityException e) {
            logger.error("[FileManager] Error reading attachments directory '" + clientDir + "': " + e.getMessage());
            throw new IOException("Error reading attachments directory: " + clientDir, e);
        }
    }

    /**
     * Creates a folder for a litigant's attachments.
     */
    public String createLitigantFolder(Litigant litigant) throws IOException {
        if (litigant == null || litigant.getName() == null) {
            throw new NullPointerException("Litigant or litigant name cannot be null for creating folder.");
        }

        Path baseDir = AppPaths.CLIENTS_BASE_DIR.resolve("litigants");
        Files.createDirectories(baseDir);

        // The id is appended so two litigants with the same name normally get different folders.
        String sanitizedName = sanitizeFolderName(litigant.getName() + "_" + litigant.getId());
        Path litigantPath = baseDir.resolve(sanitizedName);

        // Ensure uniqueness
        int counter = 1;
        Path potentialPath = litigantPath;
        while (Files.exists(potentialPath)) {
            potentialPath = baseDir.resolve(sanitizedName + "_" + counter);
            counter++;
            if (counter > 1000) {
                throw new IOException("Failed to generate unique folder path for litigant '" + litigant.getName() + "' after 1000 attempts.");
            }
        }

        // Unlike the client path method, this one creates the folder and returns its path.
        Files.createDirectories(potentialPath);
        logger.info("[FileManager] Created litigant folder: " + potentialPath.toString());
        return potentialPath.toString();
    }

    /**
     * Add attachments to litigant folder
     */
    public void addAttachmentsToLitigantFolder(Litigant litigant, List<File> files) throws IOException {
        if (litigant == null || litigant.getAttachmentsFolder() == null || files == null) {
            throw new NullPointerException("Litigant, litigant attachment folder path, or files list cannot be null for adding attachments.");
        }

        Path litigantDir = Paths.get(litigant.getAttachmentsFolder());
        Files.createDirectories(litigantDir);

        int successCount = 0;
        int failCount = 0;
        StringBuilder errorMessages = new StringBuilder();

        for (File file : files) {
            if (file == null || !file.exists() || !file.isFile()) {
                logger.error("[FileManager] Skipping invalid file: " + (file != null ? file.getName() : "null"));
                failCount++;
                // Skipped files are counted but not added to the message, so the exception text
                // can list fewer files than its count.
                continue;
            }

            String originalName = file.getName();
            String baseName = originalName;
            String extension = "";
            int dotIndex = originalName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < originalName.length() - 1) {
                baseName = originalName.substring(0, dotIndex);
                extension = originalName.substring(dotIndex);
            }

            Path destPath = litigantDir.resolve(originalName);
            int copyCounter = 1;

            while (Files.exists(destPath)) {
                String newName = baseName + "_" + copyCounter + extension;
                destPath = litigantDir.resolve(newName);
                copyCounter++;
                if (copyCounter > 1000) {
                    logger.error("[FileManager] Failed to find unique name for file '" + originalName + "' after 1000 attempts.");
                    failCount++;
                    break;
                }
            }

            try {
                Files.copy(file.toPath(), destPath);
                successCount++;
            } catch (IOException e) {
                logger.error("[FileManager] Error copying file '" + file.getName() + "' to '" + destPath + "': " + e.getMessage());
                failCount++;
                errorMessages.append("Error copying '").append(file.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        logger.info("[FileManager] Litigant attachment copy complete. Success: " + successCount + ", Failed: " + failCount);
        if (failCount > 0) {
            throw new IOException("Failed to copy " + failCount + " file(s):\n" + errorMessages.toString());
        }
    }

    /**
     * إنشاء مجلد مرفقات خاص بالشركة
     * @param company الشركة
     * @return مسار المجلد
     * @throws IOException في حالة فشل الإنشاء
     */
    public String createCompanyFolder(Company company) throws IOException {
        if (company == null || company.getProposedName() == null) {
            throw new NullPointerException("Company or company name cannot be null for creating folder.");
        }

        Path baseDir = AppPaths.CLIENTS_BASE_DIR.resolve("companies");
        Files.createDirectories(baseDir);

        // Folder name combines proposed name and id, e.g. "Acme Co" with id 7 gives Acme_Co_7.
        String sanitizedName = sanitizeFolderName(company.getProposedName() + "_" + company.getId());
        Path companyPath = baseDir.resolve(sanitizedName);

        // ضمان الفرادة
        int counter = 1;
        while (Files.exists(companyPath)) {
            companyPath = baseDir.resolve(sanitizedName + "_" + counter);
            counter++;
            if (counter > 1000) {
                throw new IOException("Unable to create unique company folder after 1000 attempts.");
            }
        }

        Files.createDirectories(companyPath);
        // The chosen path is stored on the company so later attachment calls can find it.
        company.setAttachmentsFolder(companyPath.toString());
        logger.info("[FileManager] Created company folder: " + companyPath);
        return companyPath.toString();
    }

    /**
     * إضافة مرفقات إلى مجلد خاص بالشركة
     * @param company الشركة
     * @param files قائمة الملفات المراد إرفاقها
     * @throws IOException في حالة فشل العملية
     */
    public void addAttachmentsToCompanyFolder(Company company, List<File> files) throws IOException {
        if (company == null || company.getAttachmentsFolder() == null || files == null) {
            throw new NullPointerException("Company, company attachment folder path, or files list cannot be null.");
        }

        Path companyDir = Paths.get(company.getAttachmentsFolder());
        Files.createDirectories(companyDir);

        int successCount = 0;
        int failCount = 0;
        StringBuilder errorMessages = new StringBuilder();

        for (File file : files) {
            // Unlike the other attachment methods, directories are not filtered out here.
            if (file == null || !file.exists()) {
                failCount++;
                continue;
            }

            String originalName = file.getName();
            String baseName = originalName;
            String extension = "";
            int dotIndex = originalName.lastIndexOf('.');
            // A name ending in a dot is split, giving an extension of just ".".
            if (dotIndex > 0) {
                baseName = originalName.substring(0, dotIndex);
                extension = originalName.substring(dotIndex);
            }

            Path destPath = companyDir.resolve(originalName);
            int copyCounter = 1;

            // معالجة تكرار أسماء الملفات
            while (Files.exists(destPath)) {
                String newName = baseName + "_" + copyCounter + extension;
                destPath = companyDir.resolve(newName);
                copyCounter++;
                if (copyCounter > 1000) {
                    failCount++;
                    break;
                }
            }

            try {
                Files.copy(file.toPath(), destPath);
                successCount++;
            } catch (IOException e) {
                failCount++;
                errorMessages.append("Error copying '").append(file.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        logger.info("[FileManager] Company attachment copy complete. Success: " + successCount + ", Failed: " + failCount);
        if (failCount > 0) {
            throw new IOException("Failed to copy " + failCount + " file(s):\n" + errorMessages.toString());
        }
    }

    /**
     * Adds a single attachment file to the judgments folder.
     *
     * @param file The source file to copy.
     * @return The absolute path to the copied file.
     * @throws IOException If the file cannot be copied.
     */
    public String addAttachmentToJudgmentFolder(File file) throws IOException {
        if (file == null || !file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("File is null or does not exist.");
        }

        // All judgment attachments share one flat folder, so names clash across cases and are
        // suffixed.
        Path judgmentsDir = AppPaths.JUDGMENTS_DIR;
        Files.createDirectories(judgmentsDir);

        String originalName = file.getName();
        String baseName = originalName;
        String extension = "";
        int dotIndex = originalName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = originalName.substring(0, dotIndex);
            extension = originalName.substring(dotIndex);
        }

        Path destPath = judgmentsDir.resolve(originalName);

        int copyCounter = 1;
        while (Files.exists(destPath)) {
            String newName = baseName + "_" + copyCounter + extension;
            destPath = judgmentsDir.resolve(newName);
            copyCounter++;
            if (copyCounter > 1000) {
                throw new IOException("Failed to find unique name for file '" + originalName + "' after 1000 attempts.");
            }
        }

        Files.copy(file.toPath(), destPath);
        logger.info("[FileManager] Copied judgment attachment to: " + destPath);
        // Absolute path is returned so callers can store it independently of the working
        // directory.
        return destPath.toAbsolutePath().toString();
    }
}
