/*
 * Shows modal notifications whose tone (success, warning, error, info) picks the icon, subtitle
 * and style classes. The one-tone convenience methods fix the tone, while show(title, message)
 * guesses it from keywords through NoticeTone.detect. The error overloads append a stack trace to
 * the message. Every path ends in the three-argument show, which re-posts itself to the FX
 * application thread when called from another thread. It then builds a message card and an
 * optional copy button, and blocks until the dialog is dismissed.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class NoticeDialog {

	/**
	 * Each constant bundles a Feather icon, a hex color, a CSS class and the subtitle shown under
	 * the dialog title.
	 */
	public enum NoticeTone {
		SUCCESS(Feather.CHECK_CIRCLE, "#10b981", "dialog-tone-success", "Operation Succeeded"),
		WARNING(Feather.ALERT_TRIANGLE, "#f59e0b", "dialog-tone-warning", "Attention Required"),
		ERROR(Feather.ALERT_OCTAGON, "#ef4444", "dialog-tone-error", "Action Failed"),
		INFO(Feather.INFO, "#0284c7", "dialog-tone-info", "System Notice");

		private final Feather icon;
		private final String color;
		private final String styleClass;
		private final String defaultSubtitle;

		NoticeTone(Feather icon, String color, String styleClass, String defaultSubtitle) {
			this.icon = icon;
			this.color = color;
			this.styleClass = styleClass;
			this.defaultSubtitle = defaultSubtitle;
		}

		public Feather icon() {
			return icon;
		}

		public String color() {
			return color;
		}

		public String styleClass() {
			return styleClass;
		}

		public String defaultSubtitle() {
			return defaultSubtitle;
		}

		/**
		 * Lowercases title plus message with Locale.ROOT so matching does not depend on the system
		 * locale, and treats null parts as empty. Error words are checked first, then warning
		 * words, then success words, and the first group that matches wins. Example: "Import
		 * failed, retry later" contains "failed", so it is ERROR despite "retry". Matching is on
		 * substrings, not whole words.
		 */
		public static NoticeTone detect(String title, String message) {
			String combined = ((title != null ? title : "") + " " + (message != null ? message : "")).toLowerCase(Locale.ROOT);

			if (combined.contains("failed") || combined.contains("error") || combined.contains("cannot") || combined.contains("unable")
					|| combined.contains("invalid") || combined.contains("denied") || combined.contains("exception")
					|| combined.contains("fatal") || combined.contains("crash") || combined.contains("refused")) {
				return ERROR;
			}

			if (combined.contains("warn") || combined.contains("incomplete") || combined.contains("caution") || combined.contains("missing")
					|| combined.contains("deprecated") || combined.contains("expired") || combined.contains("retry")
					|| combined.contains("timeout")) {
				return WARNING;
			}

			if (combined.contains("success") || combined.contains("completed") || combined.contains("installed")
					|| combined.contains("imported") || combined.contains("ready") || combined.contains("saved")
					|| combined.contains("provisioned")) {
				return SUCCESS;
			}

			return INFO;
		}
	}

	private NoticeDialog() {
	}

	public static void show(String title, String message) {
		show(title, message, NoticeTone.detect(title, message));
	}

	public static void success(String title, String message) {
		show(title, message, NoticeTone.SUCCESS);
	}

	public static void warning(String title, String message) {
		show(title, message, NoticeTone.WARNING);
	}

	public static void error(String title, String message) {
		show(title, message, NoticeTone.ERROR);
	}

	/**
	 * A null message is treated as empty. The stack trace follows the message under a "Technical
	 * details:" heading, or stands alone when the message is blank. A null ex leaves the message
	 * as it is.
	 */
	public static void error(String title, String message, Throwable ex) {
		String fullMsg = message != null ? message : "";
		if (ex != null) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			if (!fullMsg.isBlank()) {
				fullMsg = fullMsg + "\n\nTechnical details:\n" + sw.toString();
			} else {
				fullMsg = sw.toString();
			}
		}
		show(title, fullMsg, NoticeTone.ERROR);
	}

	public static void error(String title, Throwable ex) {
		// ex.getMessage() may be null, and the overload then shows only the trace. A null ex shows
		// fixed text with no trace.
		error(title, ex != null ? ex.getMessage() : "Unknown error occurred", ex);
	}

	public static void info(String title, String message) {
		show(title, message, NoticeTone.INFO);
	}

	public static void show(String title, String message, NoticeTone tone) {
		// Dialogs must be built and shown on the FX application thread. Calls from other threads
		// are queued with runLater and return at once, so only calls made on the FX thread block.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> show(title, message, tone));
			return;
		}

		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle(title != null ? title : "Notice");

		ButtonType closeBtn = new ButtonType("Got it", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().add(closeBtn);

		// A null tone falls back to INFO.
		NoticeTone activeTone = (tone != null) ? tone : NoticeTone.INFO;
		
		// Build high-density body card with reading styling
		Label bodyLabel = new Label(message != null ? message : "");
		bodyLabel.setWrapText(true);
		bodyLabel.getStyleClass().add("jalvezo-dialog-message");

		VBox bodyCard = new VBox(bodyLabel);
		bodyCard.getStyleClass().add("notif-dialog-reading-card");

		// Custom styled "Copy message" button if message is long, contains newlines, or is an error
		HBox actionRow = new HBox(8);
		actionRow.setAlignment(Pos.CENTER_LEFT);

		// The copy button appears for a non-null message that has a newline, is longer than 60
		// characters, or has the ERROR tone. Example: a 61-character single-line info message gets
		// it, but a 20-character warning does not. A null message never gets it, even for ERROR.
		boolean isDetailed = message != null && (message.contains("\n") || message.length() > 60 || activeTone == NoticeTone.ERROR);
		if (isDetailed) {
			Button copyBtn = new Button("Copy message");
			FontIcon copyIcon = FontIcon.of(Feather.COPY, 12);
			copyBtn.setGraphic(copyIcon);
			copyBtn.getStyleClass().addAll("button", "btn-secondary", "notif-dialog-copy-btn");
			copyBtn.setCursor(Cursor.HAND);
			copyBtn.setOnAction(e -> {
				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent clipboardContent = new ClipboardContent();
				// The clipboard text starts with the title and a blank line when a title exists,
				// followed by the raw message.
				clipboardContent.putString((title != null ? title + "\n\n" : "") + message);
				clipboard.setContent(clipboardContent);
				
				// Feedback ui
				copyBtn.setText("Copied!");
				copyBtn.setGraphic(FontIcon.of(Feather.CHECK, 12));
				// Each click starts its own two-second pause, after which the label and icon go
				// back to "Copy message".
				PauseTransition pt = new PauseTransition(Duration.seconds(2));
				pt.setOnFinished(ev -> {
					copyBtn.setText("Copy message");
					copyBtn.setGraphic(FontIcon.of(Feather.COPY, 12));
				});
				pt.play();
			});
			actionRow.getChildren().add(copyBtn);
		}

		VBox detailsBox;
		// actionRow has children only when the copy button was added, so short notices show just
		// the card.
		if (!actionRow.getChildren().isEmpty()) {
			detailsBox = new VBox(10, bodyCard, actionRow);
		} else {
			detailsBox = new VBox(10, bodyCard);
		}
		detailsBox.getStyleClass().add("jalvezo-notification-dialog-details");

		// Construct Subtitle
		// The subtitle always comes from the tone, and the caller's message goes only into the
		// body card.
		String subtitle = activeTone.defaultSubtitle();

		VBox content = AppDialogSupport.content(activeTone.icon(), title, subtitle, detailsBox, dialog::close);
		content.setPrefWidth(ResponsiveSizing.width(500, 360, 500));
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(520, 380, 520));
		dialog.getDialogPane().setMinHeight(190);

		// The tone's class is passed with the base class as one space-separated string, and ERROR
		// also adds the danger class.
		String styleClass = "jalvezo-notice-dialog " + activeTone.styleClass();
		if (activeTone == NoticeTone.ERROR) {
			styleClass += " jalvezo-danger-dialog";
		}
		AppDialogSupport.prepare(dialog, styleClass);
		AppDialogSupport.styleButtons(dialog.getDialogPane());

		dialog.showAndWait();
	}
}
