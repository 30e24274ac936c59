package com.jalvezo.studio.modules.ui.dashboard;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class WarningPanel extends VBox {

    public void setWarnings(List<String> warnings) {
        // Keep the header label (starting with the warning sign), drop previous warning entries
        getChildren().removeIf(node -> node instanceof Label && !((Label) node).getText().startsWith("⚠"));
        warnings.forEach(warning -> getChildren().add(new Label("• " + warning)));
        setVisible(!warnings.isEmpty());
        setManaged(!warnings.isEmpty());
    }
}
