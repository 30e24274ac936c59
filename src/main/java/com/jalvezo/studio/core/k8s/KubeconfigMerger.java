/*
 * Adds the clusters, users and contexts of one kubeconfig YAML document into a target kubeconfig
 * file and rewrites that file. merge loads both documents as plain maps and copies a timestamped
 * backup of any existing target first. It then calls mergeSection for clusters and users, where
 * an entry already present unchanged is dropped and one whose name is taken by a different entry
 * is renamed, and mergeContexts, where clashing names are renamed too and each context follows
 * its renamed cluster and user. Finally it fills current-context if the target had none and dumps
 * the whole map back in block style. The mergeIntoDefault overloads only pick the target path
 * through defaultKubeConfigPath and supply the incoming text.
 */
package com.jalvezo.studio.core.k8s;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Utility to merge an incoming kubeconfig YAML file into the target kubeconfig file.
 * Merges the list items for clusters, users, and contexts, renames any colliding context names,
 * writes a backup before overwriting, and preserves other entries.
 */
public final class KubeconfigMerger {

    /**
     * Summary of a merge operation.
     */
    public record MergeResult(
            int contextsAdded,
            int clustersAdded,
            int usersAdded,
            List<String> addedContextNames,
            Path backupFile,
            Path targetFile) {
    }

    private KubeconfigMerger() {
        // Utility class
    }

    /**
     * Determines the default target kubeconfig path.
     * Resolves KUBECONFIG environment variable first; falls back to ~/.kube/config.
     */
    public static Path defaultKubeConfigPath() {
        String envKubeconfig = System.getenv("KUBECONFIG");
        if (envKubeconfig != null && !envKubeconfig.isBlank()) {
            // KUBECONFIG lists files separated by the platform path separator; take the first file
            String first = envKubeconfig.split(File.pathSeparator)[0];
            // For example, /a/cfg:/b/cfg on a platform using ':' gives /a/cfg; later files in the
            // list are never read or written.
            return Path.of(first);
        }
        return Path.of(System.getProperty("user.home"), ".kube", "config");
    }

    /**
     * Performs the merge using content strings.
     */
    public static MergeResult mergeIntoDefault(String incomingYaml) throws Exception {
        return merge(defaultKubeConfigPath(), incomingYaml);
    }

    /**
     * Performs the merge by reading the incoming file.
     */
    public static MergeResult mergeIntoDefault(Path incomingFile) throws Exception {
        // Checked up front so a missing file gives this message rather than readString's own
        // exception; readString decodes the file as UTF-8.
        if (!Files.exists(incomingFile)) {
            throw new IllegalArgumentException("Kubeconfig file not found: " + incomingFile);
        }
        String incomingYaml = Files.readString(incomingFile);
        return merge(defaultKubeConfigPath(), incomingYaml);
    }

