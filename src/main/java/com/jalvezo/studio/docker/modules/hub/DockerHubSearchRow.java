/*
 * Holds one Docker Hub search result as five JSON-free JavaFX string properties for table binding.
 * Star count and the official and automated flags are kept as display text, not numbers or
 * booleans, and `name()` is the only plain getter.
 */
package com.jalvezo.studio.docker.modules.hub;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DockerHubSearchRow {
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty stars = new SimpleStringProperty();
    private final StringProperty official = new SimpleStringProperty();
    private final StringProperty automated = new SimpleStringProperty();

    /**
     * Stores each argument unchanged, so the caller must already have formatted stars and the two
     * flags as text.
     */
    public DockerHubSearchRow(String name, String description, String stars, String official, String automated) {
        this.name.set(name);
        this.description.set(description);
        this.stars.set(stars);
        this.official.set(official);
        this.automated.set(automated);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty starsProperty() {
        return stars;
    }

    public StringProperty officialProperty() {
        return official;
    }

    public StringProperty automatedProperty() {
        return automated;
    }

    public String name() {
        return name.get();
    }
}
