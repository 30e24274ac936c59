/*
 * Lists resources of one type by delegating to a command produced by KubectlCommandBuilder with no
 * name set, so its output follows the builder's token order.
 */
package com.jalvezo.core.kubectl.command;

public class GetCommand implements KubectlCommand {
    private final KubectlCommand delegate;

    public GetCommand(String context, String namespace, String resource, String extraFlags) {
        // The delegate is built once, so the command text is fixed at construction.
        this.delegate = KubectlCommandBuilder.create()
                .context(context)
                .namespace(namespace)
                .resource(resource)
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