    /**
     * Core merging logic.
     */
    public static MergeResult merge(Path targetConfigPath, String incomingYaml) throws Exception {
        if (incomingYaml == null || incomingYaml.isBlank()) {
            throw new IllegalArgumentException("Incoming kubeconfig content is empty");
        }

        Yaml yaml = createYaml();
        // SafeConstructor limits the result to standard maps, lists and scalars, which is what the
        // instanceof checks in the section mergers expect.
        Map<String, Object> incomingMap = yaml.load(incomingYaml);
        if (incomingMap == null || incomingMap.isEmpty()) {
            throw new IllegalArgumentException("Invalid YAML or empty document in incoming kubeconfig");
        }

        Path backupFile = null;
        Map<String, Object> targetMap;

        if (Files.exists(targetConfigPath)) {
            // Safeguard: backup the current file before we write changes
            backupFile = targetConfigPath.resolveSibling(targetConfigPath.getFileName().toString() + ".backup." + System.currentTimeMillis());
            // The backup, named like config.backup.<epoch millis>, is made before the target is
            // parsed, so it exists even if parsing or writing fails later; every merge leaves a
            // new one.
            Files.copy(targetConfigPath, backupFile, StandardCopyOption.REPLACE_EXISTING);
            LoggerUtil.info("[KubeconfigMerger] Created backup: " + backupFile);

            try (InputStream in = Files.newInputStream(targetConfigPath)) {
                // An empty target file loads as null and is treated as an empty config below.
                targetMap = yaml.load(in);
            }
            if (targetMap == null) {
                targetMap = new LinkedHashMap<>();
            }
        } else {
            // Target config does not exist yet, start with a blank valid structure
            if (targetConfigPath.getParent() != null) {
                // Parent folders are created so the final writeString does not fail for a
                // first-time path such as ~/.kube/config.
                Files.createDirectories(targetConfigPath.getParent());
            }
            // The skeleton carries the header keys of a kubeconfig; the section lists are added by
            // the mergers through computeIfAbsent.
            targetMap = new LinkedHashMap<>();
            targetMap.put("apiVersion", "v1");
            targetMap.put("kind", "Config");
            targetMap.put("preferences", new LinkedHashMap<>());
        }

        // Clusters and users go first, so that mergeContexts can point each context at the
        // final, possibly renamed, names they are stored under.
        Map<String, String> clusterNames = new HashMap<>();
        Map<String, String> userNames = new HashMap<>();
        int clustersAdded = mergeSection(targetMap, incomingMap, "clusters", clusterNames);
        int usersAdded = mergeSection(targetMap, incomingMap, "users", userNames);
        List<String> addedContextNames = new ArrayList<>();
        int contextsAdded = mergeContexts(targetMap, incomingMap, addedContextNames, clusterNames, userNames);

        // If target has no current-context and incoming has one, adopt the incoming one
        if (!targetMap.containsKey("current-context") || targetMap.get("current-context") == null) {
            // This runs only when the target lacks a current-context: the incoming value is taken
            // under its final, possibly renamed, name, otherwise the first context added, otherwise
            // none is set.
            Object incCurrent = incomingMap.get("current-context");
            if (incCurrent != null && incomingMap.get("contexts") instanceof List<?> incContexts) {
                int index = 0;
                for (Object item : incContexts) {
                    if (item instanceof Map<?, ?> m && m.get("name") != null) {
                        if (m.get("name").toString().equals(incCurrent.toString())) {
                            incCurrent = addedContextNames.get(index);
                            break;
                        }
                        index++;
                    }
                }
            }
            if (incCurrent != null) {
                targetMap.put("current-context", incCurrent);
            } else if (!addedContextNames.isEmpty()) {
                targetMap.put("current-context", addedContextNames.get(0));
            }
        }

        // Serialize and write to target path
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setPrettyFlow(true);
        dumperOptions.setIndent(2);
        // A separate dumper writes block style with two-space indents; pretty flow affects only
        // flow-style nodes.
        Yaml writerYaml = new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(new LoaderOptions()), new Representer(dumperOptions), dumperOptions);

        StringWriter sw = new StringWriter();
        writerYaml.dump(targetMap, sw);
        // The whole file is replaced with the dumped map, so anything SnakeYAML does not keep when
        // loading, such as comments, is not carried over; the backup holds the old text.
        Files.writeString(targetConfigPath, sw.toString());

