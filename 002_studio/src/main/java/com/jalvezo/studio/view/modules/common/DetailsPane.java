/*
 * Contract for a JavaFX node that displays details for a selected row.
 */
package com.jalvezo.studio.view.modules.common;

import javafx.scene.Node;

public interface DetailsPane<T> {
  Node node();
  void onSelected(T row);
  /**
   * Does nothing unless an implementation overrides it.
   */
  default void clear() {}
}
