/*
 * Builds AiAssistantView on the FX thread, the way RootShell does. Before each test the saved AI
 * settings point at an Ollama profile whose base URL comes from JALVEZO_AI_BASE_URL or the profile
 * default, and saved threads are cleared. A question is typed and submitted, and the test waits
 * until the conversation's text contains the expected line. That text is gathered by walking the
 * scroll pane's content. One test checks the reply, the saved thread and its reopening in a new
 * view. The other asks about pods in a namespace it populated and expects the pod name in the
 * reply.
 */
package com.jalvezo.studio.modules.ui.ai;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvezo.studio.ai.AiAssistantService;
import com.jalvezo.studio.ai.AiContextService;
import com.jalvezo.studio.ai.AiProviderProfile;
import com.jalvezo.studio.ai.AiProviderSettings;
import com.jalvezo.studio.ai.AiSettingsService;
import com.jalvezo.studio.ai.AiThreadStore;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The AIAssistant route's view as RootShell builds it, with the saved AI settings pointing at the
 * AI providers' stand-in and kubectl at the Kubernetes stand-in (both from stubs/start).
 */
class AiAssistantViewTest {

    /**
     * One KubectlService with a no-op output consumer serves the context service and the view.
     */
    private static final KubectlService KUBECTL = new KubectlService(line -> { });

    @BeforeAll
    static void startFx() {
        KubeRouteSupport.startFx();
    }

    @AfterAll
    static void deleteNamespace() throws Exception {
        kubectl(null, "delete", "namespace", "ai-view", "--ignore-not-found");
    }

    @BeforeEach
    void pointSettingsAtTheStandIn() throws Exception {
        AiSettingsService settings = new AiSettingsService();
        // Model llama3.2 and the base URL are the only values set besides the profile. The view
        // reads them back through its own new AiSettingsService.
        settings.save(new AiProviderSettings(AiProviderProfile.OLLAMA, null,
                System.getenv().getOrDefault("JALVEZO_AI_BASE_URL", AiProviderProfile.OLLAMA.defaultEndpoint()),
                "llama3.2", "", null, ""));
        // Deleting threads.json next to the settings file means loadAll().getFirst() can only be
        // the chat this test starts.
        Files.deleteIfExists(settings.settingsFile().resolveSibling("threads.json"));
    }

    private static AiAssistantView openView() throws Exception {
        // The route supplier returns AIAssistant, and the other suppliers return null.
        AiContextService context = new AiContextService(KUBECTL, null, () -> "AIAssistant", () -> null, () -> null, () -> null);
        return onFx(() -> new AiAssistantView(new AiAssistantService(new AiSettingsService()), context, KUBECTL));
    }

    /**
     * The question is set and submitted in one FX call, so the composer text is in place when the
     * submit button fires.
     */
    private static void ask(AiAssistantView view, String question) throws Exception {
        onFx(() -> {
            ((TextArea) view.lookup(".ai-assistant-composer")).setText(question);
            ((Button) view.lookup(".ai-assistant-submit-btn")).fire();
            return null;
        });
    }

    /** Waits until the conversation shows the text. */
    private static void awaitTranscript(AiAssistantView view, String expected) throws Exception {
        waitOnFx(expected, () -> transcript(((ScrollPane) view.lookup(".ai-assistant-scroll")).getContent()).contains(expected));
    }

    /**
     * Labeled text gets a newline after it, Text nodes are appended as they are, and Parents are
     * walked in child order. Any other node adds nothing.
     */
    private static String transcript(Node node) {
        StringBuilder text = new StringBuilder();
        if (node instanceof Labeled labeled) {
            text.append(labeled.getText()).append('\n');
        } else if (node instanceof Text fragment) {
            text.append(fragment.getText());
        } else if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> text.append(transcript(child)));
        }
        return text.toString();
    }

    @Test
    void questionGetsTheProviderReplyAndTheChatIsReopened() throws Exception {
        AiAssistantView view = openView();
        ask(view, "Why would a rollout stall?");
        // The conversation shows the user's question with a "> " prefix.
        awaitTranscript(view, "> Why would a rollout stall?");

        // The thread's title is the question, and its two messages are the question and the reply.
        AiThreadStore.ChatThread saved = new AiThreadStore().loadAll().getFirst();
        assertEquals("Why would a rollout stall?", saved.title());
        assertEquals(2, saved.messages().size());
        // A second view built with the same settings reopens the saved thread and shows the
        // question again.
        awaitTranscript(openView(), "> Why would a rollout stall?");
    }

    @Test
    void clusterQuestionRunsTheMatchingToolAgainstTheCluster() throws Exception {
        // The pod name exists only in the cluster, so it can reach the transcript only through a
        // tool run against the cluster.
        applyInto("ai-view", """
                apiVersion: v1
                kind: Pod
                metadata: {name: checkout-7d9}
                spec: {containers: [{name: app, image: nginx}]}
                """);

        AiAssistantView view = openView();
        ask(view, "list pods in namespace ai-view");
        awaitTranscript(view, "checkout-7d9");
    }
}
