/*
 * kind cluster settings with public defaults for control planes, workers, ports and add-ons; the
 * constructor marks the config as a local KIND provider and derives the display name and kube
 * context from name.
 */
package com.jalvezo.studio.modules.setup.model;

public class KindConfig extends KubeServerConfig {

	public String name = "kind-cluster";
	public int controlPlanes = 1;
	public int workers = 1;
	public Integer httpPort = 8080;
	public Integer httpsPort = 8443;
	public String kubernetesVersion = "";
	public boolean installIngress = true;
	public boolean installDashboard = false;

	public KindConfig() {
		type = Type.LOCAL;
		provider = Provider.KIND;
		syncDerivedNames();
	}

	/**
	 * A blank result after sanitizing falls back to "kind-cluster", and the derived names are
	 * refreshed.
	 */
	public void setName(String name) {
		String sanitized = sanitizeName(name);
		this.name = sanitized.isBlank() ? "kind-cluster" : sanitized;
		syncDerivedNames();
	}

	public void syncDerivedNames() {
		displayName = name;
		kubeContext = contextNameFor(name);
	}
}
