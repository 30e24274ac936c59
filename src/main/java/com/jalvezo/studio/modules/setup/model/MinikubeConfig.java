/*
 * Minikube profile settings with their defaults, marked as a local Minikube server whose display
 * name and kube context follow the profile name through syncDerivedNames.
 */
package com.jalvezo.studio.modules.setup.model;

/** Minikube profile state. */
public class MinikubeConfig extends KubeServerConfig {

	public static final String DEFAULT_PROFILE_NAME = "jalvezo-minikube";

	public String profileName = DEFAULT_PROFILE_NAME;
	public int cpus = 4;
	public int memoryMb = 8192;
	public int nodes = 1;
	public String driver = "docker";
	public String kubernetesVersion = "";
	public boolean enableIngress = true;
	public boolean enableDashboard = false;

	public MinikubeConfig() {
		type = Type.LOCAL;
		provider = KubeServerConfig.Provider.MINIKUBE;
		syncDerivedNames();
	}

	public void setProfileName(String value) {
		// Null or blank input, or input that sanitizes to blank, falls back to jalvezo-minikube, so
		// this setter never leaves the profile name empty.
		var normalized = value == null || value.isBlank() ? "" : sanitizeName(value);
		profileName = normalized.isBlank() ? DEFAULT_PROFILE_NAME : normalized;
		syncDerivedNames();
	}

	/**
	 * Call this after assigning profileName directly, because the public field does not update
	 * displayName or kubeContext on its own.
	 */
	public void syncDerivedNames() {
		displayName = profileName;
		kubeContext = contextNameFor(profileName);
	}
}
