package com.jalvezo.studio.view.modules.common;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Per-row action descriptor — an icon button rendered in a row's action
 * cell, with optional visibility and enabled predicates.
 */
public record IconActionSpec<T>(
        String iconLiteral,
        String tooltip,
        String styleClass,
        BiConsumer<ResourceUiContext, T> action,
        Predicate<T> visibleWhen,
        Predicate<T> enabledWhen
) {

    /** Convenience constructor with no style class and unconditional visible/enabled. */
    public IconActionSpec(String iconLiteral, String tooltip, BiConsumer<ResourceUiContext, T> action) {
        this(iconLiteral, tooltip, null, action, t -> true, t -> true);
    }

    /** Convenience constructor with style class but unconditional visible/enabled. */
    public IconActionSpec(String iconLiteral, String tooltip, String styleClass, BiConsumer<ResourceUiContext, T> action) {
        this(iconLiteral, tooltip, styleClass, action, t -> true, t -> true);
    }

    /** Convenience constructor with a visibility predicate; always enabled. */
    public IconActionSpec(String iconLiteral, String tooltip, String styleClass, BiConsumer<ResourceUiContext, T> action, Predicate<T> visibleWhen) {
        this(iconLiteral, tooltip, styleClass, action, visibleWhen, t -> true);
    }
}
