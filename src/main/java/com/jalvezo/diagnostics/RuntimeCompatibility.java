/*
 * Describes the host for the checkers' messages and advice: a one-line summary of the OS, its
 * version and architecture, and which hosts the local cluster runtimes support.
 */
package com.jalvezo.diagnostics;

import java.util.Locale;

public final class RuntimeCompatibility {

	private RuntimeCompatibility() {
	}

	/** For example "Linux 6.8.0 (amd64)". */
	public static String hostSummary() {
		return System.getProperty("os.name", "unknown OS") + " " + System.getProperty("os.version", "")
				+ " (" + System.getProperty("os.arch", "unknown arch") + ")";
	}

	/** Hosts that K3d, kind and Minikube run on. */
	public static String desktopCompatibility() {
		return "Windows \u2022 macOS \u2022 Linux";
	}

	/** Hosts that MicroK8s runs on. */
	public static String linuxOnlyCompatibility() {
		return "Linux only";
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
	}
}
