/*
 * Tests ResourceTableExporter. One test builds a three-column table on the JavaFX thread with the
 * third column hidden, exports it, and compares the CSV and JSON files written. The other calls
 * buildJsonString and escapeJson directly on plain lists and strings.
 */
package com.jalvezo.studio.view.modules.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceTableExporterTest {

    @Test
    void exportsTheVisibleColumnsOfATable(@TempDir Path dir) throws Exception {
        KubeRouteSupport.startFx();
        File csv = dir.resolve("pods.csv").toFile();
        File json = dir.resolve("pods.json").toFile();
        // The latch is counted down in finally, so a failing export still releases the test thread
        // before its 10-second wait ends.
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                TableView<List<String>> table = new TableView<>(FXCollections.observableArrayList(
                        List.of("web-1", "Running", "x"), List.of("db \"main\", 0", "Pending", "y")));
                for (int i = 0; i < 3; i++) {
                    // The loop index is copied because the cell factory lambda needs an
                    // effectively final value.
                    int column = i;
                    TableColumn<List<String>, String> col = new TableColumn<>(List.of("Name", "Status", "Hidden").get(i));
                    col.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().get(column)));
                    // Only Name and Status are visible, so neither the Hidden header nor the
                    // values "x" and "y" may appear in the output.
                    col.setVisible(column < 2);
                    table.getColumns().add(col);
                }
                ResourceTableExporter.exportToCsv(csv, table);
                ResourceTableExporter.exportToJson(json, table);
            } finally {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);

        String nl = System.lineSeparator();
        // The value db "main", 0 contains quotes and a comma, so it is expected wrapped in quotes
        // with each inner quote doubled. Every line ends with the platform separator.
        assertEquals("Name,Status" + nl + "web-1,Running" + nl + "\"db \"\"main\"\", 0\",Pending" + nl,
                Files.readString(csv.toPath()));
        String written = Files.readString(json.toPath());
        assertEquals(true, written.contains("\"Name\": \"db \\\"main\\\", 0\","));
        assertEquals(false, written.contains("Hidden"));
    }

    @Test
    void jsonFillsShortRowsAndNamesBlankHeaders() {
        // The header list holds a blank second name and the only row has just one value. The JSON
        // must therefore name that column "column_1" and give it an empty string.
        String json = ResourceTableExporter.buildJsonString(java.util.Arrays.asList("Name", " "), List.of(List.of("p1")));
        assertEquals(true, json.contains("\"Name\": \"p1\","));
        assertEquals(true, json.contains("\"column_1\": \"\""));
        // Null rows still produce the brackets, with the platform line separator between them.
        assertEquals("[" + System.lineSeparator() + "]", ResourceTableExporter.buildJsonString(List.of("A"), null));
        assertEquals("\\u001b[1mweb\\u001b[0m", ResourceTableExporter.escapeJson("\u001b[1mweb\u001b[0m"));
    }
}
