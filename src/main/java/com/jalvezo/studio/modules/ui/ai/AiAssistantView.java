/*
 * Hosts a chat panel for cluster and container work: each prompt runs through a chain of local
 * handlers, then an optional LLM intent step, and otherwise becomes a plain question to the
 * assistant service. Handlers build AiToolRequest objects holding shell command strings, which
 * AiToolService runs; the output is formatted into a reply with a title, a "Status:" line and a
 * fenced block. renderMessageBody parses that reply back into chips, cards and code blocks. Shared
 * mutable state is the observable history, saved through AiThreadStore on every change, plus
 * lastListContext and lastFocusContext, which let follow-ups like "the second one" or "it" resolve
 * to a concrete resource. Async results return to the FX thread through Platform.runLater, and
 * disableActions brackets each request.
 */
package com.jalvezo.studio.modules.ui.ai;

import com.jalvezo.studio.ai.AiAssistantService;
import com.jalvezo.studio.ai.AiChatMessage;
import com.jalvezo.studio.ai.AiContextService;
import com.jalvezo.studio.ai.AiContextSnapshot;
import com.jalvezo.studio.ai.AiLlmToolIntent;
import com.jalvezo.studio.ai.AiProviderProfile;
import com.jalvezo.studio.ai.AiProviderSettings;
import com.jalvezo.studio.ai.AiThreadStore;
import com.jalvezo.studio.ai.AiToolKind;
import com.jalvezo.studio.ai.AiToolRequest;
import com.jalvezo.studio.ai.AiToolResult;
import com.jalvezo.studio.ai.AiToolService;
import com.jalvezo.studio.ai.OllamaRuntimeStatus;
import com.jalvezo.studio.ai.OllamaSetupService;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * Lays out a header card above the conversation pane, inside a width-capped wrapper that is
 * centered at the top. User input reaches the logic through submit(), the Ctrl/Cmd+Enter shortcut
 * and the buttons on command cards.
 */
public final class AiAssistantView extends BorderPane {

    // Stands in for the namespace argument when the prompt names no namespace explicitly.
    private static final String NAMESPACE_ARG_PLACEHOLDER = "__JALVEZO_NAMESPACE_ARG__";
    /**
     * 24-hour hour:minute stamp used in each message's meta line, for example 14:05.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Anchored at the start of the normalized prompt. Group 1 is the resource kind and group 2 the
     * name; "describe pod web-1 in ns prod" yields "pod" and "web-1". The name class allows no
     * spaces or quotes, so callers put the name into the command unquoted.
     */
    private static final Pattern DESCRIBE_RESOURCE_PATTERN = Pattern.compile(
            "^(?:describe|inspect|show)\\s+(pod|deployment|service|svc|node|ingress)\\s+([a-z0-9][a-z0-9.-]*)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * The verb and the words "for" and "pod" are optional, and the last group is the pod name;
     * "logs for pod api-7" yields "api-7". Filler words such as "the" can also land in the group,
     * which is why namesExplicitTarget filters them.
     */
    private static final Pattern POD_LOGS_PATTERN = Pattern.compile(
            "^(?:show|get|fetch)?\\s*logs(?:\\s+for)?\\s+(?:pod\\s+)?([a-z0-9][a-z0-9.-]*)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Finds the first "in namespace", "in ns" or bare "namespace" followed by a name, captured in
     * group 1. "list pods in ns kube-system" yields "kube-system". Dots are not allowed in the
     * captured name.
     */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile(
            "\\b(?:in\\s+namespace|in\\s+ns|namespace)\\s+([a-z0-9][a-z0-9-]*)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Source of provider settings, connection tests, free-form answers and LLM intent extraction.
     */
    private final AiAssistantService assistantService;
    /**
     * Captures AiContextSnapshot values asynchronously; a snapshot is attached to questions and
     * tool runs when includeContextCheck is selected.
     */
    private final AiContextService contextService;
    /**
     * Runs prepared AiToolRequest commands, prepares terminal commands, and runs suggested
     * read-only commands against a snapshot.
     */
    private final AiToolService toolService = new AiToolService();
    /**
     * Used only by the context handlers, to list, read and switch kube contexts.
     */
    private final KubectlService kubectlService;
    /**
     * Persists saved chats; saveThread rewrites the whole list each time history changes.
     */
    private final AiThreadStore threadStore = new AiThreadStore();
    private final OllamaSetupService ollamaSetupService = new OllamaSetupService();

    /**
     * Holds one HBox row per message in display order, including the temporary typing row while a
     * question is pending.
     */
    private final VBox messagesBox = new VBox(14);
    private final ScrollPane conversationScroll = new ScrollPane(messagesBox);
    /**
     * Its value listener calls updateIntegrationProfile with replaceDefaults true, so picking
     * another provider can swap in that provider's default endpoint and model.
     */
    private final ComboBox<AiProviderProfile> integrationBox = new ComboBox<>();
    private final TextField endpointField = new TextField();
    private final TextField modelField = new TextField();
    private final PasswordField apiKeyField = new PasswordField();
    private final TextArea questionArea = new TextArea();
    /**
     * Read-only text of the last captured snapshot's prompt block, shown only while contextCard is
     * visible.
     */
    private final TextArea contextPreviewArea = new TextArea();
    private final Label providerStatusLabel = new Label("Provider offline");
    private final Label contextSummaryLabel = new Label("No context loaded");
    private final Label modeStatusLabel = new Label("Assist mode");
    private final Label selectionSummaryLabel = new Label("Selection: none");
    private final Label headerSubtitleLabel = new Label("Ask short operational questions, inspect output, or switch context.");
    /**
     * Text is set by refreshWorkspaceSummary from the context label and the two check boxes.
     */
    private final Label workspaceSummaryLabel = new Label("Provider offline");
    private final Label composerHintLabel = new Label();
    private final Label ollamaStatusLabel = new Label("Checking Ollama...");
    private final Label ollamaDetailsLabel = new Label("--");
    private final CheckBox includeContextCheck = new CheckBox("Attach current workspace context");
    /**
     * Hidden and unmanaged by buildConversationPane, yet its selected state still forces analysis
     * mode in submitWithoutLlm and changes the header subtitle.
     */
    private final CheckBox troubleshootCheck = new CheckBox("Analyze and explain output");
    /**
     * Its disabled state doubles as the busy flag: the Ctrl/Cmd+Enter handler checks it so a
     * pending request is not sent twice.
     */
    private final Button askBtn = new Button("Ask assistant");
    private final Button refreshContextBtn = new Button("Refresh");
    private final Button settingsBtn = new Button("Provider settings");
    private final Button clearChatBtn = new Button("Clear");
    private final Button contextToggleBtn = new Button("Show context");
    /**
     * Its items are rebuilt from the thread store each time the menu is about to show.
     */
    private final MenuButton threadsBtn = new MenuButton("Chats");
    private final Button saveSettingsBtn = new Button("Save");
    private final Button testSettingsBtn = new Button("Test");
    private final Button ollamaInstallBtn = new Button("Install");
    private final Button ollamaStartBtn = new Button("Start");
    private final Button ollamaPullBtn = new Button("Pull model");
    private final Button ollamaDocsBtn = new Button("Docs");
    /**
     * Starts hidden and unmanaged, so it takes no layout space until toggleContextPreview shows
     * it.
     */
    private final VBox contextCard = new VBox(10);
    /**
     * These three stay null until buildSettingsDialogBody first runs, which is why
     * updateIntegrationProfile checks them for null before toggling visibility.
     */
    private VBox apiKeyFieldBox;
    private VBox ollamaCard;
    private VBox settingsDialogBody;

    /**
     * The profile last applied by updateIntegrationProfile. Its defaults are compared against the
     * field texts to decide whether those texts may be replaced, and refreshOllamaStatus runs only
     * while it is OLLAMA.
     */
    private AiProviderProfile selectedProfile = AiProviderProfile.OLLAMA;
    /**
     * Typing-indicator state. The row is removed and these fields cleared by stopTypingIndicator;
     * typingTick cycles through 0 to 3.
     */
    private HBox typingMessageRow;
    private Label typingMessageBody;
    private Timeline typingTimeline;
    private int typingTick;

    /**
     * Conversation turns handed to assistantService.ask as prior context. A listener saves the
     * current thread on every change; the welcome and "Running command" bubbles are never added
     * here.
     */
    private final ObservableList<AiChatMessage> history = FXCollections.observableArrayList();
    /**
     * Replaced by a new thread on clear and by the chosen thread on open; its id is the key
     * saveThread uses to replace the stored copy.
     */
    private AiThreadStore.ChatThread currentThread = AiThreadStore.ChatThread.createNew();
    /**
     * Names from the first data rows of the most recent list output, plus the current index and a
     * pinned flag. The record is immutable, so every selection change replaces the whole value.
     */
    private LastListContext lastListContext;
    /**
     * The last single resource a tool request targeted, with its kind and command, used when a
     * prompt says "it" or "this one" and no list index resolves.
     */
    private LastFocusContext lastFocusContext;

    /**
     * The call order matters. The settings listeners are attached before loadSettings sets the
     * provider, and the welcome bubble comes before any restored thread.
     */
    public AiAssistantView(AiAssistantService assistantService, AiContextService contextService, KubectlService kubectlService) {
        this.assistantService = assistantService;
        this.contextService = contextService;
        this.kubectlService = kubectlService;
        this.getStyleClass().add("ai-assistant-root");
        this.setPadding(new Insets(20));

        setCenter(buildContent());
        initializeSettingsControls();
        // setValue inside loadSettings fires the provider listener with replaceDefaults true while
        // the fields are still blank, so defaults are filled first and then overwritten by the
        // saved endpoint, model and key.
        loadSettings();
        appendAssistantWelcome();
        // saveThread always inserts the current chat at index 0, so the first stored thread is the
        // most recently saved one.
        threadStore.loadAll().stream().findFirst().ifPresent(this::openThread);
        // Attached after the startup restore, so reopening the saved chat does not rewrite the
        // store straight away.
        history.addListener((ListChangeListener<AiChatMessage>) change -> saveThread());
        refreshSelectionSummary();
        // Starts the first context capture and, for the OLLAMA profile, the runtime status check.
        refresh();
    }

    /** Shows a saved chat and continues it. */
    private void openThread(AiThreadStore.ChatThread thread) {
        // clearConversation also swaps in a new thread and re-adds the welcome bubble, so the
        // assignment below has to come after it, and restored messages appear after the welcome.
        clearConversation();
        currentThread = thread;
        // When the thread is opened from the menu, the history listener is attached, so setAll
        // triggers saveThread, which moves this chat to the front of the saved list.
        history.setAll(thread.messages());
        // Bubbles are rebuilt from the thread's messages directly, not from history listener
        // events.
        thread.messages().forEach(message -> appendMessage(message.role(), message.content()));
    }

    /** Puts the current chat first in the saved list, titled after its first question. */
    private void saveThread() {
        // Skipping empty history means the clear step inside clearConversation and openThread
        // never overwrites a stored chat with an empty one.
        if (history.isEmpty()) {
            return;
        }
        // The title comes from the first "user" message; with no user message the empty string
        // goes to deriveTitle.
        String firstPrompt = history.stream().filter(m -> "user".equals(m.role())).map(AiChatMessage::content).findFirst().orElse("");
        currentThread = currentThread.withTitleAndMessages(AiThreadStore.deriveTitle(firstPrompt), history);
        // A load, remove-by-id, insert-at-front cycle keeps one entry per thread id, with the
        // newest activity first.
        List<AiThreadStore.ChatThread> threads = threadStore.loadAll();
        threads.removeIf(thread -> thread.id().equals(currentThread.id()));
        threads.add(0, currentThread);
        threadStore.saveAll(threads);
    }

    /**
     * Rebuilt on every showing so chats saved since the last showing appear. Each item captures
     * the thread value as loaded at that moment.
     */
    private void refreshThreadsMenu() {
        threadsBtn.getItems().clear();
        for (AiThreadStore.ChatThread thread : threadStore.loadAll()) {
            MenuItem item = new MenuItem(thread.title());
            item.setOnAction(e -> openThread(thread));
            threadsBtn.getItems().add(item);
        }
    }

    /**
     * Public entry point that re-captures context and re-checks Ollama; both complete
     * asynchronously.
     */
    public void refresh() {
        refreshContext();
        refreshOllamaStatus();
    }

    private Node buildContent() {
        VBox body = new VBox(16, buildHeaderCard(), buildConversationPane());
        body.getStyleClass().addAll("ai-assistant-shell", "resource-page");
        body.setMaxWidth(1120);
        // Child 1 is the conversation pane; giving it vertical grow lets the message list take the
        // remaining height.
        VBox.setVgrow(body.getChildren().get(1), Priority.ALWAYS);
        StackPane wrapper = new StackPane(body);
        wrapper.setAlignment(Pos.TOP_CENTER);
        return wrapper;
    }

    private Node buildHeaderCard() {
        Label title = new Label("AI Assistant");
        title.getStyleClass().addAll("ai-assistant-title", "page-title");

        headerSubtitleLabel.getStyleClass().addAll("ai-assistant-subtitle", "page-subtitle");
        workspaceSummaryLabel.getStyleClass().add("ai-assistant-session-line");

        // Overrides the constructor label, so the header shows the shorter caption.
        settingsBtn.setText("Settings");
        settingsBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        settingsBtn.setOnAction(e -> openSettingsDialog());

        contextToggleBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        contextToggleBtn.setOnAction(e -> toggleContextPreview());

        refreshContextBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        refreshContextBtn.setOnAction(e -> refreshContext());

        clearChatBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        clearChatBtn.setOnAction(e -> clearConversation());
        contextToggleBtn.setText("Context");

        threadsBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        // Refreshing on showing, rather than once at build time, keeps the menu in step with saves
        // made during the session.
        threadsBtn.setOnShowing(e -> refreshThreadsMenu());

        HBox actions = new HBox(8, settingsBtn, threadsBtn, contextToggleBtn, refreshContextBtn, clearChatBtn);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getStyleClass().addAll("ai-assistant-header-actions", "resource-header-actions");

        // setAll drops the Label's default style classes before the chip class is added, so only
        // these classes style the status chips.
        providerStatusLabel.getStyleClass().setAll("ai-assistant-session-line");
        contextSummaryLabel.getStyleClass().setAll("ai-assistant-session-line");
        selectionSummaryLabel.getStyleClass().setAll("ai-assistant-session-line", "ai-assistant-selection-line");
        providerStatusLabel.getStyleClass().add("ai-assistant-status-chip");
        contextSummaryLabel.getStyleClass().add("ai-assistant-status-chip");
        selectionSummaryLabel.getStyleClass().add("ai-assistant-status-chip");

        HBox topRow = new HBox(12, title, actions);
        HBox.setHgrow(title, Priority.ALWAYS);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.getStyleClass().add("ai-assistant-title-row");

        FlowPane statusStrip = new FlowPane();
        statusStrip.setHgap(8);
        statusStrip.setVgap(8);
        statusStrip.setAlignment(Pos.CENTER_LEFT);
        statusStrip.getStyleClass().add("ai-assistant-status-strip");
        statusStrip.getChildren().addAll(providerStatusLabel, contextSummaryLabel, selectionSummaryLabel);

        VBox card = new VBox(10, topRow, headerSubtitleLabel, statusStrip);
        card.getStyleClass().addAll("ai-assistant-header-card", "resource-header-card");
        return card;
    }

    private Node buildContextCard() {
        Label title = new Label("Current context");
        title.getStyleClass().add("ai-assistant-panel-title");
        // Filled by refreshContext with the snapshot's prompt block or a failure message.
        contextPreviewArea.setEditable(false);
        contextPreviewArea.setWrapText(true);
        contextPreviewArea.setPrefRowCount(8);
        contextPreviewArea.getStyleClass().add("ai-assistant-context-box");

        contextCard.getChildren().setAll(title, contextPreviewArea);
        contextCard.getStyleClass().add("ai-assistant-context-card");
        contextCard.setVisible(false);
        contextCard.setManaged(false);
        return contextCard;
    }

    private Node buildConversationPane() {
        messagesBox.getStyleClass().add("ai-assistant-messages");
        messagesBox.setPadding(new Insets(4));

        conversationScroll.setFitToWidth(true);
        conversationScroll.getStyleClass().add("ai-assistant-scroll");
        VBox.setVgrow(conversationScroll, Priority.ALWAYS);

        questionArea.setPromptText("Ask about the current state, paste logs, or request the next safe check.");
        questionArea.setWrapText(true);
        questionArea.setPrefRowCount(4);
        questionArea.getStyleClass().add("ai-assistant-composer");
        // Ctrl+Enter, or Cmd+Enter where the shortcut key is Command, submits the prompt.
        // Consuming the event keeps the key from reaching the text area.
        questionArea.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && event.isShortcutDown()) {
                event.consume();
                // A disabled askBtn means a request is in flight, so the shortcut is ignored
                // rather than starting a second one.
                if (!askBtn.isDisabled()) {
                    submit();
                }
            }
        });

        askBtn.setText("Ask assistant");
        askBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-submit-btn");
        askBtn.setOnAction(e -> submit());
        includeContextCheck.setText("Use current context");
        troubleshootCheck.setText("Analyze output");
        // Context attachment starts on, so questions and tool runs capture a snapshot unless the
        // user turns it off.
        includeContextCheck.setSelected(true);
        includeContextCheck.getStyleClass().add("ai-assistant-check");
        troubleshootCheck.getStyleClass().add("ai-assistant-check");
        // Hidden from the footer; only includeContextCheck is placed in toggleRow.
        troubleshootCheck.setManaged(false);
        troubleshootCheck.setVisible(false);

        HBox toggleRow = new HBox(12, includeContextCheck);
        toggleRow.getStyleClass().add("ai-assistant-toggle-row");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(12, toggleRow, spacer, askBtn);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("ai-assistant-composer-actions");

        VBox composer = new VBox(12, questionArea, footer);
        composer.getStyleClass().add("ai-assistant-composer-dock");

        // The context card sits above the scroll pane, so showing it pushes the messages down
        // rather than overlaying them.
        VBox pane = new VBox(12, buildContextCard(), conversationScroll, composer);
        pane.getStyleClass().addAll("ai-assistant-conversation-pane", "ai-assistant-chat-card");
        VBox.setVgrow(conversationScroll, Priority.ALWAYS);
        return pane;
    }

