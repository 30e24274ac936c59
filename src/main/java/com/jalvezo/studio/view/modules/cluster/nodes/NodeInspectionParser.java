/*
 * Turns the plain-text output of a node describe into one record of conditions, taints, resource
 * figures and system-info strings for the node details pane. A single pass over the lines tracks
 * the current section, switching on known headers and clearing on any other unindented header that
 * ends in a colon. Each section's branch picks out only the keys it knows. Every string field
 * starts as an em dash, so anything not found keeps that placeholder. Helper methods split taint
 * entries and convert memory values given in Ki.
 */
package com.jalvezo.studio.view.modules.cluster.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses kubectl describe output and extracts details like node conditions, taints, and capacities.
 */
public final class NodeInspectionParser {

    /**
     * Not instantiable; all access goes through the static parser.
     */
    private NodeInspectionParser() {
    }

    /**
     * The resource and system fields hold display text, not numbers: memory is already formatted,
     * and missing values are the em dash.
     */
    public record ParsedNodeInfo(
            List<NodeDetailsPane.NodeConditionItem> conditions,
            List<NodeDetailsPane.NodeTaintItem> taints,
            String cpuCapacity,
            String cpuAllocatable,
            String memCapacity,
            String memAllocatable,
            String podsCapacity,
            String kubeletVersion,
            String osImage,
            String kernelVersion,
            String containerRuntime) {
    }

    /**
     * Returns a new record on every call and never null. When a key appears more than once in a
     * section, the last matching line wins.
     */
    public static ParsedNodeInfo parseDescribe(String describe) {
        List<NodeDetailsPane.NodeConditionItem> conditions = new ArrayList<>();
        List<NodeDetailsPane.NodeTaintItem> taints = new ArrayList<>();
        String cpuCap = "—", cpuAlloc = "—";
        String memCap = "—", memAlloc = "—";
        String podsCap = "—";
        String kubeletVer = "—", osImg = "—", kernelVer = "—", runtime = "—";

        // This early exit also skips the fallback conditions below, so empty input yields empty
        // condition and taint lists.
        if (describe == null || describe.isBlank()) {
            return new ParsedNodeInfo(conditions, taints, cpuCap, cpuAlloc, memCap, memAlloc, podsCap, kubeletVer, osImg, kernelVer, runtime);
        }

        // Splitting on an optional CR followed by LF accepts both Windows and Unix line endings.
        String[] lines = describe.split("\\r?\\n");
        String currentSection = "";
        
        for (String line : lines) {
            String trimmed = line.trim();
            
            // Detect section headers
            if (trimmed.startsWith("Taints:")) {
                // Taints are read from the header line itself, so Taints: a=b:NoSchedule,
                // c:NoExecute gives two entries. Further taints on indented lines under it are
                // read by the Taints branch below.
                String taintsLine = trimmed.substring("Taints:".length()).trim();
                if (!taintsLine.equalsIgnoreCase("<none>") && !taintsLine.isBlank()) {
                    // split by commas
                    String[] tks = taintsLine.split(",");
                    for (String t : tks) {
                        parseAndAddTaint(t.trim(), taints);
                    }
                }
                currentSection = "Taints";
                continue;
            } else if (trimmed.startsWith("Conditions:")) {
                currentSection = "Conditions";
                continue;
            } else if (trimmed.startsWith("Capacity:")) {
                currentSection = "Capacity";
                continue;
            } else if (trimmed.startsWith("Allocatable:")) {
                currentSection = "Allocatable";
                continue;
            } else if (trimmed.startsWith("System Info:")) {
                currentSection = "SystemInfo";
                continue;
            } else if (!line.startsWith(" ") && !trimmed.isEmpty() && trimmed.endsWith(":")) {
                // An unindented line ending in a colon, such as another top-level header, ends the
                // current section. There is no continue here, but with the section cleared no
                // branch below matches the line.
                currentSection = "";
            }
            
            if ("Conditions".equals(currentSection)) {
                // The column header and the dashed underline row are recognised by their exact
                // two-space prefix and skipped.
                if (line.startsWith("  Type") || line.startsWith("  ----")) {
                    continue;
                }
                if (line.startsWith("  ") && !trimmed.isEmpty()) {
                    String[] tokens = trimmed.split("\\s+");
                    if (tokens.length >= 2) {
                        String type = tokens[0];
                        String status = tokens[1];
                        // The reason is the token after the second timestamp's zone offset. Without
                        // offsets it is chosen by token count: seven or more tokens take the
                        // sixth, three to six take the third, and fewer leave it empty. For Ready
                        // True KubeletReady the reason is KubeletReady; the last field is always
                        // empty.
                        String reason = conditionReason(tokens);
                        conditions.add(new NodeDetailsPane.NodeConditionItem(type, status, reason, ""));
                    }
                }
            } else if ("Capacity".equals(currentSection)) {
                // Capacity values are copied as shown, except memory, which goes through
                // formatMemory. The pod count is read only from this section, never from
                // Allocatable.
                if (trimmed.startsWith("cpu:")) {
                    cpuCap = trimmed.substring("cpu:".length()).trim();
                } else if (trimmed.startsWith("memory:")) {
                    memCap = formatMemory(trimmed.substring("memory:".length()).trim());
                } else if (trimmed.startsWith("pods:")) {
                    podsCap = trimmed.substring("pods:".length()).trim();
                }
            } else if ("Allocatable".equals(currentSection)) {
                if (trimmed.startsWith("cpu:")) {
                    cpuAlloc = trimmed.substring("cpu:".length()).trim();
                } else if (trimmed.startsWith("memory:")) {
                    memAlloc = formatMemory(trimmed.substring("memory:".length()).trim());
                }
            } else if ("SystemInfo".equals(currentSection)) {
                if (trimmed.startsWith("Kubelet Version:")) {
                    kubeletVer = trimmed.substring("Kubelet Version:".length()).trim();
                } else if (trimmed.startsWith("OS Image:")) {
                    osImg = trimmed.substring("OS Image:".length()).trim();
                } else if (trimmed.startsWith("Kernel Version:")) {
                    kernelVer = trimmed.substring("Kernel Version:".length()).trim();
                } else if (trimmed.startsWith("Container Runtime Version:")) {
                    runtime = trimmed.substring("Container Runtime Version:".length()).trim();
                }
            } else if ("Taints".equals(currentSection)) {
                if (line.startsWith(" ") && !trimmed.isEmpty()) {
                    parseAndAddTaint(trimmed, taints);
                } else if (!trimmed.isEmpty()) {
                    currentSection = "";
                }
            }
        }
        
        // When a non-blank input yielded no condition rows, four conditions with Unknown status
        // are filled in, so the pane always has rows to show.
        if (conditions.isEmpty()) {
            conditions.add(new NodeDetailsPane.NodeConditionItem("Ready", "Unknown", "", ""));
            conditions.add(new NodeDetailsPane.NodeConditionItem("MemoryPressure", "Unknown", "", ""));
            conditions.add(new NodeDetailsPane.NodeConditionItem("DiskPressure", "Unknown", "", ""));
            conditions.add(new NodeDetailsPane.NodeConditionItem("PIDPressure", "Unknown", "", ""));
        }

        return new ParsedNodeInfo(conditions, taints, cpuCap, cpuAlloc, memCap, memAlloc, podsCap, kubeletVer, osImg, kernelVer, runtime);
    }

