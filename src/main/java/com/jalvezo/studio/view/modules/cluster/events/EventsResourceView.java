/*
 * A thin view that hands an EventsResourceModule to the shared list layout, which drives fetching,
 * filtering and details display.
 */
package com.jalvezo.studio.view.modules.cluster.events;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * EventsResourceView binds the Kubernetes Events module into the ResourceListView layout.
 */
public class EventsResourceView extends ResourceListView<EventRow>
{
    /**
     * Arguments pass straight through, and the module creates its own default EventsService.
     */
    public EventsResourceView(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace, Consumer<String> onNavigate)
    {
        super(new EventsResourceModule(kubectl, log, getContext, getNamespace, onNavigate));
    }
}
