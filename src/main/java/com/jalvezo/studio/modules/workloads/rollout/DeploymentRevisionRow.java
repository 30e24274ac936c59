/*
 * Table row model for one deployment revision: each column value is held in a JavaFX property for
 * cell binding, with plain accessors beside it, while the template text is a plain field.
 */
package com.jalvezo.studio.modules.workloads.rollout;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DeploymentRevisionRow {
    private final LongProperty revision = new SimpleLongProperty();
    private final StringProperty changeCause = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();
    /**
     * Marks the revision as current; which revisions count as current is decided by whichever
     * parser built the row.
     */
    private final BooleanProperty active = new SimpleBooleanProperty();
    private String yaml = "";

    public DeploymentRevisionRow(long revision, String changeCause, String image, String age, boolean active, String yaml) {
        this.revision.set(revision);
        this.changeCause.set(changeCause != null && !changeCause.isBlank() ? changeCause : "<none>");
        this.image.set(image != null && !image.isBlank() ? image : "—");
        this.age.set(age != null && !age.isBlank() ? age : "—");
        this.active.set(active);
        // Null is stored as an empty string here and in setYaml, so yaml() never returns null.
        this.yaml = yaml == null ? "" : yaml;
    }

    public long revision() { return revision.get(); }
    public LongProperty revisionProperty() { return revision; }
    public String changeCause() { return changeCause.get(); }
    public StringProperty changeCauseProperty() { return changeCause; }
    public String image() { return image.get(); }
    public StringProperty imageProperty() { return image; }
    public String age() { return age.get(); }
    public StringProperty ageProperty() { return age; }
    public boolean isActive() { return active.get(); }
    public BooleanProperty activeProperty() { return active; }
    public String yaml() { return yaml; }
    public void setYaml(String yaml) { this.yaml = yaml == null ? "" : yaml; }
}
