/*
 * Starts a shell in a given directory (cmd.exe on Windows hosts, otherwise bash without startup
 * files) with stderr merged into stdout. A reader thread streams output line by line to a
 * consumer, and a watcher thread reports the exit code. send writes to the shell's stdin, and stop
 * destroys the shell and its descendants. All callbacks run on these background threads, so
 * callers must move to their own thread.
 */
package com.jalvezo.studio.view.component.terminal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class TerminalProcess {

	private Process process;
	private BufferedWriter stdin;
	private boolean windowsShell;

	public void start(Path workingDirectory, Consumer<String> outputConsumer, Runnable onStarted,
			IntConsumer onExit) throws IOException {
		String osName = System.getProperty("os.name", "").toLowerCase();
		// Any os.name containing "win" selects cmd.exe; isWindowsShell exposes this so callers can
		// pick matching command syntax.
		windowsShell = osName.contains("win");
		ProcessBuilder builder = windowsShell
				? new ProcessBuilder("cmd.exe", "/Q", "/K")
				: new ProcessBuilder("bash", "--noprofile", "--norc");
		if (workingDirectory != null) {
			builder.directory(workingDirectory.toFile());
		}
		// Merging stderr lets one reader thread consume both streams.
		builder.redirectErrorStream(true);
		process = builder.start();
		stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

		Thread reader = new Thread(() -> {
			try (BufferedReader outputReader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				// onStarted fires once the reader is open, before any output is read.
				onStarted.run();
				String line;
				while ((line = outputReader.readLine()) != null) {
					outputConsumer.accept(line + "\n");
				}
			} catch (IOException exception) {
				outputConsumer.accept("[ERROR] " + exception.getMessage() + "\n");
			}
		}, "terminal-reader");
		reader.start();

		Thread watcher = new Thread(() -> {
			try {
				int exitCode = process.waitFor();
				onExit.accept(exitCode);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}, "terminal-exit-watcher");
		watcher.start();
	}

	public void send(String text) throws IOException {
		if (stdin == null) {
			throw new IOException("Shell session is not ready");
		}
		stdin.write(text);
		stdin.flush();
	}

	public void stop() {
		if (process != null && process.isAlive()) {
			// Descendants are destroyed too, so commands started by the shell are also asked to
			// end.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}
	}

	public boolean isWindowsShell() {
		return windowsShell;
	}
}
