/*
 * Builds one KubectlClient around the given CommandExecutor and hands that same client to every
 * resource module, exposing the modules and the client as public final fields. Callers reach each
 * kind of Kubernetes resource through one field instead of constructing modules themselves. Every
 * module issues its commands through that shared client.
 */
package com.jalvezo.studio.kubectl;

import com.jalvezo.studio.kubectl.core.CommandExecutor;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespacesApi;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodesApi;
import com.jalvezo.studio.kubectl.modules.common.KubectlApplyApi;
import com.jalvezo.studio.kubectl.modules.common.KubectlPortForwardApi;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapsApi;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretsApi;
import com.jalvezo.studio.kubectl.modules.configs.serviceaccounts.ServiceAccountsApi;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointsApi;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressApi;
import com.jalvezo.studio.kubectl.modules.networking.services.ServicesApi;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobsApi;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetsApi;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentsApi;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobsApi;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodsApi;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetsApi;

public final class KubectlFacade {

  public final PodsApi pods;
  public final DeploymentsApi deployments;
  public final StatefulSetsApi statefulSets;
  public final DaemonSetsApi daemonSets;
  public final JobsApi jobs;
  public final CronJobsApi cronJobs;

  public final IngressApi ingress;
  public final EndpointsApi endpoints;
  public final NodesApi nodes;
  public final NamespacesApi namespaces;
  public final ConfigMapsApi configMaps;
  public final SecretsApi secrets;
  public final ServicesApi services;
  public final ServiceAccountsApi serviceAccounts;
  public final KubectlApplyApi apply;

  public final KubectlPortForwardApi portForward;
  /**
   * This is the same instance the modules below receive, so commands run through it and commands
   * run through the modules share one executor.
   */
  public final KubectlClient client;

  public KubectlFacade(CommandExecutor exec) {
    // Each module below is given this one instance rather than a client of its own.
    var kubectl = new KubectlClient(exec);
    this.client = kubectl;

    this.pods = new PodsApi(kubectl);
    this.ingress = new IngressApi(kubectl);
    this.endpoints = new EndpointsApi(kubectl);

    this.deployments = new DeploymentsApi(kubectl);
    this.statefulSets = new StatefulSetsApi(kubectl);
    this.daemonSets = new DaemonSetsApi(kubectl);
    this.jobs = new JobsApi(kubectl);
    this.cronJobs = new CronJobsApi(kubectl);

    this.nodes = new NodesApi(kubectl);
    this.namespaces = new NamespacesApi(kubectl);

    this.configMaps = new ConfigMapsApi(kubectl);
    this.secrets = new SecretsApi(kubectl);
    this.services = new ServicesApi(kubectl);
    this.serviceAccounts = new ServiceAccountsApi(kubectl);

    this.apply = new KubectlApplyApi(kubectl);
    this.portForward = new KubectlPortForwardApi(kubectl);
  }
}
