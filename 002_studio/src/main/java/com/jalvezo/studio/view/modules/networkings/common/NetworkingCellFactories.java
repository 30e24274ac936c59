/*
 * Cell factory that shows text columns as colored chips, plus tone functions that map cell text to
 * a tone name. badge accepts any tone function. sanitizeTone narrows that function's result to
 * good, warn, danger, accent or neutral before it becomes the chip's second style class.
 */
package com.jalvezo.studio.view.modules.networkings.common;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class NetworkingCellFactories {

  private NetworkingCellFactories() {}

  public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> badge(Function<String, String> toneResolver) {
    return column -> new TableCell<>() {
      private final Label chip = new Label();

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null || item.isBlank()) {
          setText(null);
          setGraphic(null);
          return;
        }
        chip.setText(item);
        // setAll replaces the old classes, so a reused cell never keeps a previous row's tone.
        chip.getStyleClass().setAll("workload-chip", sanitizeTone(toneResolver.apply(item)));
        setText(null);
        setGraphic(chip);
      }
    };
  }

  public static String serviceTypeTone(String value) {
    if (value == null || value.isBlank()) {
      return "neutral";
    }
    // Matching ignores case and surrounding spaces, so " NodePort " gives accent. Unrecognised
    // types give warn.
    return switch (value.trim().toLowerCase()) {
      case "loadbalancer" -> "good";
      case "nodeport", "externalname" -> "accent";
      case "clusterip" -> "neutral";
      default -> "warn";
    };
  }

  /**
   * Blank, "--" or "none" give neutral, "pending" gives warn, and any other value gives good.
   */
  public static String externalAccessTone(String value) {
    if (value == null || value.isBlank() || "--".equals(value) || "none".equalsIgnoreCase(value)) {
      return "neutral";
    }
    if ("pending".equalsIgnoreCase(value)) {
      return "warn";
    }
    return "good";
  }

  public static String addressTone(String value) {
    return (value == null || value.isBlank() || "--".equals(value)) ? "warn" : "good";
  }

  /**
   * Only "yes" or "true", in any case, count as yes. When yesIsGood is false, "true" gives warn
   * and "no" gives good.
   */
  public static String yesNoTone(String value, boolean yesIsGood) {
    if (value == null || value.isBlank()) {
      return "neutral";
    }
    boolean yes = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    if (yes) {
      return yesIsGood ? "good" : "warn";
    }
    return yesIsGood ? "neutral" : "good";
  }

  /**
   * Non-numeric text gives neutral, 0 gives danger, and anything below 3 gives warn, so "2" gives
   * warn and "5" gives good.
   */
  public static String countTone(String value) {
    Integer count = parseInt(value);
    if (count == null) {
      return "neutral";
    }
    if (count == 0) {
      return "danger";
    }
    return count < 3 ? "warn" : "good";
  }

  /**
   * The mirror of countTone: 0 gives good, values below 3 give warn, and 3 or more give danger.
   */
  public static String inverseCountTone(String value) {
    Integer count = parseInt(value);
    if (count == null) {
      return "neutral";
    }
    if (count == 0) {
      return "good";
    }
    return count < 3 ? "warn" : "danger";
  }

  /**
   * Null or unknown tones fall back to neutral.
   */
  private static String sanitizeTone(String tone) {
    return switch (tone == null ? "" : tone.trim().toLowerCase()) {
      case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
      default -> "neutral";
    };
  }

  /**
   * Trims the text and returns null instead of throwing when it is null or not an integer.
   */
  private static Integer parseInt(String value) {
    try {
      return Integer.parseInt(value == null ? "" : value.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
