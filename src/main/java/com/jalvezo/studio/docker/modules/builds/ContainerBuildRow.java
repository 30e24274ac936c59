/*
 * Holds one build-history entry as JavaFX string properties, so table columns bound to them pick
 * up later changes, such as the status and duration set when a build ends. Every value, including
 * the no-cache flag, is kept as display text, and the plain getters read the current property
 * values.
 */
package com.jalvezo.studio.docker.modules.builds;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Table row for container build history. */
public final class ContainerBuildRow {

  private final StringProperty id = new SimpleStringProperty();
  private final StringProperty tag = new SimpleStringProperty();
  private final StringProperty contextPath = new SimpleStringProperty();
  private final StringProperty dockerfilePath = new SimpleStringProperty();
  private final StringProperty status = new SimpleStringProperty();
  private final StringProperty startedAt = new SimpleStringProperty();
  private final StringProperty duration = new SimpleStringProperty();
  private final StringProperty noCache = new SimpleStringProperty();

  public ContainerBuildRow(
      String id,
      String tag,
      String contextPath,
      String dockerfilePath,
      String status,
      String startedAt,
      String duration,
      String noCache) {
    // Arguments are stored as given, and null values are kept as null.
    this.id.set(id);
    this.tag.set(tag);
    this.contextPath.set(contextPath);
    this.dockerfilePath.set(dockerfilePath);
    this.status.set(status);
    this.startedAt.set(startedAt);
    this.duration.set(duration);
    this.noCache.set(noCache);
  }

  public StringProperty idProperty() {
    return id;
  }

  public StringProperty tagProperty() {
    return tag;
  }

  public StringProperty contextPathProperty() {
    return contextPath;
  }

  public StringProperty dockerfilePathProperty() {
    return dockerfilePath;
  }

  public StringProperty statusProperty() {
    return status;
  }

  public StringProperty startedAtProperty() {
    return startedAt;
  }

  public StringProperty durationProperty() {
    return duration;
  }

  public StringProperty noCacheProperty() {
    return noCache;
  }

  public String id() {
    return id.get();
  }

  public String tag() {
    return tag.get();
  }

  public String contextPath() {
    return contextPath.get();
  }

  public String dockerfilePath() {
    return dockerfilePath.get();
  }

  public boolean noCache() {
    // Turns the stored text back into a flag. "Yes" or "true" in any letter case give true, while
    // "No", null or any other text give false.
    return "Yes".equalsIgnoreCase(noCache.get())
        || "true".equalsIgnoreCase(noCache.get());
  }
}
