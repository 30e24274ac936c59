/*
 * Checks the command palette's text filter and its show/close handling. Each check runs on the
 * JavaFX application thread through Platform.runLater and hands its result back to the test thread
 * in a CompletableFuture, waiting at most 10 seconds. The filter test types a query into the
 * palette's text field and reads the titles left in its list view. The reopen test closes the
 * palette and shows it again in one runnable, waits longer than the close fade, then checks the
 * palette is still showing and its node still visible.
 */
package com.jalvezo.studio.view.component.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.view.component.command.CommandPaletteDialog.PaletteItem;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kordamp.ikonli.feather.Feather;

class CommandPaletteDialogTest {

    /**
     * Five items: two in CLUSTER and one each in VIEW, ACTION and COMMAND. The order given here is
     * the order an empty query is expected to keep.
     */
    private static final List<PaletteItem> ITEMS = List.of(
            item("Open Pods", "Workloads view", "VIEW"),
            item("Scale deployment", "Change replicas", "ACTION"),
            item("Restart pods", "Rollout restart", "COMMAND"),
            item("kind-dev", "Switch to this cluster", "CLUSTER"),
            item("Pods in kube-system", "Namespace filter", "CLUSTER"));

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already running, so
            // catching it lets this class run alone or after other JavaFX tests in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test in this JVM
        }
    }

    @Test
    void prefixesPickCategoriesAndTitlePrefixMatchesComeFirst() throws Exception {
        // An empty query filters nothing and keeps all five items in the order they were set.
        assertEquals(List.of("Open Pods", "Scale deployment", "Restart pods", "kind-dev", "Pods in kube-system"), titlesFor(""));
        // "pods" matches titles and subtitles; the title starting with it comes first.
        assertEquals(List.of("Pods in kube-system", "Open Pods", "Restart pods"), titlesFor("pods"));
        // ">" admits commands and actions.
        assertEquals(List.of("Scale deployment", "Restart pods"), titlesFor(">"));
        // The space after the "@" prefix is expected not to stop the match on "pods", and of the
        // three items matching "pods" only the VIEW item is left.
        assertEquals(List.of("Open Pods"), titlesFor("@ pods"));
        // "#" narrows the list to the two CLUSTER items, and "pods" then keeps only the one whose
        // title contains it.
        assertEquals(List.of("Pods in kube-system"), titlesFor("#pods"));
        // "!" alone keeps only the ACTION item, while ">" above also lets the COMMAND item
        // through.
        assertEquals(List.of("Scale deployment"), titlesFor("!"));
        // Outside the prefixes the category text matches too.
        assertEquals(List.of("kind-dev", "Pods in kube-system"), titlesFor("cluster"));
    }

    @Test
    void reopeningDuringTheCloseFadeLeavesThePaletteShown() throws Exception {
        CompletableFuture<CommandPaletteDialog> opened = new CompletableFuture<>();
        // show, close and show run in one runnable with no pulse between them, so the second show
        // comes while the close fade has just begun.
        Platform.runLater(() -> {
            CommandPaletteDialog palette = new CommandPaletteDialog(new StackPane());
            palette.setItems(ITEMS);
            palette.show();
            // An action that closes the palette and opens it again at once.
            palette.close();
            palette.show();
            opened.complete(palette);
        });
        CommandPaletteDialog palette = opened.get(10, TimeUnit.SECONDS);
        // Longer than the 75 ms close fade.
        Thread.sleep(500);
        CompletableFuture<Boolean> visible = new CompletableFuture<>();
        // Both conditions must hold: the palette still counts as showing, and its node has not
        // been hidden when the fade ended.
        Platform.runLater(() -> visible.complete(palette.isShowing() && palette.getNode().isVisible()));
        assertTrue(visible.get(10, TimeUnit.SECONDS));
    }

    /**
     * A fresh palette is built for each query so no filter state carries over between calls. The
     * list is read in the same runnable right after setText, so the result relies on the filter
     * updating at once on a text change.
     */
    private static List<String> titlesFor(String query) throws Exception {
        CompletableFuture<List<String>> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                CommandPaletteDialog palette = new CommandPaletteDialog(new StackPane());
                palette.setItems(ITEMS);
                ((TextField) palette.getNode().lookup(".text-field")).setText(query);
                ListView<?> list = (ListView<?>) palette.getNode().lookup(".list-view");
                result.complete(list.getItems().stream().map(i -> ((PaletteItem) i).title()).toList());
            } catch (Throwable t) {
                // Any Throwable, such as a failed cast or lookup, goes to the future, so the test
                // thread fails with that error and does not wait out the timeout.
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static PaletteItem item(String title, String subtitle, String category) {
        // Items differ only in title, subtitle and category; each gets the same icon, null for the
        // fifth argument and an action that does nothing.
        return new PaletteItem(title, subtitle, category, Feather.SEARCH, null, () -> { });
    }
}
