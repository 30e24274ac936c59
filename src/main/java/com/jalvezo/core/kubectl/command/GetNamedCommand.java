/*
 * Fetches one named resource through a builder-made delegate; the name is escaped and placed after
 * the resource type, before namespace and extra flags.
 */
package com.jalvezo.core.kubectl.command;

public class GetNamedCommand implements KubectlCommand {
    private final KubectlCommand delegate;

    public GetNamedCommand(String context, String namespace, String resourceType, String resourceName, String extraFlags) {
        // Unlike GetCommand, this sets name, so the builder appends it.
        this.delegate = KubectlCommandBuilder.create()
                .context(context)
                .namespace(namespace)
                .resource(resourceType)
                .name(resourceName)
                .extra(extraFlags)
                .buildGet();
    }

    @Override
    public String asShellCommand() {
        return delegate.asShellCommand();
    }

    @Override
    public String toString() {
        return asShellCommand();
    }
}
