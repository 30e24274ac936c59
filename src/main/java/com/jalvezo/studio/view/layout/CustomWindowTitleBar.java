/*
 * Builds a fixed 32-pixel window title bar for an undecorated stage, with a centered icon, title
 * and badge, plus three round window buttons. At construction, detectLayout picks which edge the
 * buttons go on and their order. It reads os.name first and, if that does not decide, asks
 * gsettings through a shell. The buttons sit in an overlay bar with an empty region of the same
 * width on the opposite edge. Mouse handlers share the dragOffset fields, and maxBtn's glyph and
 * tooltip follow the stage's maximized state.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * A custom window title bar.
 * Displays a centered brand layout (app icon, JalveZo Studio title and BETA badge) with traffic-light window controls
 * placed according to the detected OS button layout.
 * Balances the controls with an equally wide empty region on the other side so the brand stays centered.
 * Supports dragging the window and double-click to maximize or restore.
 */
public final class CustomWindowTitleBar {

/**
 * Chooses the edge the buttons sit on; the constructor puts the matching empty balance region on
 * the other edge.
 */
public enum ButtonSide { LEFT, RIGHT }

/**
 * buttonOrder uses the names "close", "minimize" and "maximize"; buildWindowControls skips any
 * other string.
 */
public record WindowLayoutConfig(ButtonSide side, List<String> buttonOrder) {
}

private final StackPane container = new StackPane();
private final Stage stage;
/**
 * A field rather than a local because both toggleMaximize and the maximized-property listener
 * change its glyph and tooltip.
 */
private final Button maxBtn = new Button("◻");

/**
 * Pointer position minus stage origin, captured on press and subtracted on every drag event so the
 * window keeps its grip point.
 */
private double dragOffsetX;
private double dragOffsetY;

public CustomWindowTitleBar(Stage stage) {
this.stage = stage;
// Setting min, pref and max to 32 pins the height so the stack pane cannot grow with its content.
container.setMinHeight(32.0);
container.setPrefHeight(32.0);
container.setMaxHeight(32.0);
container.setStyle(
"-fx-background-color: #071526;\n" +
"-fx-border-color: rgba(255, 255, 255, 0.08);\n" +
"-fx-border-width: 0 0 1 0;\n"
);

// On systems whose os.name contains neither "mac" nor "win", this runs shell commands and can
// block for up to 300 ms per gsettings key on the thread that calls the constructor.
WindowLayoutConfig layoutConfig = detectLayout();

HBox centerTitleBox = buildCenteredBrandBox();
StackPane.setAlignment(centerTitleBox, Pos.CENTER);

HBox controlsBar = new HBox();
controlsBar.setAlignment(Pos.CENTER_LEFT);
controlsBar.setPickOnBounds(false);  // ensure title-clicks fall through to title-bar drag handlers

HBox windowControls = buildWindowControls(layoutConfig);

Region spacer = new Region();
spacer.setPickOnBounds(false);
HBox.setHgrow(spacer, Priority.ALWAYS);

// Symmetrize width for centering balance under any side configuration
if (layoutConfig.side() == ButtonSide.LEFT) {
// Left-side buttons + spacer + balanced width region on right
Region rightBalance = new Region();
// The width is copied from the fixed 96 set in buildWindowControls, so both ends of the bar stay
// equally wide; changing that value moves this region with it.
rightBalance.setPrefWidth(windowControls.getPrefWidth());
rightBalance.setMinWidth(windowControls.getPrefWidth());
rightBalance.setPickOnBounds(false);
controlsBar.getChildren().addAll(windowControls, spacer, rightBalance);
} else {
// Balanced width region on left + spacer + right-side buttons
Region leftBalance = new Region();
leftBalance.setPrefWidth(windowControls.getPrefWidth());
leftBalance.setMinWidth(windowControls.getPrefWidth());
leftBalance.setPickOnBounds(false);
controlsBar.getChildren().addAll(leftBalance, spacer, windowControls);
}

// Setup window dragging interactions on both the wrapper container and the centered brand box
setupDrag(container);
setupDrag(centerTitleBox);

// Layer the items
container.getChildren().addAll(centerTitleBox, controlsBar);
}

public Node getNode() {
return container;
}

// ── Center Brand Box ────────────────────────────────────────────────────────

private HBox buildCenteredBrandBox() {
HBox box = new HBox(8.0);
box.setAlignment(Pos.CENTER);
box.setPadding(new Insets(0, 16, 0, 16));

ImageView iconView = null;
// A missing resource or a failed load leaves iconView null and the brand shows text only. The
// image is decoded at 32 px and drawn at 15 px, so the downscale is smoothed.
try (InputStream s = getClass().getResourceAsStream("/icons/app.png")) {
if (s != null) {
Image img = new Image(s, 32.0, 32.0, true, true);
iconView = new ImageView(img);
iconView.setFitWidth(15.0);
iconView.setFitHeight(15.0);
iconView.setPreserveRatio(true);
iconView.setSmooth(true);
}
} catch (Exception ignored) {
}

Label title = new Label("JalveZo Studio");
title.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: #94a3b8;");

Label badge = new Label("BETA");
badge.setStyle(
"-fx-font-size: 9px;\n" +
"-fx-font-weight: 800;\n" +
"-fx-text-fill: #38bdf8;\n" +
"-fx-background-color: rgba(56, 189, 248, 0.12);\n" +
"-fx-border-color: rgba(56, 189, 248, 0.30);\n" +
"-fx-border-width: 1;\n" +
"-fx-border-radius: 4;\n" +
"-fx-background-radius: 4;\n" +
"-fx-padding: 1 5 1 5;\n"
);

if (iconView != null) {
box.getChildren().addAll(iconView, title, badge);
} else {
box.getChildren().addAll(title, badge);
}
return box;
}

// ── Mouse Interactions ──────────────────────────────────────────────────────

private void setupDrag(Node node) {
node.setOnMousePressed(event -> {
// Example: stage at x=100 and a press at screen x=150 give an offset of 50; dragging to 300 then
// places the stage at x=250.
dragOffsetX = event.getScreenX() - stage.getX();
dragOffsetY = event.getScreenY() - stage.getY();
});

node.setOnMouseDragged(event -> {
// Drags are ignored while maximized, so a maximized window cannot be moved off its full-screen
// bounds.
if (!stage.isMaximized()) {
stage.setX(event.getScreenX() - dragOffsetX);
stage.setY(event.getScreenY() - dragOffsetY);
}
});

node.setOnMouseClicked(event -> {
if (event.getClickCount() == 2) {
toggleMaximize();
event.consume();
}
});
}

// ── Traffic Light Factory ───────────────────────────────────────────────────

private HBox buildWindowControls(WindowLayoutConfig config) {
HBox box = new HBox(8.0);
box.setAlignment(Pos.CENTER_LEFT);
box.setPadding(new Insets(0, 14, 0, 14));
// The same 96 px is used for min and pref width so the mirrored balance region in the constructor
// matches it exactly.
box.setPrefWidth(96.0); // Fixed equal width to balance layout symmetry
box.setMinWidth(96.0);

Button closeBtn = new Button("✕");
styleTrafficLightBtn(closeBtn, "#ef4444", "#f87171", "#dc2626", "✕");
closeBtn.setTooltip(TooltipSupport.create("Close", closeBtn));
closeBtn.setOnAction(e -> {
// Fires the close request first so the stage's close handlers run, then always exits the toolkit
// and the JVM, even if a handler consumed the event.
stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
Platform.exit();
System.exit(0);
});

Button minBtn = new Button("—");
styleTrafficLightBtn(minBtn, "#f59e0b", "#fbbf24", "#d97706", "—");
minBtn.setTooltip(TooltipSupport.create("Minimize", minBtn));
minBtn.setOnAction(e -> stage.setIconified(true));

styleTrafficLightBtn(maxBtn, "#10b981", "#34d399", "#059669", "◻");
maxBtn.setTooltip(TooltipSupport.create("Maximize", maxBtn));
maxBtn.setOnAction(e -> toggleMaximize());

// Keeps the glyph and tooltip in step when maximize changes outside this bar, not only through
// toggleMaximize.
stage.maximizedProperty().addListener((obs, wasMax, isNowMax) -> {
maxBtn.setText(isNowMax ? "❐" : "◻");
maxBtn.setTooltip(TooltipSupport.create(isNowMax ? "Restore" : "Maximize", maxBtn));
});

// Buttons are added in config order; names that match no case are skipped.
for (String action : config.buttonOrder()) {
switch (action) {
case "close" -> box.getChildren().add(closeBtn);
case "minimize" -> box.getChildren().add(minBtn);
case "maximize" -> box.getChildren().add(maxBtn);
}
}

// If no name matched, all three buttons are added in close, minimize, maximize order so the bar
// always has controls.
if (box.getChildren().isEmpty()) {
box.getChildren().addAll(closeBtn, minBtn, maxBtn);
}
return box;
}

private void toggleMaximize() {
// Glyph and tooltip are chosen from the state read back after setMaximized.
stage.setMaximized(!stage.isMaximized());
maxBtn.setText(stage.isMaximized() ? "❐" : "◻");
maxBtn.setTooltip(TooltipSupport.create(stage.isMaximized() ? "Restore" : "Maximize", maxBtn));
}

private void styleTrafficLightBtn(Button btn, String baseColor, String hoverColor, String pressedColor, String defaultGlyph) {
// Equal min, pref and max sizes force a 13 px circle whatever the glyph's text width.
btn.setPrefSize(13.0, 13.0);
btn.setMinSize(13.0, 13.0);
btn.setMaxSize(13.0, 13.0);
btn.setFocusTraversable(false);
btn.setCursor(Cursor.HAND);

// The doubled percent sign escapes String.format so the CSS receives 50%.
String normal = String.format(
"-fx-background-color: %s;\n" +
"-fx-background-radius: 50%%;\n" +
"-fx-border-color: rgba(0, 0, 0, 0.25);\n" +
"-fx-border-width: 0.5;\n" +
"-fx-border-radius: 50%%;\n" +
"-fx-text-fill: rgba(0, 0, 0, 0.40);\n" +
"-fx-font-size: 7.5px;\n" +
"-fx-font-weight: 900;\n" +
"-fx-padding: 0;\n" +
"-fx-cursor: hand;\n", baseColor);

String hover = String.format(
"-fx-background-color: %s;\n" +
"-fx-background-radius: 50%%;\n" +
"-fx-border-color: rgba(0, 0, 0, 0.35);\n" +
"-fx-border-width: 0.5;\n" +
"-fx-border-radius: 50%%;\n" +
"-fx-text-fill: #1e293b;\n" +
"-fx-font-size: 7.5px;\n" +
"-fx-font-weight: 900;\n" +
"-fx-padding: 0;\n" +
"-fx-cursor: hand;\n", hoverColor);

String pressed = String.format(
"-fx-background-color: %s;\n" +
"-fx-background-radius: 50%%;\n" +
"-fx-border-color: rgba(0, 0, 0, 0.45);\n" +
"-fx-border-width: 0.5;\n" +
"-fx-border-radius: 50%%;\n" +
"-fx-text-fill: #000000;\n" +
"-fx-font-size: 7.5px;\n" +
"-fx-font-weight: 900;\n" +
"-fx-padding: 0;\n" +
"-fx-cursor: hand;\n", pressedColor);

// Styles are swapped by hand across the normal, hover and pressed states; release goes back to
// hover because the pointer is still over the button.
btn.setStyle(normal);
btn.setOnMouseEntered(e -> btn.setStyle(hover));
btn.setOnMouseExited(e -> btn.setStyle(normal));
btn.setOnMousePressed(e -> btn.setStyle(pressed));
btn.setOnMouseReleased(e -> btn.setStyle(hover));
}

// ── Window Layout Auto Detection ────────────────────────────────────────────

public static WindowLayoutConfig detectLayout() {
// Reads os.name in lower case. "mac" gives left-side close, minimize, maximize, and "win" gives
// right-side minimize, maximize, close. Any other system goes to gsettings, and every failure
// falls back to the left-side layout.
String os = System.getProperty("os.name", "").toLowerCase();
if (os.contains("mac")) {
return new WindowLayoutConfig(ButtonSide.LEFT, List.of("close", "minimize", "maximize"));
}
if (os.contains("win")) {
return new WindowLayoutConfig(ButtonSide.RIGHT, List.of("minimize", "maximize", "close"));
}

try {
String layout = queryGsettingsLayout();
if (layout != null && !layout.isBlank()) {
return parseGsettingsLayout(layout);
}
} catch (Exception ignored) {
}
return new WindowLayoutConfig(ButtonSide.LEFT, List.of("close", "minimize", "maximize"));
}

private static String queryGsettingsLayout() {
String[] cmds = {
"gsettings get org.mate.Marco.general button-layout",
"gsettings get org.gnome.desktop.wm.preferences button-layout"
};
for (String cmd : cmds) {
try {
// Each key runs through a shell and gets 300 ms. The first key that returns a usable value wins;
// an exception moves on to the next key.
Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd});
if (process.waitFor(300, TimeUnit.MILLISECONDS)) {
try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
String line = reader.readLine();
if (line != null && !line.isBlank()) {
// Quotes are stripped, e.g. 'close,minimize,maximize:' becomes close,minimize,maximize: and is
// accepted because it names a button.
String cleaned = line.replace("'", "").replace("\"", "").trim();
if (cleaned.contains("close") || cleaned.contains("minimize") || cleaned.contains("maximize")) {
return cleaned;
}
}
}
} else {
// A command that does not finish in time is killed and the next key is tried.
process.destroyForcibly();
}
} catch (Exception ignored) {
}
}
return null;
}

