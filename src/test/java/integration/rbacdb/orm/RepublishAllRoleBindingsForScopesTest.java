/*
 * Checks which already-published role bindings republishAllRoleBindingsForScopes hands to its
 * publisher callback for a set of scopes. The tests expect bindings at those scopes, below them
 * and at their ancestors, and nothing else. Before each test a fresh SampleOrgs hierarchy of orgs,
 * environments, clusters and topics gets bindings for one subject, and every change made so far is
 * recorded as successfully published. Each test passes publish as the callback, which captures the
 * batch in republished. It then asserts which scopes appear at each ancestor level and how many
 * bindings each role has. The Postgres database and the service are created once and shared by
 * every test in the class.
 */
package integration.rbacdb.orm;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.ExtractorPublisherCount;
import io.confluent.rbacdb.orm.PublishAttributes;
import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;
import utils.SampleOrgs;

@Test
public class RepublishAllRoleBindingsForScopesTest {

    private PostgresDbTestBed postgresDbTestBed;
    private WhiteBoxRbacOrmDbService rbacOrmDbService;
    private RbacRoles rbacRoles;
    /**
     * The two-org test needs at least 2 orgs, and the same-org test needs at least 2 environments.
     * Otherwise findAny().get() throws.
     */
    private static final int N_ORGS = 2;
    /**
     * With these sizes, an org-scope republish expects 1 OrganizationAdmin, 3 EnvironmentAdmin,
     * 3*4 = 12 CloudClusterAdmin and ResourceOwner, and 3*4*5 = 60 DeveloperManage bindings.
     */
    private static final int N_ENVS = 3;
    private static final int N_LKCS = 4;
    private static final int N_TOPICS = 5;
    /**
     * Rebuilt before each test. Its getOrgEnvLkcTopic map, nested org → environment → cluster →
     * topic ids, is where the tests pick their scopes.
     */
    SampleOrgs sampleOrgs;
    /**
     * Holds the batch most recently passed to publish and is read by the two helper methods below.
     */
    List<RoleBinding> republished;

