/*
 * Builds fragments of command-line text for shell command strings: context and namespace flags,
 * quoted tokens, joined file arguments and unquoted JSONPath expressions. Each method returns an
 * empty string for null input, so callers can concatenate the results directly.
 */
package com.jalvezo.core.util;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public final class KubectlUtils {

  private KubectlUtils() {}

  public static String ctxFlag(String context) {
    return (context == null || context.isBlank()) ? "" : "--context " + esc(context);
  }

  public static String nsFlag(String ns) {
    if (ns == null) return "";
    String t = ns.trim();
    // The value 'all', in any case, maps to the all-namespaces flag; blank and 'default' add no
    // flag at all.
    if (t.equalsIgnoreCase("all")) return "-A";
    if (t.isEmpty() || t.equalsIgnoreCase("default")) return "";
    return "-n " + esc(t);
  }

  /** Bash-safe quoting: use double quotes if splitting/glob chars or non-simple token */
  public static String esc(String s) {
    if (s == null) return "";
    // Allow simple tokens: letters, numbers, dash, dot, colon, at, slash, =, _
    if (s.matches("^[A-Za-z0-9._:@/=-]+$")) return s;
    return "\"" + s.replace("\"", "\\\"") + "\"";
  }

  public static String joinFiles(List<File> files) {
    if (files == null || files.isEmpty()) return "";
    // Puts ' -f ' only between paths, so the caller must write the first '-f'; for example a.yaml
    // and b.yaml give '/x/a.yaml -f /x/b.yaml'.
    return files.stream().map(File::getAbsolutePath).collect(Collectors.joining(" -f "));
  }

  public static String cleanJsonPath(String s) {
    if (s == null) return "";
    String t = s.trim();
    // Strips one matching pair of outer quotes, so 'abc' becomes abc, while a value opening with '
    // and closing with " is kept as it is.
    if ((t.startsWith("'") && t.endsWith("'")) || (t.startsWith("\"") && t.endsWith("\""))) {
      t = t.substring(1, t.length() - 1);
    }
    return t.trim();
  }
}
