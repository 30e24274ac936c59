/*
 * Holds one KubeProvider per provider type, built at construction with a shared logger, and hands
 * them out typed to a caller-chosen config class.
 */
package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.KubeServerConfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

public class ProviderRegistry {
    private final Map<KubeServerConfig.Provider, KubeProvider<?>> providers =
            new EnumMap<>(KubeServerConfig.Provider.class);

    public ProviderRegistry(Consumer<String> logger) {
        register(new K3dProvider(logger));
        register(new MinikubeProvider(logger));
        register(new KindProvider(logger));
        register(new MicroK8sProvider(logger));
    }

    private void register(KubeProvider<?> provider) {
        // Keys come from each provider's type(), so a second provider with the same type would
        // replace the first.
        providers.put(provider.type(), provider);
    }

    @SuppressWarnings("unchecked")
    public <T extends KubeServerConfig> KubeProvider<T> get(KubeServerConfig.Provider provider) {
        // Returns null for an unregistered type; the cast is unchecked, so T must match that
        // provider's config class.
        return (KubeProvider<T>) providers.get(provider);
    }
}
