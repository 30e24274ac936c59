/*
 * Shared base for the container details panes: the program's tabbed details pane with its title
 * shown, plus the read-only text area that fills most tabs. Tab registration, selection and the
 * lazy tab loaders come from AbstractDetailsPane.
 */
package com.jalvezo.studio.view.modules.docker.common;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public abstract class AbstractDockerDetailsPane extends AbstractDetailsPane {

    protected AbstractDockerDetailsPane() {
        title.setVisible(true);
        title.setManaged(true);
    }

    /**
     * Runs from the subclasses' field initializers, so it depends on no instance field.
     */
    protected TextArea readonlyArea() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }
}
