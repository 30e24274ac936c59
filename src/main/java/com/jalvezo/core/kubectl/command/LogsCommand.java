/*
 * Builds a kubectl logs command line for one pod, optionally choosing a container, following
 * output and limiting the tail. Each optional part is either an empty string or starts with its
 * own leading space.
 */
package com.jalvezo.core.kubectl.command;

import com.jalvezo.core.util.KubectlUtils;

public class LogsCommand implements KubectlCommand {

    private final String context;
    private final String namespace;
    private final String pod;
    private final String container;
    private final boolean follow;
    private final Integer tailLines;

    public LogsCommand(String context, String namespace, String pod, String container,
                       boolean follow, Integer tailLines) {
        this.context = context;
        this.namespace = namespace;
        this.pod = pod;
        this.container = container;
        this.follow = follow;
        this.tailLines = tailLines;
    }

    @Override
    public String asShellCommand() {
        String c = (container != null && !container.isBlank()) ? " -c " + KubectlUtils.esc(container) : "";
        String f = follow ? " -f" : "";
        // A null tailLines leaves the flag out. Zero or negative numbers are passed through as
        // written, for example --tail=0.
        String t = (tailLines != null) ? " --tail=" + tailLines : "";

        // Follow comes right after logs, and the container and tail flags come after the pod. With
        // follow=true, container app and tailLines=100, the pieces are " -f", " -c " plus the
        // escaped app, and " --tail=100".
        String cmd = String.format("kubectl %s logs%s %s %s%s%s",
                KubectlUtils.ctxFlag(context),
                f,
                KubectlUtils.nsFlag(namespace),
                KubectlUtils.esc(pod),
                c,
                t);

        return cmd.replaceAll("\\s+", " ").trim();
    }
}
