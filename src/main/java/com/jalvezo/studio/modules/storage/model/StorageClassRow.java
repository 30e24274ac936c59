/*
 * Holds one storage class as a row of JavaFX observable properties, each with a get, set and
 * property accessor so views can bind to or listen on a single column. StorageClassService fills
 * every field through the full constructor and attaches the item's raw JSON afterwards, while the
 * no-argument constructor leaves the defaults below in place.
 */
package com.jalvezo.studio.modules.storage.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class StorageClassRow {
    private final StringProperty name              = new SimpleStringProperty("");
    private final StringProperty provisioner       = new SimpleStringProperty("");
    /**
     * The defaults for reclaim policy, binding mode and expansion match the fallbacks
     * StorageClassService uses when a field is missing from the JSON, so a row built either way
     * shows the same text.
     */
    private final StringProperty reclaimPolicy     = new SimpleStringProperty("Delete");
    private final StringProperty volumeBindingMode = new SimpleStringProperty("Immediate");
    /**
     * Expansion is kept as text rather than a boolean; the service passes String.valueOf of the
     * parsed flag, so it holds "true" or "false".
     */
    private final StringProperty allowVolumeExpansion = new SimpleStringProperty("false");
    private final BooleanProperty defaultClass     = new SimpleBooleanProperty(false);
    private final StringProperty age               = new SimpleStringProperty("");

    /**
     * This is a plain field, not a property, so changes to it fire no listeners. It holds the
     * item's compact JSON as set by the service and stays empty if never set.
     */
    private String rawJson = "";

    public StorageClassRow() {}

    public StorageClassRow(String name, String provisioner, String reclaimPolicy, String volumeBindingMode,
                           String allowVolumeExpansion, boolean defaultClass, String age) {
        this.name.set(name);
        this.provisioner.set(provisioner);
        this.reclaimPolicy.set(reclaimPolicy);
        this.volumeBindingMode.set(volumeBindingMode);
        this.allowVolumeExpansion.set(allowVolumeExpansion);
        this.defaultClass.set(defaultClass);
        this.age.set(age);
    }

    public String getName() { return name.get(); }
    public StringProperty nameProperty() { return name; }
    public void setName(String val) { name.set(val); }

    public String getProvisioner() { return provisioner.get(); }
    public StringProperty provisionerProperty() { return provisioner; }
    public void setProvisioner(String val) { provisioner.set(val); }

    public String getReclaimPolicy() { return reclaimPolicy.get(); }
    public StringProperty reclaimPolicyProperty() { return reclaimPolicy; }
    public void setReclaimPolicy(String val) { reclaimPolicy.set(val); }

    public String getVolumeBindingMode() { return volumeBindingMode.get(); }
    public StringProperty volumeBindingModeProperty() { return volumeBindingMode; }
    public void setVolumeBindingMode(String val) { volumeBindingMode.set(val); }

    public String getAllowVolumeExpansion() { return allowVolumeExpansion.get(); }
    public StringProperty allowVolumeExpansionProperty() { return allowVolumeExpansion; }
    public void setAllowVolumeExpansion(String val) { allowVolumeExpansion.set(val); }

    public boolean isDefaultClass() { return defaultClass.get(); }
    public BooleanProperty defaultClassProperty() { return defaultClass; }
    public void setDefaultClass(boolean val) { defaultClass.set(val); }

    public String getAge() { return age.get(); }
    public StringProperty ageProperty() { return age; }
    public void setAge(String val) { age.set(val); }

    public String getRawJson() { return rawJson; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
}
