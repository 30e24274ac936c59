/*
 * Lists events by running kubectl with JSON output on a background thread and turning each item
 * into an EventRow. listEvents builds the command from context and namespace, and executeCommand
 * captures the process output. parseEvents extracts fields with fallbacks, derives a relative age
 * and a shortened timestamp, and keeps each item's pretty JSON. An exception fails the returned
 * future, and malformed JSON yields the rows parsed before the error.
 */
package com.jalvezo.studio.view.modules.cluster.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * EventsService retrieves Kubernetes events cluster-wide or namespace-scoped using JSON output
 * from kubectl.
 */
public class EventsService
{

    /**
     * Created once per service and reused for every parse.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public CompletableFuture<List<EventRow>> listEvents(String context, String namespace)
    {
        // supplyAsync without an executor runs on the common fork-join pool, so the kubectl call
        // does not run on the calling thread.
        return CompletableFuture.supplyAsync(() ->
        {
            try
            {
                var cmd = new ArrayList<>(List.of("kubectl", "get", "events", "-o", "json"));
                // Blank, "all" or "all-namespaces" selects -A, and any other value scopes the
                // query to that namespace. For example, "kube-system" with context "dev" gives
                // kubectl get events -o json -n kube-system --context dev.
                if (namespace != null && !namespace.isBlank() &&
                    !"all-namespaces".equalsIgnoreCase(namespace) &&
                    !"all".equalsIgnoreCase(namespace))
                {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                else
                {
                    cmd.add("-A");
                }

                if (context != null && !context.isBlank())
                {
                    cmd.add("--context");
                    cmd.add(context);
                }

                var output = executeCommand(cmd);
                return parseEvents(output);
            }
            catch (Exception e)
            {
                // Any exception, such as the process failing to start, completes the future
                // exceptionally so the caller can report it.
                throw new CompletionException(e);
            }
        });
    }

    public List<EventRow> parseEvents(String json)
    {
        var result = new ArrayList<EventRow>();
        if (json == null || json.isBlank())
        {
            return result;
        }

        try
        {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");
            if (items.isArray())
            {
                for (JsonNode item : items)
                {
                    // The asText and asInt defaults apply when a field is absent, so a minimal
                    // item still produces a row.
                    var type = item.path("type").asText("Normal");
                    var reason = item.path("reason").asText("-");
                    var message = item.path("message").asText("-");
                    var count = item.path("count").asInt(1);

                    JsonNode involved = item.path("involvedObject");
                    var kind = involved.path("kind").asText("");
                    var name = involved.path("name").asText("");
                    // The kind is lowercased and joined to the name, so kind Pod and name web-1
                    // give "pod/web-1", the prefix form jumpToResource matches. With no kind, only
                    // the name is kept.
                    var obj = kind.isBlank() ? name : kind.toLowerCase() + "/" + name;

                    // Prefers the involved object's namespace, then the event's own metadata
                    // namespace, then "default".
                    var ns = involved.hasNonNull("namespace") && !involved.path("namespace").asText("").isBlank()
                        ? involved.path("namespace").asText()
                        : item.path("metadata").path("namespace").asText("default");

                    var firstTimestamp = item.path("firstTimestamp").asText("");
                    var lastTimestamp = item.path("lastTimestamp").asText("");
                    // Last-seen falls back to eventTime and then creationTimestamp. First-seen has
                    // no fallback and shows "-" when absent.
                    if (lastTimestamp.isBlank())
                    {
                        lastTimestamp = item.path("eventTime").asText("");
                    }
                    if (lastTimestamp.isBlank())
                    {
                        lastTimestamp = item.path("metadata").path("creationTimestamp").asText("");
                    }

                    var age = calculateAge(lastTimestamp);

                    JsonNode sourceNode = item.path("source");
                    var source = sourceNode.path("component").asText("-");

                    var rawJson = item.toPrettyString();

                    result.add(new EventRow(
                        type,
                        reason,
                        obj,
                        ns,
                        message,
                        String.valueOf(count),
                        age,
                        formatTimestamp(firstTimestamp),
                        formatTimestamp(lastTimestamp),
                        source,
                        rawJson
                    ));
                }
            }
        }
        catch (Exception e)
        {
            // Malformed JSON yields the rows parsed so far
        }
        return result;
    }

    /**
     * Returns the age between the timestamp and now in the largest unit whose count reaches one,
     * truncating. For example, 5400 seconds is 90 minutes, which is 1 hour, giving "1h", and 90000
     * seconds gives "1d". A future timestamp clamps to "0s", and text that Instant.parse rejects
     * gives "-".
     */
    private String calculateAge(String timestamp)
    {
        if (timestamp == null || timestamp.isBlank())
        {
            return "-";
        }
        try
        {
            var t = Instant.parse(timestamp);
            var d = Duration.between(t, Instant.now());
            var seconds = Math.max(0, d.getSeconds());
            if (seconds < 60)
            {
                return seconds + "s";
            }
            var minutes = seconds / 60;
            if (minutes < 60)
            {
                return minutes + "m";
            }
            var hours = minutes / 60;
            if (hours < 24)
            {
                return hours + "h";
            }
            var days = hours / 24;
            return days + "d";
        }
        catch (DateTimeParseException e)
        {
            return "-";
        }
    }

    /**
     * Keeps the first 19 characters of a longer timestamp with T replaced by a space, which drops
     * a trailing Z or fractional seconds. Shorter strings pass through unchanged.
     */
    private String formatTimestamp(String timestamp)
    {
        if (timestamp == null || timestamp.isBlank())
        {
            return "-";
        }
        if (timestamp.length() > 19)
        {
            return timestamp.substring(0, 19).replace('T', ' ');
        }
        return timestamp;
    }

    private String executeCommand(List<String> cmd) throws Exception
    {
        var pb = new ProcessBuilder(cmd);
        // Error output is merged into the same stream, so kubectl error text reaches parseEvents,
        // where it fails to parse as JSON and yields no rows.
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);
        var p = pb.start();
        var sb = new StringBuilder();
        // The output is read to the end before waitFor, so a large listing cannot fill the pipe
        // and stall the process.
        try (var reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append(System.lineSeparator());
            }
        }
        p.waitFor();
        return sb.toString().trim();
    }
}
