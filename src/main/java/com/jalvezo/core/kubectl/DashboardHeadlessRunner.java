/*
 * Command-line check that runs KubectlClient through the calls a dashboard refresh makes and
 * prints each result. It lists contexts, picks the first one and lists namespaces. Then, for three
 * fixed namespace tokens, it asks for the version, node count, running pod count and service
 * count. Every call blocks on get, so the steps run strictly one after another, and a failed or
 * null result prints an error marker instead of stopping the run.
 */
package com.jalvezo.core.kubectl;

import java.util.List;

/**
 * Headless runner that exercises dashboard-related kubectl commands against
 * the first available Kubernetes context and prints the results.
 */
public class DashboardHeadlessRunner {

    public static void main(String[] args) throws Exception {
        KubectlClient client = new KubectlClient();

        System.out.println("== Listing contexts ==");
        KubectlResult<List<String>> ctxs = client.listContexts().get();
        if (ctxs == null || !ctxs.isSuccess()) {
            System.out.println("Failed to list contexts: " + (ctxs == null ? "null" : ctxs.rawOutput()));
        } else {
            for (String c : ctxs.data()) {
                System.out.println("context: " + c);
            }
        }

        // ctx stays null when contexts cannot be listed or none exist, and the later calls are
        // still made with that null.
        String ctx = null;
        if (ctxs != null && ctxs.isSuccess() && !ctxs.data().isEmpty()) {
            ctx = ctxs.data().get(0);
        }
        System.out.println("Using context: " + ctx);

        System.out.println("== Listing namespaces ==");
        KubectlResult<List<String>> ns = client.listNamespaces(ctx).get();
        // Starts as a one-item list so the variable holds a value even when namespace listing
        // fails.
        List<String> namespaces = List.of("default");
        if (ns == null || !ns.isSuccess()) {
            System.out.println("Failed to list namespaces: " + (ns == null ? "null" : ns.rawOutput()));
        } else {
            namespaces = ns.data();
            for (String n : namespaces) {
                System.out.println("namespace: " + n);
            }
        }

        // Exercise dashboard refresh logic for each namespace token
        List<String> testNamespaces = List.of("default", "all", "kube-system");
        for (String testNs : testNamespaces) {
            System.out.println("\n-- Dashboard refresh for namespace token: '" + testNs + "' --");

            // The version and node count are requested again on every pass. Only the pod and
            // service counts take the namespace token.
            KubectlResult<String> version = client.version(ctx).get();
            System.out.println("version: " + ((version == null || !version.isSuccess()) ? "<err>" : version.data()));

            KubectlResult<String> nodes = client.countNodes(ctx).get();
            System.out.println("nodes: " + ((nodes == null || !nodes.isSuccess()) ? "<err>" : nodes.data()));

            KubectlResult<String> pods = client.countRunningPods(ctx, testNs).get();
            System.out.println("running pods: " + ((pods == null || !pods.isSuccess()) ? "<err>" : pods.data()));

            KubectlResult<String> svcs = client.countServices(ctx, testNs).get();
            System.out.println("services: " + ((svcs == null || !svcs.isSuccess()) ? "<err>" : svcs.data()));
        }

        System.out.println("\nDone.");
    }

}
