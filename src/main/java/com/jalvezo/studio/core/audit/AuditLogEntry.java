/*
 * Immutable record of one audited action, with eleven String fields that include the time, status,
 * summary and command.
 */
package com.jalvezo.studio.core.audit;

public record AuditLogEntry(String id, String occurredAt, String action, String domain,
		String resourceType, String resourceName, String namespace, String environment,
		String status, String summary, String command) {
}
