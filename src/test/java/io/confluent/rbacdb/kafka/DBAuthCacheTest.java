/*
 * Tests that role bindings written through a DbAuthWriter can be read back through a DbAuthCache
 * built over the same ORM service: by scope, by principal, by principal and scope, by
 * RoleBindingFilter, and as the set of known scopes. Two tests instead build the cache over a
 * Mockito mock whose calls throw, to check the health check result and rule lookup when a load
 * fails. setUp builds a fresh writer and cache before each test. The write helpers block on each
 * returned completion stage before the test goes on, so every assertion runs after the write has
 * finished.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.rbacdb.orm.RbacOrmStubService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.security.test.utils.RbacTestUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.mockito.Mockito;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test methods can shadow the scope fields with locals of the same names; because these are built
 * with the same cluster ids, both refer to equal scopes.
 */
public class DBAuthCacheTest {

    private final Scope clusterA = Scope.kafkaClusterScope("clusterA");
    private final Scope clusterB = Scope.kafkaClusterScope("clusterB");
    private final Scope clusterC = Scope.kafkaClusterScope("clusterC");

    /**
     * Literal cluster resource used for permission checks after a ClusterAdmin binding, and as the
     * resource of the Action in the failed-load test.
     */
    private final ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"),
            "kafka-cluster", PatternType.LITERAL);

    /**
     * Replaced inside the health check and failed-load tests by a cache backed by a mock, so those
     * tests do not use the one from setUp.
     */
    private DbAuthCache authCache;
    private DbAuthWriter dbAuthWriter;

    /**
     * Runs before every test, so each test gets a new stub ORM service and a new writer and cache
     * to go with it.
     */
    @BeforeMethod
    public void setUp() throws Exception {
        // The role names the tests pass (ClusterAdmin, Reader, Writer) are resolved against the
        // definitions loaded from this test resource.
        RbacRoles rbacRoles = RbacRoles.load(this.getClass().getClassLoader(), "test_rbac_roles.json");
        // Both the writer and the cache below receive this same instance, which is how a binding
        // added by the writer reaches the cache's queries.
        RbacOrmService ormService = new RbacOrmStubService(rbacRoles, Scope.ROOT_SCOPE);
        DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig());
        // Writer and cache get the same roles, root scope and config, but each has its own Metrics
        // registry.
        this.dbAuthWriter = new DbAuthWriter(rbacRoles, Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, new Metrics());
        this.authCache = new DbAuthCache(rbacRoles, Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, new Metrics());
    }

    @AfterMethod
    public void tearDown() {
    }

    /**
     * Traces one principal's ClusterAdmin binding across three cluster scopes: single-scope and
     * multi-scope lookups must return exactly the bindings in the requested scopes, before and
     * after removals.
     */
    @Test
    public void testAuthCacheClusterLookupRolebindingsByScope() throws Exception {
        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");

        // A cluster-level binding, so the cache should hold exactly one binding for clusterA and
        // grant the config operations on the cluster resource.
        updateRoleBinding(alice, "ClusterAdmin", clusterA);
        AssertJUnit.assertEquals(1, authCache.rbacRoleBindings(clusterA).size());
        verifyPermissions(alice, clusterResource, "DescribeConfigs", "AlterConfigs");

        // Built with null resources; the test expects it to equal the binding the cache returns
        // for a cluster-level grant.
        RoleBinding aliceClusterAAdmin = new RoleBinding(alice, "ClusterAdmin", Scope.kafkaClusterScope("clusterA"), null);

        AssertJUnit.assertEquals(Collections.singleton(aliceClusterAAdmin), authCache.rbacRoleBindings(clusterA));
        // Asking for clusterA and clusterB together still gives one binding, because clusterB has
        // nothing yet.
        AssertJUnit.assertEquals(Collections.singleton(aliceClusterAAdmin),
                authCache.rbacRoleBindings(Utils.mkSet(clusterA, clusterB)));
        AssertJUnit.assertTrue(authCache.rbacRoleBindings(clusterB).isEmpty());
        AssertJUnit.assertTrue(authCache.rbacRoleBindings(Utils.mkSet(clusterB)).isEmpty());

        // After these two adds, alice has ClusterAdmin in all three scopes.
        updateRoleBinding(alice, "ClusterAdmin", clusterB);
        updateRoleBinding(alice, "ClusterAdmin", clusterC);

        RoleBinding aliceClusterBAdmin = new RoleBinding(alice, "ClusterAdmin", clusterB, null);
        AssertJUnit.assertEquals(Collections.singleton(aliceClusterBAdmin), authCache.rbacRoleBindings(clusterB));
        // Lookup over {A, B} returns the union of the two per-scope results and leaves out
        // clusterC, which was not asked for.
        AssertJUnit.assertEquals(Utils.mkSet(aliceClusterAAdmin, aliceClusterBAdmin),
                authCache.rbacRoleBindings(Utils.mkSet(clusterA, clusterB)));
        // Removing A and B must leave C untouched; the lookup over {A, B, C} then returns only the
        // C binding.
        deleteRoleBinding(alice, "ClusterAdmin", clusterA);
        deleteRoleBinding(alice, "ClusterAdmin", clusterB);

        AssertJUnit.assertTrue(authCache.rbacRoleBindings(clusterA).isEmpty());
        AssertJUnit.assertTrue(authCache.rbacRoleBindings(clusterB).isEmpty());

        RoleBinding aliceClusterCAdmin = new RoleBinding(alice, "ClusterAdmin", clusterC, null);
        AssertJUnit.assertEquals(Utils.mkSet(aliceClusterCAdmin),
                authCache.rbacRoleBindings(Utils.mkSet(clusterA, clusterB, clusterC)));
        AssertJUnit.assertFalse(authCache.rbacRoleBindings(clusterC).isEmpty());

        // The remaining binding is removed as well, leaving alice with no bindings.
        deleteRoleBinding(alice, "ClusterAdmin", clusterC);

    }

    /**
     * Builds four resource-level bindings, then checks RoleBindingFilter matching on principal,
     * role, scope and resource pattern; null filter fields act as wildcards.
     */
    @Test
    public void testResourceRoleBindingFilter() throws Exception {
        ResourceType topic = new ResourceType("Topic");
        ResourceType group = new ResourceType("Group");

        ResourcePattern generalTopic = new ResourcePattern(topic, "generalTopic", PatternType.LITERAL);
        ResourcePattern financeTopic = new ResourcePattern(topic, "financeTopic", PatternType.LITERAL);
        ResourcePattern generalGroup = new ResourcePattern(group, "generalConsumerGroup", PatternType.LITERAL);
        ResourcePattern financeTopicPrefix = new ResourcePattern(topic, "finance", PatternType.PREFIXED);
        ResourcePattern financeGroupPrefix = new ResourcePattern(group, "finance", PatternType.PREFIXED);

        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
        KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");
        // Setup: alice reads the prefixed "finance" topics and groups in financeCluster and writes
        // the literal financeTopic there; in generalCluster alice reads the literal generalTopic
        // and group, and bob writes generalTopic.
        updateResourceRoleBinding(alice, "Reader", Scope.kafkaClusterScope("financeCluster"),
                Utils.mkSet(financeTopicPrefix, financeGroupPrefix));
        updateResourceRoleBinding(alice, "Writer", Scope.kafkaClusterScope("financeCluster"),
                Utils.mkSet(financeTopic));
        updateResourceRoleBinding(alice, "Reader", Scope.kafkaClusterScope("generalCluster"),
                Utils.mkSet(generalTopic, generalGroup));
        updateResourceRoleBinding(bob, "Writer", Scope.kafkaClusterScope("generalCluster"),
                Collections.singleton(generalTopic));

        // Exactly two Writer bindings exist, so the Writer queries below return one or both of
        // these.
        RoleBinding aliceFinanceWrite = new RoleBinding(alice, "Writer", Scope.kafkaClusterScope("financeCluster"),
                Utils.mkSet(financeTopic));
        RoleBinding bobGeneralWrite = new RoleBinding(bob, "Writer", Scope.kafkaClusterScope("generalCluster"),
                Utils.mkSet(generalTopic));

        // RoleBindingFilter can filter on principal, role, scope and resource pattern
        // Expect results to match entire filter query
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(alice, "Writer", Scope.kafkaClusterScope("financeCluster"), new ResourcePatternFilter(topic, financeTopic.name(), PatternType.LITERAL))));

        // Filter with null values for principal, scope and resource pattern
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceWrite, bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Writer", null, null)));

        // Giving the principal narrows the two Writer bindings to bob's.
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(bob, "Writer", null, null)));

        // Giving the scope alone also picks out bob's, since alice's Writer binding is in
        // financeCluster.
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Writer", Scope.kafkaClusterScope("generalCluster"), null)));

        // The name is null but the type and LITERAL pattern type are set; bob's literal
        // generalTopic binding still matches.
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(bob, "Writer", Scope.kafkaClusterScope("generalCluster"),
                        new ResourcePatternFilter(topic, null, PatternType.LITERAL))));

        // ANY pattern type with a concrete name still matches bob's literal binding for that name.
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(bob, "Writer", Scope.kafkaClusterScope("generalCluster"),
                        new ResourcePatternFilter(topic, generalTopic.name(), PatternType.ANY))));

        // Only the type is constrained, so both Writer bindings on topics match.
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite, aliceFinanceWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Writer", null, new ResourcePatternFilter(topic, null, PatternType.ANY))));

        // MATCH pattern type returns bindings that match the given resource name
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Writer", null,
                        new ResourcePatternFilter(ResourceType.ALL, "generalTopic", PatternType.MATCH))));

        // if no resource pattern given, wildcard resource is used
        AssertJUnit.assertEquals(Utils.mkSet(bobGeneralWrite, aliceFinanceWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Writer", null, new ResourcePatternFilter(null, null, null))));

        // Set up alice role bindings for filtering on resource pattern type
        RoleBinding aliceFinanceTopic = new RoleBinding(alice, "Reader", Scope.kafkaClusterScope("financeCluster"),
                Utils.mkSet(financeTopicPrefix));
        // The filters below that leave the resource type null and match the name financeTopic
        // return the full finance Reader binding: both the topic and group "finance" prefixes
        // match that name.
        RoleBinding aliceFinanceRead = new RoleBinding(alice, "Reader", Scope.kafkaClusterScope("financeCluster"),
                Utils.mkSet(financeTopicPrefix, financeGroupPrefix));
        // Holds only generalTopic, not the group: when the filter asks for the Topic type, the
        // expected results contain only the matching topic patterns of each binding.
        RoleBinding aliceGeneralTopic = new RoleBinding(alice, "Reader", Scope.kafkaClusterScope("generalCluster"),
                Utils.mkSet(generalTopic));
        RoleBinding aliceGeneralRead = new RoleBinding(alice, "Reader", Scope.kafkaClusterScope("generalCluster"),
                Utils.mkSet(generalTopic, generalGroup));

        // ANY pattern type should only match role bindings for given scope
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, "Reader", Scope.kafkaClusterScope("financeCluster"),
                        new ResourcePatternFilter(null, null, PatternType.ANY))));
        // Without a scope, alice's Reader bindings in both clusters come back with all their
        // resources.
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead, aliceGeneralRead),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(null, null, PatternType.ANY))));

        // Only match prefixed roles with prefixed pattern type
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(null, null, PatternType.PREFIXED))));
        // With LITERAL only the generalCluster binding matches, as its patterns are literal while
        // the finance Reader patterns are prefixed. Later, the name financeTopicA under MATCH hits
        // the "finance" topic prefix but not the literal generalTopic.
        AssertJUnit.assertEquals(Utils.mkSet(aliceGeneralRead),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(null, null, PatternType.LITERAL))));

        // wildcard pattern type should match every role
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead, aliceGeneralRead),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(null, null, PatternType.MATCH))));

        // match on a resource type
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceTopic, aliceGeneralTopic),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(topic, null, PatternType.MATCH))));

        // match on resource name prefix
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceTopic),
                authCache.rbacRoleBindings(new RoleBindingFilter(alice, "Reader", null,
                        new ResourcePatternFilter(topic, "financeTopicA", PatternType.MATCH))));

        // match on shared resource
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead, aliceFinanceWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(alice, null, null, new ResourcePatternFilter(null, "financeTopic", PatternType.MATCH))));

        // match on shared resource for multiple principals
        AssertJUnit.assertEquals(Utils.mkSet(aliceFinanceRead, aliceFinanceWrite), authCache.rbacRoleBindings(
                new RoleBindingFilter(null, null, null, new ResourcePatternFilter(null, "financeTopic", PatternType.MATCH))));

    }

    /**
     * Principal lookup must return that principal's bindings across every scope and none of the
     * other principal's, even where both share clusterA.
     */
    @Test
    public void testGetRolesBindingsForPrincipal() throws Exception {
        Scope clusterA = Scope.kafkaClusterScope("clusterA");
        Scope clusterB = Scope.kafkaClusterScope("clusterB");
        Scope clusterC = Scope.kafkaClusterScope("clusterC");

        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
        KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");

        // Built with empty resource lists, where the first test used null; both are expected to
        // equal what the cache returns.
        RoleBinding aliceClusterA = new RoleBinding(alice, "ClusterAdmin", clusterA, Collections.emptyList());
        RoleBinding aliceClusterB = new RoleBinding(alice, "ClusterAdmin", clusterB, Collections.emptyList());
        RoleBinding bobClusterA = new RoleBinding(bob, "ClusterAdmin", clusterA, Collections.emptyList());
        RoleBinding bobClusterC = new RoleBinding(bob, "ClusterAdmin", clusterC, Collections.emptyList());

        updateRoleBinding(alice, "ClusterAdmin", clusterA);
        updateRoleBinding(bob, "ClusterAdmin", clusterA);
        updateRoleBinding(alice, "ClusterAdmin", clusterB);
        updateRoleBinding(bob, "ClusterAdmin", clusterC);

        // Alice: A and B; bob: A and C.
        AssertJUnit.assertEquals(Utils.mkSet(aliceClusterA, aliceClusterB),
                authCache.rbacRoleBindings(alice));
        AssertJUnit.assertEquals(Utils.mkSet(bobClusterA, bobClusterC),
                authCache.rbacRoleBindings(bob));
    }


    /**
     * Principal plus scope lookup must apply both constraints together.
     */
    @Test
    public void testGetRolesBindingsForPrincipalAndScope() throws Exception {
        Scope clusterA = Scope.kafkaClusterScope("clusterA");
        Scope clusterB = Scope.kafkaClusterScope("clusterB");
        Scope clusterC = Scope.kafkaClusterScope("clusterC");

        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
        KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");
        RoleBinding aliceClusterA = new RoleBinding(alice, "ClusterAdmin", clusterA, Collections.emptyList());
        RoleBinding bobClusterC = new RoleBinding(bob, "ClusterAdmin", clusterC, Collections.emptyList());

        updateRoleBinding(alice, "ClusterAdmin", clusterA);
        updateRoleBinding(bob, "ClusterAdmin", clusterA);
        updateRoleBinding(alice, "ClusterAdmin", clusterB);
        updateRoleBinding(bob, "ClusterAdmin", clusterC);

        // Alice also has clusterB and bob also has clusterA, yet only alice's clusterA binding
        // fits both constraints.
        AssertJUnit.assertEquals(Utils.mkSet(aliceClusterA),
                authCache.rbacRoleBindings(alice, Collections.singleton(clusterA)));

        AssertJUnit.assertEquals(Utils.mkSet(bobClusterC),
                authCache.rbacRoleBindings(bob, Collections.singleton(clusterC)));

        Scope clusterX = Scope.kafkaClusterScope("clusterX");

        // A scope that was never written gives an empty result, not an error.
        AssertJUnit.assertTrue(authCache.rbacRoleBindings(alice, Collections.singleton(clusterX)).isEmpty());
    }

    /**
     * Known scopes are expected to include every scope a binding was ever added in.
     */
    @Test
    public void testKnownScopes() throws Exception {
        Scope clusterA = Scope.kafkaClusterScope("clusterA");
        Scope clusterB = Scope.kafkaClusterScope("clusterB");
        Scope clusterC = Scope.kafkaClusterScope("clusterC");
        Scope clusterD = Scope.kafkaClusterScope("clusterD");

        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
        KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");

        updateRoleBinding(alice, "ClusterAdmin", clusterA);
        updateRoleBinding(bob, "ClusterAdmin", clusterA);

        updateRoleBinding(alice, "ClusterAdmin", clusterB);

        updateRoleBinding(bob, "ClusterAdmin", clusterC);

        updateRoleBinding(bob, "ClusterAdmin", clusterD);
        // clusterD's only binding is removed here, yet the assertion below still expects clusterD
        // among the known scopes.
        deleteRoleBinding(bob, "ClusterAdmin", clusterD);

        AssertJUnit.assertEquals(Utils.mkSet(clusterA, clusterB, clusterC, clusterD), authCache.knownScopes());

    }

    /**
     * The health check must turn the ORM exception into an unhealthy result rather than throw.
     */
    @Test
    public void testHealthCheckFailure() throws Exception {
        RbacRoles rbacRoles = RbacRoles.load(this.getClass().getClassLoader(), "test_rbac_roles.json");
        RbacOrmService ormService = Mockito.mock(RbacOrmService.class);
        // Mockito's doThrow form stubs the call so that it throws whenever the cache invokes it.
        Mockito.doThrow(new RuntimeException("DB connection failed")).when(ormService).healthcheck();
        DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig());
        this.authCache = new DbAuthCache(rbacRoles, Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, new Metrics());

        AuthCache.Result result = authCache.healthcheck();
        AssertJUnit.assertFalse("Healhcheck is not failed", result.isHealthy());
        // The result carries the exception's message text unchanged.
        AssertJUnit.assertEquals("DB connection failed", result.getMessage());
    }

    /**
     * Only the principal lookup for alice is stubbed to throw, so the failure happens while
     * loading her bindings during rule lookup.
     */
    @Test
    public void testFindRuleOnFailedLoad() throws Exception {
        RbacRoles rbacRoles = RbacRoles.load(this.getClass().getClassLoader(), "test_rbac_roles.json");
        RbacOrmService ormService = Mockito.mock(RbacOrmService.class);
        KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
        Mockito.doThrow(new RuntimeException("DB connection failed")).when(ormService).rbacRoleBindings(alice);
        DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig());
        this.authCache = new DbAuthCache(rbacRoles, Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, new Metrics());

        // A failed load of the user's bindings gives an empty rule, not an exception.
        Action action = new Action(clusterA, clusterResource, new Operation("DescribeConfigs"));
        // With no groups and the load failing, findRule must return a rule with no allow match, so
        // the cluster operation is not granted.
        AssertJUnit.assertFalse(authCache.findRule(alice, Collections.emptySet(), "", action).allowMatched());
    }
    /**
     * Each helper waits at most one second on the write: a write that fails gives
     * ExecutionException and a slow one gives TimeoutException, either of which fails the test.
     */
    private void updateRoleBinding(KafkaPrincipal principal, String role, Scope scope)
            throws InterruptedException, ExecutionException, TimeoutException {
        dbAuthWriter.addClusterRoleBinding(principal, role, scope).toCompletableFuture().get(1, TimeUnit.SECONDS);
    }

    /**
     * Adds a binding limited to the given resource patterns, unlike the cluster-level helper
     * above.
     */
    private void updateResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope, Set<ResourcePattern> resources)
            throws InterruptedException, ExecutionException, TimeoutException {
        dbAuthWriter.addResourceRoleBinding(principal, role, scope, resources).toCompletableFuture().get(1, TimeUnit.SECONDS);
    }

    /**
     * Removes the principal's binding for that role in that scope.
     */
    private void deleteRoleBinding(KafkaPrincipal principal, String role, Scope scope)
            throws InterruptedException, ExecutionException, TimeoutException {
        dbAuthWriter.removeRoleBinding(principal, role, scope).toCompletableFuture().get(1, TimeUnit.SECONDS);
    }

    /**
     * Shortcut that checks permissions in clusterA, the scope the first test grants in.
     */
    private void verifyPermissions(KafkaPrincipal principal, ResourcePattern resource, String... expectedOps) {
        verifyPermissions(clusterA, principal, resource, expectedOps);
    }

    /**
     * Passes an empty group set, so only bindings held by the principal itself can grant the
     * expected operations.
     */
    private void verifyPermissions(Scope scope, KafkaPrincipal principal, ResourcePattern resource, String... expectedOps) {
        RbacTestUtils.verifyPermissions(authCache, principal, Collections.emptySet(), scope, resource, expectedOps);
    }
}