private static WindowLayoutConfig parseGsettingsLayout(String layout) {
// Splits at the first colon, e.g. "appmenu:minimize,maximize,close" gives left "appmenu" and right
// "minimize,maximize,close".
String left = layout;
String right = "";
if (layout.contains(":")) {
String[] parts = layout.split(":", 2);
left = parts[0];
right = parts.length > 1 ? parts[1] : "";
}

// Left wins only if it names a button; in the example above it does not, so the result is RIGHT
// with minimize, maximize, close.
if (left.contains("close") || left.contains("minimize") || left.contains("maximize")) {
List<String> order = parseTokens(left);
return new WindowLayoutConfig(ButtonSide.LEFT, order);
}

List<String> order = parseTokens(right);
return new WindowLayoutConfig(ButtonSide.RIGHT, order);
}

private static List<String> parseTokens(String part) {
List<String> list = new ArrayList<>();
// Tokens are matched by substring, with "close" first and then "min" before "max"; tokens such as
// "appmenu" or "spacer" add nothing.
for (String token : part.split(",")) {
String t = token.trim().toLowerCase();
if (t.contains("close")) {
list.add("close");
} else if (t.contains("min")) {
list.add("minimize");
} else if (t.contains("max")) {
list.add("maximize");
}
}
// An empty result, for example from an empty right part, becomes the default close, minimize,
// maximize order.
if (list.isEmpty()) {
list.addAll(List.of("close", "minimize", "maximize"));
}
return list;
}
}
