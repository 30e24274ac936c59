package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.KubeServerConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;

/** One local cluster provider as the server wizard drives it: its form, preview and create flow. */
public interface KubeProvider<T extends KubeServerConfig> {

    KubeServerConfig.Provider type();

    String displayName();

    Node buildSetupPane(T config);

    List<String> buildPreview(T config);

    CompletableFuture<Void> createAndRegister(T config);

    String contextOf(T config);
}