    @BeforeClass
    public void setup() throws MalformedObjectNameException {
        postgresDbTestBed = new PostgresDbTestBed();
        postgresDbTestBed.setupDb();
        rbacOrmDbService =
                new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(),
                        postgresDbTestBed.getDbPass(), false, 3);
    }

    /**
     * The service is closed before the database is torn down, the reverse of setup.
     */
    @AfterClass
    public void teardown() throws Exception {
        rbacOrmDbService.close();
        postgresDbTestBed.teardownDb();
    }

    @BeforeMethod
    public void setupMethod() {
        sampleOrgs = new SampleOrgs(N_ORGS, N_ENVS, N_LKCS, N_TOPICS);
        sampleOrgs.createRoleBindings(rbacOrmDbService, "u-0"); // all bindings to one subject
        // mark all bindings as already published
        UpdatedRoleBindings initial = rbacOrmDbService.recentlyUpdatedRoleBindings(0L);
        // Records the last message sequence id and the last change id of that read as published,
        // so every binding created above counts as published. If no change came back, get(size() -
        // 1) would throw.
        rbacOrmDbService.recordSuccessfulPublish(initial.messageSequenceIds.get(initial.messageSequenceIds.size() - 1),
                initial.lastChangeId, PublishAttributes.PERIODIC);
        // Cleared so that a test whose publisher is never called cannot see the previous test's
        // bindings.
        republished = new ArrayList<>();
    }

    /**
     * This stands in for the real publisher. It keeps only the latest batch, overwriting any
     * earlier one, and reports every binding as both extracted and published.
     */
    private ExtractorPublisherCount publish(UpdatedRoleBindings updatedRoleBinding) {
        republished = updatedRoleBinding.roleBindings;
        return new ExtractorPublisherCount(republished.size(), republished.size());
    }

    /**
     * Bindings that have no ancestor at the given level map to null and are dropped. Duplicates
     * collapse, so the result shows which distinct scopes at that level were touched.
     */
    private Set<Scope> republishedScopesAncestors(String level) {
        return republished.stream()
                .map(rb -> rb.scope().ancestorWithBindingScope(level))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Matches the role name exactly. The per-role counts in the tests are sizes of this list, so a
     * role absent from the batch counts 0.
     */
    private List<RoleBinding> republishedBindingsWithRole(String role) {
        return republished.stream()
                .filter(rb -> rb.role().equals(role))
                .collect(Collectors.toList());
    }

    @Test
    public void testRepublishOrg() {
        // findAny picks an arbitrary org, and the asserted counts assume that every org has the
        // same N_ENVS x N_LKCS x N_TOPICS shape.
        String orgId = sampleOrgs.getOrgEnvLkcTopic().keySet().stream().findAny().get();
        Scope orgScope = CloudScope.organizationScope(orgId);
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Collections.singleton(orgScope),
                PublishAttributes.PERIODIC);
        // Exactly one org at the organization level shows that no other org's bindings came back.
        Assert.assertEquals(republishedScopesAncestors("organization"), Collections.singleton(orgScope));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), N_ENVS);
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), N_ENVS * N_LKCS);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), N_ENVS * N_LKCS);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_ENVS * N_LKCS * N_TOPICS);
    }

    @Test
    public void testRepublishEnv() {
        Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
        String orgId = map.keySet().stream().findAny().get();
        String envId = map.get(orgId).keySet().stream().findAny().get();
        Scope orgScope = CloudScope.organizationScope(orgId);
        Scope envScope = CloudScope.envScope(orgId, envId);
        // The org is an ancestor of the environment, so its one OrganizationAdmin binding is
        // expected in the batch too.
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Collections.singleton(envScope),
                PublishAttributes.PERIODIC);
        Assert.assertEquals(republishedScopesAncestors("organization"), Collections.singleton(orgScope));
        Assert.assertEquals(republishedScopesAncestors("environment"), Collections.singleton(envScope));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
        // For one environment: 4 CloudClusterAdmin and ResourceOwner bindings and 4*5 = 20
        // DeveloperManage bindings.
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), N_LKCS);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), N_LKCS);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_LKCS * N_TOPICS);
    }

    @Test
    public void testRepublishCloudCluster() {
        Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
        String orgId = map.keySet().stream().findAny().get();
        String envId = map.get(orgId).keySet().stream().findAny().get();
        String lkcId = map.get(orgId).get(envId).keySet().stream().findAny().get();
        Scope orgScope = CloudScope.organizationScope(orgId);
        Scope envScope = CloudScope.envScope(orgId, envId);
        Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
        // Expects one binding per ancestor-level role and 5 DeveloperManage bindings, one per
        // topic of that cluster.
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Collections.singleton(cloudClusterScope),
                PublishAttributes.PERIODIC);
        Assert.assertEquals(republishedScopesAncestors("organization"), Collections.singleton(orgScope));
        Assert.assertEquals(republishedScopesAncestors("environment"), Collections.singleton(envScope));
        Assert.assertEquals(republishedScopesAncestors("cloud-cluster"), Collections.singleton(cloudClusterScope));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
    }

    @Test
    public void testRepublishKafkaCluster() {
        Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
        String orgId = map.keySet().stream().findAny().get();
        String envId = map.get(orgId).keySet().stream().findAny().get();
        String lkcId = map.get(orgId).get(envId).keySet().stream().findAny().get();
        Scope orgScope = CloudScope.organizationScope(orgId);
        Scope envScope = CloudScope.envScope(orgId, envId);
        Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
        // Built from the same org, environment and cluster ids as cloudClusterScope. The expected
        // counts match the cloud-cluster test, and the "cluster" level shows that kafkaScope is
        // the only Kafka-cluster ancestor.
        Scope kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Collections.singleton(kafkaScope),
                PublishAttributes.PERIODIC);
        Assert.assertEquals(republishedScopesAncestors("organization"), Collections.singleton(orgScope));
        Assert.assertEquals(republishedScopesAncestors("environment"), Collections.singleton(envScope));
        Assert.assertEquals(republishedScopesAncestors("cloud-cluster"), Collections.singleton(cloudClusterScope));
        Assert.assertEquals(republishedScopesAncestors("cluster"), Collections.singleton(kafkaScope));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 1);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
    }

    @Test
    public void testRepublishTwoCloudClustersSameOrg() {
        Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
        String orgId = map.keySet().stream().findAny().get();
        String envId1 = map.get(orgId).keySet().stream().findAny().get();
        String lkcId1 = map.get(orgId).get(envId1).keySet().stream().findAny().get();
        String envId2 = map.get(orgId).keySet().stream().filter(e -> !e.equals(envId1)).findAny().get();
        String lkcId2 = map.get(orgId).get(envId2).keySet().stream().findAny().get();
        Scope orgScope = CloudScope.organizationScope(orgId);
        Scope envScope1 = CloudScope.envScope(orgId, envId1);
        Scope envScope2 = CloudScope.envScope(orgId, envId2);
        Scope cloudClusterScope1 = CloudScope.cloudClusterScope(orgId, envId1, lkcId1);
        Scope cloudClusterScope2 = CloudScope.cloudClusterScope(orgId, envId2, lkcId2);
        // The two clusters share an org but sit in different environments. Their shared org
        // binding appears once, so OrganizationAdmin is 1, not 2.
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Arrays.asList(cloudClusterScope1,
                        cloudClusterScope2),
                PublishAttributes.PERIODIC);
        Assert.assertEquals(republishedScopesAncestors("organization"), Collections.singleton(orgScope));
        Assert.assertEquals(republishedScopesAncestors("environment"),
                Utils.mkSet(envScope1, envScope2));
        Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
                Utils.mkSet(cloudClusterScope1, cloudClusterScope2));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
        // Two environments each give one EnvironmentAdmin, and two clusters give 2*5 = 10
        // DeveloperManage bindings.
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 2 * N_TOPICS);
    }

    @Test
    public void testRepublishTwoCloudClustersDifferentOrgs() {
        Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
        String orgId1 = map.keySet().stream().findAny().get();
        // A second, different org, so each org-level result is doubled: both org scopes appear and
        // OrganizationAdmin is 2.
        String orgId2 = map.keySet().stream().filter(e -> !e.equals(orgId1)).findAny().get();
        String envId1 = map.get(orgId1).keySet().stream().findAny().get();
        String lkcId1 = map.get(orgId1).get(envId1).keySet().stream().findAny().get();
        String envId2 = map.get(orgId2).keySet().stream().findAny().get();
        String lkcId2 = map.get(orgId2).get(envId2).keySet().stream().findAny().get();
        Scope orgScope1 = CloudScope.organizationScope(orgId1);
        Scope orgScope2 = CloudScope.organizationScope(orgId2);
        Scope envScope1 = CloudScope.envScope(orgId1, envId1);
        Scope envScope2 = CloudScope.envScope(orgId2, envId2);
        Scope cloudClusterScope1 = CloudScope.cloudClusterScope(orgId1, envId1, lkcId1);
        Scope cloudClusterScope2 = CloudScope.cloudClusterScope(orgId2, envId2, lkcId2);
        rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish, Arrays.asList(cloudClusterScope1,
                        cloudClusterScope2),
                PublishAttributes.PERIODIC);
        Assert.assertEquals(republishedScopesAncestors("organization"),
                Utils.mkSet(orgScope1, orgScope2));
        Assert.assertEquals(republishedScopesAncestors("environment"),
                Utils.mkSet(envScope1, envScope2));
        Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
                Utils.mkSet(cloudClusterScope1, cloudClusterScope2));
        Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 2);
        Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 2 * N_TOPICS);
    }

    /**
     * The u-1 bindings are created after the publish was recorded in setupMethod, so they are
     * unpublished. testRepublishOrg runs inside this test, on this state. Its unchanged counts
     * hold only if the u-1 bindings are left out; otherwise the per-role counts would be higher.
     */
    @Test
    public void testDontRepublishUnpublished() {
        sampleOrgs.createRoleBindings(rbacOrmDbService, "u-1"); // second set of role bindings to a different subject
        // now tests should be the same as those for testRepublishOrg
        testRepublishOrg();
    }
}
