package com.jalvezo.studio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AiToolServiceTest {

    private final AiToolService tools = new AiToolService();

    private String prepare(String command, String namespace) {
        AiContextSnapshot snapshot = new AiContextSnapshot("Kubernetes", "Pods", "Pods", "stub-cluster", namespace,
                "stub-cluster", List.of(), List.of());
        return tools.prepareCommand(new AiToolRequest(AiToolKind.RAW_COMMAND, null, command, false), snapshot);
    }

    @Test
    void kubectlCommandsTakeTheWorkspaceContextAndNamespace() {
        assertEquals("kubectl --context stub-cluster get pods -n shop", prepare("```bash\n$ kubectl get pods\n```", "shop"));
        assertEquals("kubectl --context stub-cluster get pods -n other", prepare("kubectl get pods -n other", "shop"));
        assertEquals("kubectl --context stub-cluster logs web-1 -n shop", prepare("kubectl logs web-1 -A", "shop"));
        assertEquals("kubectl --context stub-cluster get svc", prepare("kubectl get svc", "ALL"));
        assertEquals("kubectl --context stub-cluster get pods -n shop | grep web", prepare("kubectl get pods | grep web", "shop"));
    }

    @Test
    void helmCommandsTakeTheWorkspaceContextAndNamespace() {
        assertEquals("helm --kube-context stub-cluster status web -n shop", prepare("helm status web", "shop"));
        assertEquals("helm --kube-context stub-cluster list -A", prepare("helm list -A", "shop"));
        assertEquals("helm --kube-context stub-cluster history web -n shop | tail -3", prepare("helm history web | tail -3", "shop"));
    }
}
