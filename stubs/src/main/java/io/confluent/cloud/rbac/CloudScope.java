package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.Scope;

import java.util.Map;

/**
 * Stand-in for the host's cloud scope: a Scope read as the columns a role binding is stored
 * under. The "organization=", "environment=" and "cloud-cluster=" path elements give orgId,
 * accountId and cloudClusterId, and the scope's cluster gives clusterType and logicalClusterId.
 */
public class CloudScope {

  public static final String ORGANIZATION = "organization";
  public static final String ENVIRONMENT = "environment";
  public static final String CLOUD_CLUSTER = "cloud-cluster";

  public final String orgId;
  public final String accountId;
  public final String cloudClusterId;
  public final String clusterType;
  public final String logicalClusterId;

  public CloudScope(Scope scope) {
    String org = null;
    String account = null;
    String cloudCluster = null;
    for (String element : scope.path()) {
      String[] typeAndName = element.split("=", 2);
      if (typeAndName.length < 2) {
        continue;
      }
      switch (typeAndName[0]) {
        case ORGANIZATION:
          org = typeAndName[1];
          break;
        case ENVIRONMENT:
          account = typeAndName[1];
          break;
        case CLOUD_CLUSTER:
          cloudCluster = typeAndName[1];
          break;
        default:
          break;
      }
    }
    Map.Entry<String, String> cluster = scope.clusters().entrySet().stream().findFirst().orElse(null);
    this.orgId = org;
    this.accountId = account;
    this.cloudClusterId = cloudCluster;
    this.clusterType = cluster == null ? null : cluster.getKey();
    this.logicalClusterId = cluster == null ? null : cluster.getValue();
  }

  public static Scope getScope(String orgId) {
    return getScope(orgId, null, null, null, null);
  }

  public static Scope getScope(String orgId, String accountId, String cloudClusterId, String clusterType,
      String logicalClusterId) {
    Scope.Builder builder = new Scope.Builder();
    if (orgId != null) {
      builder.addPath(ORGANIZATION + "=" + orgId);
    }
    if (accountId != null) {
      builder.addPath(ENVIRONMENT + "=" + accountId);
    }
    if (cloudClusterId != null) {
      builder.addPath(CLOUD_CLUSTER + "=" + cloudClusterId);
    }
    if (clusterType != null) {
      builder.withCluster(clusterType, logicalClusterId);
    }
    return builder.build();
  }

  public static Scope organizationScope(String orgId) {
    return getScope(orgId);
  }

  public static Scope envScope(String orgId, String envId) {
    return getScope(orgId, envId, null, null, null);
  }

  public static Scope cloudClusterScope(String orgId, String envId, String cloudClusterId) {
    return getScope(orgId, envId, cloudClusterId, null, null);
  }

  /**
   * The scope of a Kafka cluster, whose cloud cluster and Kafka cluster share the id lkcId.
   */
  public static Scope kafkaScope(String orgId, String envId, String lkcId) {
    return getScope(orgId, envId, lkcId, Scope.KAFKA_CLUSTER_TYPE, lkcId);
  }
}
