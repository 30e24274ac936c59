/*
 * Runs an interactive shell inside one TextArea, where text after promptPosition is the editable
 * command and everything before it is output. TerminalProcess delivers output lines on background
 * threads; each is posted to the FX thread, appended, and scanned for a marker line that ends the
 * running command. Each command is sent followed by a line that prints the marker with the exit
 * code and working directory, which finishCommand uses to update the prompt and status.
 * sessionGeneration tags every callback, so output from a stopped or replaced shell is dropped.
 * The words clear, exit and logout are handled here and never reach the shell.
 */
package com.jalvezo.studio.view.component.terminal;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.kordamp.ikonli.javafx.FontIcon;

public class TerminalPane extends BorderPane {

	/**
	 * Sentinel printed after each command; a line containing it, possibly after output that had no
	 * newline of its own, marks completion.
	 */
	private static final String COMMAND_MARKER = "__JALVEZO_DONE__";

	@FXML
	private Label titleLabel;
	@FXML
	private TextArea outputArea;
	@FXML
	private Button clearBtn;
	@FXML
	private Button stopBtn;
	@FXML
	private Button kubectlPodsBtn;
	@FXML
	private Button kubectlServicesBtn;
	@FXML
	private Button dockerPsBtn;
	@FXML
	private Button dockerImagesBtn;
	@FXML
	private Label sessionStatusLabel;
	@FXML
	private Label sessionMetaLabel;
	@FXML
	private FontIcon icon;

	private TerminalProcess terminal;
	private String pendingInitialCommand;
	private final List<String> history = new ArrayList<>();
	/**
	 * Browsing position in history; a value equal to history.size() stands for the empty line
	 * after the newest entry.
	 */
	private int historyIndex;
	/**
	 * Offset where the current prompt ends and user input begins; text before it is treated as
	 * read-only output.
	 */
	private int promptPosition;
	/**
	 * Incremented on every start and stop, so callbacks captured with an older value are ignored.
	 */
	private int sessionGeneration;
	private boolean shellReady;
	/**
	 * True from sending a command until its marker line arrives; key input is swallowed meanwhile.
	 */
	private boolean commandRunning;
	/**
	 * Starts at the user's home, is updated from each marker line, and is both the next shell's
	 * start directory and the prompt's label.
	 */
	private Path currentDirectory = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();

