/*
 * Contract for a details view that shows the selected row of type T.
 */
package com.jalvezo.studio.view.modules.common;

import javafx.scene.Node;

public interface DetailsPane<T> {

    Node node();

    void onSelected(T selected);

    default void clear() {}

    default void activateTab(String id) {}
}