        LoggerUtil.info("[KubeconfigMerger] Successfully merged " + contextsAdded + " contexts into " + targetConfigPath);
        // backupFile is null when the target did not exist before; addedContextNames lists
        // contexts under their final, possibly renamed, names.
        return new MergeResult(contextsAdded, clustersAdded, usersAdded, addedContextNames, backupFile, targetConfigPath);
    }

    @SuppressWarnings("unchecked")
    private static int mergeSection(Map<String, Object> targetMap, Map<String, Object> incomingMap, String sectionName, Map<String, String> finalNames) {
        Object incObj = incomingMap.get(sectionName);
        if (!(incObj instanceof List<?> incList)) {
            return 0;
        }

        // computeIfAbsent adds an empty list when the target has no such section, so new entries
        // have somewhere to go.
        List<Map<String, Object>> targetList = (List<Map<String, Object>>) targetMap.computeIfAbsent(sectionName, k -> new ArrayList<>());
        Set<String> existingNames = new HashSet<>();
        for (Object item : targetList) {
            // Names are compared as strings, so a numeric name 1 and the text '1' count as the
            // same.
            if (item instanceof Map<?, ?> m && m.get("name") != null) {
                existingNames.add(m.get("name").toString());
            }
        }

        int added = 0;
        for (Object item : incList) {
            // Non-map items and items without a name are skipped. An entry equal to one already
            // present, under its own name or an earlier -imported one, is not added again; one
            // whose name is taken by a different entry is added under name-imported (then
            // -imported-2 ...), as contexts are, and finalNames records where each name went.
            if (item instanceof Map<?, ?> m) {
                if (m.get("name") != null) {
                    Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) m);
                    String name = m.get("name").toString();
                    String resolvedName = name;
                    int suffix = 1;
                    while (existingNames.contains(resolvedName) && !targetList.contains(copy)) {
                        resolvedName = name + "-imported" + (suffix > 1 ? "-" + suffix : "");
                        suffix++;
                        copy.put("name", resolvedName);
                    }
                    finalNames.putIfAbsent(name, resolvedName);
                    if (!targetList.contains(copy)) {
                        targetList.add(copy);
                        existingNames.add(resolvedName);
                        added++;
                    }
                }
            }
        }
        return added;
    }

    @SuppressWarnings("unchecked")
    private static int mergeContexts(Map<String, Object> targetMap, Map<String, Object> incomingMap, List<String> addedNames,
            Map<String, String> clusterNames, Map<String, String> userNames) {
        Object incObj = incomingMap.get("contexts");
        if (!(incObj instanceof List<?> incList)) {
            return 0;
        }

        List<Map<String, Object>> targetList = (List<Map<String, Object>>) targetMap.computeIfAbsent("contexts", k -> new ArrayList<>());
        Set<String> existingNames = new HashSet<>();
        for (Object item : targetList) {
            if (item instanceof Map<?, ?> m && m.get("name") != null) {
                existingNames.add(m.get("name").toString());
            }
        }

        int added = 0;
        for (Object item : incList) {
            if (item instanceof Map<?, ?> m) {
                if (m.get("name") != null) {
                    // Contexts are copied so that renaming does not change the incoming map; the
                    // name is rewritten, and the cluster and user to the names they were stored
                    // under.
                    Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) m);
                    if (copy.get("context") instanceof Map<?, ?> context) {
                        Map<String, Object> contextCopy = new LinkedHashMap<>((Map<String, Object>) context);
                        contextCopy.computeIfPresent("cluster", (k, v) -> clusterNames.containsKey(v.toString()) ? clusterNames.get(v.toString()) : v);
                        contextCopy.computeIfPresent("user", (k, v) -> userNames.containsKey(v.toString()) ? userNames.get(v.toString()) : v);
                        copy.put("context", contextCopy);
                    }
                    String originalName = m.get("name").toString();
                    String resolvedName = originalName;

                    // Collision handling: suffix -imported
                    int suffix = 1;
                    // Example: with dev and dev-imported already present, an incoming dev tries
                    // dev-imported, then dev-imported-2, and is stored as dev-imported-2; adding
                    // each resolved name to existingNames also separates duplicates within the
                    // incoming list.
                    while (existingNames.contains(resolvedName)) {
                        resolvedName = originalName + "-imported" + (suffix > 1 ? "-" + suffix : "");
                        suffix++;
                    }
                    copy.put("name", resolvedName);
                    targetList.add(copy);
                    existingNames.add(resolvedName);
                    addedNames.add(resolvedName);
                    added++;
                }
            }
        }
        return added;
    }

    private static Yaml createYaml() {
        // Used only for loading; SafeConstructor restricts loading to standard Java types and does
        // not build arbitrary classes from YAML tags.
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions);
    }
}
