/*
 * Any dotted path is matched, and terms without '=' are skipped, whereas the real server accepts
 * only certain fields per kind and rejects the others.
 */
package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Field selectors ({@code metadata.name=x,spec.nodeName=y,status.phase!=Running}) on listed objects,
 * as the API server applies them (part of the Kubernetes API stand-in, see {@link KubeStandIn}).
 */
final class FieldSelector {

    private FieldSelector() {
    }

    static boolean matches(String selector, JsonNode obj) {
        for (String term : selector.split(",")) {
            term = term.trim();
            if (term.isEmpty()) {
                continue;
            }
            boolean negate;
            String key;
            String value;
            int ne = term.indexOf("!=");
            if (ne >= 0) {
                negate = true;
                key = term.substring(0, ne);
                value = term.substring(ne + 2);
            } else {
                negate = false;
                int eq = term.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                key = term.substring(0, eq);
                value = term.substring(term.startsWith("==", eq) ? eq + 2 : eq + 1);
            }
            JsonNode n = obj;
            for (String part : key.trim().split("\\.")) {
                n = n.path(part);
            }
            String actual = n.isMissingNode() || n.isNull() ? "" : n.asText();
            if (key.equals("spec.nodeName") && actual.isEmpty()) {
                actual = "";
            }
            if (actual.equals(value.trim()) == negate) {
                return false;
            }
        }
        return true;
    }
}
