/*
 * Checks that IngressRouteParser turns kubectl describe ingress text into route rows and TLS
 * entries. The cases cover the usual multi-line rules, the single-line rule form, and the fallback
 * to a given hosts string. parseDescribe takes the describe text, a comma-separated hosts string
 * and a TLS flag.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IngressRouteParserTest {

    /**
     * Two hosts under Rules: shop has two paths on the lines after the host, docs has one backend
     * with no endpoints, and the TLS line names only shop.
     */
    private static final String DESCRIBE = """
            Name:             shop
            Namespace:        default
            Ingress Class:    nginx
            TLS:
              shop-tls terminates shop.example.com
            Rules:
              Host              Path  Backends
              ----              ----  --------
              shop.example.com
                                /api   api-svc:8080 (10.1.0.4:8080)
                                /      web-svc:80 (10.1.0.5:80)
              docs.example.com
                                /      docs-svc:80 (<none>)
            Annotations:      <none>
            Events:           <none>
            """;

    @Test
    void readsRoutesAndTlsFromKubectlDescribe() {
        IngressRouteParser.IngressParsedInfo info = IngressRouteParser.parseDescribe(DESCRIBE, null, false);

        List<IngressRouteRow> routes = info.routes();
        // Three rows come out in text order: two for shop, then one for docs.
        assertEquals(3, routes.size());
        assertEquals("shop.example.com", routes.get(0).host());
        assertEquals("/api", routes.get(0).path());
        assertEquals("api-svc", routes.get(0).backendService());
        assertEquals("8080", routes.get(0).backendPort());
        // TLS is decided per host from the TLS section: shop is named there and docs is not, even
        // though the flag passed in is false.
        assertTrue(routes.get(0).isTls());
        assertEquals("docs.example.com", routes.get(2).host());
        assertFalse(routes.get(2).isTls());
        assertEquals(List.of("shop-tls terminates shop.example.com"), info.tlsCertificates());
        // The raw rules block is kept as text besides the parsed rows.
        assertTrue(info.rawRulesText().contains("docs-svc:80"));
    }

    @Test
    void readsARouteWhoseHostPathAndBackendShareOneLine() {
        // Host, path and backend share one line here; the backend web:80 splits at the colon into
        // service web and port 80.
        List<IngressRouteRow> routes = IngressRouteParser.parseDescribe("""
                Rules:
                  Host        Path  Backends
                  ----        ----  --------
                  *           *     web:80 (10.1.0.5:80)
                Annotations:  <none>
                """, "*", false).routes();
        assertEquals(1, routes.size());
        assertEquals("*", routes.get(0).path());
        assertEquals("web", routes.get(0).backendService());
        assertEquals("80", routes.get(0).backendPort());
    }

    @Test
    void fallsBackToTheGivenHostsWhenNoRuleIsFound() {
        // With a Rules header but no rule lines, each comma-separated host becomes a trimmed row,
        // and the true flag marks each as TLS.
        List<IngressRouteRow> routes = IngressRouteParser.parseDescribe("Name: x\nRules:\n", "a.com, b.com", true).routes();
        assertEquals(List.of("a.com", "b.com"), routes.stream().map(IngressRouteRow::host).toList());
        assertTrue(routes.get(1).isTls());

        // Empty describe text with the same hosts gives one row, and null text with null hosts
        // gives none.
        assertEquals(1, IngressRouteParser.parseDescribe("", "a.com, b.com", false).routes().size());
        assertTrue(IngressRouteParser.parseDescribe(null, null, false).routes().isEmpty());
    }
}
