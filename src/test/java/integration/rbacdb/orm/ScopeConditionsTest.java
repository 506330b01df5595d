/*
 * Runs integration tests of the jOOQ scope conditions against a Postgres database seeded with role
 * bindings for a sample hierarchy of organizations, environments, clusters and topics. Setup
 * builds the database and ORM service, creates bindings for one user, then picks one organization,
 * environment and cluster to form four nested query scopes. Each test runs a condition as a
 * distinct query over the role-binding scope columns, rebuilds the rows into Scope objects and
 * checks the result against expected counts or members. Teardown closes the service before
 * dropping the database.
 */
package integration.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.rbacdb.orm.ScopeConditions.getAncestorAndDescendantScopesCondition;
import static io.confluent.rbacdb.orm.ScopeConditions.getAncestorScopesCondition;
import static io.confluent.rbacdb.orm.ScopeConditions.getDescendantScopesCondition;
import static io.confluent.rbacdb.orm.ScopeConditions.getExactScopeCondition;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.utils.Utils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Record4;
import org.jooq.Result;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;
import utils.SampleOrgs;

@Test
public class ScopeConditionsTest {
  private PostgresDbTestBed postgresDbTestBed;
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;

  /**
   * Sizes of the sample hierarchy passed to SampleOrgs; the expected counts in the descendant
   * tests depend on N_ENVS and N_LKCS, so changing these means updating those numbers.
   */
  private static final int N_ORGS = 2, N_ENVS = 3, N_LKCS = 4, N_TOPICS = 5;
  private SampleOrgs sampleOrgs;

  /**
   * Four nested scopes from one branch of the sample data, each level adding one element to the
   * one above it.
   */
  private Scope orgScope, envScope, cloudClusterScope, kafkaScope;

  @BeforeClass
  public void setup() throws MalformedObjectNameException {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();
    rbacOrmDbService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass(), false, 3);

    sampleOrgs = new SampleOrgs(N_ORGS, N_ENVS, N_LKCS, N_TOPICS);

    // Role bindings must exist before any test queries them; all of them are created for the one
    // user u-0.
    sampleOrgs.createRoleBindings(rbacOrmDbService, "u-0");

