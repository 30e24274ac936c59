/*
 * Minikube profile settings with public defaults; the constructor marks the config as a local
 * Minikube provider and derives the display name and kube context from profileName.
 */
package com.jalvezo.studio.modules.setup.model;

public class MinikubeConfig extends KubeServerConfig {

	public String profileName = "minikube-cluster";
	public int cpus = 4;
	public int memoryMb = 8192;
	public int nodes = 1;
	public String driver = "docker";
	public String kubernetesVersion = "";
	public boolean enableIngress = true;
	public boolean enableDashboard = false;

	public MinikubeConfig() {
		type = Type.LOCAL;
		provider = Provider.MINIKUBE;
		syncDerivedNames();
	}

	/**
	 * A name that sanitizes to blank falls back to the default. Assigning the public field
	 * directly skips this, so syncDerivedNames must then be called.
	 */
	public void setProfileName(String profileName) {
		String sanitized = sanitizeName(profileName);
		this.profileName = sanitized.isBlank() ? "minikube-cluster" : sanitized;
		syncDerivedNames();
	}

	public void syncDerivedNames() {
		displayName = profileName;
		kubeContext = contextNameFor(profileName);
	}
}
