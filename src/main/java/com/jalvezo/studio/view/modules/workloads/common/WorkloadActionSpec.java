/*
 * One row action: an icon literal, tooltip text that also labels overflow menu entries, an
 * optional extra style class, and a callback receiving the UI context and the row.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import java.util.function.BiConsumer;

public record WorkloadActionSpec<T>(
        String iconLiteral,
        String tooltip,
        String styleClass,
        BiConsumer<ResourceUiContext, T> action
) {
    /**
     * Leaves styleClass null; WorkloadActionsCell treats null or blank as no extra class.
     */
    public WorkloadActionSpec(String iconLiteral, String tooltip, BiConsumer<ResourceUiContext, T> action) {
        this(iconLiteral, tooltip, null, action);
    }
}
