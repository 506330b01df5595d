/*
 * Tests that publishing recently updated role bindings moves the service's published change id and
 * message ids forward only after a full publish, and that republishing by scope sends only
 * bindings that were already published. The publisher callbacks send nothing: each one stores the
 * batch it is handed in offered and reports how many bindings were extracted and published, which
 * is what the service acts on. Every publish call overwrites offered, so each assertion on it has
 * to come right after the call it checks.
 */
package io.confluent.rbacdb.orm;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/**
 * Publishing changed bindings and republishing published ones. The publish state is shared by the
 * tests on this database, so each test reads it before it publishes.
 */
public class RoleBindingPublishTest {

  private static final String REASON = "{\"r\":\"1\"}";

  /**
   * Each setupDb() creates a new database, so this class gets a database to itself, but its test
   * methods share it.
   */
  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  private final KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
  private RbacOrmDbService ormService;
  /**
   * The last batch handed to a publisher callback, read by the tests right after each publish
   * call.
   */
  private UpdatedRoleBindings offered;

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    ormService = new RbacOrmDbService(testBed.getDbUrl(), testBed.getDbUser(), testBed.getDbPass(), false, 3);
  }

  @AfterClass
  public void teardown() throws Exception {
    // Closes the service's connections before its database is dropped.
    ormService.close();
    testBed.teardownDb();
  }

  /**
   * Reports every offered binding as published: a batch of 3 gives 3 extracted and 3 published.
   */
  private ExtractorPublisherCount publishAll(UpdatedRoleBindings batch) {
    offered = batch;
    return new ExtractorPublisherCount(batch.roleBindings.size(), batch.roleBindings.size());
  }

  /**
   * Reports one binding short, so the service sees a partial publish: a batch of 3 gives 3
   * extracted and 2 published.
   */
  private ExtractorPublisherCount publishAllButOne(UpdatedRoleBindings batch) {
    offered = batch;
    return new ExtractorPublisherCount(batch.roleBindings.size(), batch.roleBindings.size() - 1);
  }

  private static long lastMessageId(UpdatedRoleBindings batch) {
    // The batch's highest message id is its last entry; an empty list throws
    // IndexOutOfBoundsException.
    return batch.messageSequenceIds.get(batch.messageSequenceIds.size() - 1);
  }

  @Test
  public void testPeriodicPublishRecordsFullPublishAndOffersPartialAgain() {
    String o = TestIndependenceUtil.uniquify("org");
    KafkaPrincipal u = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("u"));
    ormService.addRoleBinding(caller, u, "OrganizationAdmin", CloudScope.organizationScope(o), REASON);
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", CloudScope.envScope(o, "env-1"), REASON);
    // The baseline that later checks compare against.
    long before = ormService.maxPublishedRoleBindingLastChangeId();

    int partial = ormService.publishRecentlyUpdatedRoleBindings(this::publishAllButOne);
    List<RoleBinding> first = offered.roleBindings;
    // Uses contains because bindings added by other tests on this database may be pending in the
    // same batch; a cluster binding has null resources.
    Assert.assertTrue(first.contains(new RoleBinding(u, "EnvironmentAdmin", CloudScope.envScope(o, "env-1"), null)));
    // The service returns the published count that the callback reported.
    Assert.assertEquals(partial, first.size() - 1);
    // A partial publish leaves the published change id where it was, so the same bindings stay
    // pending.
    Assert.assertEquals(ormService.maxPublishedRoleBindingLastChangeId(), before);

    // The full publish is offered the same bindings again and reports all of them.
    Assert.assertEquals(ormService.publishRecentlyUpdatedRoleBindings(this::publishAll), first.size());
    Assert.assertEquals(offered.roleBindings, first);
    long lastMessageId = lastMessageId(offered);
    Assert.assertEquals(ormService.maxPublishedRoleBindingLastChangeId(), offered.lastChangeId);
    Assert.assertEquals(ormService.maxPublishedEventsKafkaMessageId(PublishAttributes.PERIODIC), lastMessageId);
    // The batch's last message id is mapped to the change id it published, while the id just below
    // it still resolves to the baseline.
    Assert.assertEquals(ormService.roleBindingLastChangeIdForMessageSequenceId(lastMessageId), offered.lastChangeId);
    Assert.assertEquals(ormService.roleBindingLastChangeIdForMessageSequenceId(lastMessageId - 1), before);
    // With nothing pending, a further publish reports 0.
    Assert.assertEquals(ormService.publishRecentlyUpdatedRoleBindings(this::publishAll), 0);
  }

  @Test
  public void testRepublishExactAndDescendantScopesOfPublishedBindings() {
    String o = TestIndependenceUtil.uniquify("org");
    KafkaPrincipal u = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("u"));
    Scope env = CloudScope.envScope(o, "env-1");
    Scope cloudCluster = CloudScope.cloudClusterScope(o, "env-1", "lkc-1");
    Scope lkc = CloudScope.kafkaScope(o, "env-1", "lkc-1");
    List<ResourcePattern> topics = List.of(new ResourcePattern(new ResourceType("Topic"), "t", PatternType.LITERAL));
    ormService.addRoleBinding(caller, u, "OrganizationAdmin", CloudScope.organizationScope(o), REASON);
    ormService.addRoleBinding(caller, u, "EnvironmentAdmin", env, REASON);
    ormService.addRoleBinding(caller, u, "CloudClusterAdmin", cloudCluster, REASON);
    ormService.addResourceRoleBindings(caller, u, "DeveloperRead", lkc, topics, REASON);
    // Publishes the four bindings above, plus anything else pending, as a periodic publish.
    ormService.publishRecentlyUpdatedRoleBindings(this::publishAll);
    long periodicLast = lastMessageId(offered);
    // Not yet published, so no republish may send it.
    KafkaPrincipal late = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("late"));
    ormService.addRoleBinding(caller, late, "EnvironmentAdmin", env, REASON);

    ExtractorPublisherStateData exact =
        ormService.republishExactRoleBindingsForScope(this::publishAll, List.of(env), PublishAttributes.MANUAL);
    // The exact republish leaves out late's unpublished binding and the bindings at scopes below
    // env.
    Assert.assertEquals(offered.roleBindings, List.of(new RoleBinding(u, "EnvironmentAdmin", env, null)));
    Assert.assertEquals(exact.getTotalRoleBindingRecordsPublished(), 1);

    ormService.republishDescendantRoleBindingsForScope(this::publishAll, List.of(env), PublishAttributes.MANUAL);
    // Compared as sets because the order is not asserted; the organization binding above env is
    // left out, while bindings in env's cluster, including the resource binding, are included.
    Assert.assertEquals(new HashSet<>(offered.roleBindings), Set.of(
        new RoleBinding(u, "EnvironmentAdmin", env, null),
        new RoleBinding(u, "CloudClusterAdmin", cloudCluster, null),
        new RoleBinding(u, "DeveloperRead", lkc, topics)));
    long manualLast = lastMessageId(offered);
    // Message ids are tracked for each publish attribute, and the overload without an argument
    // returns the overall highest, which here is the manual publish that ran last.
    Assert.assertEquals(ormService.maxPublishedEventsKafkaMessageId(PublishAttributes.MANUAL), manualLast);
    Assert.assertEquals(ormService.maxPublishedEventsKafkaMessageId(PublishAttributes.PERIODIC), periodicLast);
    Assert.assertEquals(ormService.maxPublishedEventsKafkaMessageId(), manualLast);
  }
}
