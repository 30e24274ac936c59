/*
 * Specializes the shared resource list view for audit log rows, passing it an audit module.
 */
package com.jalvezo.studio.view.modules.audit;

import com.jalvezo.studio.view.modules.common.ResourceListView;

public final class AuditLogResourceView extends ResourceListView<AuditLogRow> {

    public AuditLogResourceView() {
        // Each view gets its own new module instance.
        super(new AuditLogResourceModule());
    }
}
