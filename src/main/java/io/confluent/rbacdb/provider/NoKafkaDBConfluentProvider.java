/*
 * A variant of the DB provider under its own name: it is always treated as configured, creates no
 * MDS admin client, and reports that it uses metadata from this Kafka cluster.
 */
package io.confluent.rbacdb.provider;

import java.util.Map;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

public class NoKafkaDBConfluentProvider extends ControlPlaneDBProvider {

  public static final String NO_KAFKA_DB_PROVIDER_NAME = "NO_KAFKA_MDS_DB";

  @Override
  public String providerName() {
    return NO_KAFKA_DB_PROVIDER_NAME;
  }

  /**
   * Ignores the configs and returns true for any input.
   */
  public boolean providerConfigured(Map<String, ?> configs) {
    // unconditionally configured
    return true;
  }

  /**
   * No MDS admin client is created for this provider
   */
  @Override
  protected ConfluentAdmin createMdsAdminClient(AuthorizerServerInfo serverInfo,
      Map<String, ?> clientConfigs) {
    return null;
  }

  public boolean usesMetadataFromThisKafkaCluster() {
    return true;
  }
}