	/**
	 * Loads the FXML with this object as both root and controller, so initialize runs and the
	 * shell starts during construction; a load failure becomes an unchecked exception.
	 */
	public TerminalPane() {
		FXMLLoader loader = new FXMLLoader(
				getClass().getResource("/view/component/terminal/TerminalPane.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException exception) {
			throw new RuntimeException("Failed to load TerminalPane.fxml", exception);
		}
	}

	/**
	 * Wires the buttons and key handling, then starts the shell last, after the listeners that its
	 * callbacks rely on are in place.
	 */
	@FXML
	private void initialize() {
		clearBtn.setOnAction(event -> clearTerminal());
		stopBtn.setOnAction(event -> restartShell("Shell restarted"));
		kubectlPodsBtn.setOnAction(event -> runPreset("kubectl get pods -A"));
		kubectlServicesBtn.setOnAction(event -> runPreset("kubectl get svc -A"));
		dockerPsBtn.setOnAction(event -> runPreset("docker ps"));
		dockerImagesBtn.setOnAction(event -> runPreset("docker images"));

		outputArea.setEditable(false);
		outputArea.setWrapText(false);
		// A filter rather than a handler, so Enter, arrows and Backspace are intercepted before
		// the TextArea edits its text.
		outputArea.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
		// While idle the caret may not rest inside the output region; during a command it is left
		// alone.
		outputArea.caretPositionProperty().addListener((value, oldValue, newValue) -> {
			if (!commandRunning && newValue.intValue() < promptPosition) {
				moveCaretToEnd();
			}
		});
		outputArea.setOnMouseClicked(event -> {
			if (!commandRunning && outputArea.getCaretPosition() < promptPosition) {
				moveCaretToEnd();
			}
		});
		historyIndex = 0;
		updateMeta();
		applyStatus("Booting", "terminal-status-busy");
		startShell();
	}

	public void setTitle(String title, String iconLiteral) {
		titleLabel.setText(title);
		icon.setIconLiteral(iconLiteral != null ? iconLiteral : "fas-terminal");
	}

	/**
	 * If the shell is already live and idle the command runs now; otherwise it waits for
	 * handleShellStarted.
	 */
	public void setInitialCommand(String initialCommand) {
		pendingInitialCommand = initialCommand;
		if (shellReady && !commandRunning) {
			executeCommand(initialCommand, true);
		}
	}

	/**
	 * Bumping the generation first turns any late output or exit callback from the old process
	 * into a no-op.
	 */
	public void stop() {
		sessionGeneration++;
		shellReady = false;
		if (terminal != null) {
			terminal.stop();
		}
	}

	/**
	 * Each callback captures this session's generation and is re-posted with Platform.runLater
	 * before touching the UI. If the process cannot start, the pane shows the error, goes Offline
	 * and stays non-editable.
	 */
	private void startShell() {
		sessionGeneration++;
		int generation = sessionGeneration;
		shellReady = false;
		commandRunning = false;
		outputArea.setEditable(false);
		terminal = new TerminalProcess();
		try {
			terminal.start(currentDirectory,
					output -> Platform.runLater(() -> handleTerminalOutput(generation, output)),
					() -> Platform.runLater(() -> handleShellStarted(generation)),
					exitCode -> Platform.runLater(() -> handleShellExit(generation, exitCode)));
		} catch (IOException exception) {
			append("[ERROR] " + exception.getMessage() + "\n");
			applyStatus("Offline", "terminal-status-offline");
		}
	}

	/**
	 * Enables input, prints the first prompt, then consumes and runs any pending initial command
	 * exactly once.
	 */
	private void handleShellStarted(int generation) {
		if (generation != sessionGeneration) {
			return;
		}
		shellReady = true;
		commandRunning = false;
		outputArea.setEditable(true);
		applyStatus("Live", "terminal-status-live");
		updateMeta();
		appendPrompt();
		if (pendingInitialCommand != null && !pendingInitialCommand.isBlank()) {
			String command = pendingInitialCommand;
			pendingInitialCommand = null;
			executeCommand(command, true);
		}
	}

	/**
	 * Only a nonzero exit code is printed; input stays disabled until the shell is restarted.
	 */
	private void handleShellExit(int generation, int exitCode) {
		if (generation != sessionGeneration) {
			return;
		}
		shellReady = false;
		commandRunning = false;
		outputArea.setEditable(false);
		applyStatus("Offline", "terminal-status-offline");
		if (exitCode != 0) {
			append("\n[Shell closed: exit " + exitCode + "]\n");
		}
	}

	/**
	 * Each chunk is one line plus a newline from the reader. Carriage returns are stripped and the
	 * trailing newline is dropped before searching, so the directory parsed later has no line
	 * break. Example: "abc" + marker + "1\t/tmp" appends "abc\n", then finishCommand receives
	 * marker + "1\t/tmp". The marker line itself is never shown.
	 */
	private void handleTerminalOutput(int generation, String chunk) {
		if (generation != sessionGeneration) {
			return;
		}
		String normalized = chunk == null ? "" : chunk.replace("\r", "");
		String line = normalized.endsWith("\n") ? normalized.substring(0, normalized.length() - 1) : normalized;
		int markerIndex = line.indexOf(COMMAND_MARKER);
		if (markerIndex >= 0) {
			if (markerIndex > 0) {
				append(line.substring(0, markerIndex) + "\n");
			}
			finishCommand(line.substring(markerIndex));
			return;
		}
		append(normalized);
	}

	/**
	 * Every key is swallowed while the shell is not ready or a command runs. Keys other than Up
	 * and Down snap a stray caret back to the end, so typing always lands in the command.
	 */
	private void handleKeyPressed(KeyEvent event) {
		if (!shellReady) {
			event.consume();
			return;
		}
		if (commandRunning) {
			event.consume();
			return;
		}

		if (outputArea.getCaretPosition() < promptPosition && event.getCode() != KeyCode.UP && event.getCode() != KeyCode.DOWN) {
			moveCaretToEnd();
		}

		switch (event.getCode()) {
		case ENTER -> {
			event.consume();
			executeCommand(currentCommand(), false);
		}
		case BACK_SPACE -> {
			// Backspace or Left at the prompt boundary is consumed, so the prompt text can be
			// neither deleted nor crossed.
			if (outputArea.getCaretPosition() <= promptPosition) {
				event.consume();
			}
		}
		case LEFT -> {
			if (outputArea.getCaretPosition() <= promptPosition) {
				event.consume();
			}
		}
		case HOME -> {
			event.consume();
			outputArea.positionCaret(promptPosition);
		}
		case UP -> {
			event.consume();
			navigateHistory(-1);
		}
		case DOWN -> {
			event.consume();
			navigateHistory(1);
		}
		default -> {
			if (outputArea.getCaretPosition() < promptPosition) {
				moveCaretToEnd();
			}
		}
		}
	}

	/**
	 * Writes the preset over whatever was typed so it appears as the echoed command, then runs it
	 * as if Enter had been pressed.
	 */
	private void runPreset(String command) {
		if (!shellReady || commandRunning) {
			return;
		}
		outputArea.replaceText(promptPosition, outputArea.getLength(), command);
		moveCaretToEnd();
		executeCommand(command, false);
	}

	/**
	 * replaceCurrent writes the command into the input region, which is needed for the initial
	 * command because it was never typed. History stores the trimmed text, while the shell
	 * receives it untrimmed.
	 */
	private void executeCommand(String commandText, boolean replaceCurrent) {
		if (!shellReady || commandRunning) {
			return;
		}
		String command = commandText == null ? "" : commandText;
		if (command.isBlank()) {
			appendPrompt();
			return;
		}
		String normalized = command.trim();
		history.add(normalized);
		historyIndex = history.size();
		if (replaceCurrent && outputArea.getText().length() >= promptPosition) {
			outputArea.replaceText(promptPosition, outputArea.getLength(), command);
		}
		append("\n");
		// Local commands are checked after the newline, so their effects start on a fresh line.
		if (handleLocalCommand(normalized)) {
			return;
		}
		commandRunning = true;
		outputArea.setEditable(false);
		applyStatus("Running", "terminal-status-busy");
		// Follow the command with a marker line reporting its exit code and the shell's working directory
		String payload = terminal != null && terminal.isWindowsShell()
				? command + "\r\necho __JALVEZO_DONE__%errorlevel%\t%cd%\r\n"
				: command + "\nprintf '__JALVEZO_DONE__%s\\t%s\\n' \"$?\" \"$PWD\"\n";
		// If the write fails, input is re-enabled and a new prompt is shown, so the user can retry
		// or restart.
		try {
			terminal.send(payload);
		} catch (IOException exception) {
			commandRunning = false;
			outputArea.setEditable(true);
			applyStatus("Offline", "terminal-status-offline");
			append("[ERROR] " + exception.getMessage() + "\n");
			appendPrompt();
		}
	}

	/**
	 * Only exact trimmed matches count, so "exit 1" goes to the shell. exit and logout replace the
	 * shell rather than letting it quit.
	 */
	private boolean handleLocalCommand(String command) {
		if ("clear".equals(command)) {
			clearTerminal();
			return true;
		}
		if ("exit".equals(command) || "logout".equals(command)) {
			restartShell("Shell restarted");
			return true;
		}
		return false;
	}

	/**
	 * Example: payload "2\t/home/u/src" gives exit code 2, moves currentDirectory to /home/u/src,
	 * prints "[exit 2]" and a prompt ending "src$ ". A code that cannot be parsed counts as 0, and
	 * the split limit of 2 keeps any tabs inside the directory.
	 */
	private void finishCommand(String markerPayload) {
		commandRunning = false;
		outputArea.setEditable(true);
		applyStatus("Live", "terminal-status-live");
		String payload = markerPayload.substring(COMMAND_MARKER.length());
		String[] parts = payload.split("\\t", 2);
		int exitCode = 0;
		if (parts.length > 0) {
			try {
				exitCode = Integer.parseInt(parts[0]);
			} catch (NumberFormatException exception) {
				exitCode = 0;
			}
		}
		if (parts.length > 1 && !parts[1].isBlank()) {
			currentDirectory = Paths.get(parts[1]).toAbsolutePath().normalize();
			updateMeta();
		}
		if (exitCode != 0) {
			append("[exit " + exitCode + "]\n");
		}
		appendPrompt();
	}

	/**
	 * Clamped to [0, size]: with three entries at index 3, Up shows entry 2, and Down from 2
	 * returns to 3, which clears the input.
	 */
	private void navigateHistory(int direction) {
		if (history.isEmpty()) {
			return;
		}
		historyIndex = Math.max(0, Math.min(history.size(), historyIndex + direction));
		String value = historyIndex >= history.size() ? "" : history.get(historyIndex);
		outputArea.replaceText(promptPosition, outputArea.getLength(), value);
		moveCaretToEnd();
	}

	private String currentCommand() {
		if (outputArea.getLength() <= promptPosition) {
			return "";
		}
		return outputArea.getText().substring(promptPosition);
	}

	/**
	 * Starts the prompt on its own line and records promptPosition at its end, which defines the
	 * new input region.
	 */
	private void appendPrompt() {
		if (!outputArea.getText().isEmpty() && !outputArea.getText().endsWith("\n")) {
			outputArea.appendText("\n");
		}
		outputArea.appendText(promptText());
		promptPosition = outputArea.getLength();
		moveCaretToEnd();
	}

	/**
	 * Only the last path segment is shown; a root path has no file name, so the whole path such as
	 * "/" is used.
	 */
	private String promptText() {
		return "jalvezo:" + (currentDirectory.getFileName() == null
				? currentDirectory.toString()
				: currentDirectory.getFileName().toString()) + "$ ";
	}

	/**
	 * Input is re-enabled only if the shell is ready, so clearing while booting or offline keeps
	 * the area locked.
	 */
	private void clearTerminal() {
		outputArea.clear();
		commandRunning = false;
		outputArea.setEditable(shellReady);
		appendPrompt();
	}

	/**
	 * stop bumps the generation before startShell bumps it again, so the old process's exit
	 * callback cannot mark the new session Offline.
	 */
	private void restartShell(String reason) {
		stop();
		if (reason != null && !reason.isBlank()) {
			append("\n[" + reason + "]\n");
		}
		applyStatus("Booting", "terminal-status-busy");
		startShell();
	}

	private void append(String text) {
		outputArea.appendText(text);
		moveCaretToEnd();
	}

	/**
	 * Double.MAX_VALUE scrolls to the bottom whatever the content height.
	 */
	private void moveCaretToEnd() {
		outputArea.positionCaret(outputArea.getLength());
		outputArea.setScrollTop(Double.MAX_VALUE);
	}

	private void updateMeta() {
		sessionMetaLabel.setText("Shell session in " + currentDirectory);
	}

	/**
	 * Removes all three state classes before adding one, so the label carries a single state
	 * style; the base tag class is added only once.
	 */
	private void applyStatus(String status, String styleClass) {
		sessionStatusLabel.setText(status);
		sessionStatusLabel.getStyleClass().removeAll("terminal-status-live", "terminal-status-offline",
				"terminal-status-busy");
		if (!sessionStatusLabel.getStyleClass().contains("terminal-status-tag")) {
			sessionStatusLabel.getStyleClass().add("terminal-status-tag");
		}
		sessionStatusLabel.getStyleClass().add(styleClass);
	}
}
