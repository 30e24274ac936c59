/*
 * Prints the shell command that GetCommand builds for the "pods" resource with a fixed context
 * under each of five namespace values, including null and the empty string. Nothing is run against
 * a cluster from here.
 */
package com.jalvezo.core.kubectl;

import com.jalvezo.core.kubectl.command.GetCommand;

/**
 * Simple manual test for command building.
 * Tests various namespace scenarios to verify command construction.
 */
public class TestKubectlBuilder {

	public static void main(String[] args) throws Exception {
		String ctx = "k3d-authwise";

		// Test command building for various namespace scenarios
		String[] namespaces = { null, "", "default", "all", "kube-system" };

		for (String ns : namespaces) {
			GetCommand cmd = new GetCommand(ctx, ns, "pods", "-o json");
			System.out.println("ns='" + ns + "' -> " + cmd.asShellCommand());
		}
	}

}
