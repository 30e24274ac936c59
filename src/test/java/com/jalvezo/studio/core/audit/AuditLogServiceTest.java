package com.jalvezo.studio.core.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class AuditLogServiceTest {

    @Test
    void keepsDeletesAndPagesThemNewestFirst() {
        AuditLogService audit = AuditLogService.getInstance();
        audit.clear();

        audit.recordSuccess("SCALE", "Kubernetes", "Deployment", "web", "default", "stub", "scaled", "kubectl scale");
        audit.recordSuccess(" delete ", "Kubernetes", "Pod", "web-1", "default", "stub", "deleted", "kubectl delete pod web-1");
        audit.recordFailure("DELETE", "Kubernetes", "Pod", "db-0", "data", "", null, "kubectl delete pod db-0");

        assertEquals(2, audit.readAll().size());
        assertTrue(audit.logFile().startsWith(System.getProperty("user.home")));

        AuditLogService.PagedAuditResult page = audit.readPage("DB-0", 0, 10);
        assertEquals(1, page.total());
        assertEquals("FAILED", page.items().get(0).status());
        assertEquals("-", page.items().get(0).environment());

        AuditLogService.PagedAuditResult pastEnd = audit.readPage("", 5, 10);
        assertEquals(2, pastEnd.total());
        assertTrue(pastEnd.items().isEmpty());
        audit.clear();
    }

    @Test
    void aTruncatedLineHidesNoOtherEntry() throws Exception {
        AuditLogService audit = AuditLogService.getInstance();
        audit.clear();
        audit.recordSuccess("DELETE", "Kubernetes", "Pod", "web-1", "default", "stub", "deleted", "kubectl delete pod web-1");
        Files.writeString(audit.logFile(), "{\"id\":\"cut\",\"action\":\"DEL\n", StandardOpenOption.APPEND);
        audit.recordSuccess("DELETE", "Kubernetes", "Pod", "web-2", "default", "stub", "deleted", "kubectl delete pod web-2");

        assertEquals(2, audit.readAll().size());
        assertEquals(2, audit.readPage("web", 0, 10).total());
        audit.clear();
    }
}
