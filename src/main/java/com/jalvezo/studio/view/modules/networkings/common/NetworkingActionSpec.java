/*
 * A single row action: an icon literal, tooltip text (also used as the overflow menu label), an
 * optional extra style class, and a callback that receives the UI context and the row.
 */
package com.jalvezo.studio.view.modules.networkings.common;

import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import java.util.function.BiConsumer;

public record NetworkingActionSpec<T>(
  String iconLiteral,
  String tooltip,
  String styleClass,
  BiConsumer<ResourceUiContext, T> action) {

  /**
   * Leaves styleClass null, and the cell skips null style classes.
   */
  public NetworkingActionSpec(String iconLiteral, String tooltip, BiConsumer<ResourceUiContext, T> action) {
    this(iconLiteral, tooltip, null, action);
  }
}
