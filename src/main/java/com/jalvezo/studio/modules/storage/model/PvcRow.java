/*
 * Holds one persistent volume claim as a row of JavaFX observable properties, each with a get and
 * property accessor so views can bind to a single column. PvcService fills every field through the
 * constructor with display-ready text and attaches the item's raw JSON afterwards.
 */
package com.jalvezo.studio.modules.storage.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PvcRow {
    private final StringProperty name         = new SimpleStringProperty("");
    private final StringProperty namespace    = new SimpleStringProperty("");
    private final StringProperty status       = new SimpleStringProperty("");
    private final StringProperty volume       = new SimpleStringProperty("");
    private final StringProperty capacity     = new SimpleStringProperty("");
    private final StringProperty accessModes  = new SimpleStringProperty("");
    private final StringProperty storageClass = new SimpleStringProperty("");
    private final StringProperty age          = new SimpleStringProperty("");

    /**
     * A plain field, not a property, holding the item's compact JSON as set by the service.
     */
    private String rawJson = "";

    public PvcRow(String name, String namespace, String status, String volume, String capacity,
                  String accessModes, String storageClass, String age) {
        this.name.set(name);
        this.namespace.set(namespace);
        this.status.set(status);
        this.volume.set(volume);
        this.capacity.set(capacity);
        this.accessModes.set(accessModes);
        this.storageClass.set(storageClass);
        this.age.set(age);
    }

    public String getName() { return name.get(); }
    public StringProperty nameProperty() { return name; }

    public String getNamespace() { return namespace.get(); }
    public StringProperty namespaceProperty() { return namespace; }

    public String getStatus() { return status.get(); }
    public StringProperty statusProperty() { return status; }

    public String getVolume() { return volume.get(); }
    public StringProperty volumeProperty() { return volume; }

    public String getCapacity() { return capacity.get(); }
    public StringProperty capacityProperty() { return capacity; }

    public String getAccessModes() { return accessModes.get(); }
    public StringProperty accessModesProperty() { return accessModes; }

    public String getStorageClass() { return storageClass.get(); }
    public StringProperty storageClassProperty() { return storageClass; }

    public String getAge() { return age.get(); }
    public StringProperty ageProperty() { return age; }

    public String getRawJson() { return rawJson; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
}
