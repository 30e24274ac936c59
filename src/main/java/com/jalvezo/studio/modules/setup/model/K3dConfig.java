/*
 * k3d cluster settings with public defaults for servers, agents, ports, add-ons and a local
 * registry. The constructor marks the config as a local K3D provider and derives the display name
 * and kube context from name.
 */
package com.jalvezo.studio.modules.setup.model;

import java.util.ArrayList;
import java.util.List;

public class K3dConfig extends KubeServerConfig {

	public String name = "k3d-cluster";
	public int servers = 1;
	public int agents = 1;
	public Integer httpPort = 8080;
	public Integer httpsPort = 8443;
	public boolean installIngress = true;
	public boolean installDashboard = false;
	public boolean createRegistry = true;
	public String registryName = "registry.localhost";
	public int registryPort = 5001;
	public String k3sVersion = "";
	public List<String> extraArgs = new ArrayList<>();

	public K3dConfig() {
		type = Type.LOCAL;
		provider = Provider.K3D;
		syncDerivedNames();
	}

	/**
	 * A name that sanitizes to blank falls back to "k3d-cluster"; writing the public name field
	 * directly leaves displayName and kubeContext stale until syncDerivedNames runs.
	 */
	public void setName(String name) {
		String sanitized = sanitizeName(name);
		this.name = sanitized.isBlank() ? "k3d-cluster" : sanitized;
		syncDerivedNames();
	}

	public void syncDerivedNames() {
		displayName = name;
		kubeContext = contextNameFor(name);
	}
}
