/*
 * Builds a kubectl describe command line for one named resource, optionally scoped by context and
 * namespace; the name goes through the shared escaping helper, while the resource type is inserted
 * as given.
 */
package com.jalvezo.core.kubectl.command;

import com.jalvezo.core.util.KubectlUtils;

public class DescribeCommand implements KubectlCommand {

    private final String context;
    private final String namespace;
    private final String resourceType;
    private final String resourceName;

    public DescribeCommand(String context, String namespace, String resourceType, String resourceName) {
        this.context = context;
        this.namespace = namespace;
        this.resourceType = resourceType;
        this.resourceName = resourceName;
    }

    @Override
    public String asShellCommand() {
        String cmd = String.format("kubectl %s %s describe %s %s",
                KubectlUtils.ctxFlag(context),
                KubectlUtils.nsFlag(namespace),
                resourceType,
                KubectlUtils.esc(resourceName));
        // Empty context or namespace flags leave gaps in the format output; this collapses them to
        // single spaces and trims the ends.
        return cmd.replaceAll("\\s+", " ").trim();
    }

    @Override
    public String toString() {
        return asShellCommand();
    }
}