    final Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    // findAny picks an arbitrary id at each level; the expected counts assume each branch has the
    // sizes given to SampleOrgs.
    final String orgId = map.keySet().stream().findAny().get();
    final String envId = map.get(orgId).keySet().stream().findAny().get();
    final String lkcId =  map.get(orgId).get(envId).keySet().stream().findAny().get();
    orgScope = CloudScope.organizationScope(orgId);
    envScope = CloudScope.envScope(orgId, envId);
    cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
  }

  @AfterClass
  public void teardown() throws Exception {
    // The service is closed first because it uses the database that the test bed removes next.
    rbacOrmDbService.close();
    postgresDbTestBed.teardownDb();
  }

  /**
   * Runs a distinct select of the four scope columns under the given condition and maps each row
   * back to a Scope, so the tests compare scopes rather than individual bindings.
   */
  private Set<Scope> selectScopes(Condition where) {
    DSLContext dsl = rbacOrmDbService.getDSLContext();
    // Only scope columns are selected and duplicates are removed, so many bindings at one scope,
    // such as one per topic, collapse to a single row.
    Result<Record4<String,String,String,String>> result = dsl
        .selectDistinct(ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.LOGICAL_CLUSTER_ID)
        .from(ROLE_BINDING).where(where).fetch();
    Set<Scope> scopes = new HashSet<>();
    for (Record record: result) {
      Scope.Builder builder = new Scope.Builder();
      // A null column means the binding sits above that level, so the path stops there; a row with
      // only the organization set yields the org scope. The second column, ACCOUNT_ID, fills the
      // environment path element.
      if (record.get(0) != null) {
        builder.addPath("organization=" + record.get(0));
      }
      if (record.get(1) != null) {
        builder.addPath("environment=" + record.get(1));
      }
      if (record.get(2) != null) {
        builder.addPath("cloud-cluster=" + record.get(2));
      }
      if (record.get(3) != null) {
        // The last column sets the Kafka cluster instead of adding a path element.
        builder.withKafkaCluster(record.get(3, String.class));
      }
      scopes.add(builder.build());
    }
    return scopes;
  }

  /**
   * Each exact condition must return just the one scope queried, with no ancestors or descendants.
   */
  @Test
  public void testExactScopes() {
    Assert.assertEquals(selectScopes(getExactScopeCondition(orgScope)),
        Collections.singletonList(orgScope));
    Assert.assertEquals(selectScopes(getExactScopeCondition(envScope)),
        Collections.singletonList(envScope));
    Assert.assertEquals(selectScopes(getExactScopeCondition(cloudClusterScope)),
        Collections.singletonList(cloudClusterScope));
    Assert.assertEquals(selectScopes(getExactScopeCondition(kafkaScope)),
        Collections.singletonList(kafkaScope));
  }

  @Test
  public void testDescendantScopes() {
    final Set<Scope> orgEnclosed = selectScopes(getDescendantScopesCondition(orgScope));
    // 28 fits one distinct scope per node under an org: 1 org + 3 environments + 3×4 cloud
    // clusters + 3×4 Kafka clusters.
    Assert.assertEquals(orgEnclosed.size(), 28);
    Assert.assertTrue(orgEnclosed.stream()
        .allMatch(s -> s.ancestorWithBindingScope("organization").equals(orgScope)));

    final Set<Scope> envEnclosed = selectScopes(getDescendantScopesCondition(envScope));
    // 9 = 1 environment + 4 cloud clusters + 4 Kafka clusters; a cloud cluster then gives 2 and a
    // Kafka cluster 1.
    Assert.assertEquals(envEnclosed.size(), 9);
    Assert.assertTrue(envEnclosed.stream()
        .allMatch(s -> s.ancestorWithBindingScope("environment").equals(envScope)));

    final Set<Scope> cloudClusterEnclosed = selectScopes(getDescendantScopesCondition(cloudClusterScope));
    Assert.assertEquals(cloudClusterEnclosed.size(), 2);
    Assert.assertTrue(cloudClusterEnclosed.stream()
        .allMatch(s -> s.ancestorWithBindingScope("cloud-cluster").equals(cloudClusterScope)));

    final Set<Scope> kafkaEnclosed = selectScopes(getDescendantScopesCondition(kafkaScope));
    Assert.assertEquals(kafkaEnclosed.size(), 1);
    Assert.assertTrue(kafkaEnclosed.stream()
        .allMatch(s -> s.ancestorWithBindingScope("cluster").equals(kafkaScope)));
  }

  /**
   * Ancestor queries return the scope plus every enclosing level, so each set grows by one scope
   * per level.
   */
  @Test
  public void testAncestorScopes() {
    final Set<Scope> orgEnclosing = selectScopes(getAncestorScopesCondition(orgScope));
    Assert.assertEquals(orgEnclosing, Utils.mkSet(orgScope));

    final Set<Scope> envEnclosing = selectScopes(getAncestorScopesCondition(envScope));
    Assert.assertEquals(envEnclosing, Utils.mkSet(orgScope, envScope));

    final Set<Scope> cloudClusterEnclosing = selectScopes(getAncestorScopesCondition(cloudClusterScope));
    Assert.assertEquals(cloudClusterEnclosing, Utils.mkSet(orgScope, envScope, cloudClusterScope));

    final Set<Scope> kafkaEnclosing = selectScopes(getAncestorScopesCondition(kafkaScope));
    Assert.assertEquals(kafkaEnclosing, Utils.mkSet(orgScope, envScope, cloudClusterScope, kafkaScope));
  }

  @Test
  public void testAncestorAndDescendantScopes() {
    final Set<Scope> orgEnclosedAndEnclosing = selectScopes(getAncestorAndDescendantScopesCondition(orgScope));
    // The org has no ancestors, so the count matches the descendant query's 28.
    Assert.assertEquals(orgEnclosedAndEnclosing.size(),28);
    Assert.assertTrue(orgEnclosedAndEnclosing.stream()
        .allMatch(s -> s.ancestorWithBindingScope("organization").equals(orgScope)));

    final Set<Scope> envEnclosedAndEnclosing = selectScopes(getAncestorAndDescendantScopesCondition(envScope));
    // 10 is the environment's 9 descendants plus the enclosing org scope, which the containsScope
    // branch of the predicate accepts.
    Assert.assertEquals(envEnclosedAndEnclosing.size(), 10);
    Assert.assertTrue(envEnclosedAndEnclosing.stream()
        .allMatch(s -> s.containsScope(envScope) || s.ancestorWithBindingScope("environment").equals(envScope)));

    final Set<Scope> cloudClusterEnclosedAndEnclosing= selectScopes(getAncestorAndDescendantScopesCondition(cloudClusterScope));
    // At the cluster levels the union is the single branch from the org down to the Kafka cluster,
    // so both checks expect the same four scopes.
    Assert.assertEquals(cloudClusterEnclosedAndEnclosing.size(), 4);
    Assert.assertEquals(cloudClusterEnclosedAndEnclosing,
        Utils.mkSet(orgScope, envScope, cloudClusterScope, kafkaScope));

    final Set<Scope> kafkaEnclosedAndEnclosing= selectScopes(getAncestorAndDescendantScopesCondition(kafkaScope));
    Assert.assertEquals(kafkaEnclosedAndEnclosing.size(), 4);
    Assert.assertEquals(kafkaEnclosedAndEnclosing,
        Utils.mkSet(orgScope, envScope, cloudClusterScope, kafkaScope));
  }
}
