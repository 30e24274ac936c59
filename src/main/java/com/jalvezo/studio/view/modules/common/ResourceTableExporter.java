/*
 * Writes what a table shows to a file: the export methods read the cell value of every visible
 * column for each item in the table's item list, as strings. They pass those strings to the
 * builder methods, which do not touch the file system, write the result as UTF-8, and report
 * success or failure with a toast. The prompt methods check the table, ask for a target file, and
 * do nothing if the dialog is cancelled. No method here throws to its caller; every error ends up
 * as toast text.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.view.component.dialog.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Utility to export the visible columns and rows of a TableView into a CSV or JSON file.
 */
public final class ResourceTableExporter {

    private ResourceTableExporter() {
    }

    /**
     * Pops up a FileChooser to save CSV export of the current TableView items and columns.
     */
    public static <T> void promptExportCsv(Window owner, String baseTitle, TableView<T> table) {
        // A missing table or item list is reported to the user instead of opening the dialog.
        if (table == null || table.getItems() == null) {
            Toast.show("No table data available to export.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Table to CSV");
        String safeName = sanitizeFileName(baseTitle);
        chooser.setInitialFileName(safeName + "-export.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files (*.csv)", "*.csv"));
        // Blocks until the user picks a file; it returns null on cancel, and then nothing is
        // written.
        File file = chooser.showSaveDialog(owner);

        if (file != null) {
            exportToCsv(file, table);
        }
    }

    /**
     * Exports all current table items and visible columns to a CSV file.
     */
    public static <T> void exportToCsv(File file, TableView<T> table) {
        try {
            // Get visible columns
            List<TableColumn<T, ?>> visibleCols = table.getColumns().stream()
                    .filter(TableColumnBase::isVisible)
                    .toList();

            // Headers
            List<String> headers = visibleCols.stream()
                    .map(TableColumnBase::getText)
                    .toList();

            // Row values
            List<List<String>> rows = new ArrayList<>();
            for (T item : table.getItems()) {
                List<String> rowValues = new ArrayList<>();
                for (TableColumn<T, ?> col : visibleCols) {
                    // The value comes from the column's cell value factory; a null cell becomes an
                    // empty string rather than "null".
                    Object val = col.getCellData(item);
                    rowValues.add(val != null ? val.toString() : "");
                }
                rows.add(rowValues);
            }

            String csvContent = buildCsvString(headers, rows);

            // Write to file
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.print(csvContent);
                if (writer.checkError()) {
                    throw new IOException("Could not write to " + file.getName());
                }
            }

            Toast.show("Exported " + table.getItems().size() + " items to CSV: " + file.getName());
        } catch (Exception e) {
            Toast.show("Failed to export CSV: " + e.getMessage());
        }
    }

    /**
     * Pops up a FileChooser to save JSON export of the current TableView items and columns.
     */
    public static <T> void promptExportJson(Window owner, String baseTitle, TableView<T> table) {
        if (table == null || table.getItems() == null) {
            Toast.show("No table data available to export.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Table to JSON");
        String safeName = sanitizeFileName(baseTitle);
        chooser.setInitialFileName(safeName + "-export.json");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files (*.json)", "*.json"));
        File file = chooser.showSaveDialog(owner);

        if (file != null) {
            exportToJson(file, table);
        }
    }

    /**
     * Exports all current table items and visible columns to a JSON file.
     */
    public static <T> void exportToJson(File file, TableView<T> table) {
        try {
            // Get visible columns
            List<TableColumn<T, ?>> visibleCols = table.getColumns().stream()
                    .filter(TableColumnBase::isVisible)
                    .toList();

            // Headers
            List<String> headers = visibleCols.stream()
                    .map(TableColumnBase::getText)
                    .toList();

            // Row values
            List<List<String>> rows = new ArrayList<>();
            for (T item : table.getItems()) {
                List<String> rowValues = new ArrayList<>();
                for (TableColumn<T, ?> col : visibleCols) {
                    Object val = col.getCellData(item);
                    rowValues.add(val != null ? val.toString() : "");
                }
                rows.add(rowValues);
            }

            String jsonContent = buildJsonString(headers, rows);

            // Write to file
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.print(jsonContent);
                if (writer.checkError()) {
                    throw new IOException("Could not write to " + file.getName());
                }
            }

            Toast.show("Exported " + table.getItems().size() + " items to JSON: " + file.getName());
        } catch (Exception e) {
            Toast.show("Failed to export JSON: " + e.getMessage());
        }
    }

    /**
     * A header line is written only when headers are present, and every line, the last one
     * included, ends with the platform line separator. For example, headers [Name, Note] and row
     * [a, x,y] give "Name,Note" then "a,\"x,y\"".
     */
    public static String buildCsvString(List<String> headers, List<List<String>> rows) {
        StringBuilder sb = new StringBuilder();

        // Write header
        if (headers != null && !headers.isEmpty()) {
            sb.append(headers.stream()
                    .map(ResourceTableExporter::escapeCsv)
                    .collect(Collectors.joining(",")));
            sb.append(System.lineSeparator());
        }

        // Write rows
        if (rows != null) {
            for (List<String> row : rows) {
                sb.append(row.stream()
                        .map(ResourceTableExporter::escapeCsv)
                        .collect(Collectors.joining(",")));
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Produces an array of objects in which every value is a JSON string. A null or blank header
     * becomes "column_j". Cells missing from a short row become "", cells beyond the header count
     * are dropped, and null rows give an empty array. For example, headers [Name, ""] and row [p1]
     * give {"Name": "p1", "column_1": ""}.
     */
    public static String buildJsonString(List<String> headers, List<List<String>> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(System.lineSeparator());

        int rowCount = rows != null ? rows.size() : 0;
        int colCount = headers != null ? headers.size() : 0;

        for (int i = 0; i < rowCount; i++) {
            List<String> row = rows.get(i);
            sb.append("  {").append(System.lineSeparator());

            for (int j = 0; j < colCount; j++) {
                String key = (j < headers.size() && headers.get(j) != null && !headers.get(j).isBlank()) ?
                        headers.get(j).trim() : "column_" + j;
                String rawVal = (j < row.size() && row.get(j) != null) ? row.get(j) : "";
                String comma = (j < colCount - 1) ? "," : "";

                sb.append("    \"").append(escapeJson(key)).append("\": \"").append(escapeJson(rawVal)).append("\"").append(comma).append(System.lineSeparator());
            }

            String objComma = (i < rowCount - 1) ? "," : "";
            sb.append("  }").append(objComma).append(System.lineSeparator());
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Quotes inside the value are doubled first, and the field is then wrapped in quotes if it
     * holds a comma, line break or quote; a value 'say "hi"' becomes '"say ""hi"""'. Null gives a
     * quoted empty field.
     */
    public static String escapeCsv(String val) {
        if (val == null) {
            return "\"\"";
        }
        String s = val.replace("\"", "\"\"");
        if (s.contains(",") || s.contains("\n") || s.contains("\r") || s.contains("\"")) {
            return "\"" + s + "\"";
        }
        return s;
    }

    public static String escapeJson(String val) {
        if (val == null) {
            return "";
        }
        // Backslashes are replaced first so that the backslashes added by the later replacements
        // are not doubled again.
        String s = val.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore before
     * lower-casing, so "Pods (default)" gives "pods__default_".
     */
    private static String sanitizeFileName(String title) {
        if (title == null || title.isBlank()) {
            return "resources";
        }
        return title.replaceAll("[^a-zA-Z0-9_-]", "_").toLowerCase();
    }
}
