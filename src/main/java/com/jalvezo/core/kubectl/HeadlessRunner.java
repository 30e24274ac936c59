/*
 * Command-line check that lists kubectl contexts and namespaces, then fetches pods for "all" and
 * for "kube-system" using the first context. It prints the success flags and the raw kubectl
 * output. Each call blocks on get, so the steps run in order.
 */
package com.jalvezo.core.kubectl;

import com.jalvezo.core.kubectl.dto.PodDto;

import java.util.List;

/**
 * Simple headless runner to exercise KubectlClient paths and print results.
 */
public class HeadlessRunner {

	public static void main(String[] args) throws Exception {
		KubectlClient client = new KubectlClient();

		System.out.println("== Listing contexts ==");
		KubectlResult<List<String>> ctxs = client.listContexts().get();
		if (ctxs == null || !ctxs.isSuccess()) {
			System.out.println("Failed to list contexts: " + (ctxs == null ? "null" : ctxs.rawOutput()));
		}
		else {
			for (String c : ctxs.data()) {
				System.out.println("context: " + c);
			}
		}

		// Left null when no context could be listed, and getPods is still called with it.
		String ctx = null;
		if (ctxs != null && ctxs.isSuccess() && !ctxs.data().isEmpty()) {
			ctx = ctxs.data().get(0);
		}
		System.out.println("Using context: " + ctx);

		System.out.println("== Listing namespaces ==");
		KubectlResult<List<String>> ns = client.listNamespaces(ctx).get();
		if (ns == null || !ns.isSuccess()) {
			System.out.println("Failed to list namespaces: " + (ns == null ? "null" : ns.rawOutput()));
		}
		else {
			for (String n : ns.data()) {
				System.out.println("namespace: " + n);
			}
		}

		System.out.println("== Pods (all) ==");
		KubectlResult<List<PodDto>> podsAll = client.getPods(ctx, "all").get();
		System.out.println("pods result success=" + (podsAll != null && podsAll.isSuccess()));
		// Raw output is printed for failures too, because KubectlResult.failure stores its text in
		// the same field.
		if (podsAll != null) {
			System.out.println(podsAll.rawOutput());
		}

		System.out.println("== Pods (kube-system) ==");
		KubectlResult<List<PodDto>> podsKs = client.getPods(ctx, "kube-system").get();
		System.out.println("pods result success=" + (podsKs != null && podsKs.isSuccess()));
		if (podsKs != null) {
			System.out.println(podsKs.rawOutput());
		}
	}

}
