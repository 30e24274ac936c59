/**
 * Declares the studio module: it reads JavaFX, Ikonli icons, Jackson, SnakeYAML and the JDK HTTP
 * client and management modules. It exports its UI package and opens model and controller packages
 * so Jackson, FXMLLoader and JavaFX tables can reflect on their members.
 */
module com.jalvezo.studio {
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.base;
    requires javafx.fxml;

    // Ikonli's JavaFX bridge, its core and three icon packs are plain requires, so startup fails
    // if any of them is missing from the module path.
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.feather;
    requires org.kordamp.ikonli.elusive;
    requires org.kordamp.ikonli.core;
    requires org.kordamp.ikonli.fontawesome5;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.annotation;
    requires org.yaml.snakeyaml;
    // Supplies java.net.http.HttpClient to code in this module.
    requires java.net.http;
    requires java.management;

    // An unqualified export, so any module may read this package.
    exports com.jalvezo.studio.modules.ui;

    // Main class — launched by JavaFX launcher
    exports com.jalvezo.studio.modules.main to javafx.graphics;

    // Jackson needs field access (reflection) for deserialization
    opens com.jalvezo.studio.model                    to com.fasterxml.jackson.databind;
    opens com.jalvezo.studio.core.audit               to com.fasterxml.jackson.databind;
    opens com.jalvezo.studio.core.notifications       to com.fasterxml.jackson.databind;
    opens com.jalvezo.studio.ai                       to com.fasterxml.jackson.databind;

    // FXML controllers
    opens com.jalvezo.studio.modules.ui.dashboard    to javafx.fxml;
    // Opening these packages to javafx.fxml lets FXMLLoader set private @FXML fields and invoke
    // handler methods in them.
    opens com.jalvezo.studio.view.modules.workloads.pods to javafx.fxml;
    opens com.jalvezo.studio.view.component.editor       to javafx.fxml;
    opens com.jalvezo.studio.view.component.terminal     to javafx.fxml;
    opens com.jalvezo.studio.modules.ui                   to javafx.fxml;
    opens com.jalvezo.studio.view.modules.common         to javafx.fxml;

    // TableView reflects on model fields
    opens com.jalvezo.studio.kubectl.modules.cluster.nodes to javafx.base;
}
