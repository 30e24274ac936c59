package com.jalvezo.studio.modules.ui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.ai.AiAssistantService;
import com.jalvezo.studio.ai.AiContextService;
import com.jalvezo.studio.ai.AiProviderProfile;
import com.jalvezo.studio.ai.AiProviderSettings;
import com.jalvezo.studio.ai.AiSettingsService;
import com.jalvezo.studio.ai.AiThreadStore;
import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.service.KubectlService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The AIAssistant route's view as RootShell builds it, with the saved AI settings pointing at the
 * AI providers' stand-in and kubectl at the Kubernetes stand-in (both from stubs/start).
 */
class AiAssistantViewTest {

    private static final KubectlService KUBECTL = new KubectlService(line -> { });

    @BeforeAll
    static void startFx() {
        AccountFxSupport.startFx();
    }

    @BeforeEach
    void pointSettingsAtTheStandIn() throws Exception {
        AiSettingsService settings = new AiSettingsService();
        settings.save(new AiProviderSettings(AiProviderProfile.OLLAMA, null,
                System.getenv().getOrDefault("JALVEZO_AI_BASE_URL", AiProviderProfile.OLLAMA.defaultEndpoint()),
                "llama3.2", "", null, ""));
        Files.deleteIfExists(settings.settingsFile().resolveSibling("threads.json"));
    }

    private static AiAssistantView openView() throws Exception {
        AiContextService context = new AiContextService(KUBECTL, null, () -> "AIAssistant", () -> null, () -> null, () -> null);
        return AccountFxSupport.onFx(() -> new AiAssistantView(new AiAssistantService(new AiSettingsService()), context, KUBECTL));
    }

    private static void ask(AiAssistantView view, String question) throws Exception {
        AccountFxSupport.onFx(() -> {
            ((TextArea) view.lookup(".ai-assistant-composer")).setText(question);
            ((Button) view.lookup(".ai-assistant-submit-btn")).fire();
            return null;
        });
    }

    /** Waits until the conversation shows the text, and returns the conversation. */
    private static String awaitTranscript(AiAssistantView view, String expected) throws Exception {
        String text = "";
        for (int i = 0; i < 300 && !text.contains(expected); i++) {
            Thread.sleep(100);
            text = AccountFxSupport.onFx(() -> transcript(((ScrollPane) view.lookup(".ai-assistant-scroll")).getContent()));
        }
        assertTrue(text.contains(expected), text);
        return text;
    }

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
        awaitTranscript(view, "> Why would a rollout stall?");

        AiThreadStore.ChatThread saved = new AiThreadStore().loadAll().getFirst();
        assertEquals("Why would a rollout stall?", saved.title());
        assertEquals(2, saved.messages().size());
        awaitTranscript(openView(), "> Why would a rollout stall?");
    }

    @Test
    void clusterQuestionRunsTheMatchingToolAgainstTheCluster() throws Exception {
        Process apply = new ProcessBuilder("kubectl", "apply", "-f", "-").redirectErrorStream(true).start();
        apply.getOutputStream().write("""
                apiVersion: v1
                kind: Namespace
                metadata: {name: ai-view}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: checkout-7d9, namespace: ai-view}
                spec: {containers: [{name: app, image: nginx}]}
                """.getBytes(StandardCharsets.UTF_8));
        apply.getOutputStream().close();
        String applied = new String(apply.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, apply.waitFor(), applied);

        AiAssistantView view = openView();
        ask(view, "list pods in namespace ai-view");
        awaitTranscript(view, "checkout-7d9");
    }
}