    private static String conditionReason(String[] tokens) {
        int offsets = 0;
        for (int i = 2; i < tokens.length - 1; i++) {
            if (tokens[i].matches("[+-]\\d{4}") && ++offsets == 2) {
                return tokens[i + 1];
            }
        }
        return tokens.length >= 7 ? tokens[5] : (tokens.length >= 3 ? tokens[2] : "");
    }

    private static void parseAndAddTaint(String raw, List<NodeDetailsPane.NodeTaintItem> taints) {
        if (raw.isBlank() || raw.equalsIgnoreCase("<none>")) {
            return;
        }
        // Defaults are the whole entry as key, an em dash as value, and NoSchedule as effect when
        // there is no colon. So dedicated=gpu:NoExecute becomes dedicated, gpu, NoExecute, and
        // nodeA becomes nodeA, em dash, NoSchedule.
        String key = raw;
        String value = "—";
        String effect = "NoSchedule";
        
        // Only the first two colon-separated parts are used, so text after a second colon is
        // dropped.
        if (raw.contains(":")) {
            String[] parts = raw.split(":");
            effect = parts[1];
            key = parts[0];
        }
        
        // Likewise only the text before and after the first equals sign is kept as key and value.
        if (key.contains("=")) {
            String[] kv = key.split("=");
            key = kv[0];
            value = kv[1];
        }
        taints.add(new NodeDetailsPane.NodeTaintItem(key, value, effect));
    }

    /**
     * Only values ending in Ki are converted. Other units are returned unchanged, and so is
     * anything that fails to parse.
     */
    private static String formatMemory(String rawKi) {
        if (rawKi.endsWith("Ki")) {
            try {
                long ki = Long.parseLong(rawKi.replace("Ki", "").trim());
                // Integer division floors to whole MiB. 16384000Ki gives 16000 MiB, which is above
                // 1024 and prints as 15.6 GiB using the default locale. 1048576Ki gives exactly
                // 1024 and stays 1024 MiB, because the test is strictly greater.
                long mi = ki / 1024;
                if (mi > 1024) {
                    double gi = mi / 1024.0;
                    return String.format("%.1f GiB", gi);
                }
                return mi + " MiB";
            } catch (Exception e) {
                return rawKi;
            }
        }
        return rawKi;
    }
}
