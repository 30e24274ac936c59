/*
 * Binds the StatefulSets module to the generic list view, building a new module from the given
 * facade, log sink and context and namespace suppliers.
 */
package com.jalvezo.studio.view.modules.workloads.statefulsets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class StatefulSetsResourceView extends ResourceListView<StatefulSetRow> {
	public StatefulSetsResourceView(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
		super(new StatefulSetsResourceModule(kubectl, log, getContext, getNamespace));
	}
}
