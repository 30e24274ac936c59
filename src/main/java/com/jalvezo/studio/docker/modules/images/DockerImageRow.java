/*
 * Holds one row of the image table as six JavaFX string properties for binding, plus plain
 * getters. `usedBy` is the only value with a setter, so it can change after the row is built.
 * `reference()` derives the identifier to pass to image commands from the repository, tag and ID.
 */
package com.jalvezo.studio.docker.modules.images;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DockerImageRow {
    private final StringProperty repository = new SimpleStringProperty();
    private final StringProperty tag = new SimpleStringProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty size = new SimpleStringProperty();
    private final StringProperty createdSince = new SimpleStringProperty();
    private final StringProperty usedBy = new SimpleStringProperty();

    public DockerImageRow(String repository, String tag, String id, String size, String createdSince, String usedBy) {
        this.repository.set(repository);
        this.tag.set(tag);
        this.id.set(id);
        this.size.set(size);
        this.createdSince.set(createdSince);
        this.usedBy.set(usedBy);
    }

    public StringProperty repositoryProperty() {
        return repository;
    }

    public StringProperty tagProperty() {
        return tag;
    }

    public StringProperty idProperty() {
        return id;
    }

    public StringProperty sizeProperty() {
        return size;
    }

    public StringProperty createdSinceProperty() {
        return createdSince;
    }

    public StringProperty usedByProperty() {
        return usedBy;
    }

    public String id() {
        return id.get();
    }

    public String repository() {
        return repository.get();
    }

    public String tag() {
        return tag.get();
    }

    public String usedBy() {
        return usedBy.get();
    }

    /**
     * Lets the usage text change after construction; DockerImagesApi.parse always starts it at "0
     * containers".
     */
    public void setUsedBy(String value) {
        usedBy.set(value);
    }

    public String reference() {
        String repo = repository.get();
        String tagName = tag.get();
        if (repo == null || repo.isBlank() || "<none>".equals(repo)) {
            return id.get();
        }
        if (tagName == null || tagName.isBlank() || "<none>".equals(tagName)) {
            return repo;
        }
        return repo + ":" + tagName;
    }
}
