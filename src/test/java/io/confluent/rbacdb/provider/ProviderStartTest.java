/*
 * Tests that the DB-backed auth providers start with a mocked host server info and the db url,
 * username and password settings. The server info supplies metrics and one extra role file, so the
 * role used in the main test exists only because the provider loads that file. The main test
 * writes through the store's writer, checks the cache's bindings and rule lookups, then closes the
 * provider and checks that its database access no longer works. The other tests cover startup
 * without a username and the no-Kafka provider's fixed answers.
 */
package io.confluent.rbacdb.provider;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.jooq.exception.DataAccessException;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/**
 * Starts the providers the way the host does: ConfluentProvider.start with the host's server info
 * and the db settings, then works through the store it hands back.
 */
public class ProviderStartTest {

  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  private ConfluentAuthorizerServerInfo serverInfo;

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    // An extra role file from the host, added to the cloud policy.
    Path roleFile = Files.createTempFile("extra_roles", ".json");
    roleFile.toFile().deleteOnExit();
    // Defines TopicAuditor as a cluster-scope role that is bound with resources and allows only
    // Describe on topics.
    Files.writeString(roleFile, "{\"TopicAuditor\": {\"bindingScope\": \"cluster\", "
        + "\"bindWithResource\": true, \"operations\": {\"Topic\": [\"Describe\"]}}}");
    // Calls that are not stubbed here return Mockito's defaults.
    serverInfo = Mockito.mock(ConfluentAuthorizerServerInfo.class);
    Mockito.when(serverInfo.metrics()).thenReturn(new Metrics());
    Mockito.when(serverInfo.additionalRoleDefFiles()).thenReturn(List.of(roleFile.toString()));
  }

  @AfterClass
  public void teardown() {
    testBed.teardownDb();
  }

  /**
   * Returns a new mutable map on each call, so a test can remove a key without affecting the
   * others.
   */
  private Map<String, Object> dbConfigs() {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.server.db.url", testBed.getDbUrl());
    configs.put("confluent.metadata.server.db.username", testBed.getDbUser());
    configs.put("confluent.metadata.server.db.password", testBed.getDbPass());
    return configs;
  }

  @Test
  public void testControlPlaneProviderStartWriteAuthorizeClose() throws Exception {
    ControlPlaneDBProvider provider = new ControlPlaneDBProvider();
    // Waits for startup to finish before the store is used.
    provider.start(serverInfo, dbConfigs()).toCompletableFuture().get();
    AuthStore store = provider.authStore();

    KafkaPrincipal alice = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("alice"));
    Scope lkc = CloudScope.kafkaScope(TestIndependenceUtil.uniquify("org"), "env-1", "lkc-1");
    ResourceType topic = new ResourceType("Topic");
    ResourcePattern auditTopics = new ResourcePattern(topic, "audit", PatternType.PREFIXED);
    // Waits for the write to finish so the cache checks below see the binding.
    store.writer().addResourceRoleBinding(Optional.empty(), alice, "TopicAuditor", lkc,
        List.of(auditTopics), "{\"r\":\"1\"}").toCompletableFuture().get();

    AuthCache cache = store.authCache();
    // alice is a unique principal, so this single binding is the only one she has.
    Assert.assertEquals(cache.rbacRoleBindings(alice),
        Collections.singleton(new RoleBinding(alice, "TopicAuditor", lkc, List.of(auditTopics))));
    ResourcePattern auditLog = new ResourcePattern(topic, "audit-log", PatternType.LITERAL);
    // The PREFIXED pattern audit matches the topic audit-log, and Describe is the operation the
    // role file allows.
    Assert.assertTrue(cache.findRule(alice, Collections.emptySet(), "host",
        new Action(lkc, auditLog, new Operation("Describe"))).allowMatched());
    // Write is not among the role's operations, so no allow rule matches.
    Assert.assertFalse(cache.findRule(alice, Collections.emptySet(), "host",
        new Action(lkc, auditLog, new Operation("Write"))).allowMatched());

    provider.close();
    // After close, a query through the provider's ORM service fails with DataAccessException.
    Assert.expectThrows(DataAccessException.class, () -> provider.ormService.knownScopes());
  }

  @Test
  public void testControlPlaneProviderStartFailsWithoutDbUser() {
    Map<String, Object> configs = dbConfigs();
    configs.remove("confluent.metadata.server.db.username");
    // The missing username is rejected when start is called, not through the returned future.
    Assert.expectThrows(ConfigException.class,
        () -> new ControlPlaneDBProvider().start(serverInfo, configs));
  }

  @Test
  public void testNoKafkaProviderConfiguredWithoutAdminClient() {
    NoKafkaDBConfluentProvider provider = new NoKafkaDBConfluentProvider();
    // The no-Kafka provider reports itself configured even with empty settings and creates no MDS
    // admin client.
    Assert.assertEquals(provider.providerName(), "NO_KAFKA_MDS_DB");
    Assert.assertTrue(provider.providerConfigured(Collections.emptyMap()));
    Assert.assertNull(provider.createMdsAdminClient(serverInfo, dbConfigs()));
  }
}
