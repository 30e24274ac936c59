/*
 * Holds one local cluster's details as a table row. The raw provider id, runtime name and node
 * counts stay in plain final fields for cluster actions, while the display text lives in JavaFX
 * string properties that the constructor sets once. Missing or blank driver, version, context,
 * endpoint and runtime values show as a dash. Running state is read back from the status property.
 */
package com.jalvezo.studio.modules.settings.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Table row normalized for Minikube, Kind, K3d, and MicroK8s cluster actions. */
public final class LocalClusterRow {
	/**
	 * Raw id that the isK3d, isMinikube, isKind and isMicroK8s checks compare exactly and
	 * case-sensitively; a null id makes all four false.
	 */
	private final String providerId;
	private final String runtimeName;
	private final boolean scaleSupported;
	private final int serverCount;
	private final int agentCount;
	/**
	 * Kept as given, even when negative; only the nodes display text is clamped.
	 */
	private final int nodeCount;
	private final StringProperty provider = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty status = new SimpleStringProperty();
	private final StringProperty nodes = new SimpleStringProperty();
	private final StringProperty driver = new SimpleStringProperty();
	private final StringProperty version = new SimpleStringProperty();
	private final StringProperty context = new SimpleStringProperty();
	private final StringProperty endpoint = new SimpleStringProperty();

	public LocalClusterRow(String providerId, String providerLabel, String name, String runtimeName, String status,
			int serverCount, int agentCount, int nodeCount, String driver, String version, String context,
			String endpoint, boolean scaleSupported) {
		this.providerId = providerId;
		this.runtimeName = blankToDash(runtimeName);
		this.serverCount = serverCount;
		this.agentCount = agentCount;
		this.nodeCount = nodeCount;
		this.scaleSupported = scaleSupported;
		this.provider.set(providerLabel);
		this.name.set(name);
		this.status.set(status);
		// Negative counts display as zero, so -1 shows "0" while nodeCount() still returns -1.
		this.nodes.set(Integer.toString(Math.max(nodeCount, 0)));
		this.driver.set(blankToDash(driver));
		this.version.set(blankToDash(version));
		this.context.set(blankToDash(context));
		this.endpoint.set(blankToDash(endpoint));
	}

	public String providerId() {
		return providerId;
	}

	public boolean isK3d() {
		return "k3d".equals(providerId);
	}

	public boolean isMinikube() {
		return "minikube".equals(providerId);
	}

	public boolean isKind() {
		return "kind".equals(providerId);
	}

	public boolean isMicroK8s() {
		return "microk8s".equals(providerId);
	}

	public String runtimeName() {
		return runtimeName;
	}

	public boolean supportsScale() {
		return scaleSupported;
	}

	public int serverCount() {
		return serverCount;
	}

	public int agentCount() {
		return agentCount;
	}

	public int nodeCount() {
		return nodeCount;
	}

	/**
	 * Reads the live status property, so a status set later through statusProperty changes the
	 * answer; a null status is not running.
	 */
	public boolean isRunning() {
		var value = status.get();
		if (value == null) {
			return false;
		}
		var normalized = value.trim().toLowerCase();
		// Matching is by substring after trimming and lowercasing, so " Running " and "Ready" both
		// count, as does any longer text that contains one of the three words, unless it says not
		// running or not ready.
		if (normalized.contains("not running") || normalized.contains("not ready") || normalized.contains("notready")) {
			return false;
		}
		return normalized.contains("running") || normalized.contains("ready") || normalized.contains("happy");
	}

	public StringProperty providerProperty() {
		return provider;
	}

	public StringProperty nameProperty() {
		return name;
	}

	public StringProperty statusProperty() {
		return status;
	}

	public StringProperty nodesProperty() {
		return nodes;
	}

	public StringProperty driverProperty() {
		return driver;
	}

	public StringProperty versionProperty() {
		return version;
	}

	public StringProperty contextProperty() {
		return context;
	}

	public StringProperty endpointProperty() {
		return endpoint;
	}

	/**
	 * Null, empty or whitespace-only text becomes "-"; any other text is kept unchanged, including
	 * its surrounding spaces.
	 */
	private static String blankToDash(String value) {
		return value == null || value.isBlank() ? "-" : value;
	}
}
