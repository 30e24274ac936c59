/*
 * Builds a zip bundle for support use: a text report of OS, JVM and memory figures, plus every
 * .log file found directly in the logs folder under ~/.jalvezo-studio, with each log passed through
 * a regex redaction before it is stored. exportDiagnosticsBundle drives the whole flow: it calls
 * generateSystemReport first and then sanitize for each log, and writeZipEntry does every write
 * into the single ZipOutputStream it opens. All members are static and keep no state apart from
 * the logger and the compiled pattern, so calls can come in any order.
 */
package com.jalvezo.studio.core.diagnostics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for exporting diagnostic bundles containing system info and logs.
 * Scrubs secrets and sensitive information before creating the zip file.
 */
public final class DiagnosticsExportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsExportService.class);

    // Regex to find common secret patterns in logs (passwords, secrets, tokens, authorization headers, keys)
    private static final Pattern SENSITIVE_PATTERN = Pattern.compile(
            "(?i)(password|secret|token|authorization|key)\\s*[:=]\\s*['\"]?(?:[A-Za-z]+[ \\t]+)?([^'\"\\s,;]+)['\"]?");

    private DiagnosticsExportService() {
        // Utility class
    }

    /**
     * Creates a diagnostics zip bundle in the $HOME/.jalvezo-studio/diagnostics/ directory.
     * 
     * @return The path to the generated zip bundle file.
     * @throws IOException if disk access or zip compression fails.
     */
    public static Path exportDiagnosticsBundle() throws IOException {
        // Both the export folder and the logs folder hang off this base, so the bundle is written
        // under ~/.jalvezo-studio/diagnostics and logs are read from ~/.jalvezo-studio/logs.
        Path baseDir = Path.of(System.getProperty("user.home"), ".jalvezo-studio");
        Path exportDir = baseDir.resolve("diagnostics");
        Files.createDirectories(exportDir);

        // Formatting an Instant needs an explicit zone; with UTC the file name has the shape
        // jalvezo-diagnostics-yyyyMMdd-HHmmss.zip, so two bundles made within the same second share
        // a name and the later one replaces the earlier.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC)
                .format(Instant.now());
        
        Path zipFile = exportDir.resolve("jalvezo-diagnostics-" + timestamp + ".zip");

        // Closing the stream at the end of the try writes the zip's central directory, and the
        // path is returned only after that, so callers always get a finished archive.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile.toFile()))) {
            // 1. Add System Info Report
            writeZipEntry(zos, "system-info.txt", generateSystemReport());

            // 2. Add Logs directory files
            Path logsDir = baseDir.resolve("logs");
            if (Files.exists(logsDir) && Files.isDirectory(logsDir)) {
                // Files.list is not recursive and holds an open directory handle, hence the
                // try-with-resources; files in subfolders are not included.
                try (java.util.stream.Stream<Path> stream = Files.list(logsDir)) {
                    stream.filter(candidate -> Files.isRegularFile(candidate))
                          .filter(p -> p.toString().endsWith(".log"))
                          .forEach(logPath -> {
                        // A read or write failure for one log is logged and skipped so the rest of
                        // the bundle is still built; readString also throws on bytes that are not
                        // valid UTF-8, which skips that file.
                        try {
                            String rawContent = Files.readString(logPath, StandardCharsets.UTF_8);
                            String sanitized = sanitize(rawContent);
                            
                            // Place sanitized log into zip under the 'logs/' folder
                            String entryName = "logs/" + logPath.getFileName().toString();
                            writeZipEntry(zos, entryName, sanitized);
                        } catch (IOException e) {
                            LOGGER.warn("[Diagnostics] Failed to include log file: {}", logPath, e);
                        }
                    });
                }
            }
        }
        
        LOGGER.info("[Diagnostics] Bundle created at: {}", zipFile.toAbsolutePath());
        return zipFile;
    }

    /**
     * Generates a diagnostic report with OS, JVM and memory properties.
     * 
     * @return The generated report string.
     */
    public static String generateSystemReport() {
        Runtime rt = Runtime.getRuntime();
        // Byte counts are divided by 1,048,576 with integer division, so values are truncated:
        // 536,870,912 bytes prints as 512 MB and 1,500,000 bytes as 1 MB.
        long mb = 1024 * 1024;
        
        StringBuilder sb = new StringBuilder();
        sb.append("=== JalveZo Studio Diagnostic System Report ===\n");
        sb.append("Generated at (UTC): ").append(Instant.now().toString()).append("\n");
        sb.append("OS Name: ").append(System.getProperty("os.name")).append("\n");
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("\n");
        sb.append("OS Architecture: ").append(System.getProperty("os.arch")).append("\n");
        sb.append("Java Version: ").append(System.getProperty("java.version")).append("\n");
        sb.append("Java Vendor: ").append(System.getProperty("java.vendor")).append("\n");
        sb.append("Available Processors: ").append(rt.availableProcessors()).append("\n");
        sb.append("Max Memory: ").append(rt.maxMemory() / mb).append(" MB\n");
        sb.append("Total Memory: ").append(rt.totalMemory() / mb).append(" MB\n");
        sb.append("Free Memory: ").append(rt.freeMemory() / mb).append(" MB\n");
        // Used memory is the heap currently reserved minus its free part; for example, 256 MB
        // total and 200 MB free gives 56 MB.
        sb.append("Used Memory: ").append((rt.totalMemory() - rt.freeMemory()) / mb).append(" MB\n");
        sb.append("User Home: ").append(System.getProperty("user.home")).append("\n");
        
        return sb.toString();
    }

    /**
     * Scrubs any potential secrets or tokens from the provided text.
     * Replaces secrets with "***REDACTED***".
     * 
     * @param input Raw text to sanitize.
     * @return Sanitized text.
     */
    public static String sanitize(String input) {
        // Null or blank input yields an empty string, so the zip entry for such a log is empty.
        if (input == null || input.isBlank()) {
            return "";
        }

        Matcher matcher = SENSITIVE_PATTERN.matcher(input);
        // Each keyword (password, secret, token, authorization or key, in any case) followed by
        // ':' or '=' and a value is rewritten with the keyword kept as written and the separator,
        // optional quotes and value replaced, so token = 'abc123' becomes token=***REDACTED***;
        // a leading scheme word such as Bearer is replaced with the value, and the value ends at
        // the first quote, whitespace, comma or semicolon.
        return matcher.replaceAll("$1=***REDACTED***");
    }

    /**
     * Writes UTF-8 content into a zip entry with the given filename.
     */
    private static void writeZipEntry(ZipOutputStream zos, String entryName, String content) throws IOException {
        // Each entry must be closed before the next putNextEntry; content is stored as UTF-8 bytes
        // with the stream's default compression.
        ZipEntry entry = new ZipEntry(entryName);
        zos.putNextEntry(entry);
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
