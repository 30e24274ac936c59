/*
 * Describes a header toolbar button as its text, style classes, icon literal and click handler,
 * with factories for the primary and ghost styles.
 */
package com.jalvezo.studio.view.modules.common;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.kordamp.ikonli.Ikon;

public record ActionSpec(
        String text,
        String styleClass,
        String iconLiteral,
        EventHandler<ActionEvent> onClick) {

    public static ActionSpec primary(String text, String iconLiteral, EventHandler<ActionEvent> onClick) {
        return new ActionSpec(text, "action-btn", iconLiteral, onClick);
    }

    /**
     * An Ikon is stored by its description literal; a null icon gives a null literal.
     */
    public static ActionSpec primary(String text, Ikon icon, EventHandler<ActionEvent> onClick) {
        return new ActionSpec(text, "action-btn", icon != null ? icon.getDescription() : null, onClick);
    }

    /**
     * The style string holds two class names separated by a space.
     */
    public static ActionSpec secondary(String text, String iconLiteral, EventHandler<ActionEvent> onClick) {
        return new ActionSpec(text, "action-btn ghost", iconLiteral, onClick);
    }

    public static ActionSpec secondary(String text, Ikon icon, EventHandler<ActionEvent> onClick) {
        return new ActionSpec(text, "action-btn ghost", icon != null ? icon.getDescription() : null, onClick);
    }
}
