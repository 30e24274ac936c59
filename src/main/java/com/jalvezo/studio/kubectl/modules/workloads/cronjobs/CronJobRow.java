/*
 * Holds one cron job's display values as JavaFX string properties, set once in the constructor. It
 * exposes them both as observable properties for table binding and as plain getters for actions on
 * the job. Every value, counts and times included, arrives as preformatted text, so the row parses
 * nothing except the suspend check.
 */
package com.jalvezo.studio.kubectl.modules.workloads.cronjobs;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class CronJobRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty schedule = new SimpleStringProperty();
    private final StringProperty suspend = new SimpleStringProperty();
    private final StringProperty active = new SimpleStringProperty();
    private final StringProperty lastSchedule = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    public CronJobRow(String namespace, String name, String schedule, String suspend, String active, String lastSchedule, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.schedule.set(schedule);
        this.suspend.set(suspend);
        this.active.set(active);
        this.lastSchedule.set(lastSchedule);
        this.age.set(age);
    }

    /**
     * Accessors named after the field plus Property follow the JavaFX convention, so table columns
     * can bind to them by name.
     */
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty scheduleProperty() { return schedule; }
    public StringProperty suspendProperty() { return suspend; }
    public StringProperty activeProperty() { return active; }
    public StringProperty lastScheduleProperty() { return lastSchedule; }
    public StringProperty ageProperty() { return age; }

    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
    /**
     * True only when the suspend text equals "Yes" in any letter case; null, "No" or any other
     * text gives false.
     */
    public boolean suspended() { return "Yes".equalsIgnoreCase(suspend.get()); }
}
