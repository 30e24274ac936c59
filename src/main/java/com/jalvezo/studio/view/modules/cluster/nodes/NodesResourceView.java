package com.jalvezo.studio.view.modules.cluster.nodes;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodeRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Nodes list. All list mechanics come from {@link ResourceListView}; per-column
 * styling, filter rules, and the actions cell are supplied by {@link NodesResourceModule}.
 */
public class NodesResourceView extends ResourceListView<NodeRow> {

    public NodesResourceView(KubectlFacade kubectl,
                             Consumer<String> showCommand,
                             Supplier<String> getContext,
                             Supplier<String> getNamespace) {
        super(new NodesResourceModule(kubectl, showCommand, getContext, getNamespace));
    }
}
