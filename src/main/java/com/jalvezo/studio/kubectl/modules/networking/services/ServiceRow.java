/*
 * JavaFX row model for one Service, holding namespace, name, type, cluster IP, port summary,
 * external address and age as observable strings that table columns can bind to. ServiceParser
 * builds each instance with every value already formatted for display. The plain getters return
 * the current namespace, name and type text for callers that need values rather than properties.
 */
package com.jalvezo.studio.kubectl.modules.networking.services;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ServiceRow {

  private final StringProperty namespace = new SimpleStringProperty();
  private final StringProperty name = new SimpleStringProperty();
  private final StringProperty type = new SimpleStringProperty();
  private final StringProperty clusterIp = new SimpleStringProperty();
  private final StringProperty ports = new SimpleStringProperty();
  private final StringProperty externalIp = new SimpleStringProperty();
  private final StringProperty age = new SimpleStringProperty();

  public ServiceRow(String namespace, String name, String type, String clusterIp,
                    String ports, String externalIp, String age) {
    this.namespace.set(namespace);
    this.name.set(name);
    this.type.set(type);
    this.clusterIp.set(clusterIp);
    this.ports.set(ports);
    this.externalIp.set(externalIp);
    this.age.set(age);
  }

  public StringProperty namespaceProperty() {
    return namespace;
  }

  public StringProperty nameProperty() {
    return name;
  }

  public StringProperty typeProperty() {
    return type;
  }

  public StringProperty clusterIpProperty() {
    return clusterIp;
  }

  public StringProperty portsProperty() {
    return ports;
  }

  public StringProperty externalIpProperty() {
    return externalIp;
  }

  public StringProperty ageProperty() {
    return age;
  }

  public String namespace() {
    return namespace.get();
  }

  public String name() {
    return name.get();
  }

  public String type() {
    return type.get();
  }
}
