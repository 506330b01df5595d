/*
 * Runs DbAuthStore against a PostgreSQL test database. One test starts it with two node URLs and
 * checks the URL lookups and the services it passes on; the other checks the metrics it registers,
 * counts and removes. The test bed, the RbacOrmDbService and the config are built once in setup
 * and shared by both tests. Each test builds and closes its own store, while the service and
 * database are closed only in teardown.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.exception.DbAuthStoreException;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.testing.TestIndependenceUtil;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class DbAuthStoreTest {

  /**
   * The writer group and the auth-cache group; the cache group is expected to carry every writer
   * metric name plus seven of its own.
   */
  private static final String WRITER = "mds-db-writer-metrics";
  private static final String CACHE = "mds-db-authcache-metrics";

  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  private RbacOrmDbService ormService;
  private DbAuthStoreConfig config;

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    ormService = new RbacOrmDbService(testBed.getDbUrl(), testBed.getDbUser(), testBed.getDbPass(), false, 3);
    // Only the three keys without defaults are set, so pool size, thread counts, read timeout and
    // cache limits take their declared defaults.
    config = new DbAuthStoreConfig(Map.of(
        "confluent.metadata.server.db.url", testBed.getDbUrl(),
        "confluent.metadata.server.db.username", testBed.getDbUser(),
        "confluent.metadata.server.db.password", testBed.getDbPass()));
  }

  @AfterClass
  public void teardown() throws Exception {
    // The service is closed before the database is dropped, so its pooled connections go first.
    ormService.close();
    testBed.teardownDb();
  }

  @Test
  public void testStartServiceUrlsAndHandedOnServices() throws Exception {
    DbAuthStore store = new DbAuthStore(Scope.ROOT_SCOPE, config, ormService, new Metrics());
    URL http = new URL("http://localhost:8090");
    URL https = new URL("https://localhost:8443");
    // startService completes asynchronously; get() waits for it, so the lookups below see the
    // started state.
    store.startService(List.of(http, https)).toCompletableFuture().get();

    // The writer URL is picked by protocol: asking for https yields the https URL, and assertSame
    // checks that it is the very object passed in.
    Assert.assertSame(store.masterWriterUrl("https"), https);
    // Filtering the active nodes by http leaves one of the two URLs.
    Collection<URL> active = store.activeNodeUrls("http");
    Assert.assertEquals(active.size(), 1);
    Assert.assertSame(active.iterator().next(), http);
    Assert.assertSame(store.cloudLifecycleService(), ormService);
    Assert.assertSame(store.getCloudRbacStorageService(), ormService);
    store.close();
  }

  private static Set<String> names(Metrics metrics, String group) {
    return metrics.metrics().keySet().stream()
        .filter(name -> name.group().equals(group))
        .map(MetricName::name)
        .collect(Collectors.toSet());
  }

  /**
   * metricName(name, group) carries no tags, so this finds only a metric that was registered
   * without tags.
   */
  private static double value(Metrics metrics, String name, String group) {
    return ((Number) metrics.metric(metrics.metricName(name, group)).metricValue()).doubleValue();
  }

  @Test
  public void testWriterAndCacheMetricsCountAndAreRemovedOnClose() throws Exception {
    Metrics metrics = new Metrics();
    DbAuthStore store = new DbAuthStore(Scope.ROOT_SCOPE, config, ormService, metrics);
    Set<String> writerMetrics = Set.of("request-queue-size", "active-task-count", "thread-pool-usage",
        "request-rate", "request-error-rate", "db-connection-queue-size", "active-db-connection-count",
        "db-connection-pool-usage");
    Assert.assertEquals(names(metrics, WRITER), writerMetrics);
    // The eight writer names plus seven cache names, fifteen in all.
    Set<String> cacheMetrics = new HashSet<>(writerMetrics);
    cacheMetrics.addAll(Set.of("cache-size", "hit-count", "hit-rate", "miss-count", "load-count",
        "load-exception-count", "findrule-rate"));
    Assert.assertEquals(names(metrics, CACHE), cacheMetrics);

    KafkaPrincipal bob = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("bob"));
    Scope org = CloudScope.organizationScope(TestIndependenceUtil.uniquify("org"));
    // One successful write; get() waits for it, so request-rate has recorded it before it is read.
    store.writer().addClusterRoleBinding(Optional.empty(), bob, "OrganizationAdmin", org, "{\"r\":\"1\"}")
        .toCompletableFuture().get();
    Assert.assertTrue(value(metrics, "request-rate", WRITER) > 0);
    Assert.assertEquals(value(metrics, "request-error-rate", WRITER), 0.0);
    // The database refuses a reason that is not JSON.
    Assert.expectThrows(ExecutionException.class, () -> store.writer()
        .addClusterRoleBinding(Optional.empty(), bob, "OrganizationAdmin", org, "not json")
        .toCompletableFuture().get());
    Assert.assertTrue(value(metrics, "request-error-rate", WRITER) > 0);

    // The first read for bob goes to the database and finds the one binding written above.
    Assert.assertEquals(store.authCache().rbacRoleBindings(bob).size(), 1);
    Assert.assertTrue(value(metrics, "request-rate", CACHE) > 0);
    Assert.assertEquals(value(metrics, "request-error-rate", CACHE), 0.0);
    // The service refuses a filter without a scope.
    Assert.expectThrows(DbAuthStoreException.class,
        () -> store.authCache().rbacRoleBindings(new RoleBindingFilter(bob, null, null, null)));
    Assert.assertTrue(value(metrics, "request-error-rate", CACHE) > 0);
    ResourcePattern topic = new ResourcePattern(new ResourceType("Topic"), "t", PatternType.LITERAL);
    // An OrganizationAdmin binding at the organization scope is expected to allow Read on a topic
    // at that same scope.
    Assert.assertTrue(store.authCache().findRule(bob, Collections.emptySet(), "host",
        new Action(org, topic, new Operation("Read"))).allowMatched());
    Assert.assertTrue(value(metrics, "findrule-rate", CACHE) > 0);
    // One entry is expected, bob's.
    Assert.assertEquals(value(metrics, "cache-size", CACHE), 1.0);

    // Closing the store unregisters every metric in both groups, which the empty name sets check.
    store.close();
    Assert.assertTrue(names(metrics, WRITER).isEmpty());
    Assert.assertTrue(names(metrics, CACHE).isEmpty());
  }
}
