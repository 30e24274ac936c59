/*
 * Prints the shell command that GetCommand builds for the "pods" resource under each of five
 * namespace values, including null and the empty string, then runs each through KubectlClient and
 * prints how many pods it returned (or kubectl's error). The context is the first argument, else
 * the kubeconfig's current context; with neither, only the commands are printed.
 */
package com.jalvezo.core.kubectl;

import com.jalvezo.core.kubectl.command.GetCommand;
import com.jalvezo.core.kubectl.dto.PodDto;
import com.jalvezo.core.kubectl.exec.CommandResult;
import com.jalvezo.core.kubectl.exec.ProcessExecutor;
import com.jalvezo.core.kubectl.parser.PodParser;

import java.util.List;

/**
 * Simple manual test for command building.
 * Tests various namespace scenarios to verify command construction.
 */
public class TestKubectlBuilder {

	public static void main(String[] args) throws Exception {
		ProcessExecutor executor = new ProcessExecutor();
		String ctx = args.length > 0 ? args[0] : null;
		if (ctx == null) {
			CommandResult current = executor.execute("kubectl config current-context").get();
			ctx = current.isSuccess() && !current.stdout().isBlank() ? current.stdout().trim() : null;
		}
		System.out.println("context: " + (ctx == null ? "<none>" : ctx));
		KubectlClient client = new KubectlClient(executor);

		// Test command building for various namespace scenarios
		String[] namespaces = { null, "", "default", "all", "kube-system" };

		for (String ns : namespaces) {
			GetCommand cmd = new GetCommand(ctx, ns, "pods", "-o json");
			System.out.println("ns='" + ns + "' -> " + cmd.asShellCommand());
			if (ctx == null) {
				continue;
			}
			KubectlResult<List<PodDto>> pods = client.run(cmd, new PodParser()).get();
			if (pods.isSuccess()) {
				System.out.println("   pods: " + pods.data().size());
			}
			else {
				System.out.println("   error (exit " + pods.exitCode() + "): " + pods.error().getMessage());
			}
		}
	}

}
