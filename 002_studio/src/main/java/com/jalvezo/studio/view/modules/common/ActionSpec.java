package com.jalvezo.studio.view.modules.common;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Header action button descriptor. Carries text, style class, icon literal,
 * and click handler.
 */
public record ActionSpec(String text, String styleClass, String iconLiteral,
                         EventHandler<ActionEvent> onClick) {

    public static ActionSpec primary(String text, String iconLiteral,
                                     EventHandler<ActionEvent> onClick) {
        return new ActionSpec(text, "action-btn", iconLiteral, onClick);
    }
}
