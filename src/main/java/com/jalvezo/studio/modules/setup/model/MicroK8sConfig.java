/*
 * MicroK8s settings with public defaults for channel, add-ons and registry port; the constructor
 * marks the config as a local MICROK8S provider and syncs the derived names.
 */
package com.jalvezo.studio.modules.setup.model;

public class MicroK8sConfig extends KubeServerConfig {

	public String clusterName = "microk8s";
	public String channel = "1.31/stable";
	public boolean enableDns = true;
	public boolean enableIngress = true;
	public boolean enableDashboard = false;
	public boolean enableRegistry = false;
	public int registryPort = 32000;

	public MicroK8sConfig() {
		type = Type.LOCAL;
		provider = Provider.MICROK8S;
		syncDerivedNames();
	}

	public void setClusterName(String clusterName) {
		String sanitized = sanitizeName(clusterName);
		this.clusterName = sanitized.isBlank() ? "microk8s" : sanitized;
		syncDerivedNames();
	}

	/**
	 * Only the display name follows clusterName; the kube context stays "microk8s" whatever the
	 * cluster is called, unlike the other local providers.
	 */
	public void syncDerivedNames() {
		displayName = clusterName;
		kubeContext = "microk8s";
	}
}
