package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;

import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * Stand-in for the host's auth provider base class, plain: it does the host's part of loading a
 * provider and no more. start has the provider build its auth store over the root scope and
 * start its reader, and authStore hands that store to the host; close closes it.
 */
public abstract class ConfluentProvider implements AutoCloseable {

  private AuthStore authStore;

  public abstract String providerName();

  protected abstract AuthStore createAuthStore(Scope rootScope, ConfluentAuthorizerServerInfo serverInfo,
      Map<String, ?> configs);

  /**
   * The stand-in host runs no Kafka cluster, so it has no admin client to make.
   */
  protected ConfluentAdmin createMdsAdminClient(AuthorizerServerInfo serverInfo, Map<String, ?> clientConfigs) {
    throw new UnsupportedOperationException("The stand-in host has no Kafka cluster for an admin client");
  }

  public CompletionStage<Void> start(ConfluentAuthorizerServerInfo serverInfo, Map<String, ?> configs) {
    authStore = createAuthStore(Scope.ROOT_SCOPE, serverInfo, configs);
    return authStore.startReader();
  }

  public AuthStore authStore() {
    return authStore;
  }

  @Override
  public void close() {
    if (authStore != null) {
      authStore.close();
    }
  }
}
