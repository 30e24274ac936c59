/*
 * Holds one local cluster as a table row. Provider id, runtime name, node counts and the scale
 * flag are fixed plain fields, while the shown columns are StringProperty values a table can bind
 * to. Optional text (runtime name, driver, version, context, endpoint) becomes "-" when null or
 * blank. isRunning() reads the live status property, so it follows later changes to that property.
 */
package com.jalvezo.studio.modules.settings.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class LocalClusterRow {

	private final String providerId;
	private final String runtimeName;
	private final boolean scaleSupported;
	private final int serverCount;
	private final int agentCount;
	private final int nodeCount;
	private final StringProperty provider = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty status = new SimpleStringProperty();
	private final StringProperty nodes = new SimpleStringProperty();
	private final StringProperty driver = new SimpleStringProperty();
	private final StringProperty version = new SimpleStringProperty();
	private final StringProperty context = new SimpleStringProperty();
	private final StringProperty endpoint = new SimpleStringProperty();

	public LocalClusterRow(String providerId, String provider, String name, String runtimeName, String status, int serverCount, int agentCount,
			int nodeCount, String driver, String version, String context, String endpoint, boolean scaleSupported) {
		this.providerId = providerId;
		this.runtimeName = blankToDash(runtimeName);
		this.serverCount = serverCount;
		this.agentCount = agentCount;
		this.nodeCount = nodeCount;
		this.scaleSupported = scaleSupported;
		// Provider, name and status are stored as given, so unlike the dash-filled columns they
		// may be null or blank.
		this.provider.set(provider);
		this.name.set(name);
		this.status.set(status);
		// The column text clamps negatives to 0 while nodeCount() keeps the raw value: a nodeCount
		// of -1 shows "0" but returns -1.
		nodes.set(Integer.toString(Math.max(nodeCount, 0)));
		this.driver.set(blankToDash(driver));
		this.version.set(blankToDash(version));
		this.context.set(blankToDash(context));
		this.endpoint.set(blankToDash(endpoint));
	}

	public String providerId() {
		return providerId;
	}

	/**
	 * Exact, case-sensitive match on providerId; a null id makes this and the other provider
	 * checks return false.
	 */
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

	public boolean isRunning() {
		String current = status.get();
		if (current == null) {
			return false;
		}
		String normalized = current.trim().toLowerCase();
		// Negative phrases are checked first because "not running" also contains "running":
		// "NotReady" lowercases to "notready" and gives false, "Running" gives true, and "Stopped"
		// matches nothing and gives false.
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

	private static String blankToDash(String value) {
		return value == null || value.isBlank() ? "-" : value;
	}
}
