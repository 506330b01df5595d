/*
 * Answers RBAC authorization and role-binding queries by reading a database through RbacOrmService
 * instead of holding all bindings in memory. Each role-binding or scope query runs on a fixed-size
 * thread pool, and the caller waits for it only up to the configured read timeout; request and
 * error counts are recorded. Authorization checks go through findRule, which keeps one
 * CloudAuthCache per user principal in a Guava LoadingCache. A miss loads that user's bindings
 * from the database, and each entry expires a fixed time after it was loaded. ACL, user-metadata
 * and rule-matching methods throw UnsupportedOperationException, and close shuts down the pool and
 * the metrics.
 */
package io.confluent.rbacdb.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.exception.DbAuthStoreException;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.cloud.CloudAuthCache;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.authorizer.provider.ResourceAuthorizeRules;
import io.confluent.security.authorizer.utils.ThreadUtils;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.security.rbac.UserMetadata;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbAuthCache implements AuthCache, Closeable {
  private static final Logger log = LoggerFactory.getLogger(DbAuthCache.class);
  private final RbacOrmService rbacDBService;
  private final Scope rootScope;
  private final DbAuthCacheMetrics metrics;
  private final int readTimeoutSecs;
  private final RbacRoles rbacRoles;
  /**
   * Keyed by user principal, and each value holds only that user's bindings, built by
   * loadPerUserAuthCache. A binding change in the database is therefore seen by findRule no sooner
   * than the expiry of that user's entry.
   */
  private final LoadingCache<KafkaPrincipal, CloudAuthCache> perUserAuthCache;
  private final ThreadPoolExecutor executor;

  public DbAuthCache(
      Scope rootScope,
      DbAuthStoreConfig dbAuthStoreConfig,
      RbacOrmService rbacDBService,
      Metrics metrics) {
    this(RbacRoles.loadDefaultPolicy(true), rootScope, dbAuthStoreConfig, rbacDBService, metrics);
  }

  public DbAuthCache(
      RbacRoles rbacRoles,
      Scope rootScope,
      DbAuthStoreConfig dbAuthStoreConfig,
      RbacOrmService rbacDBService,
      Metrics metrics) {
    this.rbacRoles = rbacRoles;
    this.rootScope = rootScope;
    this.rbacDBService = rbacDBService;
    // Core and maximum size are the same configured count and the queue is unbounded, so the pool
    // never grows past that count. Extra reads wait in the queue, and that wait counts against the
    // caller's read timeout.
    this.executor =
        new ThreadPoolExecutor(
            dbAuthStoreConfig.getInt("confluent.metadata.server.db.reader.num.thread.pool.threads"),
            dbAuthStoreConfig.getInt("confluent.metadata.server.db.reader.num.thread.pool.threads"),
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            ThreadUtils.createThreadFactory("mds-db-authcache-%d", true));
    this.readTimeoutSecs = dbAuthStoreConfig.getInt("confluent.metadata.server.db.read.timeout.sec");

    int cacheMaxEntries = dbAuthStoreConfig.getInt(
        "confluent.metadata.server.db.auth.cache.max.size");
    int cacheTTLMs = dbAuthStoreConfig.getInt(
        "confluent.metadata.server.db.auth.cache.ttl.ms");
    // Entries expire a fixed time after they are written, not after last access. With a TTL of
    // 60000 ms, an entry loaded at t=0 is reloaded by the first findRule after t=60 s, even if it
    // is used constantly. recordStats is needed for the hit, miss and load gauges in
    // DbAuthCacheMetrics to report non-zero values.
    this.perUserAuthCache = CacheBuilder
        .newBuilder()
        .maximumSize(cacheMaxEntries)
        .expireAfterWrite(cacheTTLMs, TimeUnit.MILLISECONDS)
        .recordStats()
        .build(new CacheLoader<KafkaPrincipal, CloudAuthCache>() {
          @Override
          public CloudAuthCache load(KafkaPrincipal userPrincipal) {
            return loadPerUserAuthCache(userPrincipal);
          }
        });
    this.metrics =
        new DbAuthCacheMetrics(
            metrics, "mds-db-authcache", executor, perUserAuthCache, rbacDBService);
  }

  /**
   * Builds an auth cache holding only the role bindings of the given user.
   */
  private CloudAuthCache loadPerUserAuthCache(KafkaPrincipal userPrincipal) {
    // Uses the pooled, time-limited read path, so a timeout or database error surfaces here as
    // DbAuthStoreException, which the loading cache wraps and findRule catches.
    Set<RoleBinding> roleBindings = rbacRoleBindings(userPrincipal);
    // A fresh cache is built on each load and filled only with bindings fetched for this user
    // principal; no group bindings are added.
    CloudAuthCache perUserDefaultAuthCache = new CloudAuthCache(rbacRoles, rootScope);
    for (RoleBinding roleBinding : roleBindings) {
      // Splits each binding into the principal, role and scope key and the resources value that
      // CloudAuthCache stores.
      perUserDefaultAuthCache.put(
          new RoleBindingKey(
              roleBinding.principal(),
              roleBinding.role(),
              roleBinding.scope()),
          new RoleBindingValue(roleBinding.resources()));
    }
    return perUserDefaultAuthCache;
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Scope scope) {
    return rbacRoleBindings(Collections.singleton(scope));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    // Counted before the read starts, so the request rate also includes calls that later time out
    // or fail.
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future =
        CompletableFuture.supplyAsync(() -> rbacDBService.rbacRoleBindings(scopes), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future =
        CompletableFuture.supplyAsync(
            () -> rbacDBService.rbacRoleBindings(principal), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future =
        CompletableFuture.supplyAsync(
            () -> rbacDBService.rbacRoleBindings(principal, scopes), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future =
        CompletableFuture.supplyAsync(() -> rbacDBService.rbacRoleBindings(filter), executor);
    return handleFuture(future);
  }

  @Override
  public Collection<AclBinding> aclBindings(Scope scope, AclBindingFilter aclBindingFilter,
      Predicate<ResourcePattern> resourceAccess) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    throw new UnsupportedOperationException();
  }

  /**
   * Waits up to readTimeoutSecs for the database read, records an error for any failure and turns
   * it into DbAuthStoreException. A timeout does not cancel the future, so the query keeps its
   * pool thread until it ends. With a 10 s timeout and a 12 s query, the caller fails at 10 s and
   * the thread is freed at 12 s. An exception thrown by RbacOrmService arrives wrapped in
   * ExecutionException and is kept as the cause.
   */
  private Set<RoleBinding> handleFuture(CompletableFuture<Set<RoleBinding>> future) {
    Set<RoleBinding> returnValue;
    try {
      returnValue = future.get(readTimeoutSecs, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      metrics.requestError().record();
      log.error("Timeout while RbacOrmService.rbacRoleBindings() call.", e);
      throw new DbAuthStoreException(
          "RbacOrmService.rbacRoleBindings() call failed because"
              + "of a timeout in future.get().",
          e
      );
    } catch (InterruptedException | ExecutionException e) {
      metrics.requestError().record();
      log.error("Exception while RbacOrmService.rbacRoleBindings() call.", e);
      throw new DbAuthStoreException(
          "RbacOrmService.rbacRoleBindings() call failed.", e
      );
    }
    return returnValue;
  }

  @Override
  public Set<Scope> knownScopes() {
    // Follows the same submit-and-wait pattern as handleFuture, written out separately because the
    // result is a set of scopes rather than role bindings.
    metrics.request().record();
    CompletableFuture<Set<Scope>> future =
        CompletableFuture.supplyAsync(rbacDBService::knownScopes, executor);
    try {
      return future.get(readTimeoutSecs, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      metrics.requestError().record();
      log.error("Timeout while RbacOrmService.knownScopes() call.", e);
      throw new DbAuthStoreException(
          "RbacOrmService.knownScopes() call failed becauseof a timeout in future.get().",
          e
      );
    } catch (InterruptedException | ExecutionException e) {
      metrics.requestError().record();
      log.error("Exception while RbacOrmService.knownScopes() call.", e);
      throw new DbAuthStoreException("RbacOrmService.knownScopes() call failed.", e);
    }
  }

  @Override
  public Scope rootScope() {
    return rootScope;
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    // Group membership isn't resolved here, so findRule's per-user caches hold no bindings found
    // through groups.
    return Collections.emptySet();
  }

  @Override
  public UserMetadata userMetadata(KafkaPrincipal userPrincipal) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<KafkaPrincipal, UserMetadata> users() {
    throw new UnsupportedOperationException();
  }


  @Override
  public AuthorizeRule findRule(
      KafkaPrincipal userPrincipal, Set<KafkaPrincipal> groupPrincipals, String host,
      Action action) {
    try {
      metrics.findRuleInvocation().record();
      // Loads on a miss; concurrent misses for the same principal wait on a single load rather
      // than each querying the database.
      CloudAuthCache authCache = perUserAuthCache.get(userPrincipal);
      return authCache.findRule(userPrincipal, groupPrincipals, host, action);
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.warn("Failure while getting perUserAuthCache.", e);
      return new AuthorizeRule();
    }
  }

  @Override
  public void addMatchingRules(ResourceAuthorizeRules resourceAuthorizeRules,
      KafkaPrincipal kafkaPrincipal,
      Set<KafkaPrincipal> groupPrincipals, String host, Operation operation, Scope scope,
      ResourceType resourceType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Result healthcheck() {
    try {
      // Any exception from the database check becomes an unhealthy result carrying its message
      // instead of propagating.
      rbacDBService.healthcheck();
      return Result.healthy();
    } catch (Exception e) {
      return Result.unhealthy(e.getMessage());
    }
  }

  @Override
  public void close() {
    // shutdown lets queued and running reads finish but rejects new submissions, so a read started
    // after close fails with RejectedExecutionException from supplyAsync.
    executor.shutdown();
    metrics.close();
  }

}