    /**
     * showAndWait blocks until the dialog closes. The body built by buildSettingsDialogBody is
     * reused, so the fields keep their values between openings.
     */
    private void openSettingsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Assistant settings");
        // A single Close button; saving happens only through saveSettingsBtn inside the body.
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.OK_DONE));

        Label title = new Label("Provider settings");
        title.getStyleClass().add("jalvezo-dialog-title");
        Label hint = new Label("Connection details live here so the chat workspace stays clean.");
        hint.setWrapText(true);
        hint.getStyleClass().add("jalvezo-dialog-message");

        VBox body = new VBox(12, title, hint, buildSettingsDialogBody());
        body.getStyleClass().add("jalvezo-dialog-content");
        body.setPrefWidth(620);

        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().setPrefWidth(660);
        AppDialogSupport.prepare(dialog, "jalvezo-ai-settings-dialog");
        dialog.showAndWait();
    }

    /**
     * Wires listeners once. The Ollama buttons hand off to the setup service; Pull reads the model
     * field at click time, not at wiring time.
     */
    private void initializeSettingsControls() {
        integrationBox.getItems().setAll(AiProviderProfile.values());
        integrationBox.valueProperty().addListener((obs, oldValue, newValue) -> updateIntegrationProfile(newValue, true));
        troubleshootCheck.selectedProperty().addListener((obs, oldValue, newValue) -> updateInteractionMode());
        includeContextCheck.selectedProperty().addListener((obs, oldValue, newValue) -> updateInteractionMode());
        saveSettingsBtn.setOnAction(e -> saveSettings());
        testSettingsBtn.setOnAction(e -> testSettings());
        ollamaInstallBtn.setOnAction(e -> ollamaSetupService.openInstallFlow());
        ollamaStartBtn.setOnAction(e -> ollamaSetupService.openStartFlow());
        ollamaPullBtn.setOnAction(e -> ollamaSetupService.openPullModelFlow(modelField.getText()));
        ollamaDocsBtn.setOnAction(e -> ollamaSetupService.openDownloadPage());
        // Sets the initial subtitle and summary texts before any context has been captured.
        updateInteractionMode();
    }

    /**
     * Built once and cached. Its controls are fields, and a JavaFX node can have only one parent,
     * so later openings reuse this VBox and only re-apply the profile's visibility rules.
     */
    private VBox buildSettingsDialogBody() {
        if (settingsDialogBody != null) {
            updateIntegrationProfile(integrationBox.getValue(), false);
            return settingsDialogBody;
        }

        Label connectionTitle = new Label("Connection");
        connectionTitle.getStyleClass().add("ai-assistant-dialog-title");

        integrationBox.getStyleClass().addAll("ai-assistant-field", "jalvezo-dialog-input");
        endpointField.getStyleClass().addAll("ai-assistant-field", "jalvezo-dialog-input");
        modelField.getStyleClass().addAll("ai-assistant-field", "jalvezo-dialog-input");
        apiKeyField.getStyleClass().addAll("ai-assistant-field", "jalvezo-dialog-input");
        // Assigned before updateIntegrationProfile runs below, so the API key row is hidden on
        // first build for profiles that need no key.
        apiKeyFieldBox = formField("API key", apiKeyField);
        saveSettingsBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-primary");
        testSettingsBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");

        HBox grid = new HBox(12,
                formField("Provider", integrationBox),
                formField("Model", modelField));
        // Provider and model wrappers share the row equally; the max-width settings below let them
        // grow past their preferred width.
        HBox.setHgrow(grid.getChildren().get(0), Priority.ALWAYS);
        HBox.setHgrow(grid.getChildren().get(1), Priority.ALWAYS);
        ((VBox) grid.getChildren().get(0)).setMaxWidth(Double.MAX_VALUE);
        ((VBox) grid.getChildren().get(1)).setMaxWidth(Double.MAX_VALUE);

        HBox connectionActions = new HBox(10, saveSettingsBtn, testSettingsBtn);
        VBox connectionSection = section(
                connectionTitle,
                grid,
                formField("Endpoint", endpointField),
                apiKeyFieldBox,
                connectionActions);

        Label localTitle = new Label("Ollama runtime");
        localTitle.getStyleClass().add("ai-assistant-dialog-title");
        ollamaStatusLabel.getStyleClass().addAll("ai-assistant-badge", "ai-assistant-badge-provider");
        ollamaDetailsLabel.getStyleClass().add("ai-assistant-panel-subtitle");
        ollamaDetailsLabel.setWrapText(true);
        ollamaInstallBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        ollamaStartBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        ollamaPullBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        ollamaDocsBtn.getStyleClass().addAll("ai-assistant-action-btn", "ai-assistant-action-neutral");
        HBox ollamaActions = new HBox(8, ollamaInstallBtn, ollamaStartBtn, ollamaPullBtn, ollamaDocsBtn);
        ollamaActions.getStyleClass().add("ai-assistant-settings-actions");

        ollamaCard = new VBox(10, localTitle, ollamaStatusLabel, ollamaDetailsLabel, ollamaActions);
        ollamaCard.getStyleClass().add("ai-assistant-dialog-section");

        Label note = new Label("Provider setup lives here so the main workspace stays focused on the conversation.");
        note.getStyleClass().add("ai-assistant-dialog-note");

        // From here on apiKeyFieldBox and ollamaCard are non-null, so updateIntegrationProfile can
        // toggle them.
        settingsDialogBody = new VBox(16, connectionSection, ollamaCard, note);
        settingsDialogBody.getStyleClass().add("ai-assistant-dialog-body");
        updateIntegrationProfile(integrationBox.getValue(), false);
        return settingsDialogBody;
    }

    private VBox section(Label title, Node... nodes) {
        VBox box = new VBox(10);
        box.getStyleClass().add("ai-assistant-dialog-section");
        box.getChildren().add(title);
        box.getChildren().addAll(nodes);
        return box;
    }

    private VBox formField(String title, Node field) {
        Label label = new Label(title);
        label.getStyleClass().add("ai-assistant-field-label");
        return new VBox(6, label, field);
    }

    /**
     * Fills the composer with the prompt and moves the caret to the end without sending; the user
     * still has to submit.
     */
    private Button presetButton(String label, String prompt) {
        Button button = new Button(label);
        button.getStyleClass().add("ai-assistant-preset-btn");
        button.setOnAction(e -> {
            questionArea.setText(prompt);
            questionArea.requestFocus();
            questionArea.positionCaret(questionArea.getText().length());
        });
        return button;
    }

    /**
     * Shown as a bubble only: it is not added to history, so it is neither sent to the provider
     * nor saved with the thread.
     */
    private void appendAssistantWelcome() {
        appendMessage("assistant", """
                Ask about the active cluster, paste output to explain, or run a short check like list pods.
                You can also switch context here.
                """.trim());
    }

    /**
     * Loads the persisted provider settings into the form and the status chip.
     */
    private void loadSettings() {
        AiProviderSettings settings = assistantService.loadSettings();
        integrationBox.setValue(settings.profile());
        endpointField.setText(settings.endpoint());
        modelField.setText(settings.model());
        apiKeyField.setText(settings.apiKey());
        // Called with replaceDefaults false so the saved endpoint and model stay as loaded while
        // the prompts and visibility update.
        updateIntegrationProfile(settings.profile(), false);
        providerStatusLabel.setText(settings.profile().displayName() + " \u00b7 " + settings.model());
        updateInteractionMode();
    }

    /**
     * Null, which happens before a value is chosen, is ignored. With replaceDefaults, a field is
     * replaced only if it is blank or still equals the previous profile's default, so user edits
     * survive a provider switch.
     */
    private void updateIntegrationProfile(AiProviderProfile profile, boolean replaceDefaults) {
        if (profile == null) {
            return;
        }
        String currentEndpoint = endpointField.getText() == null ? "" : endpointField.getText().trim();
        String currentModel = modelField.getText() == null ? "" : modelField.getText().trim();
        if (replaceDefaults) {
            // selectedProfile still holds the previous profile here, because it is updated only
            // further down. If the endpoint equals the old profile's default, it is replaced by
            // the new default; a custom URL is kept.
            boolean endpointUsesKnownDefault = currentEndpoint.isBlank() || currentEndpoint.equals(selectedProfile.defaultEndpoint());
            if (endpointUsesKnownDefault) {
                endpointField.setText(profile.defaultEndpoint());
            }
            boolean modelUsesKnownDefault = currentModel.isBlank() || currentModel.equals(selectedProfile.defaultModel());
            if (modelUsesKnownDefault) {
                modelField.setText(profile.defaultModel());
            }
        }
        // Profiles without a default endpoint or model show a generic hint instead of an empty
        // prompt.
        endpointField.setPromptText(profile.defaultEndpoint().isBlank() ? "https://your-provider.example/v1" : profile.defaultEndpoint());
        modelField.setPromptText(profile.defaultModel().isBlank() ? "Provider model id" : profile.defaultModel());
        apiKeyField.setPromptText(profile.apiKeyRequired() ? "API key" : "Not required");
        boolean apiKeyRequired = profile.apiKeyRequired();
        // Skipped until the settings dialog has been built.
        if (apiKeyFieldBox != null) {
            apiKeyFieldBox.setManaged(apiKeyRequired);
            apiKeyFieldBox.setVisible(apiKeyRequired);
        }
        if (ollamaCard != null) {
            boolean localMode = profile == AiProviderProfile.OLLAMA;
            ollamaCard.setManaged(localMode);
            ollamaCard.setVisible(localMode);
        }
        // Set before refreshOllamaStatus is called, since that method returns early unless
        // selectedProfile is OLLAMA.
        selectedProfile = profile;
        providerStatusLabel.setText(profile.displayName() + " \u00b7 " + currentModelLabel());
        updateInteractionMode();
        if (profile == AiProviderProfile.OLLAMA) {
            refreshOllamaStatus();
        }
    }

    /**
     * Errors from saving are reported as a toast rather than thrown. currentSettings is rebuilt
     * from the fields on each call.
     */
    private void saveSettings() {
        try {
            assistantService.saveSettings(currentSettings());
            providerStatusLabel.setText(currentSettings().profile().displayName() + " \u00b7 " + currentSettings().model());
            Toast.show("AI provider settings saved");
        } catch (Exception e) {
            Toast.show("Failed to save AI settings: " + e.getMessage());
        }
    }

    /**
     * Actions stay disabled until the test completes, and both outcomes re-enable them. The
     * returned status string becomes both the chip text and the toast.
     */
    private void testSettings() {
        disableActions(true);
        assistantService.testConnection(currentSettings())
                .whenComplete((status, err) -> Platform.runLater(() -> {
                    disableActions(false);
                    if (err != null) {
                        Toast.show("AI provider test failed: " + rootMessage(err));
                        providerStatusLabel.setText("Connection failed");
                        return;
                    }
                    providerStatusLabel.setText(status);
                    Toast.show(status);
                }));
    }

    /**
     * The refresh button is disabled during capture so overlapping captures are not started from
     * it.
     */
    private void refreshContext() {
        refreshContextBtn.setDisable(true);
        contextService.capture().whenComplete((snapshot, err) -> Platform.runLater(() -> {
            refreshContextBtn.setDisable(false);
            if (err != null) {
                contextSummaryLabel.setText("Context unavailable");
                contextPreviewArea.setText("Failed to load context: " + rootMessage(err));
                // updateInteractionMode reads contextSummaryLabel, so it must run after the label
                // text is set on both paths.
                updateInteractionMode();
                return;
            }
            contextSummaryLabel.setText(snapshot.summary());
            contextPreviewArea.setText(snapshot.toPromptBlock());
            updateInteractionMode();
        }));
    }

    /**
     * Handlers run in a fixed order and the first one that claims the prompt wins; each claiming
     * handler renders the user bubble itself. Context phrases come first, so "switch context to
     * prod" is never treated as a Kubernetes query. The LLM route is tried only when
     * shouldTryLlmKubernetesIntent matches.
     */
    private void submit() {
        String question = questionArea.getText() == null ? "" : questionArea.getText().trim();
        if (question.isBlank()) {
            Toast.show("Enter a question or paste logs to analyze");
            return;
        }

        if (handleContextIntent(question)) {
            return;
        }

        if (handleCompoundIntent(question)) {
            return;
        }

        if (handleSelectionIntent(question)) {
            return;
        }

        if (handleRelativeTerminalIntent(question)) {
            return;
        }

        if (shouldTryLlmKubernetesIntent(question)) {
            resolveKubernetesIntentWithLlm(question);
            return;
        }

        submitWithoutLlm(question);
    }

    /**
     * A recognised command runs as a tool. Anything else goes to the provider, either as a plain
     * question or in troubleshooting mode, where a fixed instruction is sent and the user's text
     * travels as the log snippet.
     */
    private void submitWithoutLlm(String question) {
        AiToolRequest directCommand = resolveDirectCommandRequest(question);
        if (directCommand != null) {
            executeToolRequest(question, directCommand, null);
            return;
        }

        // Pasting six lines of log output, for example, counts as diagnostic input because it has
        // more than four lines, so troubleshooting mode is chosen.
        boolean troubleshooting = troubleshootCheck.isSelected() || looksLikeDiagnosticInput(question) || isPremiumAnalysisIntent(question);
        String userPrompt = troubleshooting
                ? "Explain this output in plain English, identify the likely issue and evidence, and keep the reply short."
                : question;
        String logSnippet = troubleshooting ? question : "";

        // The user bubble appears now, but the user turn enters history only on success. The
        // history passed to ask() therefore holds earlier turns, and the current text travels as
        // userPrompt or logSnippet.
        recordAssistantAction("ASK", troubleshooting ? "LogAnalysis" : "Prompt", summarizeInput(question), "PENDING", null);
        appendMessage("user", question);
        startTypingIndicator();
        disableActions(true);

        // A failed capture becomes a null snapshot, so the question is still sent without context.
        CompletableFuture<AiContextSnapshot> contextFuture = includeContextCheck.isSelected()
                ? contextService.capture().exceptionally(err -> null)
                : CompletableFuture.completedFuture(null);

        contextFuture
                .thenCompose(snapshot -> assistantService.ask(
                        currentSettings(),
                        history,
                        snapshot,
                        userPrompt,
                        logSnippet,
                        includeContextCheck.isSelected()))
                .whenComplete((reply, err) -> Platform.runLater(() -> {
                    // The typing row is removed before the reply is appended, so the reply takes
                    // the bottom position.
                    stopTypingIndicator();
                    disableActions(false);
                    // On failure nothing is added to history and the composer is not cleared, so
                    // the same text can be resent.
                    if (err != null) {
                        recordAssistantAction("ASK", troubleshooting ? "LogAnalysis" : "Prompt", summarizeInput(question), "FAILED", null);
                        appendMessage("assistant", "Request failed: " + rootMessage(err));
                        Toast.show("AI assistant request failed");
                        return;
                    }
                    recordAssistantAction("ASK", troubleshooting ? "LogAnalysis" : "Prompt", summarizeInput(question), "SUCCESS", null);
                    history.add(AiChatMessage.user(question));
                    appendMessage("assistant", reply);
                    history.add(AiChatMessage.assistant(reply));
                    questionArea.clear();
                }));
    }

    /**
     * Recognises three groups of phrases: exact phrases that show the current context, exact
     * phrases that list contexts, and prefixed phrases that switch context. It returns false for
     * anything else so later handlers can try.
     */
    private boolean handleContextIntent(String question) {
        String normalized = normalizeActionInput(question);
        if (normalized.isBlank()) {
            return false;
        }

        if (normalized.equals("current context")
                || normalized.equals("show current context")
                || normalized.equals("what is the current context")
                || normalized.equals("which cluster am i using")) {
            // Here the user turn is added to history and the composer cleared immediately, before
            // the async reply arrives.
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            contextService.capture().whenComplete((snapshot, err) -> Platform.runLater(() -> {
                // A failed capture or a null snapshot both produce the same fallback line.
                String reply = err == null && snapshot != null
                        ? shortContextLine(snapshot)
                        : "Current context unavailable.";
                appendMessage("assistant", reply);
                history.add(AiChatMessage.assistant(reply));
            }));
            return true;
        }

        if (normalized.equals("list contexts")
                || normalized.equals("show contexts")
                || normalized.equals("show cluster contexts")
                || normalized.equals("available contexts")) {
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            // A failure to read the current context becomes "", so the list still renders, just
            // without the current-context marker.
            CompletableFuture<String> currentFuture = kubectlService.currentContext().exceptionally(err -> "");
            // Waits for both futures before rendering. With contexts [dev, prod] and current prod,
            // the reply is "Contexts:\n- dev\n- * prod".
            kubectlService.listContexts().whenComplete((contexts, err) -> currentFuture.whenComplete((currentContext, currentErr) -> Platform.runLater(() -> {
                if (err != null) {
                    String reply = "Failed to load contexts.";
                    appendMessage("assistant", reply);
                    history.add(AiChatMessage.assistant(reply));
                    return;
                }
                StringBuilder reply = new StringBuilder("Contexts:");
                for (String context : contexts) {
                    reply.append("\n- ");
                    if (context != null && context.equals(currentContext)) {
                        reply.append("* ");
                    }
                    reply.append(context);
                }
                appendMessage("assistant", reply.toString());
                history.add(AiChatMessage.assistant(reply.toString()));
            })));
            return true;
        }

        // The target comes from lowercased text, so resolveContextName needs its case-insensitive
        // and substring fallbacks to match names with capitals.
        String targetContext = requestedContextTarget(normalized);
        if (targetContext != null && !targetContext.isBlank()) {
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            disableActions(true);
            kubectlService.listContexts()
                    .thenCompose(contexts -> {
                        String resolvedContext = resolveContextName(targetContext, contexts);
                        if (resolvedContext == null || resolvedContext.isBlank()) {
                            return CompletableFuture.completedFuture("Context not found: " + targetContext);
                        }
                        // Only exit code 0 counts as switched; a non-zero code, a null code or an
                        // exception all produce the failure message.
                        return kubectlService.useContext(resolvedContext)
                                .handle((code, err) -> err == null && code != null && code == 0
                                        ? "Switched context to " + resolvedContext + "."
                                        : "Failed to switch context to " + resolvedContext + ".");
                    })
                    .whenComplete((reply, err) -> Platform.runLater(() -> {
                        disableActions(false);
                        // The header is refreshed after every switch attempt, successful or not,
                        // so it shows the context actually in effect.
                        refreshContext();
                        String uiReply = err != null ? "Failed to switch context." : reply;
                        appendMessage("assistant", uiReply);
                        history.add(AiChatMessage.assistant(uiReply));
                    }));
            return true;
        }

        return false;
    }

    /**
     * Returns false for prompts that already pass as read-only commands and for docker, helm and
     * terminal requests. Otherwise it is a substring check. "why is my pod failing" matches on
     * "pod", and "list images" matches on the "list " prefix; the LLM returns no usable intent for
     * the latter, so it falls back to submitWithoutLlm and becomes LIST_IMAGES.
     */
    private boolean shouldTryLlmKubernetesIntent(String question) {
        String normalized = normalizeActionInput(question);
        if (normalized.isBlank()) {
            return false;
        }
        if (isSafeReadOnlyCommand(sanitizeCommandText(question))) {
            return false;
        }
        if (startsWithAny(normalized, "docker ", "helm ", "open terminal", "run in terminal")) {
            return false;
        }
        return normalized.contains("pod")
                || normalized.contains("deployment")
                || normalized.contains("service")
                || normalized.contains("svc")
                || normalized.contains("namespace")
                || normalized.contains("node")
                || normalized.contains("ingress")
                || normalized.contains("event")
                || normalized.startsWith("logs ")
                || normalized.startsWith("show logs ")
                || normalized.startsWith("describe ")
                || normalized.startsWith("show ")
                || normalized.startsWith("get ")
                || normalized.startsWith("list ")
                || normalized.startsWith("top ");
    }

    /**
     * Asks the provider to classify the prompt as a tool intent. Any failure, a null intent, or an
     * intent toToolRequest cannot map falls back to submitWithoutLlm. No bubble is added here; the
     * chosen path adds it.
     */
    private void resolveKubernetesIntentWithLlm(String question) {
        disableActions(true);
        // Unlike the other capture sites, no exceptionally() is applied here, so a capture failure
        // surfaces as err below and triggers the fallback.
        CompletableFuture<AiContextSnapshot> contextFuture = includeContextCheck.isSelected()
                ? contextService.capture()
                : CompletableFuture.completedFuture(null);
        contextFuture.thenCompose(snapshot -> assistantService.extractKubernetesIntent(currentSettings(), snapshot, question)
                        .exceptionally(err -> null)
                        .thenApply(intent -> new LlmIntentResolution(snapshot, intent)))
                .whenComplete((resolution, err) -> Platform.runLater(() -> {
                    // Re-enabled before either branch, because executeToolRequest and
                    // submitWithoutLlm each disable actions again themselves.
                    disableActions(false);
                    if (err != null || resolution == null) {
                        submitWithoutLlm(question);
                        return;
                    }
                    // The normalized prompt is passed so scope words in it, such as "in ns prod",
                    // can still be applied when building selector commands.
                    AiToolRequest request = toToolRequest(resolution.intent(), normalizeActionInput(question));
                    if (request != null) {
                        executeToolRequest(question, request, null);
                        return;
                    }
                    submitWithoutLlm(question);
                }));
    }

    /**
     * Handles two shapes. The first is "selection change + connector + action", where the left
     * side must change the selection and the right side becomes a tool request. The second is a
     * fixed "clear/reset/unpin selection and ..." prefix followed by an action. The selection
     * change from the left side stays applied even when the right side resolves to nothing and the
     * method goes on to the prefix checks.
     */
    private boolean handleCompoundIntent(String question) {
        String normalized = normalizeActionInput(question);
        if (normalized.isBlank()) {
            return false;
        }

        // For "select second and show logs for it", the split falls at " and ". The left side
        // selects index 1. On the right, POD_LOGS_PATTERN captures "it", which is not an explicit
        // name, so the relative lookup returns a FETCH_POD_LOGS request for the newly selected
        // name.
        int splitIndex = compoundSplitIndex(normalized);
        if (splitIndex > 0) {
            String leftSide = normalized.substring(0, splitIndex).trim();
            // The connector found at the split decides how many characters to skip: six for " then
            // ", five for " and ".
            int separatorLength = normalized.startsWith(" then ", splitIndex) ? " then ".length() : " and ".length();
            String rightSide = normalized.substring(splitIndex + separatorLength).trim();
            // A leftover "then " at the start of the right side is dropped as well.
            if (rightSide.startsWith("then ")) {
                rightSide = rightSide.substring("then ".length()).trim();
            }
            // Returns null when the left side is not a selection command or no list is held, in
            // which case the compound split is skipped.
            String selectionReply = applySelectionMutation(leftSide);
            if (selectionReply != null && !rightSide.isBlank()) {
                AiToolRequest compoundRequest = resolveDirectCommandRequest(rightSide);
                if (compoundRequest != null) {
                    executeToolRequest(question, compoundRequest, selectionReply);
                    return true;
                }
                // Terminal wording on the right side opens the command in a terminal instead of
                // running it here, but only if a relative or focused target resolves.
                boolean wantsTerminalCompound = rightSide.contains("terminal") && (rightSide.contains("open") || rightSide.contains("run"));
                AiToolRequest compoundFocusedRequest = resolveRelativeOrFocusedToolRequest(rightSide);
                if (wantsTerminalCompound && compoundFocusedRequest != null) {
                    openToolRequestInTerminal(question, compoundFocusedRequest, selectionReply);
                    return true;
                }
                if (compoundFocusedRequest != null) {
                    executeToolRequest(question, compoundFocusedRequest, selectionReply);
                    return true;
                }
            }
        }

        String followUp = null;
        String prefixReply = null;

        // These prefixes run even when no list is held; "clear selection and list pods" clears,
        // then runs the list.
        if (normalized.startsWith("clear selection and ")) {
            lastListContext = null;
            refreshSelectionSummary();
            followUp = normalized.substring("clear selection and ".length()).trim();
            prefixReply = "Selection cleared.";
        } else if (normalized.startsWith("reset selection and ")) {
            lastListContext = null;
            refreshSelectionSummary();
            followUp = normalized.substring("reset selection and ".length()).trim();
            prefixReply = "Selection cleared.";
        } else if (normalized.startsWith("unpin selection and ")) {
            if (lastListContext != null) {
                // Unpinning keeps the names and index, so later relative references still resolve,
                // but a new list output can now replace the selection.
                lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), lastListContext.currentIndex(), false);
            }
            refreshSelectionSummary();
            followUp = normalized.substring("unpin selection and ".length()).trim();
            prefixReply = "Selection unpinned.";
        }

        if (followUp == null || followUp.isBlank()) {
            return false;
        }

        // The follow-up text goes through the same resolution as a fresh prompt, and prefixReply
        // is placed above its result.
        AiToolRequest directCommand = resolveDirectCommandRequest(followUp);
        if (directCommand != null) {
            executeToolRequest(question, directCommand, prefixReply);
            return true;
        }

        boolean wantsTerminalCompound = followUp.contains("terminal") && (followUp.contains("open") || followUp.contains("run"));
        AiToolRequest focusedCompoundRequest = resolveRelativeOrFocusedToolRequest(followUp);
        if (wantsTerminalCompound && focusedCompoundRequest != null) {
            openToolRequestInTerminal(question, focusedCompoundRequest, prefixReply);
            return true;
        }
        if (focusedCompoundRequest != null) {
            executeToolRequest(question, focusedCompoundRequest, prefixReply);
            return true;
        }
        return false;
    }

    /**
     * Returns the later of the last " and " and the last " then ", or -1 if neither occurs. In
     * "pin first then describe it", the split falls at index 9. The caller's check for a value
     * above 0 rejects a connector at position 0.
     */
    private int compoundSplitIndex(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return -1;
        }
        return Math.max(normalized.lastIndexOf(" and "), normalized.lastIndexOf(" then "));
    }

    /**
     * Adds the user turn, runs the request, and on success updates the selection state before
     * formatting the reply.
     */
    private void executeToolRequest(String question, AiToolRequest request, String prefixReply) {
        appendMessage("user", question);
        history.add(AiChatMessage.user(question));
        questionArea.clear();
        disableActions(true);
        // recordAssistantAction is a no-op; these calls mark where each attempt starts, fails or
        // succeeds.
        recordAssistantAction("TOOL", request.kind().name(), summarizeInput(question), "PENDING", request.command());

        CompletableFuture<AiContextSnapshot> contextFuture = includeContextCheck.isSelected()
                ? contextService.capture().exceptionally(err -> null)
                : CompletableFuture.completedFuture(null);
        contextFuture
                .thenCompose(snapshot -> toolService.run(request, snapshot))
                .whenComplete((result, err) -> Platform.runLater(() -> {
                    disableActions(false);
                    if (err != null) {
                        recordAssistantAction("TOOL", request.kind().name(), summarizeInput(question), "FAILED", request.command());
                        appendMessage("assistant", "Command failed to run: " + rootMessage(err));
                        return;
                    }
                    // Both memory updates run before formatToolReply, so the status line's
                    // selection and pinned labels reflect the output just received.
                    recordAssistantAction("TOOL", request.kind().name(), summarizeInput(question), "SUCCESS", result.effectiveCommand());
                    rememberListContext(request, result.output());
                    rememberFocusContext(request);
                    // contextFuture completed before thenCompose ran, so getNow returns the same
                    // snapshot without capturing again; a capture that failed yields null.
                    String reply = formatToolReply(request, result, contextFuture.getNow(null));
                    // A compound prefix such as "Selection cleared." is joined above the tool
                    // output with a blank line.
                    if (prefixReply != null && !prefixReply.isBlank()) {
                        reply = prefixReply + "\n\n" + reply;
                    }
                    appendMessage("assistant", reply);
                    history.add(AiChatMessage.assistant(reply));
                }));
    }

    /**
     * Claims the prompt only when it mentions "terminal" together with "open" or "run" and a
     * relative or focused target resolves; otherwise later handlers see it.
     */
    private boolean handleRelativeTerminalIntent(String question) {
        String normalized = normalizeActionInput(question);
        if (normalized.isBlank()) {
            return false;
        }
        boolean wantsTerminal = normalized.contains("terminal") && (normalized.contains("open") || normalized.contains("run"));
        if (!wantsTerminal) {
            return false;
        }
        AiToolRequest request = resolveRelativeOrFocusedToolRequest(normalized);
        if (request == null) {
            return false;
        }
        openToolRequestInTerminal(question, request, null);
        return true;
    }

    /**
     * Builds the final command from the snapshot but does not run it; it opens the command in a
     * terminal dialog and echoes it. The list selection is left untouched, and only the focus is
     * updated.
     */
    private void openToolRequestInTerminal(String question, AiToolRequest request, String prefixReply) {
        appendMessage("user", question);
        history.add(AiChatMessage.user(question));
        questionArea.clear();
        disableActions(true);
        recordAssistantAction("OPEN", request.kind().name(), summarizeInput(question), "PENDING", request.command());

        contextService.capture()
                .exceptionally(err -> null)
                .thenApply(snapshot -> toolService.prepareCommand(request, snapshot))
                .whenComplete((command, err) -> Platform.runLater(() -> {
                    disableActions(false);
                    if (err != null) {
                        recordAssistantAction("OPEN", request.kind().name(), summarizeInput(question), "FAILED", request.command());
                        appendMessage("assistant", "Failed to prepare terminal command: " + rootMessage(err));
                        return;
                    }
                    recordAssistantAction("OPEN", request.kind().name(), summarizeInput(question), "SUCCESS", command);
                    rememberFocusContext(request);
                    TerminalDialog.open("Assistant Command", command);
                    // The fenced bash block is rendered by renderCodeBlock; if it passes
                    // isLikelyCommandText, it becomes a command card.
                    String reply = """
                            Opened in Terminal:
                            ```bash
                            %s
                            ```
                            """.formatted(command).trim();
                    if (prefixReply != null && !prefixReply.isBlank()) {
                        reply = prefixReply + "\n\n" + reply;
                    }
                    appendMessage("assistant", reply);
                    history.add(AiChatMessage.assistant(reply));
                }));
    }

    /**
     * "clear selection" works without a list; every other branch needs a non-empty
     * lastListContext. When the index is out of range, applySelectionMutation returns null and the
     * prompt passes on to later handlers.
     */
    private boolean handleSelectionIntent(String question) {
        String normalized = normalizeActionInput(question);
        if (normalized.isBlank()) {
            return false;
        }

        // Checked before the list guard and before the generic "select " branch, since this phrase
        // starts with "unpin".
        if (normalized.startsWith("unpin and select ")) {
            String reply = applySelectionMutation(normalized);
            if (reply == null) {
                return false;
            }
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            appendMessage("assistant", reply);
            history.add(AiChatMessage.assistant(reply));
            return true;
        }

        if (normalized.equals("clear selection")
                || normalized.equals("reset selection")) {
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            lastListContext = null;
            refreshSelectionSummary();
            String reply = "Selection cleared.";
            appendMessage("assistant", reply);
            history.add(AiChatMessage.assistant(reply));
            return true;
        }

        // Without a list to move through, none of the remaining phrases can apply.
        if (lastListContext == null || lastListContext.names().isEmpty()) {
            return false;
        }

        if (normalized.equals("select next")
                || normalized.equals("select previous")
                || normalized.equals("pin next")
                || normalized.equals("pin previous")
                || normalized.equals("pin the next one")
                || normalized.equals("pin the previous one")
                || normalized.equals("select the next one")
                || normalized.equals("select the previous one")) {
            String reply = applySelectionMutation(normalized);
            if (reply == null) {
                return false;
            }
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            appendMessage("assistant", reply);
            history.add(AiChatMessage.assistant(reply));
            return true;
        }

        // Catches ordinals and numbers, for example "pin 2", which pins index 1.
        if (normalized.startsWith("select ")
                || normalized.startsWith("pin ")) {
            String reply = applySelectionMutation(normalized);
            if (reply == null) {
                return false;
            }
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            appendMessage("assistant", reply);
            history.add(AiChatMessage.assistant(reply));
            return true;
        }

        // The index and names stay; only the pinned flag is cleared.
        if (normalized.equals("unpin selection") || normalized.equals("unpin current one")) {
            lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), lastListContext.currentIndex(), false);
            refreshSelectionSummary();
            appendMessage("user", question);
            history.add(AiChatMessage.user(question));
            questionArea.clear();
            String reply = "Selection unpinned.";
            appendMessage("assistant", reply);
            history.add(AiChatMessage.assistant(reply));
            return true;
        }

        return false;
    }

    /**
     * Applies a selection phrase to lastListContext and returns the reply text, or null when the
     * phrase is unrecognised or the index falls outside the list. It is shared by
     * handleSelectionIntent and the left side of compound prompts.
     */
    private String applySelectionMutation(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return null;
        }
        if (normalized.equals("clear selection")
                || normalized.equals("reset selection")) {
            lastListContext = null;
            refreshSelectionSummary();
            return "Selection cleared.";
        }
        if (lastListContext == null || lastListContext.names().isEmpty()) {
            return null;
        }
        if (normalized.equals("unpin selection") || normalized.equals("unpin current one")) {
            lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), lastListContext.currentIndex(), false);
            refreshSelectionSummary();
            return "Selection unpinned.";
        }
        if (normalized.startsWith("unpin and select ")) {
            // Dropping "unpin and " leaves "select ...", which resolveRelativeIndex then reads.
            int index = resolveRelativeIndex(normalized.substring("unpin and ".length()));
            if (index >= 0 && index < lastListContext.names().size()) {
                lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), index, false);
                refreshSelectionSummary();
                return "Selection unpinned. " + selectionReply(false, index);
            }
            return null;
        }
        if (normalized.startsWith("select ") || normalized.startsWith("pin ")) {
            // With three names and the current index 2, "select next" resolves to min(3, 2) = 2,
            // so the selection stays on the last name.
            int index = resolveRelativeIndex(normalized);
            if (index >= 0 && index < lastListContext.names().size()) {
                // A pinned list is not replaced by later list outputs; see rememberListContext.
                boolean pinned = normalized.startsWith("pin ");
                lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), index, pinned);
                refreshSelectionSummary();
                return selectionReply(pinned, index);
            }
            return null;
        }
        return null;
    }

    /**
     * For names [a, b, c], index 1 and pinned, this returns "Pinned b (2 / 3)."; the position
     * shown is 1-based.
     */
    private String selectionReply(boolean pinned, int index) {
        return (pinned ? "Pinned" : "Selected") + " " + lastListContext.names().get(index) + " (" + (index + 1) + " / " + lastListContext.names().size() + ").";
    }

    /**
     * Stopping first guarantees a single animated row. Every 420 ms the dot count cycles through
     * 0, 1, 2 and 3.
     */
    private void startTypingIndicator() {
        stopTypingIndicator();
        typingMessageBody = new Label("Assistant is thinking");
        typingMessageBody.setWrapText(true);
        typingMessageBody.getStyleClass().addAll("ai-assistant-message-body", "ai-assistant-typing");
        typingMessageRow = addMessageRow("assistant", "Assistant", typingMessageBody);
        typingTick = 0;
        typingTimeline = new Timeline(new KeyFrame(Duration.millis(420), e -> {
            typingTick = (typingTick + 1) % 4;
            typingMessageBody.setText("Assistant is thinking" + ".".repeat(typingTick));
        }));
        typingTimeline.setCycleCount(Timeline.INDEFINITE);
        typingTimeline.play();
    }

    /**
     * Safe to call when no indicator is running; both parts are null-checked, so it is idempotent.
     */
    private void stopTypingIndicator() {
        if (typingTimeline != null) {
            typingTimeline.stop();
            typingTimeline = null;
        }
        if (typingMessageRow != null) {
            messagesBox.getChildren().remove(typingMessageRow);
            typingMessageRow = null;
            typingMessageBody = null;
        }
    }

    /**
     * The role "assistant" is labelled Assistant; any other role is labelled You.
     */
    private void appendMessage(String role, String body) {
        Node content = renderMessageBody(role, body);
        addMessageRow(role, "assistant".equals(role) ? "Assistant" : "You", content);
    }

    /**
     * The bubble's style class is built from the role, so a role other than "user" or "assistant"
     * gets a class name no stylesheet rule here targets.
     */
    private HBox addMessageRow(String role, String author, Node content) {
        VBox bubble = new VBox(8);
        bubble.getStyleClass().addAll("ai-assistant-message", "ai-assistant-message-" + role);
        bubble.setMaxWidth(720);

        Label meta = new Label(author + " \u00b7 " + TIME_FMT.format(LocalTime.now()));
        meta.getStyleClass().add("ai-assistant-message-meta");

        bubble.getChildren().addAll(meta, content);

        HBox row = new HBox(bubble);
        // User rows are right-aligned; all other roles are left-aligned.
        row.setAlignment("user".equals(role) ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        row.getStyleClass().addAll("ai-assistant-message-row", "ai-assistant-message-row-" + role);
        messagesBox.getChildren().add(row);
        // Deferred to a later FX event, so the scroll pane's content already includes the new row
        // when vvalue is set to 1.0, the bottom.
        Platform.runLater(() -> conversationScroll.setVvalue(1.0));
        return row;
    }

    /**
     * User text is shown verbatim. Assistant text is parsed line by line as a small markdown
     * subset, and plain lines accumulate into paragraphs until a blank or structural line flushes
     * them.
     */
    private Node renderMessageBody(String role, String body) {
        if (!"assistant".equals(role)) {
            Label plain = new Label(body == null ? "" : body);
            plain.setWrapText(true);
            plain.getStyleClass().add("ai-assistant-message-body");
            return plain;
        }

        VBox root = new VBox(10);
        root.getStyleClass().add("ai-assistant-markdown");

        // CRLF is normalized first. The -1 limit keeps trailing empty strings, so trailing blank
        // lines still reach flushParagraph.
        String[] lines = (body == null ? "" : body.replace("\r\n", "\n")).split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        StringBuilder code = null;

        for (String line : lines) {
            String source = line == null ? "" : line;
            String trimmed = source.trim();

            // The fence line itself, including any language tag such as "bash", is dropped; each
            // fence toggles between paragraph mode and code mode.
            if (trimmed.startsWith("```")) {
                flushParagraph(root, paragraph);
                if (code == null) {
                    code = new StringBuilder();
                } else {
                    root.getChildren().add(renderCodeBlock(code.toString()));
                    code = null;
                }
                continue;
            }

            // Inside a fence, lines keep their original indentation and skip every markdown rule
            // below.
            if (code != null) {
                if (!code.isEmpty()) {
                    code.append('\n');
                }
                code.append(source);
                continue;
            }

            if (trimmed.isBlank()) {
                flushParagraph(root, paragraph);
                continue;
            }

            if (trimmed.equals("---") || trimmed.equals("***")) {
                flushParagraph(root, paragraph);
                Region separator = new Region();
                separator.getStyleClass().add("ai-assistant-separator");
                root.getChildren().add(separator);
                continue;
            }

            if (trimmed.startsWith("### ")) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderHeading(trimmed.substring(4), "ai-assistant-heading-3"));
                continue;
            }
            if (trimmed.startsWith("## ")) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderHeading(trimmed.substring(3), "ai-assistant-heading-2"));
                continue;
            }
            if (trimmed.startsWith("# ")) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderHeading(trimmed.substring(2), "ai-assistant-heading-1"));
                continue;
            }
            // Matches the "Status: " line that formatToolReply writes, turning it into chips.
            if (trimmed.startsWith("Status: ")) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderStatusRow(trimmed.substring("Status: ".length())));
                continue;
            }
            if (trimmed.startsWith("> ")) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderQuote(trimmed.substring(2)));
                continue;
            }
            if (isBulletLine(trimmed)) {
                flushParagraph(root, paragraph);
                root.getChildren().add(renderBullet(trimmed.substring(2).trim()));
                continue;
            }
            // For "2. check events", dot is at index 1, so the number is "2" and the text is
            // "check events".
            if (isNumberedLine(trimmed)) {
                flushParagraph(root, paragraph);
                int dot = trimmed.indexOf('.');
                root.getChildren().add(renderNumbered(trimmed.substring(0, dot), trimmed.substring(dot + 1).trim()));
                continue;
            }

            // Consecutive plain lines join with newlines into one paragraph node.
            if (!paragraph.isEmpty()) {
                paragraph.append('\n');
            }
            paragraph.append(source);
        }

        flushParagraph(root, paragraph);
        // An unclosed fence at the end of the text is still rendered as a code block.
        if (code != null) {
            root.getChildren().add(renderCodeBlock(code.toString()));
        }
        return root;
    }

    /**
     * Appends a paragraph node and empties the buffer; an empty buffer adds nothing.
     */
    private void flushParagraph(VBox root, StringBuilder paragraph) {
        if (paragraph.isEmpty()) {
            return;
        }
        root.getChildren().add(renderParagraph(paragraph.toString()));
        paragraph.setLength(0);
    }

    /**
     * Level 3 also gets the actions-group-title class; any other style class falls through to
     * level 1 styling.
     */
    private Node renderHeading(String text, String styleClass) {
        TextFlow flow = inlineTextFlow(text, styleClass);
        StackPane head = new StackPane(flow);
        head.getStyleClass().add("ai-assistant-heading-block");
        if ("ai-assistant-heading-2".equals(styleClass)) {
            head.getStyleClass().add("ai-assistant-heading-block-l2");
        } else if ("ai-assistant-heading-3".equals(styleClass)) {
            head.getStyleClass().addAll("ai-assistant-heading-block-l3", "ai-assistant-actions-group-title");
        } else {
            head.getStyleClass().add("ai-assistant-heading-block-l1");
        }
        return head;
    }

    /**
     * A paragraph whose lines all look like commands becomes a command card labelled "Suggested
     * command".
     */
    private Node renderParagraph(String text) {
        if (isLikelyCommandText(text)) {
            return renderCommandCard(text, false);
        }
        return inlineTextFlow(text, "ai-assistant-paragraph");
    }

    private Node renderQuote(String text) {
        TextFlow flow = inlineTextFlow(text, "ai-assistant-quote-text");
        StackPane wrap = new StackPane(flow);
        wrap.getStyleClass().add("ai-assistant-quote");
        return wrap;
    }

    /**
     * Splits on the same "|" that buildToolStatusLine uses to join. "State: OK | Rows: 3" gives
     * two chips, and the first gets the ok class. Chips mentioning not found, empty or no output
     * get the warn class.
     */
    private Node renderStatusRow(String text) {
        FlowPane row = new FlowPane();
        row.setHgap(8);
        row.setVgap(8);
        row.getStyleClass().add("ai-assistant-status-row");
        String[] parts = (text == null ? "" : text).split("\\|");
        for (String part : parts) {
            String value = part == null ? "" : part.trim();
            if (value.isBlank()) {
                continue;
            }
            Label chip = new Label(value);
            chip.getStyleClass().add("ai-assistant-status-chip");
            if (value.toLowerCase(Locale.ROOT).startsWith("state: ok")) {
                chip.getStyleClass().add("ai-assistant-status-chip-ok");
            } else if (value.toLowerCase(Locale.ROOT).contains("not found")
                    || value.toLowerCase(Locale.ROOT).contains("empty")
                    || value.toLowerCase(Locale.ROOT).contains("no output")) {
                chip.getStyleClass().add("ai-assistant-status-chip-warn");
            }
            row.getChildren().add(chip);
        }
        return row;
    }

    /**
     * A bullet such as "- kubectl get pods" becomes an embedded card labelled "Command" instead of
     * a text row.
     */
    private Node renderBullet(String text) {
        if (isLikelyCommandText(text)) {
            return renderCommandCard(text, true);
        }
        Label dot = new Label("\u2022");
        dot.getStyleClass().add("ai-assistant-bullet-dot");
        TextFlow flow = inlineTextFlow(text, "ai-assistant-bullet-text");
        HBox row = new HBox(10, dot, flow);
        HBox.setHgrow(flow, Priority.ALWAYS);
        row.getStyleClass().add("ai-assistant-bullet-row");
        return row;
    }

    private Node renderNumbered(String index, String text) {
        if (isLikelyCommandText(text)) {
            return renderCommandCard(text, true);
        }
        Label number = new Label(index + ".");
        number.getStyleClass().add("ai-assistant-bullet-index");
        TextFlow flow = inlineTextFlow(text, "ai-assistant-bullet-text");
        HBox row = new HBox(10, number, flow);
        HBox.setHgrow(flow, Priority.ALWAYS);
        row.getStyleClass().add("ai-assistant-bullet-row");
        return row;
    }

    /**
     * The tabular output inside formatToolReply's text fences normally fails isLikelyCommandText,
     * because header rows do not start with a command prefix, so it stays a plain code block.
     */
    private Node renderCodeBlock(String code) {
        if (isLikelyCommandText(code)) {
            return renderCommandCard(code, false);
        }
        Label text = new Label(code == null ? "" : code);
        text.setWrapText(true);
        text.getStyleClass().add("ai-assistant-code-text");

        StackPane block = new StackPane(text);
        block.getStyleClass().add("ai-assistant-code-block");
        return block;
    }

    /**
     * Shows the sanitized text. "Run here" is added only when the text passes
     * isSafeReadOnlyCommand; otherwise "Open in Terminal" takes the primary style. Copy puts the
     * sanitized text on the clipboard.
     */
    private Node renderCommandCard(String commandText, boolean embedded) {
        String command = sanitizeCommandText(commandText);
        boolean safeCommand = isSafeReadOnlyCommand(command);

        Label label = new Label(embedded ? "Command" : "Suggested command");
        label.getStyleClass().add("ai-assistant-command-label");

        Label command_text = new Label(command);
        command_text.setWrapText(true);
        command_text.getStyleClass().add("ai-assistant-command-text");

        HBox actions = new HBox(8);
        if (safeCommand) {
            Button runBtn = new Button("Run here");
            runBtn.getStyleClass().addAll("ai-assistant-command-btn", "ai-assistant-command-btn-primary");
            // runSuggestedCommand repeats the check before running, so the button handler does not
            // depend on this card-time check alone.
            runBtn.setOnAction(event -> runSuggestedCommand(command));
            actions.getChildren().add(runBtn);
        }

        Button openBtn = new Button("Open in Terminal");
        openBtn.getStyleClass().addAll("ai-assistant-command-btn",
                safeCommand ? "ai-assistant-command-btn-secondary" : "ai-assistant-command-btn-primary");
        openBtn.setOnAction(event -> TerminalDialog.open("Assistant Command", command));

        Button copyBtn = new Button("Copy");
        copyBtn.getStyleClass().addAll("ai-assistant-command-btn", "ai-assistant-command-btn-secondary");
        copyBtn.setOnAction(event -> copyCommand(command));

        actions.getChildren().addAll(openBtn, copyBtn);
        actions.getStyleClass().add("ai-assistant-command-actions");

        VBox card = new VBox(8, label, command_text, actions);
        card.getStyleClass().add("ai-assistant-command-card");
        return card;
    }

    /**
     * A single pass with three toggles: "**" switches bold, a backtick switches code, and a lone
     * "*" switches italic outside code. Each toggle first flushes the pending text with the
     * current flags. "run `kubectl get pods` **now**" yields "run ", code "kubectl get pods", " ",
     * then bold "now". Unbalanced markers leave their style on to the end.
     */
    private TextFlow inlineTextFlow(String text, String baseStyle) {
        TextFlow flow = new TextFlow();
        flow.setMaxWidth(Double.MAX_VALUE);
        flow.getStyleClass().add("ai-assistant-message-body");

        String source = text == null ? "" : text;
        StringBuilder plain = new StringBuilder();
        boolean bold = false;
        boolean italic = false;
        boolean code = false;

        for (int i = 0; i < source.length(); i++) {
            if (source.startsWith("**", i)) {
                flushInlineText(flow, plain, baseStyle, bold, italic, code);
                bold = !bold;
                // Skips the second asterisk of the pair; the loop's own increment skips the first.
                i++;
                continue;
            }
            if (source.charAt(i) == '`') {
                flushInlineText(flow, plain, baseStyle, bold, italic, code);
                code = !code;
                continue;
            }
            if (source.charAt(i) == '*' && !code) {
                flushInlineText(flow, plain, baseStyle, bold, italic, code);
                italic = !italic;
                continue;
            }
            plain.append(source.charAt(i));
        }

        flushInlineText(flow, plain, baseStyle, bold, italic, code);
        return flow;
    }

    /**
     * Emits one Text node carrying the base style plus a class for each active flag, then resets
     * the buffer; an empty buffer adds nothing.
     */
    private void flushInlineText(TextFlow flow, StringBuilder plain, String baseStyle, boolean bold, boolean italic, boolean code) {
        if (plain.isEmpty()) {
            return;
        }
        Text fragment = new Text(plain.toString());
        fragment.getStyleClass().add("ai-assistant-inline-text");
        if (baseStyle != null && !baseStyle.isBlank()) {
            fragment.getStyleClass().add(baseStyle);
        }
        if (bold) {
            fragment.getStyleClass().add("ai-assistant-inline-bold");
        }
        if (italic) {
            fragment.getStyleClass().add("ai-assistant-inline-italic");
        }
        if (code) {
            fragment.getStyleClass().add("ai-assistant-inline-code");
        }
        flow.getChildren().add(fragment);
        plain.setLength(0);
    }

    /**
     * A "* " line counts as a bullet here, before inlineTextFlow can treat the asterisk as italic.
     */
    private boolean isBulletLine(String line) {
        return line.startsWith("- ") || line.startsWith("* ");
    }

    /**
     * Digits must fill everything before the first dot, and a space must follow it. "12. x"
     * passes, "1.2 x" fails because '2' follows the dot, and ".5 x" fails because the dot is at
     * index 0.
     */
    private boolean isNumberedLine(String line) {
        int dot = line.indexOf('.');
        if (dot <= 0) {
            return false;
        }
        for (int i = 0; i < dot; i++) {
            if (!Character.isDigit(line.charAt(i))) {
                return false;
            }
        }
        return dot + 1 < line.length() && line.charAt(dot + 1) == ' ';
    }

    /**
     * Matches error keywords, or anything longer than four lines, so a pasted stack trace or log
     * excerpt turns on troubleshooting mode even without keywords.
     */
    private boolean looksLikeDiagnosticInput(String question) {
        String value = question == null ? "" : question.trim();
        if (value.isBlank()) {
            return false;
        }
        String lower = value.toLowerCase();
        return lower.contains("exception")
                || lower.contains("error:")
                || lower.contains("failed")
                || lower.contains("traceback")
                || lower.contains("crashloop")
                || lower.contains("imagepullbackoff")
                || lower.contains("back-off")
                || lower.contains("stderr")
                || value.lines().count() > 4;
    }

    /**
     * Substring stems cover word families: "diagnos" catches diagnose and diagnosis, and "analyz"
     * catches analyze and analyzing.
     */
    private boolean isPremiumAnalysisIntent(String question) {
        String lower = question == null ? "" : question.trim().toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return false;
        }
        return lower.contains("debug")
                || lower.contains("diagnos")
                || lower.contains("troubleshoot")
                || lower.contains("analyz")
                || lower.contains("investigate")
                || lower.contains("root cause")
                || lower.contains("explain logs");
    }

    /**
     * Text longer than 420 characters after sanitizing is never treated as a command, and every
     * remaining line must pass isCommandLine.
     */
    private boolean isLikelyCommandText(String text) {
        String command = sanitizeCommandText(text);
        if (command.isBlank() || command.length() > 420) {
            return false;
        }
        return command.lines().allMatch(this::isCommandLine);
    }

    /**
     * Blank and '#' lines do not disqualify a block. Lines containing " = " or ending in '.' or
     * ':' are rejected, so prose such as "Run this:" or "kubectl get pods." stays a paragraph. A
     * line passes if it starts with a listed tool prefix or contains " && " or " | ".
     */
    private boolean isCommandLine(String line) {
        String value = line == null ? "" : line.trim();
        if (value.isBlank()) {
            return true;
        }
        if (value.startsWith("#")) {
            return true;
        }
        String stripped = stripPromptPrefix(value);
        if (stripped.isBlank()) {
            return false;
        }
        if (stripped.contains(" = ") || stripped.endsWith(".") || stripped.endsWith(":")) {
            return false;
        }
        return stripped.startsWith("./")
                || stripped.startsWith("kubectl ")
                || stripped.startsWith("docker ")
                || stripped.startsWith("helm ")
                || stripped.startsWith("k3d ")
                || stripped.startsWith("ollama ")
                || stripped.startsWith("curl ")
                || stripped.startsWith("git ")
                || stripped.startsWith("make ")
                || stripped.startsWith("mvn ")
                || stripped.startsWith("java ")
                || stripped.startsWith("npm ")
                || stripped.startsWith("pnpm ")
                || stripped.startsWith("yarn ")
                || stripped.startsWith("systemctl ")
                || stripped.startsWith("journalctl ")
                || stripped.startsWith("cat ")
                || stripped.startsWith("grep ")
                || stripped.startsWith("ls ")
                || stripped.startsWith("cd ")
                || stripped.startsWith("export ")
                || stripped.startsWith("echo ")
                || stripped.startsWith("bash ")
                || stripped.startsWith("sh ")
                || stripped.startsWith("sudo ")
                || stripped.contains(" && ")
                || stripped.contains(" | ");
    }

    /**
     * Trims each line, removes one "$ " or "> " prompt prefix, drops blank lines and rejoins with
     * newlines. "  $ kubectl get pods\n\n" becomes "kubectl get pods"; null becomes "".
     */
    private String sanitizeCommandText(String commandText) {
        if (commandText == null) {
            return "";
        }
        return commandText.lines()
                .map(String::trim)
                .map(this::stripPromptPrefix)
                .filter(line -> !line.isBlank())
                .reduce((left, right) -> left + "\n" + right)
                .orElse("");
    }

    /**
     * Only one leading prefix is removed; "$ $ ls" keeps its second "$ ".
     */
    private String stripPromptPrefix(String line) {
        if (line.startsWith("$ ")) {
            return line.substring(2).trim();
        }
        if (line.startsWith("> ")) {
            return line.substring(2).trim();
        }
        return line;
    }

    /**
     * Three gates in order: a marker list, a character scan, and a per-line prefix allow-list.
     * Markers are space-padded, so "kubectl delete pod x" fails on " delete ", and "kubectl get
     * pods | grep web" fails at '|'. A verb at the very start of a line, such as "rm x", is
     * rejected by the prefix list instead.
     */
    private boolean isSafeReadOnlyCommand(String command) {
        String value = sanitizeCommandText(command).toLowerCase();
        if (value.isBlank()) {
            return false;
        }
        String[] unsafeMarkers = {
                " delete ", " apply ", " create ", " patch ", " replace ", " edit ", " scale ",
                " rollout restart", " exec ", " cp ", " port-forward", " logs -f", " attach ",
                " rm ", " rmi ", " prune ", " stop ", " start ", " restart ", " kill ", " install ",
                " upgrade ", " uninstall "
        };
        for (String marker : unsafeMarkers) {
            if (value.contains(marker)) {
                return false;
            }
        }
        if (containsShellControlCharacters(value)) {
            return false;
        }
        return value.lines().allMatch(this::isReadOnlyCommandLine);
    }

    /**
     * '\n' is not in the set, because multi-line text is allowed and checked line by line
     * afterwards.
     */
    private boolean containsShellControlCharacters(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ';' || c == '&' || c == '|' || c == '`' || c == '$'
                    || c == '(' || c == ')' || c == '<' || c == '>' || c == '\r') {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolution order: the text as a read-only command; the text after "run"/"execute"; a
     * relative or focused reference; the describe and logs patterns; the prefix tables; then list
     * intents. Returns null when nothing matches. "run kubectl get pods" fails the first step
     * because its line starts with "run", then passes the second as RAW_COMMAND.
     */
    private AiToolRequest resolveDirectCommandRequest(String question) {
        String rawCommand = sanitizeCommandText(question);
        if (isSafeReadOnlyCommand(rawCommand)) {
            // RAW_COMMAND requests carry no target and set the last flag to false, unlike the
            // resolved tool requests below.
            return new AiToolRequest(AiToolKind.RAW_COMMAND, null, rawCommand, false);
        }

        String stripped = stripExecutionPrefix(rawCommand);
        if (!stripped.equals(rawCommand) && isSafeReadOnlyCommand(stripped)) {
            return new AiToolRequest(AiToolKind.RAW_COMMAND, null, stripped, false);
        }

        String text = normalizeActionInput(question);
        if (text.isBlank()) {
            return null;
        }

        // A concrete name such as "describe pod web-1" skips the relative lookup, so it is not
        // redirected to the selected list entry.
        AiToolRequest relativeToolRequest = namesExplicitTarget(text) ? null : resolveRelativeOrFocusedToolRequest(text);
        if (relativeToolRequest != null) {
            return relativeToolRequest;
        }

        Matcher describeMatcher = DESCRIBE_RESOURCE_PATTERN.matcher(text);
        if (describeMatcher.find()) {
            String kind = describeMatcher.group(1);
            // "svc" is rewritten so both the command and the ingress check see "service".
            String normalizedKind = "svc".equals(kind) ? "service" : kind;
            String resource = describeMatcher.group(2);
            String command = "kubectl describe " + normalizedKind + " " + resource;
            AiToolKind toolKind = "ingress".equalsIgnoreCase(normalizedKind)
                    ? AiToolKind.DESCRIBE_INGRESS
                    : AiToolKind.DESCRIBE_RESOURCE;
            // appendExplicitScope adds -n from phrases like "in ns prod" or, for get/top commands,
            // -A for "all namespaces".
            return new AiToolRequest(toolKind, resource, appendExplicitScope(command, text), true);
        }

        Matcher logsMatcher = POD_LOGS_PATTERN.matcher(text);
        if (logsMatcher.find()) {
            String pod = logsMatcher.group(1);
            String command = "kubectl logs --tail=200 " + pod;
            return new AiToolRequest(AiToolKind.FETCH_POD_LOGS, pod, appendExplicitScope(command, text), true);
        }

        if (startsWithAny(text, "events for pod ", "show events for pod ", "pod events ", "get events for pod ")) {
            // For "show events for pod api-1", trailingTarget first strips "show ", then "events
            // for pod ", leaving "api-1".
            String pod = trailingTarget(text);
            if (!pod.isBlank()) {
                String command = "kubectl get events --sort-by=.metadata.creationTimestamp --field-selector involvedObject.name=" + shellQuote(pod);
                return new AiToolRequest(AiToolKind.FETCH_POD_EVENTS, pod, appendExplicitScope(command, text), true);
            }
        }

        // Docker targets get no namespace scope; appendExplicitScope would leave non-kubectl
        // commands unchanged anyway.
        if (startsWithAny(text, "describe container ", "inspect container ", "show container ", "container details ")) {
            String container = trailingTarget(text);
            if (!container.isBlank()) {
                String command = "docker inspect " + shellQuote(container);
                return new AiToolRequest(AiToolKind.DESCRIBE_CONTAINER, container, command, true);
            }
        }

        if (startsWithAny(text, "describe image ", "inspect image ", "show image ")) {
            String image = trailingTarget(text);
            if (!image.isBlank()) {
                String command = "docker image inspect " + shellQuote(image);
                return new AiToolRequest(AiToolKind.DESCRIBE_IMAGE, image, command, true);
            }
        }

        if (startsWithAny(text, "describe network ", "inspect network ", "show network ")) {
            String network = trailingTarget(text);
            if (!network.isBlank()) {
                String command = "docker network inspect " + shellQuote(network);
                return new AiToolRequest(AiToolKind.DESCRIBE_NETWORK, network, command, true);
            }
        }

        if (startsWithAny(text, "describe volume ", "inspect volume ", "show volume ")) {
            String volume = trailingTarget(text);
            if (!volume.isBlank()) {
                String command = "docker volume inspect " + shellQuote(volume);
                return new AiToolRequest(AiToolKind.DESCRIBE_VOLUME, volume, command, true);
            }
        }

        if (startsWithAny(text, "container logs ", "logs for container ", "show container logs ", "get container logs ")) {
            String container = trailingTarget(text);
            if (!container.isBlank()) {
                String command = "docker logs --tail 200 " + shellQuote(container);
                return new AiToolRequest(AiToolKind.FETCH_CONTAINER_LOGS, container, command, true);
            }
        }

        if (startsWithAny(text, "build logs ", "logs for build ", "show build logs ")) {
            String build = trailingTarget(text);
            if (!build.isBlank()) {
                String command = "docker buildx history logs " + shellQuote(build);
                return new AiToolRequest(AiToolKind.FETCH_BUILD_LOGS, build, command, true);
            }
        }

        if (startsWithAny(text, "show pods for deployment ", "deployment pods ", "pods for deployment ")) {
            String deployment = trailingTarget(text);
            if (!deployment.isBlank()) {
                // The normalized prompt is passed so an "in namespace" phrase can scope both the
                // selector lookup and the pod query.
                String command = buildSelectorPodsCommand("deployment", deployment, ".spec.selector.matchLabels", text);
                return new AiToolRequest(AiToolKind.LIST_DEPLOYMENT_PODS, deployment, command, true);
            }
        }

        if (startsWithAny(text, "show related pods for service ", "show pods for service ", "service pods ", "pods for service ")) {
            String service = trailingTarget(text);
            if (!service.isBlank()) {
                String command = buildSelectorPodsCommand("service", service, ".spec.selector", text);
                return new AiToolRequest(AiToolKind.LIST_SERVICE_PODS, service, command, true);
            }
        }

        if (startsWithAny(text, "show endpoints for service ", "service endpoints ", "endpoints for service ")) {
            String service = trailingTarget(text);
            if (!service.isBlank()) {
                String command = "kubectl get endpoints " + shellQuote(service) + " -o wide";
                return new AiToolRequest(AiToolKind.LIST_SERVICE_ENDPOINTS, service, appendExplicitScope(command, text), true);
            }
        }

        if (startsWithAny(text, "describe helm release ", "show helm release ", "helm release ", "helm status ")) {
            String release = trailingTarget(text);
            if (!release.isBlank()) {
                String command = "helm status " + shellQuote(release);
                return new AiToolRequest(AiToolKind.DESCRIBE_HELM_RELEASE, release, command, true);
            }
        }

        if (startsWithAny(text, "helm values ", "show helm values ", "values for helm release ", "values for release ")) {
            String release = trailingTarget(text);
            if (!release.isBlank()) {
                String command = "helm get values " + shellQuote(release);
                return new AiToolRequest(AiToolKind.HELM_RELEASE_VALUES, release, command, true);
            }
        }

        if (startsWithAny(text, "helm history ", "show helm history ", "history for helm release ", "history for release ")) {
            String release = trailingTarget(text);
            if (!release.isBlank()) {
                String command = "helm history " + shellQuote(release);
                return new AiToolRequest(AiToolKind.HELM_RELEASE_HISTORY, release, command, true);
            }
        }

        if (isResourceListIntent(text, "pod", "pods")) {
            // "all namespaces" adds -A directly; appendExplicitScope then sees -A and leaves the
            // command unchanged.
            String command = text.contains("all namespaces") ? "kubectl get pods -A" : "kubectl get pods";
            return new AiToolRequest(AiToolKind.LIST_PODS, null, appendExplicitScope(command, text), true);
        }

        if (isResourceListIntent(text, "deployment", "deployments")) {
            return new AiToolRequest(AiToolKind.LIST_DEPLOYMENTS, null, appendExplicitScope("kubectl get deployments", text), true);
        }
        if (isResourceListIntent(text, "service", "services", "svc")) {
            return new AiToolRequest(AiToolKind.LIST_SERVICES, null, appendExplicitScope("kubectl get svc", text), true);
        }
        if (isResourceListIntent(text, "namespace", "namespaces")) {
            // Namespaces and nodes are cluster-wide, so no scope is appended.
            return new AiToolRequest(AiToolKind.LIST_NAMESPACES, null, "kubectl get namespaces", true);
        }
        if (isResourceListIntent(text, "node", "nodes")) {
            return new AiToolRequest(AiToolKind.LIST_NODES, null, "kubectl get nodes", true);
        }
        if (startsWithAny(text, "list events", "show events", "get events", "recent events", "events")) {
            return new AiToolRequest(AiToolKind.LIST_EVENTS, null, appendExplicitScope("kubectl get events --sort-by=.metadata.creationTimestamp", text), true);
        }

        // Must precede the "top pod " check: "top pods in ns dev" matches here, while "top pod
        // web" does not start with "top pods" and reaches the single-pod branch.
        if (startsWithAny(text, "top pods", "show pod usage", "pod usage")) {
            return new AiToolRequest(AiToolKind.TOP_PODS, null, appendExplicitScope("kubectl top pods", text), true);
        }
        if (startsWithAny(text, "top pod ", "show usage for pod ", "pod usage for ")) {
            String pod = trailingTarget(text);
            if (!pod.isBlank()) {
                return new AiToolRequest(AiToolKind.TOP_SINGLE_POD, pod, appendExplicitScope("kubectl top pod " + shellQuote(pod), text), true);
            }
        }
        if (startsWithAny(text, "top namespace ", "namespace usage ", "show usage for namespace ")) {
            String namespace = trailingTarget(text);
            if (!namespace.isBlank()) {
                // The namespace is applied with -n directly rather than through
                // appendExplicitScope.
                return new AiToolRequest(AiToolKind.TOP_NAMESPACE_PODS, namespace, "kubectl top pods -n " + shellQuote(namespace), true);
            }
        }
        if (startsWithAny(text, "top nodes", "show node usage", "node usage")) {
            return new AiToolRequest(AiToolKind.TOP_NODES, null, "kubectl top nodes", true);
        }
        if (startsWithAny(text, "list helm releases", "show helm releases", "helm releases", "list releases")) {
            return new AiToolRequest(AiToolKind.LIST_HELM_RELEASES, null, "helm list -A", true);
        }
        if (startsWithAny(text, "list containers", "show containers", "docker containers")) {
            return new AiToolRequest(AiToolKind.LIST_CONTAINERS, null, "docker ps", true);
        }
        if (startsWithAny(text, "list networks", "show networks", "docker networks")) {
            return new AiToolRequest(AiToolKind.LIST_NETWORKS, null, "docker network ls", true);
        }
        if (startsWithAny(text, "list volumes", "show volumes", "docker volumes")) {
            return new AiToolRequest(AiToolKind.LIST_VOLUMES, null, "docker volume ls", true);
        }
        if (startsWithAny(text, "list builds", "show builds", "docker builds")) {
            return new AiToolRequest(AiToolKind.LIST_BUILDS, null, "docker buildx history ls", true);
        }
        if (startsWithAny(text, "list images", "show images", "docker images")) {
            return new AiToolRequest(AiToolKind.LIST_IMAGES, null, "docker images", false);
        }
        if (startsWithAny(text, "list clusters", "show clusters", "k3d clusters")) {
            return new AiToolRequest(AiToolKind.LIST_CLUSTERS, null, "k3d cluster list", true);
        }
        // No match: the caller falls back to sending the text to the provider as a question.
        return null;
    }

    /**
     * Only the first pattern that matches is examined, using its last group: group 2 for describe,
     * group 1 for logs. "describe pod the first one" yields "the", a filler word, so it returns
     * false; "describe pod web-1" returns true.
     */
    private boolean namesExplicitTarget(String text) {
        for (Pattern pattern : List.of(DESCRIBE_RESOURCE_PATTERN, POD_LOGS_PATTERN)) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return !matcher.group(matcher.groupCount()).matches(
                        "the|that|this|it|one|of|from|selected|current|first|second|third|1st|2nd|3rd|1|2|3|next|previous|prev");
            }
        }
        return false;
    }

    /**
     * Maps the provider's intent name to a request. Targets are shell-quoted, and an intent
     * missing a required target yields null, which sends the caller to submitWithoutLlm.
     */
    private AiToolRequest toToolRequest(AiLlmToolIntent intent, String input) {
        if (intent == null || intent.isNone()) {
            return null;
        }
        String resolvedIntent = intent.intent() == null ? "" : intent.intent().trim().toUpperCase(Locale.ROOT);
        String resource = intent.resource() == null ? "" : intent.resource().trim().toLowerCase(Locale.ROOT);
        String target = intent.target() == null ? "" : intent.target().trim();
        // Selector commands take their scope from text, so the LLM's namespace is folded into the
        // prompt. With namespace prod, "pods for web" becomes "pods for web in namespace prod",
        // and the command gets -n prod.
        String intentInput = appendIntentScopeHint(input, intent);
        boolean analyzeAfter = intent.analyzeAfter();
        return switch (resolvedIntent) {
            // List intents pass true so an all-namespaces intent becomes -A; single-object intents
            // pass false and get at most -n.
            case "LIST_PODS" -> new AiToolRequest(AiToolKind.LIST_PODS, null, applyIntentScope("kubectl get pods", intent, true), analyzeAfter);
            case "LIST_DEPLOYMENTS" -> new AiToolRequest(AiToolKind.LIST_DEPLOYMENTS, null, applyIntentScope("kubectl get deployments", intent, true), analyzeAfter);
            case "LIST_SERVICES" -> new AiToolRequest(AiToolKind.LIST_SERVICES, null, applyIntentScope("kubectl get svc", intent, true), analyzeAfter);
            case "LIST_NAMESPACES" -> new AiToolRequest(AiToolKind.LIST_NAMESPACES, null, "kubectl get namespaces", analyzeAfter);
            case "LIST_NODES" -> new AiToolRequest(AiToolKind.LIST_NODES, null, "kubectl get nodes", analyzeAfter);
            case "LIST_EVENTS" -> new AiToolRequest(AiToolKind.LIST_EVENTS, null, applyIntentScope("kubectl get events --sort-by=.metadata.creationTimestamp", intent, true), analyzeAfter);
            case "TOP_PODS" -> new AiToolRequest(AiToolKind.TOP_PODS, null, applyIntentScope("kubectl top pods", intent, true), analyzeAfter);
            case "TOP_SINGLE_POD" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.TOP_SINGLE_POD, target, applyIntentScope("kubectl top pod " + shellQuote(target), intent, false), analyzeAfter);
            case "TOP_NAMESPACE_PODS" -> {
                // The namespace comes from the intent's namespace field, falling back to its
                // target; if both are blank the request is null.
                String namespace = firstNonBlank(intent.namespace(), target);
                yield namespace == null || namespace.isBlank() ? null : new AiToolRequest(AiToolKind.TOP_NAMESPACE_PODS, namespace, "kubectl top pods -n " + shellQuote(namespace), analyzeAfter);
            }
            case "DESCRIBE_INGRESS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.DESCRIBE_INGRESS, target, applyIntentScope("kubectl describe ingress " + shellQuote(target), intent, false), analyzeAfter);
            case "DESCRIBE_RESOURCE" -> {
                // Only the listed kinds are accepted; any other resource value, including blank,
                // yields null.
                String resolvedResource = switch (resource) {
                    case "pod", "deployment", "service", "ingress", "node", "namespace" -> resource;
                    case "svc" -> "service";
                    default -> "";
                };
                if (resolvedResource.isBlank() || target.isBlank()) {
                    yield null;
                }
                AiToolKind kind = "ingress".equals(resolvedResource) ? AiToolKind.DESCRIBE_INGRESS : AiToolKind.DESCRIBE_RESOURCE;
                // Nodes and namespaces are cluster-wide, so no namespace flag is added to their
                // describe commands.
                boolean scopeable = !"node".equals(resolvedResource) && !"namespace".equals(resolvedResource);
                yield new AiToolRequest(kind, target, applyIntentScope("kubectl describe " + resolvedResource + " " + shellQuote(target), intent, scopeable), analyzeAfter);
            }
            case "FETCH_POD_LOGS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.FETCH_POD_LOGS, target, applyIntentScope("kubectl logs --tail=200 " + shellQuote(target), intent, false), analyzeAfter);
            case "FETCH_POD_EVENTS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.FETCH_POD_EVENTS, target, applyIntentScope("kubectl get events --sort-by=.metadata.creationTimestamp --field-selector involvedObject.name=" + shellQuote(target), intent, false), analyzeAfter);
            case "LIST_DEPLOYMENT_PODS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.LIST_DEPLOYMENT_PODS, target, buildSelectorPodsCommand("deployment", target, ".spec.selector.matchLabels", intentInput), analyzeAfter);
            case "LIST_SERVICE_PODS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.LIST_SERVICE_PODS, target, buildSelectorPodsCommand("service", target, ".spec.selector", intentInput), analyzeAfter);
            case "LIST_SERVICE_ENDPOINTS" -> target.isBlank() ? null : new AiToolRequest(AiToolKind.LIST_SERVICE_ENDPOINTS, target, applyIntentScope("kubectl get endpoints " + shellQuote(target) + " -o wide", intent, false), analyzeAfter);
            default -> null;
        };
    }

    /**
     * Leaves non-kubectl commands, and commands already carrying -n, --namespace, -A or
     * --all-namespaces, unchanged. An all-namespaces intent wins over a named namespace when
     * allowed; "kubectl get pods" with allNamespaces becomes "kubectl get pods -A".
     */
    private String applyIntentScope(String command, AiLlmToolIntent intent, boolean allowAllNamespaces) {
        if (command == null || command.isBlank() || !command.startsWith("kubectl ")) {
            return command;
        }
        if (command.contains(" -n ") || command.contains(" --namespace ") || command.contains(" -A") || command.contains(" --all-namespaces")) {
            return command;
        }
        if (intent == null) {
            return command;
        }
        if (allowAllNamespaces && intent.allNamespaces()) {
            return command + " -A";
        }
        if (intent.namespace() != null && !intent.namespace().isBlank()) {
            return command + " -n " + shellQuote(intent.namespace().trim());
        }
        return command;
    }

    /**
     * All-namespaces takes priority and returns at once. Otherwise "in namespace X" is appended
     * only if the text does not already name a namespace through NAMESPACE_PATTERN.
     */
    private String appendIntentScopeHint(String input, AiLlmToolIntent intent) {
        StringBuilder scoped = new StringBuilder(input == null ? "" : input.trim());
        if (intent == null) {
            return scoped.toString();
        }
        if (intent.allNamespaces() && !scoped.toString().contains("all namespaces")) {
            if (!scoped.isEmpty()) {
                scoped.append(' ');
            }
            scoped.append("all namespaces");
            return scoped.toString();
        }
        if (intent.namespace() != null && !intent.namespace().isBlank() && !NAMESPACE_PATTERN.matcher(scoped).find()) {
            if (!scoped.isEmpty()) {
                scoped.append(' ');
            }
            scoped.append("in namespace ").append(intent.namespace().trim());
        }
        return scoped.toString();
    }

    /**
     * Order matters: lowercasing, punctuation and whitespace first, then one politeness prefix,
     * then one "run"/"execute", then one "then"/"and then". "Can you run list pods, please?"
     * becomes "list pods please"; each replaceFirst removes a single occurrence.
     */
    private String normalizeActionInput(String question) {
        String value = question == null ? "" : question.trim().toLowerCase(Locale.ROOT);
        value = value.replace('?', ' ');
        value = value.replace(',', ' ');
        value = value.replaceAll("\\s+", " ").trim();
        value = value.replaceFirst("^(?:can you|could you|would you|please|help me|show me|tell me|i need you to)\\s+", "");
        value = value.replaceFirst("^(?:run|execute)\\s+", "");
        value = value.replaceFirst("^(?:and then|then)\\s+", "");
        return value;
    }

    /**
     * Case-insensitive, and unlike normalizeActionInput it keeps the rest of the text as typed.
     */
    private String stripExecutionPrefix(String question) {
        if (question == null || question.isBlank()) {
            return "";
        }
        return question.replaceFirst("^(?i)(?:run|execute)\\s+", "").trim();
    }

    /**
     * Bare forms, "<name> status", "<name> in ..." and "<name> all ..." match directly. Otherwise
     * the text must start with list/show/get/check/view and contain a name anywhere: "pods in ns
     * dev" matches directly, and "check pod health" matches through the verb and "pod".
     */
    private boolean isResourceListIntent(String normalized, String... names) {
        if (normalized == null || normalized.isBlank()) {
            return false;
        }
        for (String name : names) {
            if (normalized.equals(name)
                    || normalized.equals(name + " status")
                    || normalized.startsWith(name + " in ")
                    || normalized.startsWith(name + " all ")) {
                return true;
            }
        }
        if (!startsWithAny(normalized, "list ", "show ", "get ", "check ", "view ")) {
            return false;
        }
        for (String name : names) {
            if (normalized.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain prefix test; null input matches nothing.
     */
    private boolean startsWithAny(String normalized, String... prefixes) {
        if (normalized == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves an ordinal, next/previous or "that one" against the held list, moves the current
     * index there (keeping the pinned flag), and picks a tool by the list's kind. With pods [a, b,
     * c], "logs for the second" gives "kubectl logs --tail=200 b".
     */
    private AiToolRequest resolveRelativeToolRequest(String question) {
        if (question == null || question.isBlank() || lastListContext == null || lastListContext.names().isEmpty()) {
            return null;
        }
        int index = resolveRelativeIndex(question);
        if (index < 0 || index >= lastListContext.names().size()) {
            return null;
        }
        String target = lastListContext.names().get(index);
        // Refers to the resolved name and updates the selection label even when the chosen kind
        // has no tool mapping and null is returned.
        lastListContext = new LastListContext(lastListContext.kind(), lastListContext.names(), index, lastListContext.pinned());
        refreshSelectionSummary();

        return switch (lastListContext.kind()) {
            case LIST_PODS, LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS ->
                    resolveRelativePodTool(question, target);
            case LIST_DEPLOYMENTS -> resolveRelativeDeploymentTool(question, target);
            case LIST_SERVICES, LIST_SERVICE_ENDPOINTS -> resolveRelativeServiceTool(question, target);
            case LIST_CONTAINERS -> resolveRelativeContainerTool(question, target);
            // Images, networks, volumes and builds map to one fixed command each, whatever the
            // wording.
            case LIST_IMAGES -> new AiToolRequest(AiToolKind.DESCRIBE_IMAGE, target, "docker image inspect " + shellQuote(target), true);
            case LIST_NETWORKS -> new AiToolRequest(AiToolKind.DESCRIBE_NETWORK, target, "docker network inspect " + shellQuote(target), true);
            case LIST_VOLUMES -> new AiToolRequest(AiToolKind.DESCRIBE_VOLUME, target, "docker volume inspect " + shellQuote(target), true);
            case LIST_BUILDS -> new AiToolRequest(AiToolKind.FETCH_BUILD_LOGS, target, "docker buildx history logs " + shellQuote(target), true);
            case LIST_HELM_RELEASES -> resolveRelativeHelmTool(question, target);
            default -> null;
        };
    }

    /**
     * List-relative resolution wins; focus is consulted only when no list index resolves.
     */
    private AiToolRequest resolveRelativeOrFocusedToolRequest(String question) {
        AiToolRequest relative = resolveRelativeToolRequest(question);
        if (relative != null) {
            return relative;
        }
        return resolveFocusedToolRequest(question);
    }

    /**
     * Requires an explicit "it"/"this one"-style mention. The last command text is checked before
     * the kind, because DESCRIBE_RESOURCE covers pods, services and deployments alike. After
     * "kubectl describe pod web-1", "show logs for it" becomes a logs request for web-1.
     */
    private AiToolRequest resolveFocusedToolRequest(String question) {
        if (question == null || question.isBlank() || lastFocusContext == null || !mentionsCurrentSelection(question)) {
            return null;
        }
        String target = lastFocusContext.target();
        if (lastFocusContext.command() != null && lastFocusContext.command().contains("kubectl describe pod ")) {
            return resolveRelativePodTool(question, target);
        }
        if (lastFocusContext.command() != null && lastFocusContext.command().contains("kubectl describe service ")) {
            return resolveRelativeServiceTool(question, target);
        }
        if (lastFocusContext.command() != null && lastFocusContext.command().contains("kubectl describe deployment ")) {
            return resolveRelativeDeploymentTool(question, target);
        }
        if (lastFocusContext.command() != null && lastFocusContext.command().contains("kubectl get endpoints ")) {
            return resolveRelativeServiceTool(question, target);
        }
        return switch (lastFocusContext.kind()) {
            case LIST_DEPLOYMENT_PODS -> resolveRelativePodTool(question, target);
            case LIST_SERVICE_PODS, LIST_SERVICE_ENDPOINTS -> resolveRelativeServiceTool(question, target);
            case LIST_DEPLOYMENTS -> resolveRelativeDeploymentTool(question, target);
            case FETCH_POD_LOGS, FETCH_POD_EVENTS, TOP_SINGLE_POD -> resolveRelativePodTool(question, target);
            case DESCRIBE_CONTAINER, FETCH_CONTAINER_LOGS -> resolveRelativeContainerTool(question, target);
            case DESCRIBE_IMAGE -> new AiToolRequest(AiToolKind.DESCRIBE_IMAGE, target, "docker image inspect " + shellQuote(target), true);
            case DESCRIBE_NETWORK -> new AiToolRequest(AiToolKind.DESCRIBE_NETWORK, target, "docker network inspect " + shellQuote(target), true);
            case DESCRIBE_VOLUME -> new AiToolRequest(AiToolKind.DESCRIBE_VOLUME, target, "docker volume inspect " + shellQuote(target), true);
            case FETCH_BUILD_LOGS -> new AiToolRequest(AiToolKind.FETCH_BUILD_LOGS, target, "docker buildx history logs " + shellQuote(target), true);
            case DESCRIBE_HELM_RELEASE, HELM_RELEASE_VALUES, HELM_RELEASE_HISTORY -> resolveRelativeHelmTool(question, target);
            // The question's own scope words, if any, scope the ingress describe.
            case DESCRIBE_INGRESS -> new AiToolRequest(AiToolKind.DESCRIBE_INGRESS, target, appendExplicitScope("kubectl describe ingress " + shellQuote(target), question), true);
            default -> null;
        };
    }

    /**
     * Precedence: ordinal words or digits, then "next", then "previous"/"prev", then a
     * current-selection mention; otherwise -1. Next stops at the last index and previous at 0, so
     * with three names and the index at 2, "next" stays at 2.
     */
    private int resolveRelativeIndex(String question) {
        if (question == null || question.isBlank() || lastListContext == null || lastListContext.names().isEmpty()) {
            return -1;
        }
        int ordinal = ordinalIndex(question);
        if (ordinal >= 0) {
            return ordinal;
        }
        if (question.contains("next")) {
            return Math.min(lastListContext.currentIndex() + 1, lastListContext.names().size() - 1);
        }
        if (question.contains("previous") || question.contains("prev")) {
            return Math.max(lastListContext.currentIndex() - 1, 0);
        }
        if (mentionsCurrentSelection(question)) {
            return lastListContext.currentIndex();
        }
        return -1;
    }

    /**
     * Besides the listed phrases, any standalone word "it" counts, matched with word boundaries so
     * words such as "edit" do not.
     */
    private boolean mentionsCurrentSelection(String question) {
        if (question == null || question.isBlank()) {
            return false;
        }
        return question.contains("that one")
                || question.contains("this one")
                || question.contains("selected one")
                || question.contains("current one")
                || question.contains("selected pod")
                || question.contains("current pod")
                || question.contains("selected deployment")
                || question.contains("current deployment")
                || question.contains("selected service")
                || question.contains("current service")
                || question.contains("selected container")
                || question.contains("current container")
                || question.contains("selected image")
                || question.contains("current image")
                || question.contains("selected network")
                || question.contains("current network")
                || question.contains("selected volume")
                || question.contains("current volume")
                || question.contains("selected build")
                || question.contains("current build")
                || question.contains("selected release")
                || question.contains("current release")
                || question.matches(".*\\bit\\b.*");
    }

    /**
     * Any mention of "pod" lists the deployment's pods; everything else describes the deployment.
     */
    private AiToolRequest resolveRelativeDeploymentTool(String question, String deployment) {
        if (question.contains("pod")) {
            return new AiToolRequest(AiToolKind.LIST_DEPLOYMENT_PODS, deployment, buildSelectorPodsCommand("deployment", deployment, ".spec.selector.matchLabels", question), true);
        }
        return new AiToolRequest(AiToolKind.DESCRIBE_RESOURCE, deployment, appendExplicitScope("kubectl describe deployment " + shellQuote(deployment), question), true);
    }

    /**
     * Keyword precedence is event, log, top/usage, then describe. "show event logs for it"
     * therefore fetches events, because "event" is checked first.
     */
    private AiToolRequest resolveRelativePodTool(String question, String pod) {
        if (question.contains("event")) {
            return new AiToolRequest(AiToolKind.FETCH_POD_EVENTS, pod, appendExplicitScope("kubectl get events --sort-by=.metadata.creationTimestamp --field-selector involvedObject.name=" + shellQuote(pod), question), true);
        }
        if (question.contains("log")) {
            return new AiToolRequest(AiToolKind.FETCH_POD_LOGS, pod, appendExplicitScope("kubectl logs --tail=200 " + shellQuote(pod), question), true);
        }
        if (question.contains("top") || question.contains("usage")) {
            return new AiToolRequest(AiToolKind.TOP_SINGLE_POD, pod, appendExplicitScope("kubectl top pod " + shellQuote(pod), question), true);
        }
        return new AiToolRequest(AiToolKind.DESCRIBE_RESOURCE, pod, appendExplicitScope("kubectl describe pod " + shellQuote(pod), question), true);
    }

    /**
     * "endpoint" wins over "pod"; anything else describes the service.
     */
    private AiToolRequest resolveRelativeServiceTool(String question, String service) {
        if (question.contains("endpoint")) {
            return new AiToolRequest(AiToolKind.LIST_SERVICE_ENDPOINTS, service, appendExplicitScope("kubectl get endpoints " + shellQuote(service) + " -o wide", question), true);
        }
        if (question.contains("pod")) {
            return new AiToolRequest(AiToolKind.LIST_SERVICE_PODS, service, buildSelectorPodsCommand("service", service, ".spec.selector", question), true);
        }
        return new AiToolRequest(AiToolKind.DESCRIBE_RESOURCE, service, appendExplicitScope("kubectl describe service " + shellQuote(service), question), true);
    }

    /**
     * Containers only distinguish logs from inspect; no namespace scope applies to docker
     * commands.
     */
    private AiToolRequest resolveRelativeContainerTool(String question, String container) {
        if (question.contains("log")) {
            return new AiToolRequest(AiToolKind.FETCH_CONTAINER_LOGS, container, "docker logs --tail 200 " + shellQuote(container), true);
        }
        return new AiToolRequest(AiToolKind.DESCRIBE_CONTAINER, container, "docker inspect " + shellQuote(container), true);
    }

    /**
     * "value" wins over "history", and the default is helm status.
     */
    private AiToolRequest resolveRelativeHelmTool(String question, String release) {
        if (question.contains("value")) {
            return new AiToolRequest(AiToolKind.HELM_RELEASE_VALUES, release, "helm get values " + shellQuote(release), true);
        }
        if (question.contains("history")) {
            return new AiToolRequest(AiToolKind.HELM_RELEASE_HISTORY, release, "helm history " + shellQuote(release), true);
        }
        return new AiToolRequest(AiToolKind.DESCRIBE_HELM_RELEASE, release, "helm status " + shellQuote(release), true);
    }

    /**
     * Words are checked before digits and only the first three positions are recognised. Digits
     * need word boundaries, so "12" does not count as 1.
     */
    private int ordinalIndex(String question) {
        if (question == null || question.isBlank()) {
            return -1;
        }
        if (question.contains("first")) {
            return 0;
        }
        if (question.contains("second")) {
            return 1;
        }
        if (question.contains("third")) {
            return 2;
        }
        if (question.matches(".*\\b1st\\b.*") || question.matches(".*\\b1\\b.*")) {
            return 0;
        }
        if (question.matches(".*\\b2nd\\b.*") || question.matches(".*\\b2\\b.*")) {
            return 1;
        }
        if (question.matches(".*\\b3rd\\b.*") || question.matches(".*\\b3\\b.*")) {
            return 2;
        }
        return -1;
    }

    /**
     * Each anchored replaceFirst removes one known prefix if present, in sequence. "show helm
     * values web" loses "show " and then "helm values ", leaving "web"; "describe container api"
     * loses "describe " and then "container ", leaving "api".
     */
    private String trailingTarget(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return "";
        }
        return normalized
                .replaceFirst("^(?:describe|inspect|show|get)\\s+", "")
                .replaceFirst("^(?:container logs|logs for container|show container logs|get container logs)\\s+", "")
                .replaceFirst("^(?:build logs|logs for build|show build logs)\\s+", "")
                .replaceFirst("^(?:events for pod|show events for pod|pod events|get events for pod)\\s+", "")
                .replaceFirst("^(?:show pods for deployment|deployment pods|pods for deployment|show related pods for service|show pods for service|service pods|pods for service)\\s+", "")
                .replaceFirst("^(?:show endpoints for service|service endpoints|endpoints for service)\\s+", "")
                .replaceFirst("^(?:show helm values|helm values|values for helm release|values for release|show helm history|helm history|history for helm release|history for release)\\s+", "")
                .replaceFirst("^(?:top pod|show usage for pod|pod usage for|top namespace|namespace usage|show usage for namespace)\\s+", "")
                .replaceFirst("^(?:container details|container|image|network|volume|helm release|helm status)\\s+", "")
                .trim();
    }

    // Lists pods matching the selector of the given resource; the selector is read via jsonpath in a sub-shell.
    private String buildSelectorPodsCommand(String kind, String name, String selectorPath, String prompt) {
        // The namespace argument is computed once and placed on both the inner selector lookup and
        // the outer pod query, so both address the same namespace.
        String namespaceArg = explicitNamespaceArg(prompt);
        // The jsonpath emits key="value", followed by a comma, for each selector entry, and sed
        // removes the final comma. The result is handed to -l.
        String selector = "kubectl get " + kind + " " + shellQuote(name) + namespaceArg
                + " -o jsonpath='{range $k,$v := " + selectorPath + "}{$k}={\"\\\"\"}{$v}{\"\\\"\"}{\",\"}{end}' | sed 's/,$//'";
        String command = "kubectl get pods -l \"$(" + selector + ")\"" + namespaceArg;
        // With an explicit "-n ns" already present, appendExplicitScope leaves the command alone;
        // without one, an "all namespaces" prompt still adds -A.
        return appendExplicitScope(command, prompt);
    }

    /**
     * Returns " -n <ns>" when the prompt names a namespace, otherwise a space followed by
     * NAMESPACE_ARG_PLACEHOLDER.
     */
    private String explicitNamespaceArg(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return "";
        }
        Matcher namespaceMatcher = NAMESPACE_PATTERN.matcher(prompt);
        if (namespaceMatcher.find()) {
            return " -n " + shellQuote(namespaceMatcher.group(1));
        }
        return " " + NAMESPACE_ARG_PLACEHOLDER;
    }

    /**
     * Only kubectl commands are touched. -A is added only to get/top commands when the prompt says
     * "all namespaces"; otherwise -n comes from NAMESPACE_PATTERN. "kubectl get svc" with
     * "services in ns dev" becomes "kubectl get svc -n dev".
     */
    private String appendExplicitScope(String command, String prompt) {
        if (command == null || command.isBlank() || prompt == null || prompt.isBlank()) {
            return command;
        }
        if (!command.startsWith("kubectl ")) {
            return command;
        }
        boolean hasScope = command.contains(" -n ")
                || command.contains(" --namespace ")
                || command.contains(" -A")
                || command.contains(" --all-namespaces");
        if (!hasScope && (command.startsWith("kubectl get ") || command.startsWith("kubectl top "))
                && prompt.contains("all namespaces")) {
            return command + " -A";
        }
        if (hasScope) {
            return command;
        }
        Matcher namespaceMatcher = NAMESPACE_PATTERN.matcher(prompt);
        if (namespaceMatcher.find()) {
            return command + " -n " + shellQuote(namespaceMatcher.group(1));
        }
        return command;
    }

    /**
     * Produces "Title", then "Status: ...", the summary, and a fenced text block, which
     * renderMessageBody turns back into a heading-less paragraph, chips, text and code. The switch
     * has no default, so a new AiToolKind constant must be added here, in toolMetric and in
     * summarizeToolOutput before the code compiles.
     */
    private String formatToolReply(AiToolRequest request, AiToolResult result, AiContextSnapshot context) {
        String output = result.output() == null ? "" : result.output().trim();
        ToolResultState state = classifyToolResult(output);
        String title = switch (request.kind()) {
            case LIST_PODS -> "Pods";
            case LIST_DEPLOYMENT_PODS -> "Deployment pods";
            case LIST_SERVICE_PODS -> "Service pods";
            case LIST_DEPLOYMENTS -> "Deployments";
            case LIST_SERVICES -> "Services";
            case LIST_SERVICE_ENDPOINTS -> "Service endpoints";
            case LIST_CONTAINERS -> "Containers";
            case LIST_IMAGES -> "Images";
            case LIST_NETWORKS -> "Networks";
            case LIST_VOLUMES -> "Volumes";
            case LIST_BUILDS -> "Builds";
            case LIST_HELM_RELEASES -> "Helm releases";
            case FETCH_POD_LOGS -> "Pod logs";
            case FETCH_POD_EVENTS -> "Pod events";
            case TOP_SINGLE_POD -> "Pod usage";
            case DESCRIBE_CONTAINER -> "Container details";
            case FETCH_CONTAINER_LOGS -> "Container logs";
            case DESCRIBE_IMAGE -> "Image details";
            case DESCRIBE_NETWORK -> "Network details";
            case DESCRIBE_VOLUME -> "Volume details";
            case FETCH_BUILD_LOGS -> "Build logs";
            case DESCRIBE_HELM_RELEASE -> "Helm release";
            case HELM_RELEASE_VALUES -> "Helm values";
            case HELM_RELEASE_HISTORY -> "Helm history";
            case DESCRIBE_INGRESS -> "Ingress details";
            case DESCRIBE_RESOURCE -> "Resource details";
            case LIST_NAMESPACES -> "Namespaces";
            case LIST_NODES -> "Nodes";
            case LIST_EVENTS -> "Recent events";
            case TOP_PODS -> "Pod usage";
            case TOP_NODES -> "Node usage";
            case LIST_CLUSTERS -> "Clusters";
            case TOP_NAMESPACE_PODS -> "Namespace pod usage";
            case RAW_COMMAND -> "Command result";
        };
        String summary = summarizeToolOutput(request, output);
        String rendered = renderToolOutput(request, output);
        String status = buildToolStatusLine(request, state, output, context);

        StringBuilder reply = new StringBuilder(title);
        if (!status.isBlank()) {
            reply.append("\nStatus: ").append(status);
        }
        if (!summary.isBlank()) {
            reply.append("\n").append(summary);
        }
        // renderToolOutput returns "(no output)" for blank output; that marker is not repeated,
        // since the summary already says so.
        if (!rendered.isBlank() && !"(no output)".equals(rendered)) {
            reply.append("\n\n```text\n").append(rendered).append("\n```");
        }
        return reply.toString().trim();
    }

    /**
     * Joins parts with " | " in a fixed order: state, metric (if above 0), context, namespace,
     * selection, pinned, target. For example: "State: OK | Rows: 3 | Context: dev | Namespace:
     * prod".
     */
    private String buildToolStatusLine(AiToolRequest request, ToolResultState state, String output, AiContextSnapshot context) {
        List<String> parts = new ArrayList<>();
        String stateLabel = switch (state) {
            case OK -> "OK";
            case EMPTY -> "Empty";
            case NOT_FOUND -> "Not found";
            case NO_OUTPUT -> "No output";
        };
        parts.add("State: " + stateLabel);

        ToolMetric metric = toolMetric(request, output);
        if (metric.count() > 0) {
            parts.add(metric.label() + ": " + metric.count());
        }

        appendContextStatus(parts, context);

        String selectionLabel = currentSelectionLabel(request);
        if (!selectionLabel.isBlank()) {
            parts.add(selectionLabel);
        }
        if (isPinnedSelection(request)) {
            parts.add("Pinned");
        }

        if (request.target() != null && !request.target().isBlank()) {
            parts.add("Target: " + request.target());
        }
        return String.join(" | ", parts);
    }

    /**
     * A namespace of "ALL", in any case, is omitted; a null snapshot adds nothing.
     */
    private void appendContextStatus(List<String> parts, AiContextSnapshot context) {
        if (context == null) {
            return;
        }
        if (context.context() != null && !context.context().isBlank()) {
            parts.add("Context: " + context.context());
        }
        if (context.namespace() != null && !context.namespace().isBlank() && !"ALL".equalsIgnoreCase(context.namespace())) {
            parts.add("Namespace: " + context.namespace());
        }
    }

    /**
     * Shows a position only when the request's target is the currently selected list name. List
     * requests have no target, so they never show one.
     */
    private String currentSelectionLabel(AiToolRequest request) {
        if (request == null || request.target() == null || request.target().isBlank() || lastListContext == null) {
            return "";
        }
        if (lastListContext.currentIndex() < 0 || lastListContext.currentIndex() >= lastListContext.names().size()) {
            return "";
        }
        String current = lastListContext.names().get(lastListContext.currentIndex());
        if (!request.target().equals(current)) {
            return "";
        }
        return "Selection: " + (lastListContext.currentIndex() + 1) + " / " + lastListContext.names().size();
    }

    private boolean isPinnedSelection(AiToolRequest request) {
        if (request == null || request.target() == null || request.target().isBlank() || lastListContext == null || !lastListContext.pinned()) {
            return false;
        }
        if (lastListContext.currentIndex() < 0 || lastListContext.currentIndex() >= lastListContext.names().size()) {
            return false;
        }
        return request.target().equals(lastListContext.names().get(lastListContext.currentIndex()));
    }

    /**
     * Rows counts non-blank lines minus the header; Lines counts non-blank lines; Keys counts
     * unindented lines containing ':'. Empty or not-found output yields count 0, which the status
     * line omits.
     */
    private ToolMetric toolMetric(AiToolRequest request, String output) {
        if (request == null || output == null || output.isBlank() || looksLikeEmptyList(output) || looksLikeNotFound(output)) {
            return new ToolMetric("", 0);
        }
        return switch (request.kind()) {
            case LIST_PODS, LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS, LIST_DEPLOYMENTS, LIST_SERVICES,
                    LIST_SERVICE_ENDPOINTS, LIST_CONTAINERS, LIST_IMAGES, LIST_NETWORKS, LIST_VOLUMES,
                    LIST_BUILDS, LIST_HELM_RELEASES, TOP_SINGLE_POD, HELM_RELEASE_HISTORY,
                    LIST_NAMESPACES, LIST_NODES, LIST_EVENTS, TOP_PODS, TOP_NODES, LIST_CLUSTERS, TOP_NAMESPACE_PODS ->
                    new ToolMetric("Rows", resultRowCount(output));
            case FETCH_POD_LOGS, FETCH_CONTAINER_LOGS, FETCH_BUILD_LOGS ->
                    new ToolMetric("Lines", meaningfulLineCount(output));
            case FETCH_POD_EVENTS, DESCRIBE_CONTAINER, DESCRIBE_IMAGE, DESCRIBE_NETWORK, DESCRIBE_VOLUME,
                    DESCRIBE_HELM_RELEASE, DESCRIBE_INGRESS, DESCRIBE_RESOURCE, RAW_COMMAND ->
                    new ToolMetric("Lines", meaningfulLineCount(output));
            case HELM_RELEASE_VALUES -> new ToolMetric("Keys", topLevelKeyCount(output));
        };
    }

    /**
     * Checked in the order no output, not found, empty list, OK, so output matching both the
     * not-found and empty-list tests is classed as NOT_FOUND.
     */
    private ToolResultState classifyToolResult(String output) {
        if (output == null || output.isBlank() || "(no output)".equals(output)) {
            return ToolResultState.NO_OUTPUT;
        }
        if (looksLikeNotFound(output)) {
            return ToolResultState.NOT_FOUND;
        }
        if (looksLikeEmptyList(output)) {
            return ToolResultState.EMPTY;
        }
        return ToolResultState.OK;
    }

    /**
     * Tables summarize their first four data rows, or five for helm history. Logs, events, raw
     * output and resource describes get no summary, since the full text follows. Other describes
     * show their first non-blank line.
     */
    private String summarizeToolOutput(AiToolRequest request, String output) {
        if (output == null || output.isBlank() || "(no output)".equals(output)) {
            return "No output returned.";
        }
        if (looksLikeNotFound(output)) {
            if (request.target() != null && !request.target().isBlank()) {
                return "Not found: " + request.target();
            }
            return "Requested item was not found.";
        }
        if (looksLikeEmptyList(output)) {
            return switch (request.kind()) {
                case LIST_PODS -> "No pods found.";
                case LIST_DEPLOYMENT_PODS -> "No pods found for that deployment.";
                case LIST_SERVICE_PODS -> "No related pods found for that service.";
                case LIST_DEPLOYMENTS -> "No deployments found.";
                case LIST_SERVICES -> "No services found.";
                case LIST_SERVICE_ENDPOINTS -> "No endpoints found for that service.";
                case LIST_CONTAINERS -> "No running containers found.";
                case LIST_IMAGES -> "No images found.";
                case LIST_NETWORKS -> "No networks found.";
                case LIST_VOLUMES -> "No volumes found.";
                case LIST_BUILDS -> "No builds found.";
                case LIST_HELM_RELEASES -> "No Helm releases found.";
                case FETCH_POD_EVENTS -> "No events found for that pod.";
                case LIST_NAMESPACES -> "No namespaces found.";
                case LIST_NODES -> "No nodes found.";
                case LIST_EVENTS -> "No recent events found.";
                case LIST_CLUSTERS -> "No clusters found.";
                default -> "No matching results found.";
            };
        }
        return switch (request.kind()) {
            case LIST_PODS, LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS, LIST_DEPLOYMENTS, LIST_SERVICES,
                    LIST_SERVICE_ENDPOINTS, LIST_CONTAINERS, LIST_IMAGES, LIST_NETWORKS, LIST_VOLUMES, LIST_BUILDS, LIST_HELM_RELEASES, TOP_SINGLE_POD,
                    LIST_NAMESPACES, LIST_NODES, LIST_EVENTS, TOP_PODS, TOP_NODES, LIST_CLUSTERS, TOP_NAMESPACE_PODS ->
                    summarizeTabularOutput(output, 4);
            case FETCH_POD_LOGS, FETCH_POD_EVENTS, FETCH_CONTAINER_LOGS, FETCH_BUILD_LOGS, DESCRIBE_RESOURCE, RAW_COMMAND -> "";
            case DESCRIBE_CONTAINER, DESCRIBE_IMAGE, DESCRIBE_NETWORK, DESCRIBE_VOLUME, DESCRIBE_HELM_RELEASE, HELM_RELEASE_VALUES, DESCRIBE_INGRESS -> firstNonEmptyLine(output);
            case HELM_RELEASE_HISTORY -> summarizeTabularOutput(output, 5);
        };
    }

    /**
     * Tabular kinds are cut to 12 lines; all other output is shown in full.
     */
    private String renderToolOutput(AiToolRequest request, String output) {
        if (output == null || output.isBlank()) {
            return "(no output)";
        }
        if (looksLikeEmptyList(output) || looksLikeNotFound(output)) {
            return output;
        }
        return switch (request.kind()) {
            case LIST_PODS, LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS, LIST_DEPLOYMENTS, LIST_SERVICES,
                    LIST_SERVICE_ENDPOINTS, LIST_CONTAINERS, LIST_IMAGES, LIST_NETWORKS, LIST_VOLUMES, LIST_BUILDS, LIST_HELM_RELEASES,
                    TOP_SINGLE_POD, LIST_NAMESPACES, LIST_NODES, LIST_EVENTS, TOP_PODS, TOP_NODES,
                    LIST_CLUSTERS, TOP_NAMESPACE_PODS -> compactTabularOutput(output, 12);
            default -> output;
        };
    }

    /**
     * Matches by substring anywhere in the output, so a single line containing any of these
     * phrases classifies the whole result as not found.
     */
    private boolean looksLikeNotFound(String output) {
        String value = output == null ? "" : output.toLowerCase(Locale.ROOT);
        return value.contains("notfound")
                || value.contains("not found")
                || value.contains("no such")
                || value.contains("error from server (notfound)");
    }

    /**
     * Blank output counts as empty. Apart from the substring test, the other markers must be the
     * entire trimmed output.
     */
    private boolean looksLikeEmptyList(String output) {
        String value = output == null ? "" : output.trim();
        if (value.isBlank()) {
            return true;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("no resources found")
                || lower.equals("no objects found")
                || lower.equals("[]")
                || lower.equals("null");
    }

    /**
     * Skips the header row and lists up to maxRows data rows, then an ellipsis if more remain. Six
     * non-blank lines with maxRows 4 give "5 results" and four rows, then "- …". A single line is
     * returned as is.
     */
    private String summarizeTabularOutput(String output, int maxRows) {
        if (output == null || output.isBlank()) {
            return "";
        }
        String[] lines = output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .toArray(String[]::new);
        if (lines.length == 0) {
            return "";
        }
        if (lines.length == 1) {
            return lines[0];
        }
        int rowCount = Math.max(0, lines.length - 1);
        StringBuilder summary = new StringBuilder();
        summary.append(rowCount).append(rowCount == 1 ? " result" : " results");
        int shown = Math.min(rowCount, maxRows);
        for (int index = 1; index <= shown; index++) {
            summary.append("\n- ").append(lines[index]);
        }
        if (rowCount > shown) {
            summary.append("\n- \u2026");
        }
        return summary.toString();
    }

    /**
     * Counts raw lines, blanks included. Twenty lines with maxLines 12 keep the first 11, then
     * "...", making 12 lines in total.
     */
    private String compactTabularOutput(String output, int maxLines) {
        if (output == null || output.isBlank()) {
            return "(no output)";
        }
        String[] lines = output.lines().toArray(String[]::new);
        if (lines.length <= maxLines) {
            return output;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < maxLines - 1; index++) {
            if (index > 0) {
                builder.append('\n');
            }
            builder.append(lines[index]);
        }
        builder.append("\n...");
        return builder.toString();
    }

    /**
     * The header row is not counted; one non-blank line, a header alone, gives 0.
     */
    private int resultRowCount(String output) {
        if (output == null || output.isBlank() || looksLikeEmptyList(output) || looksLikeNotFound(output)) {
            return 0;
        }
        String[] lines = output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .toArray(String[]::new);
        if (lines.length <= 1) {
            return 0;
        }
        return Math.max(0, lines.length - 1);
    }

    /**
     * Only list kinds are remembered, and a pinned list is never replaced. The first column of up
     * to 10 data rows becomes the new names, with index 0 and unpinned.
     */
    private void rememberListContext(AiToolRequest request, String output) {
        if (request == null || output == null || output.isBlank() || looksLikeEmptyList(output) || looksLikeNotFound(output)) {
            return;
        }
        if (!supportsRelativeResolution(request.kind())) {
            return;
        }
        if (lastListContext != null && lastListContext.pinned()) {
            return;
        }
        List<String> names = firstResultNames(output, 10);
        if (names.isEmpty()) {
            return;
        }
        lastListContext = new LastListContext(request.kind(), names, 0, false);
        refreshSelectionSummary();
    }

    /**
     * Records the last targeted resource for "it"-style follow-ups; requests without a target
     * leave the previous focus in place.
     */
    private void rememberFocusContext(AiToolRequest request) {
        if (request == null || request.target() == null || request.target().isBlank()) {
            return;
        }
        if (!supportsFocusResolution(request.kind())) {
            return;
        }
        lastFocusContext = new LastFocusContext(request.kind(), request.target(), request.command());
        refreshSelectionSummary();
    }

    /**
     * A held list takes precedence over a focus, and a focus over none. The name lookup clamps the
     * index, but the displayed position uses the stored index plus one. The pinned class is added
     * at most once and removed otherwise.
     */
    private void refreshSelectionSummary() {
        if (lastListContext != null && !lastListContext.names().isEmpty()) {
            int index = Math.max(0, Math.min(lastListContext.currentIndex(), lastListContext.names().size() - 1));
            String current = lastListContext.names().get(index);
            selectionSummaryLabel.setText((lastListContext.pinned() ? "Pinned: " : "Selection: ") + current
                    + " (" + (lastListContext.currentIndex() + 1) + " / " + lastListContext.names().size() + ")");
            if (lastListContext.pinned()) {
                if (!selectionSummaryLabel.getStyleClass().contains("ai-assistant-selection-line-pinned")) {
                    selectionSummaryLabel.getStyleClass().add("ai-assistant-selection-line-pinned");
                }
            } else {
                selectionSummaryLabel.getStyleClass().remove("ai-assistant-selection-line-pinned");
            }
        } else if (lastFocusContext != null && lastFocusContext.target() != null && !lastFocusContext.target().isBlank()) {
            selectionSummaryLabel.setText("Focus: " + lastFocusContext.target());
            selectionSummaryLabel.getStyleClass().remove("ai-assistant-selection-line-pinned");
        } else {
            selectionSummaryLabel.setText("Selection: none");
            selectionSummaryLabel.getStyleClass().remove("ai-assistant-selection-line-pinned");
        }
    }

    /**
     * Kinds whose output is a table with resource names in the first column; only these populate
     * lastListContext.
     */
    private boolean supportsRelativeResolution(AiToolKind kind) {
        return switch (kind) {
            case LIST_PODS, LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS, LIST_DEPLOYMENTS,
                    LIST_SERVICES, LIST_SERVICE_ENDPOINTS, LIST_CONTAINERS, LIST_IMAGES,
                    LIST_NETWORKS, LIST_VOLUMES, LIST_BUILDS, LIST_HELM_RELEASES -> true;
            default -> false;
        };
    }

    /**
     * Kinds that name a single resource, kept as focus for "it"/"this one" follow-ups.
     */
    private boolean supportsFocusResolution(AiToolKind kind) {
        return switch (kind) {
            case LIST_DEPLOYMENT_PODS, LIST_SERVICE_PODS, LIST_SERVICE_ENDPOINTS, LIST_DEPLOYMENTS,
                    FETCH_POD_LOGS, FETCH_POD_EVENTS, TOP_SINGLE_POD, DESCRIBE_CONTAINER,
                    FETCH_CONTAINER_LOGS, DESCRIBE_IMAGE, DESCRIBE_NETWORK, DESCRIBE_VOLUME,
                    FETCH_BUILD_LOGS, DESCRIBE_HELM_RELEASE, HELM_RELEASE_VALUES, HELM_RELEASE_HISTORY, DESCRIBE_INGRESS,
                    DESCRIBE_RESOURCE -> true;
            default -> false;
        };
    }

    private int meaningfulLineCount(String output) {
        if (output == null || output.isBlank()) {
            return 0;
        }
        return (int) output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .count();
    }

    /**
     * "replicaCount: 2\nimage:\n  tag: v1" counts 2, because the indented "tag" line is skipped.
     */
    private int topLevelKeyCount(String output) {
        if (output == null || output.isBlank()) {
            return 0;
        }
        return (int) output.lines()
                .filter(line -> !line.isBlank())
                .filter(line -> !Character.isWhitespace(line.charAt(0)))
                .filter(line -> line.contains(":"))
                .count();
    }

    /**
     * Returns the first column of the first data row, or "" when the output has no data rows.
     */
    private String firstResultName(String output) {
        List<String> names = firstResultNames(output, 1);
        return names.isEmpty() ? "" : names.get(0);
    }

    /**
     * Row 0 is treated as the header. "NAME READY\nweb-1 1/1\nweb-2 0/1" gives [web-1, web-2];
     * fewer than two non-blank lines give an empty list.
     */
    private List<String> firstResultNames(String output, int limit) {
        if (output == null || output.isBlank()) {
            return List.of();
        }
        String[] lines = output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .toArray(String[]::new);
        if (lines.length < 2) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        int end = Math.min(lines.length - 1, limit);
        for (int index = 1; index <= end; index++) {
            String row = lines[index].trim();
            if (row.isBlank()) {
                continue;
            }
            String[] parts = row.split("\\s+");
            if (parts.length > 0 && !parts[0].isBlank()) {
                names.add(parts[0]);
            }
        }
        return names;
    }

    private String firstNonEmptyLine(String output) {
        if (output == null || output.isBlank()) {
            return "";
        }
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
    }

    /**
     * Returns null, not "", when both are blank; callers check for null before using it.
     */
    private String firstNonBlank(String left, String right) {
        if (left != null && !left.isBlank()) {
            return left;
        }
        if (right != null && !right.isBlank()) {
            return right;
        }
        return null;
    }

    /**
     * Joins whichever of context, namespace and cluster are present; when all are missing, the
     * fallback line is returned.
     */
    private String shortContextLine(AiContextSnapshot snapshot) {
        if (snapshot == null) {
            return "Current context unavailable.";
        }
        List<String> parts = new ArrayList<>();
        if (snapshot.context() != null && !snapshot.context().isBlank()) {
            parts.add("Context: " + snapshot.context());
        }
        if (snapshot.namespace() != null && !snapshot.namespace().isBlank()) {
            parts.add("Namespace: " + snapshot.namespace());
        }
        if (snapshot.cluster() != null && !snapshot.cluster().isBlank()) {
            parts.add("Cluster: " + snapshot.cluster());
        }
        return parts.isEmpty() ? "Current context unavailable." : String.join(" | ", parts);
    }

    /**
     * The text after the first matching prefix is the target; a prefix with nothing after it
     * yields null.
     */
    private String requestedContextTarget(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return null;
        }
        for (String prefix : List.of(
                "switch context to ",
                "use context ",
                "change context to ",
                "switch cluster to ",
                "use cluster ")) {
            if (normalized.startsWith(prefix)) {
                String value = normalized.substring(prefix.length()).trim();
                return value.isBlank() ? null : value;
            }
        }
        return null;
    }

    /**
     * Three passes: exact, case-insensitive, then substring, each returning the first hit in list
     * order. For "prod" with [staging, prod-eu, prod], the exact pass returns "prod", even though
     * prod-eu contains it and comes earlier.
     */
    private String resolveContextName(String requested, List<String> contexts) {
        if (requested == null || requested.isBlank() || contexts == null || contexts.isEmpty()) {
            return null;
        }
        for (String context : contexts) {
            if (requested.equals(context)) {
                return context;
            }
        }
        for (String context : contexts) {
            if (context != null && context.equalsIgnoreCase(requested)) {
                return context;
            }
        }
        for (String context : contexts) {
            if (context != null && context.toLowerCase(Locale.ROOT).contains(requested.toLowerCase(Locale.ROOT))) {
                return context;
            }
        }
        return null;
    }

    // Double-quotes the value, escaping characters the shell would still expand inside double quotes.
    private String shellQuote(String value) {
        // Blank input becomes an explicit empty quoted argument. Values made only of letters,
        // digits and ._:@/=- are returned unchanged.
        if (value == null || value.isBlank()) {
            return "\"\"";
        }
        if (value.matches("^[A-Za-z0-9._:@/=-]+$")) {
            return value;
        }
        // Backslashes are escaped first, so the backslashes added for quotes, '$' and backticks
        // are not doubled. "a$b c" becomes "a\$b c" inside double quotes.
        return "\"" + value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`") + "\"";
    }

    /**
     * Lowercases each line and removes any prompt prefix before the allow-list test; blank and
     * comment lines pass.
     */
    private boolean isReadOnlyCommandLine(String line) {
        String value = stripPromptPrefix(line == null ? "" : line.trim()).toLowerCase();
        if (value.isBlank() || value.startsWith("#")) {
            return true;
        }
        return value.startsWith("kubectl get ")
                || value.startsWith("kubectl describe ")
                || value.startsWith("kubectl logs ")
                || value.startsWith("kubectl top ")
                || value.startsWith("kubectl cluster-info")
                || value.startsWith("kubectl config ")
                || value.startsWith("kubectl explain ")
                || value.startsWith("kubectl api-resources")
                || value.startsWith("kubectl auth can-i ")
                || value.startsWith("docker ps")
                || value.startsWith("docker images")
                || value.startsWith("docker inspect ")
                || value.startsWith("docker logs ")
                || value.startsWith("docker stats --no-stream")
                || value.startsWith("docker info")
                || value.startsWith("helm list")
                || value.startsWith("helm status ")
                || value.startsWith("helm get ")
                || value.startsWith("k3d cluster list")
                || value.startsWith("k3d node list")
                || value.startsWith("ls ")
                || value.equals("ls")
                || value.startsWith("cat ")
                || value.startsWith("grep ")
                || value.startsWith("pwd")
                || value.startsWith("echo ")
                || value.startsWith("journalctl ")
                || value.startsWith("systemctl status ")
                || value.startsWith("curl ");
    }

    /**
     * Re-checks the text before running it. The running note and the output appear as bubbles
     * only, without history entries, and the output is not used to update the list selection.
     */
    private void runSuggestedCommand(String commandText) {
        String command = sanitizeCommandText(commandText);
        if (!isSafeReadOnlyCommand(command)) {
            Toast.show("Only safe read-only commands can run in the assistant");
            return;
        }
        appendMessage("assistant", """
                Running command:
                ```bash
                %s
                ```
                """.formatted(command).trim());

        disableActions(true);
        recordAssistantAction("RUN", "Command", summarizeInput(command), "PENDING", command);
        contextService.capture()
                .exceptionally(err -> null)
                .thenCompose(snapshot -> toolService.runReadOnlyCommand(command, snapshot))
                .whenComplete((result, err) -> Platform.runLater(() -> {
                    disableActions(false);
                    if (err != null) {
                        recordAssistantAction("RUN", "Command", summarizeInput(command), "FAILED", command);
                        appendMessage("assistant", "Command failed to run: " + rootMessage(err));
                        return;
                    }
                    recordAssistantAction("RUN", "Command", summarizeInput(command), "SUCCESS", result.effectiveCommand());
                    appendMessage("assistant", """
                            Command output:
                            ```text
                            %s
                            ```
                            """.formatted(result.output()).trim());
                }));
    }

    /**
     * A new thread means the next saved change creates a new stored entry rather than overwriting
     * the old one. history.clear() fires the listener, but saveThread skips empty history.
     */
    private void clearConversation() {
        stopTypingIndicator();
        currentThread = AiThreadStore.ChatThread.createNew();
        history.clear();
        lastListContext = null;
        lastFocusContext = null;
        refreshSelectionSummary();
        messagesBox.getChildren().clear();
        appendAssistantWelcome();
    }

    /**
     * askBtn's state is also what the Ctrl/Cmd+Enter handler checks; the Chats menu is not
     * included.
     */
    private void disableActions(boolean busy) {
        askBtn.setDisable(busy);
        saveSettingsBtn.setDisable(busy);
        testSettingsBtn.setDisable(busy);
        settingsBtn.setDisable(busy);
        clearChatBtn.setDisable(busy);
        refreshContextBtn.setDisable(busy);
        contextToggleBtn.setDisable(busy);
        troubleshootCheck.setDisable(busy);
    }

    /**
     * Falls back to OLLAMA when no provider is chosen. The values are read from the form fields
     * each time they are needed, so unsaved edits take effect at once.
     */
    private AiProviderSettings currentSettings() {
        AiProviderProfile profile = integrationBox.getValue() == null ? AiProviderProfile.OLLAMA : integrationBox.getValue();
        return new AiProviderSettings(
                profile,
                profile.providerType(),
                endpointField.getText(),
                modelField.getText(),
                apiKeyField.getText(),
                0.2,
                ""
        ).sanitize();
    }

    /**
     * Runs only for the OLLAMA profile, and probes the endpoint currently typed in the field.
     */
    private void refreshOllamaStatus() {
        if (selectedProfile != AiProviderProfile.OLLAMA) {
            return;
        }
        ollamaStatusLabel.setText("Checking...");
        ollamaDetailsLabel.setText("Inspecting local Ollama installation and runtime status.");
        ollamaSetupService.status(endpointField.getText())
                .whenComplete((status, err) -> Platform.runLater(() -> applyOllamaStatus(status, err)));
    }

    private void applyOllamaStatus(OllamaRuntimeStatus status, Throwable err) {
        // A null status without an error reaches rootMessage(null) and shows "Unknown error".
        if (err != null || status == null) {
            ollamaStatusLabel.setText("Unavailable");
            ollamaDetailsLabel.setText("Failed to inspect Ollama: " + rootMessage(err));
            return;
        }
        ollamaStatusLabel.setText(status.summary());
        String version = status.version() == null || status.version().isBlank() ? "--" : status.version();
        // At most three model names are listed; a model count of zero shows a fixed message
        // instead.
        String models = status.modelCount() == 0
                ? "No local models"
                : String.join(", ", status.modelNames().stream().limit(3).toList());
        ollamaDetailsLabel.setText("Version: " + version + "\nModels: " + models);
    }

    /**
     * Flips visibility and managed state together, so the card's space is reclaimed when it is
     * hidden.
     */
    private void toggleContextPreview() {
        boolean visible = !contextCard.isVisible();
        contextCard.setVisible(visible);
        contextCard.setManaged(visible);
        contextToggleBtn.setText(visible ? "Hide context" : "Context");
    }

    private String currentModelLabel() {
        String value = modelField.getText() == null ? "" : modelField.getText().trim();
        return value.isBlank() ? "--" : value;
    }

    /**
     * Depends on the exact "Context unavailable" text that refreshContext writes on failure; an
     * unavailable context takes precedence over the mode messages.
     */
    private void updateInteractionMode() {
        boolean analysisMode = troubleshootCheck.isSelected();
        boolean grounded = includeContextCheck.isSelected();
        String contextLabel = contextSummaryLabel.getText() == null ? "No context loaded" : contextSummaryLabel.getText();
        askBtn.setText("Ask assistant");
        questionArea.setPromptText(analysisMode
                ? "Paste logs, errors, YAML, events, or command output and ask for a short explanation."
                : "Ask about the current state, rollout health, output, or switch context.");
        composerHintLabel.setText(analysisMode
                ? "Analysis runs only when you ask for it."
                : "Ask naturally or paste something you want explained. Use Ctrl+Enter to send.");
        if ("Context unavailable".equalsIgnoreCase(contextLabel)) {
            headerSubtitleLabel.setText("Context could not be loaded. You can still ask general questions or paste logs.");
        } else if (analysisMode) {
            headerSubtitleLabel.setText("Analysis mode is on. Replies stay short.");
        } else if (grounded) {
            headerSubtitleLabel.setText("Ready with the live workspace context. Ask for checks, explanations, or context changes.");
        } else {
            headerSubtitleLabel.setText("Context attachment is off. Ask general questions or turn it back on for route-aware help.");
        }
        modeStatusLabel.setText(analysisMode ? "Analysis mode" : "Assist mode");
        refreshWorkspaceSummary();
    }

    /**
     * Priority: unavailable context, then analysis with context, analysis alone, context alone,
     * and finally neither.
     */
    private void refreshWorkspaceSummary() {
        String contextLabel = contextSummaryLabel.getText();
        if ("Context unavailable".equalsIgnoreCase(contextLabel)) {
            workspaceSummaryLabel.setText("Live context is unavailable. The assistant will work from your prompt and pasted output.");
            return;
        }
        if (troubleshootCheck.isSelected() && includeContextCheck.isSelected()) {
            workspaceSummaryLabel.setText("Context-aware analysis is active for the current workspace.");
            return;
        }
        if (troubleshootCheck.isSelected()) {
            workspaceSummaryLabel.setText("Analysis is active for your pasted output.");
            return;
        }
        if (includeContextCheck.isSelected()) {
            workspaceSummaryLabel.setText("Answers will use the current route, context, and namespace when relevant.");
            return;
        }
        workspaceSummaryLabel.setText("Answers will stay general until context attachment is turned back on.");
    }

    private void copyCommand(String commandText) {
        ClipboardContent content = new ClipboardContent();
        content.putString(commandText);
        Clipboard.getSystemClipboard().setContent(content);
        Toast.show("Command copied");
    }

    // Intentionally a no-op.
    private void recordAssistantAction(String action, String scope, String target, String result, String details) {
    }

    /**
     * Newlines and whitespace runs collapse to single spaces. Text over 140 characters becomes its
     * first 137 characters plus "...", exactly 140.
     */
    private String summarizeInput(String value) {
        if (value == null || value.isBlank()) {
            return "Empty assistant request";
        }
        String collapsed = value.replace('\n', ' ').trim().replaceAll("\\s+", " ");
        if (collapsed.length() <= 140) {
            return collapsed;
        }
        return collapsed.substring(0, 137) + "...";
    }

    /**
     * Walks to the deepest cause, because async failures arrive wrapped. Uses its message, or its
     * simple class name when the message is blank.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        if (current == null) {
            return "Unknown error";
        }
        return current.getMessage() == null || current.getMessage().isBlank()
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }

    /**
     * currentIndex is checked against names by the selection code before use; replacing the record
     * is the only way to change the selection.
     */
    private record LastListContext(AiToolKind kind, List<String> names, int currentIndex, boolean pinned) {
    }

    /**
     * command is kept so resolveFocusedToolRequest can tell pods, services and deployments apart
     * under the shared DESCRIBE_RESOURCE kind.
     */
    private record LastFocusContext(AiToolKind kind, String target, String command) {
    }

    /**
     * Derived from output text alone by classifyToolResult, not from any exit code.
     */
    private enum ToolResultState {
        OK,
        EMPTY,
        NOT_FOUND,
        NO_OUTPUT
    }

    /**
     * A count of 0 means the metric is left out of the status line.
     */
    private record ToolMetric(String label, int count) {
    }

    /**
     * Carries the captured snapshot together with the extracted intent through the future chain to
     * the FX-thread callback.
     */
    private record LlmIntentResolution(AiContextSnapshot snapshot, AiLlmToolIntent intent) {
    }
}
