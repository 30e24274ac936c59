/*
 * Builds and shows a modal, non-resizable window with fixed terms-of-use, privacy and opt-out
 * text, and blocks the caller until it closes. show assembles a header, a scrollable column of
 * text cards and a footer. One dark-theme check picks the inline colors and extra style classes.
 * The scene is sized responsively and the application stylesheets are attached. Nothing is
 * returned or stored; the window closes through the header button, the footer button or the Escape
 * key.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Read-only legal notice dialog for terms and privacy.
 */
public final class LegalNoticeDialog {

    private LegalNoticeDialog() {
    }

    /**
     * A null owner is allowed; the stage is then unowned but still blocks every application window
     * because of APPLICATION_MODAL.
     */
    public static void show(Window owner) {
        Stage dialogStage = new Stage();
        if (owner != null) {
            dialogStage.initOwner(owner);
        }
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle("Terms & Privacy");
        dialogStage.setResizable(false);

        // The theme is looked up once, with null instead of the owner, and drives both the inline
        // colors below and the dark style classes added later.
        boolean dark = AppDialogSupport.isDarkTheme(null);

        // ── Header ──
        var headerIcon = FontIcon.of(Feather.FILE_TEXT, 16);
        headerIcon.setIconColor(javafx.scene.paint.Color.web("#38bdf8"));
        var iconWrap = new javafx.scene.layout.StackPane(headerIcon);
        // Pref, min and max are all pinned to 34 so the icon badge stays square when the header
        // row is squeezed or stretched.
        iconWrap.setPrefSize(34, 34);
        iconWrap.setMinSize(34, 34);
        iconWrap.setMaxSize(34, 34);
        // Inline styles take priority over stylesheet rules, so this tint stays fixed whatever
        // theme.css defines.
        iconWrap.setStyle("-fx-background-color: " + (dark ? "rgba(56, 189, 248, 0.14)" : "rgba(2, 132, 199, 0.10)") + "; -fx-background-radius: 9;");

        Label title = new Label("Terms & Privacy");
        title.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 16px; -fx-font-weight: 700; -fx-text-fill: " + (dark ? "#f1f5f9" : "#0f172a") + ";");
        Label subtitle = new Label("Review the workstation terms and privacy posture before finishing setup.");
        subtitle.setWrapText(true);
        subtitle.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 12px; -fx-text-fill: " + (dark ? "#94a3b8" : "#64748b") + ";");
        var headerCopy = new VBox(2, title, subtitle);
        // Letting the text column take all spare width pushes the close button to the right edge.
        HBox.setHgrow(headerCopy, Priority.ALWAYS);

        Button topCloseBtn = new Button();
        var xIcon = FontIcon.of(Feather.X, 14);
        xIcon.setIconColor(javafx.scene.paint.Color.web(dark ? "#94a3b8" : "#64748b"));
        topCloseBtn.setGraphic(xIcon);
        topCloseBtn.setCursor(javafx.scene.Cursor.HAND);
        // Not focus-traversable, so keyboard focus does not land on the small icon button when the
        // dialog opens.
        topCloseBtn.setFocusTraversable(false);
        topCloseBtn.setStyle("-fx-background-color: transparent; -fx-padding: 6; -fx-background-radius: 8;");
        topCloseBtn.setOnAction(e -> dialogStage.close());

        var header = new HBox(12, iconWrap, headerCopy, topCloseBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        // ── Content cards ──
        var terms = buildSection("Terms of use", "JalveZo Studio is intended for authorized engineering and platform workstations. You are responsible for the cluster, container, and terminal actions taken through the application.");
        var privacy = buildSection("Privacy summary", "JalveZo Studio sends identity registration to jalvezo-server for admin and support visibility. Usage telemetry is optional. Secrets, manifests, terminal output, and command output bodies are not sent automatically.");
        var optOut = buildSection("Opt-out path", "Telemetry can be disabled later from Profile -> Privacy & Telemetry. Disabling it stops future usage events for this workstation.");
        // Styled with the wizard's eyebrow class instead of as a card.
        var note = new Label("POLICY VERSION: 2026-04");
        note.getStyleClass().add("setup-wizard-eyebrow");

        var body = new VBox(12, terms, privacy, optOut, note);
        body.setPadding(new Insets(2, 2, 4, 2));
        body.setFillWidth(true);
        // Scrolls only vertically; fit-to-width makes the wrapped labels reflow to the viewport
        // width instead of widening the content.
        var scrollPane = new javafx.scene.control.ScrollPane(body);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Sets the preferred viewport height, while VGROW lets the scroll area absorb any extra
        // scene height.
        scrollPane.setPrefViewportHeight(260);
        scrollPane.getStyleClass().add("setup-wizard-scroll");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // ── Footer ──
        var closeBtn = new Button("Close");
        closeBtn.setMinWidth(104);
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary");
        closeBtn.setOnAction(e -> dialogStage.close());

        var footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        // The growing spacer takes the free width so the Close button sits at the right.
        var footer = new HBox(footerSpacer, closeBtn);
        footer.setAlignment(Pos.CENTER_RIGHT);

        // ── Assemble ──
        var shell = new VBox(14, header, new javafx.scene.control.Separator(), scrollPane,
                new javafx.scene.control.Separator(), footer);
        shell.setPadding(new Insets(20, 22, 18, 22));
        shell.getStyleClass().add("setup-wizard-shell");

        var root = new javafx.scene.layout.StackPane(shell);
        root.setPadding(new Insets(12));
        root.getStyleClass().add("setup-wizard-root");

        // Dark classes go on both root and shell so selectors targeting either level match.
        if (dark) {
            root.getStyleClass().addAll("dark", "dark-theme");
            shell.getStyleClass().addAll("dark", "dark-theme");
        }

        // Both sizes go through ResponsiveSizing with three numbers each; the scene is built at
        // the resulting size, and the stage itself cannot be resized.
        double width = ResponsiveSizing.width(560, 400, 600);
        double height = ResponsiveSizing.height(470, 380, 520);
        var scene = new javafx.scene.Scene(root, width, height);
        // Stylesheets are added in this order; for rules of equal specificity the later sheet
        // wins.
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");
        // Escape is handled at scene level, so it closes the window wherever focus sits inside it.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                dialogStage.close();
            }
        });
        dialogStage.setScene(scene);
        dialogStage.centerOnScreen();
        // showAndWait blocks until the stage closes, so show returns only after the user dismisses
        // the window; it must run on the JavaFX application thread.
        dialogStage.showAndWait();
    }

    /** Builds a styled information card with heading and wrapped body text. */
    private static VBox buildSection(String title, String text) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("setup-wizard-text-title");
        Label bodyLabel = new Label(text);
        bodyLabel.setWrapText(true);
        bodyLabel.setLineSpacing(2);
        bodyLabel.getStyleClass().add("setup-wizard-text-body");
        var section = new VBox(5, titleLabel, bodyLabel);
        // Uniform padding and the info-card class make each section read as a separate card.
        section.setPadding(new Insets(12, 14, 12, 14));
        section.getStyleClass().add("setup-wizard-info-card");
        return section;
    }

    private static void addStylesheet(javafx.scene.Scene scene, String path) {
        // The leading slash resolves each path against the classpath root.
        java.net.URL url = LegalNoticeDialog.class.getResource(path);
        // A missing resource is skipped instead of failing the dialog, and a URL already present
        // is not added twice.
        if (url != null && !scene.getStylesheets().contains(url.toExternalForm())) {
            scene.getStylesheets().add(url.toExternalForm());
        }
    }
}
