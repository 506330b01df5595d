/*
 * Exercises RbacOrmDbService against a PostgreSQL test database through its public calls and,
 * where a test needs it, through direct SQL on role_binding. One service is built in setup and
 * shared by every test, and teardown closes it before dropping the database. Each test makes its
 * own users and organizations through user() and org(), so rows that other tests leave behind
 * don't change its counts. Every write is made as caller and carries one of the JSON reasons R1 to
 * R3, and the undelete and lookup tests then select rows by those reasons.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.testing.TestIndependenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/**
 * The service's writes beyond add and remove, its queries, counts, pool gauges and health check,
 * on one database. Each test works in organizations of its own.
 */
public class RbacOrmDbServiceJobsTest {

  private static final ResourceType TOPIC = new ResourceType("Topic");
  /**
   * The reasons must differ, because undelete picks rows by reason, and they must be JSON, because
   * the reason column is jsonb.
   */
  private static final String R1 = "{\"r\":\"1\"}";
  private static final String R2 = "{\"r\":\"2\"}";
  private static final String R3 = "{\"r\":\"3\"}";

  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  /**
   * One principal makes every write; its name is uniquified once per test instance.
   */
  private final KafkaPrincipal caller = user("caller");
  private RbacOrmDbService ormService;

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    ormService = new RbacOrmDbService(testBed.getDbUrl(), testBed.getDbUser(), testBed.getDbPass(), false, 3);
  }

  @AfterClass
  public void teardown() throws Exception {
    ormService.close();
    testBed.teardownDb();
  }

  private static KafkaPrincipal user(String name) {
    return new KafkaPrincipal("User", TestIndependenceUtil.uniquify(name));
  }

  /**
   * Each call gives a new name, and the knownScopes test relies on two calls differing.
   */
  private static String org() {
    return TestIndependenceUtil.uniquify("org");
  }

  private static ResourcePattern topic(String name) {
    return new ResourcePattern(TOPIC, name, PatternType.LITERAL);
  }

  /**
   * A set, so the comparisons below ignore order and repeated patterns.
   */
  private static Set<ResourcePattern> resources(List<CloudRoleBinding> bindings) {
    return bindings.stream().map(CloudRoleBinding::getResourcePattern).collect(Collectors.toSet());
  }

  /**
   * 400 is HTTP Bad Request; the service's refusals are expected as ClientErrorException with that
   * status.
   */
  private static void assertBadRequest(Assert.ThrowingRunnable call) {
    Assert.assertEquals(Assert.expectThrows(ClientErrorException.class, call).getResponse().getStatus(), 400);
  }

  @Test
  public void testReplaceResourceRoleBindingsKeepsMatchingDeletesOthersAddsNew() {
    KafkaPrincipal u = user("u");
    Scope lkc = CloudScope.kafkaScope(org(), "env-1", "lkc-1");
    List<CloudRoleBinding> added = new ArrayList<>(
        ormService.addResourceRoleBindings(caller, u, "DeveloperRead", lkc, List.of(topic("a"), topic("b")), R1));
    // The same role at the same scope without a resource is no resource binding, and stays.
    ormService.addRoleBinding(caller, u, "DeveloperRead", lkc, R1);

    // Replacing {a, b} with {b, c} returns three rows in this order: a marked deleted, b kept with
    // its original id, and c.
    List<CloudRoleBinding> replaced = new ArrayList<>(
        ormService.replaceResourceRoleBindings(caller, u, "DeveloperRead", lkc, List.of(topic("b"), topic("c")), R2));
    Assert.assertEquals(replaced.size(), 3);
    Assert.assertEquals(replaced.get(0).getResourceId(), added.get(0).getResourceId());
    Assert.assertTrue(replaced.get(0).getDeleted());
    Assert.assertEquals(replaced.get(1).getResourceId(), added.get(1).getResourceId());
    // Only b and c remain as resources of this role at this scope.
    Assert.assertEquals(new HashSet<>(ormService.rbacResources(u, "DeveloperRead", lkc)), Set.of(topic("b"), topic("c")));
    // The live rows for u are b, c and the resourceless binding, which the replace left alone:
    // three.
    Assert.assertEquals(ormService.getDSLContext().fetchCount(ROLE_BINDING,
        ROLE_BINDING.USER_ID.eq(u.getName()).and(ROLE_BINDING.DELETED.eq(false))), 3);
  }

  @Test
  public void testResourcePatternAddAndRemoveStoreTheirReasons() {
    KafkaPrincipal u = user("u");
    Scope lkc = CloudScope.kafkaScope(org(), "env-1", "lkc-1");
    // The reasons embed the unique user name, so looking them up finds only this test's rows.
    String added = "{\"r\":\"" + u.getName() + "-added\"}";
    String removed = "{\"r\":\"" + u.getName() + "-removed\"}";
    ormService.addRoleBindingForResourcePattern(caller, u, "DeveloperRead", lkc, topic("a"), added);
    Assert.assertEquals(ormService.rbacRoleBindingRecordsIncludingDeleted(added).size(), 1);
    ormService.removeRoleBindingForResourcePattern(caller, u, "DeveloperRead", lkc, topic("a"), removed);
    // The removal writes its own reason onto the row it marks deleted, so the removal reason finds
    // that row.
    Assert.assertTrue(ormService.rbacRoleBindingRecordsIncludingDeleted(removed).get(0).getDeleted());
  }

  @Test
  public void testDuplicateRoleBindingsForOrganizationCopiesLiveBindings() {
    String src = org();
    String dst = org();
    KafkaPrincipal admin = user("admin");
    KafkaPrincipal dev = user("dev");
    KafkaPrincipal gone = user("gone");
    ormService.addRoleBinding(caller, admin, "OrganizationAdmin", CloudScope.organizationScope(src), R1);
    ormService.addResourceRoleBindings(caller, dev, "DeveloperRead", CloudScope.kafkaScope(src, "e", "lkc"),
        List.of(topic("t")), R1);
    ormService.addRoleBinding(caller, gone, "EnvironmentAdmin", CloudScope.envScope(src, "e"), R1);
    // gone's binding is deleted before the copy, so it is expected not to be copied.
    ormService.removeRoleBinding(caller, gone, "EnvironmentAdmin", CloudScope.envScope(src, "e"), R1);

    ormService.duplicateRoleBindingsForOrganization(caller, src, dst, R2);
    // dev now holds the topic binding in both organizations, with the same environment and cluster
    // ids.
    Assert.assertEquals(ormService.rbacRoleBindings(dev), Set.of(
        new RoleBinding(dev, "DeveloperRead", CloudScope.kafkaScope(src, "e", "lkc"), List.of(topic("t"))),
        new RoleBinding(dev, "DeveloperRead", CloudScope.kafkaScope(dst, "e", "lkc"), List.of(topic("t")))));
    // dst gets admin and dev but not the deleted binding, so it counts 2. src still counts 2, so
    // copying leaves the source as it was.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(dst), 2);
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(src), 2);
  }

  @Test
  public void testUndeleteForUserAndForScopeWithTheirBadRequests() {
    String orgId = org();
    Scope env = CloudScope.envScope(orgId, "env-1");
    KafkaPrincipal u = user("u");
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", env, R1);
    ormService.removeRoleBinding(caller, u, "EnvironmentAdmin", env, R2);

    // An empty reason is refused, and so is R1, the reason of the add rather than of the removal.
    // Only R2, which the removal stored, restores the one binding.
    assertBadRequest(() -> ormService.undeleteRoleBindingsForUser(caller, orgId, u.getName(), "", R3));
    assertBadRequest(() -> ormService.undeleteRoleBindingsForUser(caller, orgId, u.getName(), R1, R3));
    List<CloudRoleBinding> undeleted = ormService.undeleteRoleBindingsForUser(caller, orgId, u.getName(), R2, R3);
    Assert.assertEquals(undeleted.size(), 1);
    Assert.assertFalse(undeleted.get(0).getDeleted());

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope otherEnv = CloudScope.envScope(orgId, "env-2");
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", otherEnv, R1);
    ormService.removeRoleBinding(caller, u, "EnvironmentAdmin", otherEnv, R2);
    // Deletes the live env binding with reason R1. The otherEnv binding was already deleted with
    // R2, so only one row carries R1.
    ormService.removeAllRoleBindingsForScope(caller, orgScope, R1);
    // Reason {:} is not valid JSON and is refused.
    assertBadRequest(() -> ormService.undeleteRoleBindingsForScope(caller, orgScope, "{:}", R3));
    Assert.assertEquals(ormService.undeleteRoleBindingsForScope(caller, orgScope, R1, R3).size(), 1);
    // Repeating the undelete finds no row deleted with R1 and is refused, which leaves only env
    // live.
    assertBadRequest(() -> ormService.undeleteRoleBindingsForScope(caller, orgScope, R1, R3));
    Assert.assertEquals(ormService.rbacRoleBindings(u), Set.of(new RoleBinding(u, "EnvironmentAdmin", env, null)));
  }

  @Test
  public void testDeleteUndeleteRoleBindingsByIdsAndLookUpById() {
    Scope orgScope = CloudScope.organizationScope(org());
    String a = ormService.addRoleBinding(caller, user("a"), "OrganizationAdmin", orgScope, R1).getResourceId();
    String b = ormService.addRoleBinding(caller, user("b"), "OrganizationAdmin", orgScope, R1).getResourceId();
    // After this, a is deleted and b is live.
    ormService.deleteRoleBindingsByIds(caller, List.of(a), R2);

    // The first list is deleted and the second undeleted, both with R3; the two changed rows come
    // back.
    Assert.assertEquals(ormService.deleteUndeleteRoleBindingsByIds(List.of(b), List.of(a), R3, caller).size(), 2);
    Assert.assertFalse(ormService.rbacCloudRoleBinding(a).get().getDeleted());
    // A deleted binding is hidden from the lookup by id unless the second argument asks to include
    // deleted ones.
    Assert.assertTrue(ormService.rbacCloudRoleBinding(b).isEmpty());
    Assert.assertTrue(ormService.rbacCloudRoleBinding(b, true).get().getDeleted());
  }

  @Test
  public void testCloudRoleBindingQueriesAndFilter() {
    String o = org();
    Scope lkc = CloudScope.kafkaScope(o, "env-1", "lkc-1");
    Set<Scope> scopes = Set.of(lkc);
    KafkaPrincipal u1 = user("u1");
    KafkaPrincipal u2 = user("u2");
    ResourcePattern ordersPrefix = new ResourcePattern(TOPIC, "orders", PatternType.PREFIXED);
    ormService.addResourceRoleBindings(caller, u1, "DeveloperRead", lkc, List.of(topic("orders-eu"), ordersPrefix), R1);
    ormService.addResourceRoleBindings(caller, u1, "DeveloperWrite", lkc, List.of(topic("payments")), R1);
    ormService.addResourceRoleBindings(caller, u2, "DeveloperRead", lkc, List.of(topic("orders-us")), R1);
    ormService.addResourceRoleBindings(caller, u2, "DeveloperWrite", lkc, List.of(topic("old")), R1);
    // Removing by a filter made from the literal pattern deletes only the old topic's row.
    ormService.removeResourceRoleBindings(caller, u2, "DeveloperWrite", lkc, List.of(topic("old").toFilter()), R2);

    // The arguments passed here are principal, role names, resource pattern, scopes and a deleted
    // switch, with null meaning no filter on that part.
    Assert.assertEquals(resources(ormService.rbacCloudRoleBindings(u1, null, null, scopes, false)),
        Set.of(topic("orders-eu"), ordersPrefix, topic("payments")));
    Assert.assertEquals(resources(ormService.rbacCloudRoleBindings(null, Set.of("DeveloperWrite"), null, scopes, false)),
        Set.of(topic("payments")));
    // A prefixed pattern matches the literal topics that start with orders and the prefixed
    // binding itself, but not payments.
    Assert.assertEquals(resources(ormService.rbacCloudRoleBindings(null, null, ordersPrefix, scopes, false)),
        Set.of(topic("orders-eu"), ordersPrefix, topic("orders-us")));
    Assert.assertEquals(resources(ormService.rbacCloudRoleBindings(null, null, topic("orders-us"), scopes, false)),
        Set.of(topic("orders-us")));
    // A literal orders matches no binding: not the prefixed orders binding, and not the longer
    // literal names.
    Assert.assertTrue(ormService.rbacCloudRoleBindings(null, null, topic("orders"), scopes, false).isEmpty());
    // The all-topics pattern matches the four live rows and leaves out the deleted old row.
    Assert.assertEquals(ormService.rbacCloudRoleBindings(null, null, ResourcePattern.all(TOPIC), scopes, false).size(), 4);
    // With the last argument true, only deleted rows come back, here the old topic.
    Assert.assertEquals(resources(ormService.rbacCloudRoleBindings(null, null, null, scopes, true)), Set.of(topic("old")));

    Scope orgScope = CloudScope.organizationScope(o);
    // A filter at the organization scope reaches bindings at the cluster below it, and the
    // resource filter keeps only the orders-eu row.
    Assert.assertEquals(ormService.rbacRoleBindings(new RoleBindingFilter(u1, "DeveloperRead", orgScope,
            new ResourcePatternFilter(TOPIC, "orders-eu", PatternType.LITERAL))),
        Set.of(new RoleBinding(u1, "DeveloperRead", lkc, List.of(topic("orders-eu")))));
    // Without a resource filter, the rows of one user, role and scope come back as one RoleBinding
    // that holds all their resources.
    Assert.assertEquals(ormService.rbacRoleBindings(new RoleBindingFilter(null, "DeveloperRead", orgScope, null)),
        Set.of(new RoleBinding(u1, "DeveloperRead", lkc, List.of(topic("orders-eu"), ordersPrefix)),
            new RoleBinding(u2, "DeveloperRead", lkc, List.of(topic("orders-us")))));
  }

  @Test
  public void testCountsOfOrgEnvAndOfCloudCluster() {
    String o = org();
    KafkaPrincipal u = user("u");
    KafkaPrincipal gone = user("gone");
    ormService.addRoleBinding(caller, u, "OrganizationAdmin", CloudScope.organizationScope(o), R1);
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", CloudScope.envScope(o, "env-1"), R1);
    ormService.addRoleBinding(caller, gone, "EnvironmentAdmin", CloudScope.envScope(o, "env-2"), R1);
    ormService.addRoleBinding(caller, gone, "CloudClusterAdmin", CloudScope.cloudClusterScope(o, "env-1", "lkc-1"), R1);
    // Deletes both of gone's bindings, the one at env-2 and the one at cluster lkc-1.
    ormService.removeAllRoleBindingsForPrincipal(caller, gone, R2);
    ormService.addRoleBinding(caller, u, "CloudClusterAdmin", CloudScope.cloudClusterScope(o, "env-1", "lkc-1"), R1);
    ormService.addRoleBinding(caller, u, "CloudClusterAdmin", CloudScope.cloudClusterScope(o, "env-1", "lkc-2"), R1);
    ormService.addResourceRoleBindings(caller, u, "DeveloperRead", CloudScope.kafkaScope(o, "env-1", "lkc-1"),
        List.of(topic("a"), topic("b")), R1);

    // Only the EnvironmentAdmin row at exactly env-1 counts; rows at clusters within env-1 do not.
    Assert.assertEquals(ormService.countOrgEnvCloudRoleBindings(o, "env-1"), 1);
    // env-2 had only gone's binding, which is deleted, so the count is 0.
    Assert.assertEquals(ormService.countOrgEnvCloudRoleBindings(o, "env-2"), 0);
    // u's CloudClusterAdmin on lkc-1 plus one row each for topics a and b make 3; lkc-2 and gone's
    // deleted row are left out.
    Assert.assertEquals(ormService.countOrgEnvCloudClusterCloudRoleBindings(o, "env-1", "lkc-1"), 3);
  }

  @Test
  public void testKnownScopesLeaveOutScopesWithOnlyDeletedBindings() {
    KafkaPrincipal u = user("u");
    Scope live = CloudScope.envScope(org(), "env-1");
    // A second org() call gives a different organization, so the two scopes differ even though
    // both name env-1.
    Scope gone = CloudScope.envScope(org(), "env-1");
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", live, R1);
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", gone, R1);
    ormService.removeRoleBinding(caller, u, "EnvironmentAdmin", gone, R2);

    // knownScopes lists only scopes that hold a live binding, while allKnownScopes also keeps
    // scopes whose bindings are all deleted.
    Set<Scope> known = ormService.knownScopes();
    Assert.assertTrue(known.contains(live));
    Assert.assertFalse(known.contains(gone));
    Assert.assertTrue(ormService.allKnownScopes().containsAll(Set.of(live, gone)));
  }

  @Test
  public void testPoolGaugesAndHealthCheckWithoutAdmin() {
    // A transaction holds one pooled connection while it runs, so the active count is 1 inside it
    // and back to 0 after.
    int activeInTransaction = ormService.getDSLContext().transactionResult(c -> ormService.getActiveConnections());
    Assert.assertEquals(activeInTransaction, 1);
    Assert.assertEquals(ormService.getActiveConnections(), 0);
    Assert.assertTrue(ormService.getTotalConnections() >= 1);
    Assert.assertEquals(ormService.getThreadsAwaitingConnection(), 0);

    // Passes while the initial admin binding sits at the root.
    ormService.healthcheck();
    // Move the initial admin into an organization, so no admin is left at the root.
    setAdminOrganization("moved");
    try {
      Assert.expectThrows(IllegalStateException.class, ormService::healthcheck);
    } finally {
      // Restored in finally, so a failed assertion still leaves the admin at the root for the
      // tests that share this database.
      setAdminOrganization(null);
    }
  }

  /**
   * Changes the row straight through the DSL context, outside the service's write methods; null
   * puts it back at the root.
   */
  private void setAdminOrganization(String orgId) {
    ormService.getDSLContext().update(ROLE_BINDING).set(ROLE_BINDING.ORGANIZATION_ID, orgId)
        .where(ROLE_BINDING.ID.eq("rb-flowserviceadmin")).execute();
  }
}
