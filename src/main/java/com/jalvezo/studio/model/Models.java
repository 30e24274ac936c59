/*
 * Mutable public-field data holders with defaults: a Workspace lists ServerProfile entries, each
 * owning its own Registry and editable port and argument lists, while StatusSummary carries node
 * and pod counts.
 */
package com.jalvezo.studio.model;

import java.util.ArrayList;
import java.util.List;

public class Models {

  public enum ServerType {
    K3D,
    KIND,
    MINIKUBE,
    MICROK8S
  }

  public static class ServerProfile {
    public String name = "k3d-dev";
    public ServerType type = ServerType.K3D;
    public int servers = 1;
    public int agents = 1;
    public String ingressHost = "127.0.0.1";

    public Registry registry = new Registry();

    /**
     * Copied into an ArrayList so each profile gets its own list that can be changed, which
     * List.of alone would reject.
     */
    public List<String> ports = new ArrayList<>(List.of(
        "18080:80@loadbalancer",
        "18443:443@loadbalancer"
    ));

    public List<String> extraK3sArgs = new ArrayList<>(List.of(
        "--disable=traefik@server:0"
    ));
  }

  public static class Registry {
    public String name = "registry.localhost";
    public String port = "5001";
  }

  public static class Workspace {
    public List<ServerProfile> servers = new ArrayList<>();
  }

  public static class StatusSummary {
    public int nodesTotal;
    public int nodesReady;
    public int podsRunning;
    public int podsPending;
    public int podsFailed;
    /**
     * Stays "?" until a version is set, while the counts start at zero.
     */
    public String k8sVersion = "?";
  }
}
