/*
 * Common state of a Kubernetes server set up from the wizard: whether it is local or remote, which
 * local provider creates it, the name shown to the user and the kube context it is reached through.
 * Each provider's config extends it and derives the display name and context from its own name
 * field through sanitizeName and contextNameFor.
 */
package com.jalvezo.studio.modules.setup.model;

import java.util.Locale;

public abstract class KubeServerConfig {

	public enum Type {
		LOCAL,
		REMOTE
	}

	public enum Provider {
		K3D,
		MINIKUBE,
		KIND,
		MICROK8S
	}

	public Type type = Type.LOCAL;
	public Provider provider;
	public String displayName;
	public String kubeContext;

	/**
	 * The context a created cluster is renamed to, so cluster dev is reached through dev-cx.
	 */
	public static String contextNameFor(String name) {
		return name + "-cx";
	}

	/**
	 * Lowercases the name and turns every run of characters other than letters, digits and hyphens
	 * into one hyphen, dropping hyphens at either end; "My Cluster!" becomes "my-cluster". Null
	 * gives an empty string.
	 */
	protected static String sanitizeName(String name) {
		if (name == null) {
			return "";
		}
		return name.trim().toLowerCase(Locale.ROOT)
				.replaceAll("[^a-z0-9-]+", "-")
				.replaceAll("^-+|-+$", "");
	}
}
