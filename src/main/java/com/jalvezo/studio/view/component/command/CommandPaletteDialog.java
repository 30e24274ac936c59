/*
 * Builds and runs a searchable command palette: a dimmed full-size overlay holds a fixed-width
 * card with a search field, category chips, a results list and a footer count. Callers pass
 * PaletteItem entries to setItems, then show() clears the query, restyles for the current theme
 * and fades the card in. Every text edit or chip click reruns filterItems, which narrows allItems
 * by a typed prefix or the chosen chip, matches the text and puts title-prefix hits first. Enter
 * or a list click closes the palette and runs the selected item's action. The overlay goes into a
 * host StackPane, or else into its own transparent modal Stage.
 */
package com.jalvezo.studio.view.component.command;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Dynamic Premium Command Palette with context filtering (>, @, #, !).
 */
public class CommandPaletteDialog {

    /**
     * One palette entry. category is compared case-insensitively against VIEW, CLUSTER, ACTION and
     * COMMAND, badgeColor is parsed with Color.web and falls back to #38bdf8 when null, and action
     * runs when the entry is chosen. Filtering and rendering call methods on title, subtitle and
     * category directly, so each must be non-null.
     */
    public record PaletteItem(
            String title,
            String subtitle,
            String category,
            Ikon icon,
            String badgeColor,
            Runnable action
    ) {
    }

    /**
     * Root node of the palette. It fills its parent, dims the background and is hidden and
     * unmanaged while closed, so it takes no layout space in a host StackPane.
     */
    private final StackPane overlay = new StackPane();
    /**
     * Card centred near the top of the overlay. Clicks inside it target its own descendants, so
     * they never reach the overlay's dismiss handler.
     */
    private final VBox dialogCard = new VBox(0);

    // Top Search Row
    private final HBox searchRow = new HBox(12);
    private final FontIcon searchIcon = FontIcon.of(Feather.SEARCH, 16);
    private final StackPane searchIconMedallion = new StackPane(searchIcon);
    private final TextField searchField = new TextField();
    private final Button escHint = new Button("ESC");

    // Divider
    private final Region divider = new Region();
    private final Region footerDivider = new Region();

    // Filter Row
    private final HBox categoryFilterRow = new HBox(8);

    // Results List
    private final ListView<PaletteItem> listView = new ListView<>();

    // Footer
    private final Label resultCountLabel = new Label();
    /**
     * Purely informative footer text; the keys it names are handled by the event filters set up in
     * buildUI.
     */
    private final Label keyboardHint = new Label("↑↓ navigate   ↵ select   esc close");

    /**
     * Unfiltered source list, replaced wholesale by setItems. The list view only ever shows a
     * filtered, sorted copy of it.
     */
    private final List<PaletteItem> allItems = new ArrayList<>();
    /**
     * Key of the active chip, one of ALL, VIEW, CLUSTER, ACTION or COMMAND. filterItems applies it
     * only when no prefix character is typed, and show() resets it to ALL.
     */
    private String selectedCategory = "ALL";
    /**
     * Guards show() and close() so that repeated calls do nothing. It flips at once, before any
     * animation ends.
     */
    private boolean isShowing = false;

    /**
     * Fade started by the last close(). show() stops it so that its finish handler cannot hide a
     * palette that has just been reopened.
     */
    private FadeTransition closeTransition = null;

    // For Stage fallback
    private Stage fallbackStage = null;

    /**
     * Attaches the overlay to the given container. With null it is attached nowhere, and the
     * caller must place getNode() itself.
     */
    public CommandPaletteDialog(StackPane parentOverlayContainer) {
        loadStylesheets();
        buildUI();
        if (parentOverlayContainer != null) {
            parentOverlayContainer.getChildren().add(overlay);
        }
    }

    /**
     * Uses the owner's scene root when it is a StackPane. Otherwise it builds a transparent,
     * application-modal Stage whose whole scene is the overlay, and show() and close() then show
     * and hide that stage as well.
     */
    public CommandPaletteDialog(Stage owner) {
        loadStylesheets();
        buildUI();
        if (owner != null && owner.getScene() != null && owner.getScene().getRoot() instanceof StackPane sp) {
            sp.getChildren().add(overlay);
        } else {
            // The scene fill and stage style are both transparent so that only the overlay's own
            // translucent background shows around the card.
            this.fallbackStage = new Stage();
            fallbackStage.initOwner(owner);
            fallbackStage.initModality(Modality.APPLICATION_MODAL);
            fallbackStage.initStyle(StageStyle.TRANSPARENT);
            Scene scene = new Scene(overlay);
            scene.setFill(Color.TRANSPARENT);
            fallbackStage.setScene(scene);
        }
    }

    /**
     * Adds the three stylesheets to the overlay when they exist on the classpath. A missing
     * resource is skipped, and the contains check stops a path from being added twice. It runs
     * before buildUI, so the inline styles set later override these sheets.
     */
    private void loadStylesheets() {
        var tableCss = getClass().getResource("/css/TableStyles.css");
        if (tableCss != null && !overlay.getStylesheets().contains(tableCss.toExternalForm())) {
            overlay.getStylesheets().add(tableCss.toExternalForm());
        }
        var themeCss = getClass().getResource("/css/theme.css");
        if (themeCss != null && !overlay.getStylesheets().contains(themeCss.toExternalForm())) {
            overlay.getStylesheets().add(themeCss.toExternalForm());
        }
        var appCss = getClass().getResource("/app.css");
        if (appCss != null && !overlay.getStylesheets().contains(appCss.toExternalForm())) {
            overlay.getStylesheets().add(appCss.toExternalForm());
        }
    }

    public Node getNode() {
        return overlay;
    }

    /**
     * Builds the node tree once, starting in the closed state. The inline dark styles set here are
     * overwritten by updateThemeVisuals on every show().
     */
    private void buildUI() {
        overlay.setVisible(false);
        overlay.setManaged(false);
        // Opacity starts at 0 to match the fade-in in show(), which animates from 0 to 1.
        overlay.setOpacity(0);
        overlay.setStyle("-fx-background-color: rgba(3, 8, 18, 0.68);");

        // Dismiss when clicking on the semi-transparent surrounding area
        overlay.setOnMouseClicked(event -> {
            // Only a click whose target is the overlay itself, the dimmed area, closes the
            // palette. A click inside the card has a descendant as its target.
            if (event.getTarget() == overlay) {
                close();
            }
        });

        // Dialog Card (clicks on it do NOT dismiss overlay)
        dialogCard.setMinWidth(660);
        dialogCard.setPrefWidth(660);
        dialogCard.setMaxWidth(660);
        dialogCard.setMaxHeight(490);
        dialogCard.setStyle(
                "-fx-background-color: #0b1727;\n" +
                        "-fx-background-radius: 20;\n" +
                        "-fx-border-color: rgba(56, 189, 248, 0.32);\n" +
                        "-fx-border-radius: 20;\n" +
                        "-fx-border-width: 1.5;\n" +
                        "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 36, 0.35, 0, 12);\n"
        );
        // Top-centre alignment with a 60 px top margin keeps the card at a fixed offset from the
        // top, whatever the list height. The height is capped at 490.
        StackPane.setAlignment(dialogCard, Pos.TOP_CENTER);
        StackPane.setMargin(dialogCard, new Insets(60, 0, 0, 0));

        // Search Icon Medallion
        searchIconMedallion.setMinSize(32, 32);
        searchIconMedallion.setPrefSize(32, 32);
        searchIconMedallion.setMaxSize(32, 32);

        // Search TextField
        searchField.setPromptText("Type to search (> commands, @ views, # cluster/ns, ! actions)...");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // ESC Hint button
        escHint.setCursor(Cursor.HAND);
        escHint.setFocusTraversable(false);
        escHint.setMinWidth(Region.USE_PREF_SIZE);
        // The button is not focus-traversable, so Tab stays in the search field; it only closes on
        // a mouse press.
        escHint.setOnAction(e -> close());

        // Search Row assembly
        searchRow.setAlignment(Pos.CENTER_LEFT);
        searchRow.setPadding(new Insets(14, 16, 12, 16));
        searchRow.getChildren().addAll(searchIconMedallion, searchField, escHint);

        // Horizontal divider
        divider.setMinHeight(1);
        divider.setPrefHeight(1);
        divider.setMaxHeight(1);

        // Filter Row
        categoryFilterRow.setPadding(new Insets(8, 16, 8, 16));
        categoryFilterRow.setAlignment(Pos.CENTER_LEFT);
        // Chips are first built here with an empty allItems, so every count reads (0) until
        // setItems or show() rebuilds them.
        rebuildCategoryFilters();

        // List View
        listView.setStyle(
                "-fx-background-color: transparent;\n" +
                        "-fx-control-inner-background: transparent;\n" +
                        "-fx-background-insets: 0;\n" +
                        "-fx-padding: 4 10 4 10;\n"
        );
        // Each visible row gets a reusable PaletteListCell, and ListView refills it through
        // updateItem as rows scroll or the items change.
        listView.setCellFactory(lv -> new PaletteListCell());
        VBox.setVgrow(listView, Priority.ALWAYS);

        // Bottom status bar
        footerDivider.setMinHeight(1);
        footerDivider.setPrefHeight(1);
        footerDivider.setMaxHeight(1);

        // The spacer grows to take the free width, pushing the keyboard hint to the right edge and
        // leaving the count on the left.
        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);

        resultCountLabel.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 11px; -fx-font-weight: 700;");
        keyboardHint.setStyle("-fx-text-fill: #64748b; -fx-font-size: 11px; -fx-font-weight: 600;");

        HBox footer = new HBox(8, resultCountLabel, footerSpacer, keyboardHint);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(8, 16, 10, 16));

        dialogCard.getChildren().addAll(
                searchRow,
                divider,
                categoryFilterRow,
                listView,
                footerDivider,
                footer
        );

        overlay.getChildren().add(dialogCard);

        // Action Bindings
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterItems());

        // Filter events on search field
        searchField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                close();
                event.consume();
            } else if (event.getCode() == KeyCode.DOWN) {
                // Clamps the new index to the last row. With no selection (-1) and 5 rows this
                // gives min(0, 4) = 0. With an empty list it gives min(0, -1) = -1, so nothing is
                // selected.
                int next = Math.min(listView.getSelectionModel().getSelectedIndex() + 1, listView.getItems().size() - 1);
                if (next >= 0) {
                    listView.getSelectionModel().select(next);
                    listView.scrollTo(next);
                }
                event.consume();
            } else if (event.getCode() == KeyCode.UP) {
                // Clamps at row 0, so UP on the first row, or with nothing selected (-1 - 1 = -2
                // becomes 0), selects the top row. The empty check guards the select call.
                int prev = Math.max(listView.getSelectionModel().getSelectedIndex() - 1, 0);
                if (!listView.getItems().isEmpty()) {
                    listView.getSelectionModel().select(prev);
                    listView.scrollTo(prev);
                }
                event.consume();
            } else if (event.getCode() == KeyCode.ENTER) {
                executeSelected();
                event.consume();
            }
        });

        // Support global ESC dismiss on overlay key press
        overlay.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                close();
                event.consume();
            }
        });

        // A single click is enough. ListView has already moved the selection to the pressed row,
        // so executeSelected runs the clicked entry.
        listView.setOnMouseClicked(e -> {
            if (e.getClickCount() >= 1 && isOnFilledCell(e.getTarget())) {
                executeSelected();
            }
        });
    }

    /**
     * True when the click target is a non-empty list cell or lies inside one.
     */
    private boolean isOnFilledCell(Object target) {
        Node n = target instanceof Node node ? node : null;
        while (n != null && n != listView) {
            if (n instanceof ListCell<?> cell) {
                return !cell.isEmpty();
            }
            n = n.getParent();
        }
        return false;
    }

    /**
     * Rebuilds every chip from scratch, because both the count in each label and the highlighted
     * style depend on allItems and selectedCategory. It must be called again whenever either
     * changes.
     */
    private void rebuildCategoryFilters() {
        categoryFilterRow.getChildren().clear();

        // The two arrays run in parallel: categories[i] is the key compared with item.category()
        // and selectedCategory, and labels[i] is the text shown.
        String[] categories = {"ALL", "VIEW", "CLUSTER", "ACTION", "COMMAND"};
        String[] labels = {"All", "Views", "Clusters & NS", "Actions", "Commands"};

        // The theme is read when the chips are built, so a theme change shows only after the next
        // rebuild, for example on show().
        boolean dark = AppDialogSupport.isDarkTheme(overlay);

        for (int i = 0; i < categories.length; i++) {
            String cat = categories[i];
            String label = labels[i];

            // Count for chip
            long count = allItems.stream()
                    .filter(item -> "ALL".equals(cat) || item.category().equalsIgnoreCase(cat))
                    .count();

            // Counting is case-insensitive. For items with categories view, VIEW and ACTION the
            // chips read All (3), Views (2), Clusters & NS (0), Actions (1) and Commands (0).
            Button chip = new Button(label + " (" + count + ")");
            chip.setFocusTraversable(false);
            chip.setMinWidth(Region.USE_PREF_SIZE);

            boolean isSelected = selectedCategory.equals(cat);
            if (isSelected) {
                chip.setStyle(dark ?
                        "-fx-background-color: rgba(56, 189, 248, 0.22);\n" +
                                "-fx-border-color: rgba(56, 189, 248, 0.55);\n" +
                                "-fx-border-radius: 12;\n" +
                                "-fx-background-radius: 12;\n" +
                                "-fx-border-width: 1;\n" +
                                "-fx-text-fill: #38bdf8;\n" +
                                "-fx-font-size: 11px;\n" +
                                "-fx-font-weight: 800;\n" +
                                "-fx-padding: 3 10 3 10;\n" +
                                "-fx-cursor: hand;\n"
                        :
                        "-fx-background-color: rgba(2, 132, 199, 0.15);\n" +
                                "-fx-border-color: rgba(2, 132, 199, 0.60);\n" +
                                "-fx-border-radius: 12;\n" +
                                "-fx-background-radius: 12;\n" +
                                "-fx-border-width: 1;\n" +
                                "-fx-text-fill: #0284c7;\n" +
                                "-fx-font-size: 11px;\n" +
                                "-fx-font-weight: 800;\n" +
                                "-fx-padding: 3 10 3 10;\n" +
                                "-fx-cursor: hand;\n"
                );
            } else {
                chip.setStyle(dark ?
                        "-fx-background-color: rgba(255, 255, 255, 0.05);\n" +
                                "-fx-border-color: rgba(255, 255, 255, 0.10);\n" +
                                "-fx-border-radius: 12;\n" +
                                "-fx-background-radius: 12;\n" +
                                "-fx-border-width: 1;\n" +
                                "-fx-text-fill: #94a3b8;\n" +
                                "-fx-font-size: 11px;\n" +
                                "-fx-font-weight: 700;\n" +
                                "-fx-padding: 3 10 3 10;\n" +
                                "-fx-cursor: hand;\n"
                        :
                        "-fx-background-color: rgba(148, 163, 184, 0.12);\n" +
                                "-fx-border-color: rgba(148, 163, 184, 0.25);\n" +
                                "-fx-border-radius: 12;\n" +
                                "-fx-background-radius: 12;\n" +
                                "-fx-border-width: 1;\n" +
                                "-fx-text-fill: #475569;\n" +
                                "-fx-font-size: 11px;\n" +
                                "-fx-font-weight: 700;\n" +
                                "-fx-padding: 3 10 3 10;\n" +
                                "-fx-cursor: hand;\n"
                );
            }

            // Stores the chip's key, rebuilds the chips so the highlight moves and the counts stay
            // current, then refilters the list. If a prefix is typed, the new key changes nothing
            // until the prefix is removed.
            chip.setOnAction(e -> {
                selectedCategory = cat;
                rebuildCategoryFilters();
                filterItems();
            });

            categoryFilterRow.getChildren().add(chip);
        }
    }

    /**
     * Copies the given entries into allItems, so later changes to the caller's list are not seen.
     * A null list clears the palette. The chips and results are refreshed at once, even while the
     * palette is closed.
     */
    public void setItems(List<PaletteItem> items) {
        allItems.clear();
        if (items != null) {
            allItems.addAll(items);
        }
        rebuildCategoryFilters();
        filterItems();
    }

    /**
     * The fallback stage is shown before updateThemeVisuals, which lets the theme lookup find the
     * overlay in a live scene.
     */
    public void show() {
        if (isShowing) return;
        isShowing = true;

        if (closeTransition != null) {
            closeTransition.stop();
            closeTransition = null;
        }

        if (fallbackStage != null) {
            fallbackStage.show();
        }

        updateThemeVisuals();

        overlay.setManaged(true);
        overlay.setVisible(true);
        // Clearing the text triggers the listener and a filter pass under the old category. The
        // explicit filterItems after resetting the category to ALL makes the final list match the
        // reset state.
        searchField.clear();
        selectedCategory = "ALL";
        rebuildCategoryFilters();
        filterItems();

        // Smooth Fade-in animation
        FadeTransition ft = new FadeTransition(Duration.millis(85), overlay);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);

        ScaleTransition st = new ScaleTransition(Duration.millis(85), dialogCard);
        st.setFromX(0.97);
        st.setFromY(0.97);
        st.setToX(1.0);
        st.setToY(1.0);

        ParallelTransition pt = new ParallelTransition(ft, st);
        pt.play();

        // Deferred to a later pulse because the overlay has only just become visible and managed.
        // Focus and selection are applied once it is laid out, so typing goes straight into the
        // search field and Enter runs the first row.
        Platform.runLater(() -> {
            searchField.requestFocus();
            if (!listView.getItems().isEmpty()) {
                listView.getSelectionModel().select(0);
            }
        });
    }

    /**
     * Reapplies every inline style on each show() so the palette follows the current theme. The
     * dark branch repeats the styles set in buildUI, and the light branch swaps in the light
     * colours. Cells choose their own theme in updateVisuals.
     */
    private void updateThemeVisuals() {
        boolean dark = AppDialogSupport.isDarkTheme(overlay);
        AppDialogSupport.syncTheme(overlay);
        AppDialogSupport.syncTheme(dialogCard);

        if (dark) {
            overlay.setStyle("-fx-background-color: rgba(3, 8, 18, 0.68);");
            dialogCard.setStyle(
                    "-fx-background-color: #0b1727;\n" +
                            "-fx-background-radius: 20;\n" +
                            "-fx-border-color: rgba(56, 189, 248, 0.32);\n" +
                            "-fx-border-radius: 20;\n" +
                            "-fx-border-width: 1.5;\n" +
                            "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 36, 0.35, 0, 12);\n"
            );

            searchIcon.setIconColor(Color.web("#38bdf8"));
            searchIconMedallion.setStyle(
                    "-fx-background-color: rgba(56, 189, 248, 0.14);\n" +
                            "-fx-border-color: rgba(56, 189, 248, 0.35);\n" +
                            "-fx-border-radius: 8;\n" +
                            "-fx-background-radius: 8;\n" +
                            "-fx-border-width: 1;\n"
            );

            searchField.setStyle(
                    "-fx-background-color: transparent;\n" +
                            "-fx-text-fill: #f8fafc;\n" +
                            "-fx-font-size: 14.5px;\n" +
                            "-fx-font-weight: 600;\n" +
                            "-fx-prompt-text-fill: #64748b;\n" +
                            "-fx-padding: 0;\n"
            );

            escHint.setStyle(
                    "-fx-background-color: rgba(255, 255, 255, 0.08);\n" +
                            "-fx-border-color: rgba(255, 255, 255, 0.14);\n" +
                            "-fx-border-radius: 5;\n" +
                            "-fx-background-radius: 5;\n" +
                            "-fx-border-width: 1;\n" +
                            "-fx-text-fill: #94a3b8;\n" +
                            "-fx-font-size: 10px;\n" +
                            "-fx-font-weight: 800;\n" +
                            "-fx-padding: 3 8;\n" +
                            "-fx-cursor: hand;\n"
            );

            divider.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08);");
            footerDivider.setStyle("-fx-background-color: rgba(255, 255, 255, 0.06);");
            resultCountLabel.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 11px; -fx-font-weight: 700;");
            keyboardHint.setStyle("-fx-text-fill: #64748b; -fx-font-size: 11px; -fx-font-weight: 600;");

        } else {
            overlay.setStyle("-fx-background-color: rgba(15, 23, 42, 0.40);");
            dialogCard.setStyle(
                    "-fx-background-color: #ffffff;\n" +
                            "-fx-background-radius: 20;\n" +
                            "-fx-border-color: rgba(148, 163, 184, 0.45);\n" +
                            "-fx-border-radius: 20;\n" +
                            "-fx-border-width: 1.5;\n" +
                            "-fx-effect: dropshadow(gaussian, rgba(15, 23, 42, 0.18), 36, 0.15, 0, 12);\n"
            );

            searchIcon.setIconColor(Color.web("#0284c7"));
            searchIconMedallion.setStyle(
                    "-fx-background-color: rgba(2, 132, 199, 0.12);\n" +
                            "-fx-border-color: rgba(2, 132, 199, 0.35);\n" +
                            "-fx-border-radius: 8;\n" +
                            "-fx-background-radius: 8;\n" +
                            "-fx-border-width: 1;\n"
            );

            searchField.setStyle(
                    "-fx-background-color: transparent;\n" +
                            "-fx-text-fill: #0f172a;\n" +
                            "-fx-font-size: 14.5px;\n" +
                            "-fx-font-weight: 600;\n" +
                            "-fx-prompt-text-fill: #94a3b8;\n" +
                            "-fx-padding: 0;\n"
            );

            escHint.setStyle(
                    "-fx-background-color: rgba(15, 23, 42, 0.06);\n" +
                            "-fx-border-color: rgba(15, 23, 42, 0.15);\n" +
                            "-fx-border-radius: 5;\n" +
                            "-fx-background-radius: 5;\n" +
                            "-fx-border-width: 1;\n" +
                            "-fx-text-fill: #475569;\n" +
                            "-fx-font-size: 10px;\n" +
                            "-fx-font-weight: 800;\n" +
                            "-fx-padding: 3 8;\n" +
                            "-fx-cursor: hand;\n"
            );

            divider.setStyle("-fx-background-color: rgba(15, 23, 42, 0.08);");
            footerDivider.setStyle("-fx-background-color: rgba(15, 23, 42, 0.06);");
            resultCountLabel.setStyle("-fx-text-fill: #475569; -fx-font-size: 11px; -fx-font-weight: 700;");
            keyboardHint.setStyle("-fx-text-fill: #64748b; -fx-font-size: 11px; -fx-font-weight: 600;");
        }
    }

    /**
     * isShowing is cleared before the animation, so show() can be called again at once. The node
     * is hidden and unmanaged, and the fallback stage hidden, only when the 75 ms fade ends.
     */
    public void close() {
        if (!isShowing) return;
        isShowing = false;

        FadeTransition ft = new FadeTransition(Duration.millis(75), overlay);
        closeTransition = ft;
        // Fading from the current opacity rather than from 1 avoids a jump when the palette is
        // closed while the 85 ms fade-in is still running.
        ft.setFromValue(overlay.getOpacity());
        ft.setToValue(0.0);
        ft.setOnFinished(e -> {
            overlay.setVisible(false);
            overlay.setManaged(false);
            if (fallbackStage != null) {
                fallbackStage.hide();
            }
        });
        ft.play();
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Turns the query into an optional category and a lowercase pattern, filters allItems, puts
     * title-prefix matches first and publishes the result to the list and the footer. Lowercasing
     * with Locale.ROOT keeps the matching the same under every default locale.
     */
    private void filterItems() {
        String raw = searchField.getText() != null ? searchField.getText().trim() : "";
        String needle = raw.toLowerCase(Locale.ROOT);
        String prefixCategory = null;

        // Parse prefixes
        if (needle.startsWith(">")) {
            prefixCategory = "COMMAND";
            needle = needle.substring(1).trim();
        } else if (needle.startsWith("/")) {
            // Unlike the other prefixes, the slash is left in the pattern, so "/sca" filters on
            // the text "/sca" in titles and subtitles.
            prefixCategory = "COMMAND";
            // keeping needle to allow prefix match
        } else if (needle.startsWith("@")) {
            prefixCategory = "VIEW";
            needle = needle.substring(1).trim();
        } else if (needle.startsWith("#")) {
            prefixCategory = "CLUSTER";
            needle = needle.substring(1).trim();
        } else if (needle.startsWith("!")) {
            prefixCategory = "ACTION";
            needle = needle.substring(1).trim();
        }

        final String activePrefixCategory = prefixCategory;
        final String searchPattern = needle;
        // Slash mode is read from the trimmed raw text and decides both the matching rule and the
        // ordering below.
        boolean isSlash = raw.startsWith("/");

        List<PaletteItem> filtered = allItems.stream()
                .filter(item -> {
                    // Check category match
                    if (activePrefixCategory != null) {
                        // The > and / prefixes both admit COMMAND and ACTION items. Every other
                        // prefix admits only its own category, and any prefix overrides the
                        // selected chip.
                        if ("COMMAND".equals(activePrefixCategory)) {
                            if (!item.category().equalsIgnoreCase("COMMAND") && !item.category().equalsIgnoreCase("ACTION")) {
                                return false;
                            }
                        } else {
                            if (!item.category().equalsIgnoreCase(activePrefixCategory)) {
                                return false;
                            }
                        }
                    } else {
                        if (!"ALL".equals(selectedCategory) && !item.category().equalsIgnoreCase(selectedCategory)) {
                            return false;
                        }
                    }

                    // Check text pattern search
                    if (isSlash) {
                        return item.title().toLowerCase(Locale.ROOT).startsWith(searchPattern)
                                || item.title().toLowerCase(Locale.ROOT).contains(searchPattern)
                                || item.subtitle().toLowerCase(Locale.ROOT).contains(searchPattern);
                    }

                    // An empty pattern, for example a bare ">" or no text at all, keeps every item
                    // that passed the category check.
                    if (searchPattern.isEmpty()) {
                        return true;
                    }

                    // Outside slash mode the category also matches, so typing "action" finds items
                    // whose category is ACTION even when their titles do not contain the word.
                    return item.title().toLowerCase(Locale.ROOT).contains(searchPattern)
                            || item.subtitle().toLowerCase(Locale.ROOT).contains(searchPattern)
                            || item.category().toLowerCase(Locale.ROOT).contains(searchPattern);
                })
                .sorted((a, b) -> {
                    if (isSlash) {
                        boolean aStarts = a.title().toLowerCase(Locale.ROOT).startsWith(searchPattern);
                        boolean bStarts = b.title().toLowerCase(Locale.ROOT).startsWith(searchPattern);
                        if (aStarts && !bStarts) return -1;
                        if (!aStarts && bStarts) return 1;
                    } else if (!searchPattern.isEmpty()) {
                        boolean aStarts = a.title().toLowerCase(Locale.ROOT).startsWith(searchPattern);
                        boolean bStarts = b.title().toLowerCase(Locale.ROOT).startsWith(searchPattern);
                        if (aStarts && !bStarts) return -1;
                        if (!aStarts && bStarts) return 1;
                    }
                    return 0;
                })
                .toList();

        listView.getItems().setAll(filtered);
        // Picks the singular for exactly one result: 1 gives "1 match", while 0 and 2 give "0
        // matches" and "2 matches".
        resultCountLabel.setText(filtered.size() + (filtered.size() == 1 ? " match" : " matches"));

        if (!filtered.isEmpty()) {
            // Each new result list starts with its top row selected, so Enter runs the best match
            // without any arrow keys.
            listView.getSelectionModel().select(0);
        }
    }

    /**
     * Does nothing, and leaves the palette open, when there is no selection or the entry has no
     * action. Otherwise close() starts the fade before the action runs, so an action that opens
     * another dialog or calls show() again finds isShowing already false.
     */
    private void executeSelected() {
        PaletteItem selected = listView.getSelectionModel().getSelectedItem();
        if (selected != null && selected.action() != null) {
            close();
            selected.action().run();
        }
    }

    /**
     * Turns a CSS colour into an rgba() string with the given alpha. Any alpha in the colour
     * itself is dropped, and Locale.ROOT keeps a dot as the decimal separator. For example,
     * ("#ff0000", 0.14) gives "rgba(255, 0, 0, 0.14)".
     */
    public static String toRgba(String colorString, double alpha) {
        try {
            var c = Color.web(colorString);
            return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.2f)",
                    (int) (c.getRed() * 255),
                    (int) (c.getGreen() * 255),
                    (int) (c.getBlue() * 255),
                    alpha
            );
        } catch (Exception e) {
            // Used when Color.web rejects the string. It keeps the requested alpha but uses the
            // palette's default accent colour.
            return String.format(Locale.ROOT, "rgba(56, 189, 248, %.2f)", alpha);
        }
    }

    /**
     * One reusable row. Its controls are built once per cell and only refilled in updateItem,
     * while selection changes restyle it through the listener without refilling it.
     */
    private static class PaletteListCell extends ListCell<PaletteItem> {
        private final HBox cellBox = new HBox(12);
        private final StackPane iconPlate = new StackPane();
        private final FontIcon icon = new FontIcon();
        private final Label title = new Label();
        private final Label subtitle = new Label();
        private final Label badge = new Label();
        /**
         * The hint is hidden rather than removed while a row is unselected. A node that is not
         * visible still takes its layout space, so moving the selection never shifts the badge.
         */
        private final Label actionHint = new Label("↵ Open");
        private final VBox textBox = new VBox(2, title, subtitle);

        PaletteListCell() {
            cellBox.setAlignment(Pos.CENTER_LEFT);
            cellBox.setPadding(new Insets(6, 12, 6, 12));
            cellBox.setCursor(Cursor.HAND);

            HBox.setHgrow(textBox, Priority.ALWAYS);

            iconPlate.setMinSize(30, 30);
            iconPlate.setPrefSize(30, 30);
            iconPlate.setMaxSize(30, 30);
            iconPlate.setAlignment(Pos.CENTER);
            iconPlate.getChildren().add(icon);

            actionHint.setStyle(
                    "-fx-background-color: rgba(255, 255, 255, 0.10);\n" +
                            "-fx-border-color: rgba(255, 255, 255, 0.18);\n" +
                            "-fx-border-radius: 5;\n" +
                            "-fx-background-radius: 5;\n" +
                            "-fx-border-width: 1;\n" +
                            "-fx-text-fill: #38bdf8;\n" +
                            "-fx-font-size: 10px;\n" +
                            "-fx-font-weight: 800;\n" +
                            "-fx-padding: 2 7 2 7;\n"
            );
            actionHint.setVisible(false);

            // The inner nodes ignore the mouse, so every click lands on the cell and ListView
            // selection and the list's click handler work anywhere in the row.
            title.setMouseTransparent(true);
            subtitle.setMouseTransparent(true);
            iconPlate.setMouseTransparent(true);
            badge.setMouseTransparent(true);
            actionHint.setMouseTransparent(true);

            cellBox.getChildren().addAll(iconPlate, textBox, badge, actionHint);

            // Restyles when the row is selected or deselected. An empty cell has a null item,
            // which updateVisuals ignores.
            selectedProperty().addListener((obs, wasSel, isSel) -> updateVisuals(getItem(), isSel));
        }

        @Override
        protected void updateItem(PaletteItem item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so an empty or null row must drop its graphic and style, or it
            // would keep showing the previous entry.
            if (empty || item == null) {
                setGraphic(null);
                setText(null);
                setStyle("-fx-background-color: transparent;");
                return;
            }

            title.setText(item.title());
            subtitle.setText(item.subtitle());
            badge.setText(item.category().toUpperCase(Locale.ROOT));

            // The one colour source for the icon, the icon plate and the badge. A null colour
            // falls back to the default accent.
            String baseColor = item.badgeColor() != null ? item.badgeColor() : "#38bdf8";

            // Apply Icon Color
            try {
                // Color.web throws on a string it cannot parse; the catch then paints the icon in
                // the default accent.
                icon.setIconColor(Color.web(baseColor));
            } catch (Exception ignored) {
                icon.setIconColor(Color.web("#38bdf8"));
            }

            // A null icon is shown as the Feather command glyph, so every row keeps an icon.
            icon.setIconCode(item.icon() != null ? item.icon() : Feather.COMMAND);
            icon.setIconSize(15);

            // Apply Icon Plate background
            String plateBg = CommandPaletteDialog.toRgba(baseColor, 0.14);
            String plateBorder = CommandPaletteDialog.toRgba(baseColor, 0.32);
            iconPlate.setStyle(String.format(
                    "-fx-background-color: %s;\n" +
                            "-fx-border-color: %s;\n" +
                            "-fx-border-width: 1;\n" +
                            "-fx-background-radius: 7;\n" +
                            "-fx-border-radius: 7;\n",
                    plateBg, plateBorder
            ));

            // Apply Category badge
            String badgeBg = CommandPaletteDialog.toRgba(baseColor, 0.12);
            String badgeBorder = CommandPaletteDialog.toRgba(baseColor, 0.28);
            badge.setStyle(String.format(
                    "-fx-background-color: %s;\n" +
                            "-fx-border-color: %s;\n" +
                            "-fx-border-width: 1;\n" +
                            "-fx-text-fill: %s;\n" +
                            "-fx-background-radius: 6;\n" +
                            "-fx-border-radius: 6;\n" +
                            "-fx-font-weight: 800;\n" +
                            "-fx-font-size: 10px;\n" +
                            "-fx-padding: 2 7 2 7;\n",
                    badgeBg, badgeBorder, baseColor
            ));

            // Applies the selected or plain style straight away, since a reused cell may receive
            // an item that is already selected.
            updateVisuals(item, isSelected());

            setGraphic(cellBox);
            setText(null);
            setStyle("-fx-background-color: transparent; -fx-padding: 2 0;");
        }

        /**
         * Sets the row's border, background, title weight and hint visibility from the selection
         * state and the theme found from cellBox. A null item returns early, so an empty cell is
         * never restyled.
         */
        private void updateVisuals(PaletteItem item, boolean selected) {
            if (item == null) return;
            boolean dark = AppDialogSupport.isDarkTheme(cellBox);

            if (selected) {
                cellBox.setStyle(dark ?
                        "-fx-background-color: linear-gradient(to right, rgba(56, 189, 248, 0.18), rgba(56, 189, 248, 0.05));\n" +
                                "-fx-border-color: rgba(56, 189, 248, 0.50);\n" +
                                "-fx-border-radius: 8;\n" +
                                "-fx-background-radius: 8;\n" +
                                "-fx-border-width: 1;\n"
                        :
                        "-fx-background-color: linear-gradient(to right, rgba(2, 132, 199, 0.14), rgba(2, 132, 199, 0.04));\n" +
                                "-fx-border-color: rgba(2, 132, 199, 0.45);\n" +
                                "-fx-border-radius: 8;\n" +
                                "-fx-background-radius: 8;\n" +
                                "-fx-border-width: 1;\n"
                );

                // A selected title turns white in dark mode and accent blue in light mode, at
                // weight 800 rather than the 700 used for plain rows.
                title.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 800; -fx-text-fill: " + (dark ? "#ffffff;" : "#0284c7;"));
                subtitle.setStyle("-fx-font-size: 11px; -fx-text-fill: " + (dark ? "#cbd5e1;" : "#475569;"));
                actionHint.setVisible(true);
            } else {
                // A plain row keeps the same radius and a 1 px transparent border, so its size
                // does not change when it becomes selected and gains a visible border.
                cellBox.setStyle(
                        "-fx-background-color: transparent;\n" +
                                "-fx-border-color: transparent;\n" +
                                "-fx-border-radius: 8;\n" +
                                "-fx-background-radius: 8;\n" +
                                "-fx-border-width: 1;\n"
                );

                title.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 700; -fx-text-fill: " + (dark ? "#f1f5f9;" : "#0f172a;"));
                subtitle.setStyle("-fx-font-size: 11px; -fx-text-fill: " + (dark ? "#94a3b8;" : "#64748b;"));
                actionHint.setVisible(false);
            }
        }
    }
}
