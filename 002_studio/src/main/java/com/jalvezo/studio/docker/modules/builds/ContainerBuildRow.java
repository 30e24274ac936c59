/*
 * Holds one build-history entry as eight JavaFX string properties, so table cells can bind to each
 * column and see later changes, such as status and duration being set after a build ends. Every
 * value is text, including the no-cache flag. Plain accessors return current values for callers
 * that need strings, and noCache() turns the flag text back into a boolean.
 */
package com.jalvezo.studio.docker.modules.builds;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class ContainerBuildRow {

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty tag = new SimpleStringProperty();
    private final StringProperty contextPath = new SimpleStringProperty();
    private final StringProperty dockerfilePath = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty startedAt = new SimpleStringProperty();
    private final StringProperty duration = new SimpleStringProperty();
    /**
     * Kept as display text rather than a boolean: the builder writes "Yes" or "No", and rows
     * reloaded from disk carry whatever string was saved.
     */
    private final StringProperty noCache = new SimpleStringProperty();

    /**
     * Arguments follow column order and may be null, since each property simply holds the value it
     * is set to.
     */
    public ContainerBuildRow(String id,
                             String tag,
                             String contextPath,
                             String dockerfilePath,
                             String status,
                             String startedAt,
                             String duration,
                             String noCache) {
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

    /**
     * Accepts "Yes" or "true" in any letter case, so "YES" gives true while "No", any other text
     * or null gives false.
     */
    public boolean noCache() {
        return "Yes".equalsIgnoreCase(noCache.get()) || "true".equalsIgnoreCase(noCache.get());
    }
}
