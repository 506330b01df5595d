package example;

import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.rbacdb.provider.NoKafkaDBConfluentProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * Stand-in for the host that loads an auth provider, plain: it does the host's part and no more.
 * It starts the named provider over the database given by the url, user and password arguments
 * (or the RBACDB_URL, RBACDB_USER and RBACDB_PASSWORD environment variables), hands the store's
 * writer a role binding, asks the store's cache to authorize an operation and for the bindings at
 * that scope, prints the answers and closes the provider.
 *
 * <p>Arguments are key=value: provider (CC_CONTROL_PLANE_MDS_DB or NO_KAFKA_MDS_DB), url, user,
 * password, principal (e.g. User:alice), role, scope (path elements joined by '/', e.g.
 * organization=o1/environment=e1/cloud-cluster=lkc-1), cluster (the scope's Kafka cluster, if
 * any), resource (Type:name, e.g. Topic:orders) and operation (e.g. Read).
 */
public class HostExample {

  public static void main(String[] args) throws Exception {
    Map<String, String> arguments = new HashMap<>();
    for (String arg : args) {
      String[] keyAndValue = arg.split("=", 2);
      arguments.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
    }
    Map<String, Object> configs = new HashMap<>();
    putSetting(configs, "confluent.metadata.server.db.url", arguments.get("url"), "RBACDB_URL");
    putSetting(configs, "confluent.metadata.server.db.username", arguments.get("user"), "RBACDB_USER");
    putSetting(configs, "confluent.metadata.server.db.password", arguments.get("password"), "RBACDB_PASSWORD");

    ConfluentProvider provider = NoKafkaDBConfluentProvider.NO_KAFKA_DB_PROVIDER_NAME.equals(arguments.get("provider"))
        ? new NoKafkaDBConfluentProvider()
        : new ControlPlaneDBProvider();
    Metrics metrics = new Metrics();
    try {
      provider.start(new ServerInfo(metrics), configs).toCompletableFuture().get();
      AuthStore store = provider.authStore();
      System.out.println("Started " + provider.providerName());

      KafkaPrincipal principal = SecurityUtils.parseKafkaPrincipal(arguments.get("principal"));
      String role = arguments.get("role");
      Scope.Builder scopeBuilder = new Scope.Builder(Arrays.asList(arguments.getOrDefault("scope", "").split("/")));
      if (arguments.containsKey("cluster")) {
        scopeBuilder.withKafkaCluster(arguments.get("cluster"));
      }
      Scope scope = scopeBuilder.build();
      String[] resourceTypeAndName = arguments.get("resource").split(":", 2);
      ResourcePattern resource = new ResourcePattern(resourceTypeAndName[0], resourceTypeAndName[1], PatternType.LITERAL);

      Role policyRole = store.authCache().rbacRoles().role(role);
      if (policyRole != null && policyRole.bindWithResource()) {
        store.writer().addResourceRoleBinding(principal, role, scope, Collections.singleton(resource))
            .toCompletableFuture().get();
      } else {
        store.writer().addClusterRoleBinding(principal, role, scope).toCompletableFuture().get();
      }
      System.out.println("Bound " + principal + " to " + role + " in " + scope);

      Action action = new Action(scope, resource, new Operation(arguments.get("operation")));
      System.out.println("findRule for " + action + ": "
          + store.authCache().findRule(principal, Collections.emptySet(), "localhost", action));
      Set<RoleBinding> bindings = store.authCache().rbacRoleBindings(scope);
      System.out.println("Role bindings at " + scope + ":");
      bindings.forEach(binding -> System.out.println("  " + binding));
    } finally {
      provider.close();
      metrics.close();
    }
  }

  private static void putSetting(Map<String, Object> configs, String key, String argument, String environmentName) {
    String value = argument != null ? argument : System.getenv(environmentName);
    if (value != null) {
      configs.put(key, value);
    }
  }

  /**
   * The server facts the host hands a provider: no listeners and no extra role files.
   */
  private static class ServerInfo implements ConfluentAuthorizerServerInfo {
    private final Metrics metrics;

    ServerInfo(Metrics metrics) {
      this.metrics = metrics;
    }

    @Override
    public ClusterResource clusterResource() {
      return new ClusterResource("host-example");
    }

    @Override
    public int brokerId() {
      return 0;
    }

    @Override
    public Collection<Endpoint> endpoints() {
      return Collections.emptyList();
    }

    @Override
    public Endpoint interBrokerEndpoint() {
      return null;
    }

    @Override
    public Collection<String> earlyStartListeners() {
      return Collections.emptyList();
    }

    @Override
    public List<String> additionalRoleDefFiles() {
      return Collections.emptyList();
    }

    @Override
    public Metrics metrics() {
      return metrics;
    }
  }
}
