/*
 * Presents the database-backed authorization store by pairing a DbAuthCache for reads with a
 * DbAuthWriter for writes, both built on the same RbacOrmService and configuration. That same
 * service object is also handed out as the cloud lifecycle service and the V2 cloud RBAC storage
 * service. Nothing is loaded in the background: startReader completes at once, every instance
 * reports itself as master writer, and startService only records one server URL per protocol for
 * masterWriterUrl and activeNodeUrls.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.cloud.lifecycle.CloudLifecycleService;
import io.confluent.cloud.lifecycle.CloudLifecycleServiceProvider;
import io.confluent.cloud.rbac.V2CloudRbacApiStorageServiceProvider;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.trustservice.store.TrustCache;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.metrics.Metrics;

public class DbAuthStore implements AuthStore, CloudLifecycleServiceProvider,
                                    V2CloudRbacApiStorageServiceProvider{

  private final DbAuthCache authCache;
  private final DbAuthWriter writer;
  /**
   * Stays null until startService runs, so masterWriterUrl and activeNodeUrls need startService to
   * be called first.
   */
  private Map<String, URL> urlMap;
  private RbacOrmService rbacOrmService;

  public DbAuthStore(
      Scope rootScope,
      DbAuthStoreConfig dbAuthStoreConfig,
      RbacOrmService rbacOrmService,
      Metrics metrics) {
    // Falls back to the default role policy, matching DbAuthCache's shorter constructor.
    this(RbacRoles.loadDefaultPolicy(true), rootScope, dbAuthStoreConfig, rbacOrmService, metrics);
  }

  public DbAuthStore(
      RbacRoles rbacRoles,
      Scope rootScope,
      DbAuthStoreConfig dbAuthStoreConfig,
      RbacOrmService rbacOrmService,
      Metrics metrics) {
    authCache = new DbAuthCache(rbacRoles, rootScope, dbAuthStoreConfig, rbacOrmService, metrics);
    writer = new DbAuthWriter(rbacRoles, rootScope, dbAuthStoreConfig, rbacOrmService, metrics);
    this.rbacOrmService = rbacOrmService;
  }

  @Override
  public DbAuthCache authCache() {
    return authCache;
  }

  @Override
  public TrustCache trustCache() {
    return null;
  }

  @Override
  public DbAuthWriter writer() {
    return writer;
  }

  @Override
  public CloudLifecycleService cloudLifecycleService() {
    return rbacOrmService;
  }

  @Override
  public boolean isMasterWriter() {
    return true;
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public CompletionStage<Void> startReader() {
    // Returns an already-completed stage because reads query the database on demand and need no
    // initial load.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> serverUrls) {
    // Keyed by protocol. Collectors.toMap throws IllegalStateException if two URLs share a
    // protocol, for example two https URLs.
    urlMap = serverUrls.stream()
        .collect(Collectors.toMap(URL::getProtocol, url -> url));
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    // Gives null for a protocol that was not among the URLs passed to startService.
    return urlMap.get(protocol);
  }

  @Override
  public Integer masterWriterId() {
    throw new UnsupportedOperationException("This operation supported");
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    // Collections.singletonList accepts null, so an unknown protocol yields a one-element list
    // holding null.
    return Collections.singletonList(masterWriterUrl(protocol));
  }

  @Override
  public void close() {
    // Closes the writer before the cache; closing the cache shuts down its read pool and removes
    // its metrics.
    if (writer != null) {
      writer.close();
    }
    if (authCache != null) {
      authCache.close();
    }
  }

  @Override
  public V2CloudRbacStorageService getCloudRbacStorageService() {
    return this.rbacOrmService;
  }
}
