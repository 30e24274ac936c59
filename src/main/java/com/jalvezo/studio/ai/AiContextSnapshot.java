/*
 * Immutable description of the current view that renders itself two ways: summary gives a one-line
 * header and toPromptBlock a labeled multi-line block placed into model prompts. Blank fields are
 * dropped from the summary but shown as "--" in the prompt block.
 */
package com.jalvezo.studio.ai;

import java.util.List;

public record AiContextSnapshot(
        String workspace,
        String route,
        String title,
        String context,
        String namespace,
        String cluster,
        List<String> details,
        List<String> recentAudit)
{

    /**
     * Starts with the title, or "Current view" when it is blank, then appends only non-blank
     * fields. Example: title "Pods", context "dev", namespace "ALL", cluster null gives "Pods |
     * ctx=dev | ns=ALL".
     */
    public String summary()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(title == null || title.isBlank() ? "Current view" : title);
        if (context != null && !context.isBlank())
        {
            builder.append(" | ctx=").append(context);
        }
        if (namespace != null && !namespace.isBlank())
        {
            builder.append(" | ns=").append(namespace);
        }
        if (cluster != null && !cluster.isBlank())
        {
            builder.append(" | cluster=").append(cluster);
        }
        return builder.toString();
    }

    /**
     * The six header lines are always present; the details and audit sections appear only when
     * their lists are non-empty, and the final trim removes the trailing newline.
     */
    public String toPromptBlock()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Workspace: ").append(valueOrDash(workspace)).append('\n');
        builder.append("Route: ").append(valueOrDash(route)).append('\n');
        builder.append("View: ").append(valueOrDash(title)).append('\n');
        builder.append("Context: ").append(valueOrDash(context)).append('\n');
        builder.append("Namespace: ").append(valueOrDash(namespace)).append('\n');
        builder.append("Cluster: ").append(valueOrDash(cluster)).append('\n');
        if (details != null && !details.isEmpty())
        {
            builder.append("\nOperational details:\n");
            for (String detail : details)
            {
                builder.append("- ").append(detail).append('\n');
            }
        }
        if (recentAudit != null && !recentAudit.isEmpty())
        {
            builder.append("\nRecent audit activity:\n");
            for (String line : recentAudit)
            {
                builder.append("- ").append(line).append('\n');
            }
        }
        return builder.toString().trim();
    }

    private static String valueOrDash(String value)
    {
        return value == null || value.isBlank() ? "--" : value;
    }
}
