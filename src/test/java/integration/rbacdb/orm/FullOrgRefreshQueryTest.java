/*
 * Exercises the full-organization refresh path of the RBAC database service against a Postgres
 * test bed. Each test adds and removes role bindings in one organization, then calls
 * fetchRoleBindings for that organization with a change id taken from maxRoleBindingLastChangeId.
 * It expects one entry per principal, role and scope, with a matching deleted flag in a parallel
 * list, and removed bindings stay visible as entries flagged deleted. Each test ends by writing a
 * binding into a second organization, checking that the global change id moves past the saved one,
 * and checking that the first organization's result at the saved id is unchanged.
 */
package integration.rbacdb.orm;

import static org.testng.AssertJUnit.assertEquals;
import static org.testng.AssertJUnit.assertTrue;

import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

@Test
public class FullOrgRefreshQueryTest  {

  /**
   * Created once per class in setup, so every test method and every data-provider row shares one
   * database and one service; fresh random organization ids per invocation keep their fetches
   * apart.
   */
  private PostgresDbTestBed postgresDbTestBed;
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;

  @BeforeClass
  public void setup() throws MalformedObjectNameException {
    // The database must be set up before the service is built, because the service constructor
    // reads the URL and credentials from the test bed.
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();

    rbacOrmDbService = new WhiteBoxRbacOrmDbService(
        postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(),
        postgresDbTestBed.getDbPass(),
        false,
        3
    );
  }

  /**
   * Closes the service before tearing down the database, so no connection is left pointing at a
   * database that is being removed.
   */
  @AfterClass
  public void teardown() throws Exception {
    rbacOrmDbService.close();
    postgresDbTestBed.teardownDb();
  }

  /**
   * Each row gives a role and the scope elements that follow the organization element, for example
   * EnvironmentAdmin gives ["organization=<id>", "environment=env-1"]. The empty list for
   * OrganizationAdmin leaves a scope of the organization alone.
   */
  @DataProvider
  public Object[][] roleScopeForNonResourceBinding() {
    
    String[] envPath = {
        "environment=env-1",
    };
    
    String[] cclusterPath = {
        "environment=env-1",
        "cloud-cluster=lkc-123",
    };

    return new Object[][] {
        { "OrganizationAdmin", new ArrayList<String>(), },
        { "EnvironmentAdmin", Arrays.asList(envPath), },
        { "CloudClusterAdmin", Arrays.asList(cclusterPath), },
    };
  }

  /**
   * Cycles a binding with no resource patterns through add, remove, add, remove, add. After each
   * step the single entry for the organization keeps the same principal, role and scope, and only
   * its deleted flag flips.
   */
  @Test(dataProvider = "roleScopeForNonResourceBinding")
  public void testFullOrgRefreshOnNonResourceRoles( String role, List<String> scopeSubPath) {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("target"));

    // A new random organization id per invocation means fetchRoleBindings(orgId1, ...) sees only
    // bindings written by this invocation, even though the database is shared.
    String orgId1 = "" + UUID.randomUUID();
    String org1Path = "organization=" + orgId1;

    String orgId2 = "" + UUID.randomUUID();
    String org2Path = "organization=" + orgId2;

    UpdatedRoleBindings roleBindings = null;

    // add role binding for the given role within the first org
    List<String> scopePath = new ArrayList<>();
    // The first organization element goes first and the data-provider elements are appended, so
    // the scope path is nested under orgId1.
    scopePath.add(org1Path);
    scopePath.addAll(scopeSubPath);
    Scope scope = new Scope.Builder(scopePath).build();
    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, role, scope);

    // Fetching at the current maximum change id is expected to return the state after the add:
    // exactly one binding with no resource patterns, and a deleted list of [false] in the same
    // position.
    roleBindings = rbacOrmDbService.fetchRoleBindings(
        orgId1, rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false));

    // After removal the binding is still returned as the only entry, now with deleted set to true,
    // so a refresh can tell a consumer to drop it.
    rbacOrmDbService.removeRoleBinding(
        callingPrincipal, targetPrincipal, role, scope);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(true));

    // Re-adding the same binding reuses the one entry and clears its deleted flag instead of
    // producing a second entry.
    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, role, scope);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false));

    rbacOrmDbService.removeRoleBinding(
        callingPrincipal, targetPrincipal, role, scope);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(true));

    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, role, scope);
    // Saved after the last change to org1 so the later fetch can ask for org1 as of this point,
    // after org2 has moved the global id on.
    long endLastChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        endLastChangeId);
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false));

    // Same role and sub-path but under the second organization, so this binding belongs to orgId2
    // and must not appear in org1's result.
    List<String> anotherScopePath = new ArrayList<>();
    anotherScopePath.add(org2Path);
    anotherScopePath.addAll(scopeSubPath);
    Scope anotherScope = new Scope.Builder(anotherScopePath).build();
    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, role, anotherScope);
    roleBindings = rbacOrmDbService.recentlyUpdatedRoleBindings(0L);
    // The org2 write must advance the global change id; otherwise the check at the saved id below
    // would not test anything new.
    assertTrue(rbacOrmDbService.maxRoleBindingLastChangeId() > endLastChangeId);


    // Fetching org1 at the older saved id still yields the single non-deleted org1 binding, which
    // shows that changes in other organizations do not alter one organization's result.
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        endLastChangeId);
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, role, scope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false));
  }

  /**
   * Each row pairs a resource role with the resource types it is bound to in the loop below; the
   * test runs the same sequence once per type.
   */
  @DataProvider
  public Object[][] roleResourceTypesForResourcesBinding() {
    return new Object[][] {
        { "ResourceOwner", new String[]{"Topic", "Group", "TransactionalId", "Cluster"},},
        { "DeveloperRead", new String[]{"Topic", "Group", "TransactionalId",},},
        { "DeveloperWrite", new String[]{"Topic", "TransactionalId", "Cluster"},},
        { "DeveloperManage", new String[]{"Topic", "Group", "TransactionalId", "Cluster",},},
    };
  }

  /**
   * Within one cluster scope, adds and removes literal resource patterns one at a time and checks
   * the per-organization result after each step. A binding with some patterns left stays
   * non-deleted, and one whose last pattern is removed is returned with an empty pattern set and
   * deleted set to true.
   */
  @Test(dataProvider = "roleResourceTypesForResourcesBinding")
  public void testFullOrgRefreshOnResourceRoles( String role, String[] resourceTypes) {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("target"));

    String orgId1 = "" + UUID.randomUUID();
    String org1Path = "organization=" + orgId1;

    String orgId2 = "" + UUID.randomUUID();
    String org2Path = "organization=" + orgId2;

    UpdatedRoleBindings roleBindings = null;

    // One cluster scope under orgId1 is reused for every type, so all iterations touch the same
    // principal, role and scope entry.
    Scope clusterScope = new Scope.Builder(
        org1Path,
        "environment=env-1",
        "cloud-cluster=lkc-123"
    ).withKafkaCluster("lkc-123").build();

    // Every iteration ends with all patterns removed, so the next type starts from a deleted
    // entry; the size-one checks depend on no pattern from an earlier type being left behind.
    for(String type: resourceTypes){
      // The pattern name is the type with a digit appended, for example Topic gives Topic1 here
      // and Topic2 for pattern2.
      List<ResourcePattern> pattern1 = Arrays.asList(new ResourcePattern(
          type, type + 1, PatternType.LITERAL));
      rbacOrmDbService.addResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope, pattern1);
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          rbacOrmDbService.maxRoleBindingLastChangeId());
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, pattern1))
      );
      assertEquals(roleBindings.deleted, Arrays.asList(false));

      List<ResourcePattern> pattern2 = Arrays.asList(new ResourcePattern(
          type, type + 2, PatternType.LITERAL));
      // Adding a second pattern to the same principal, role and scope merges into the existing
      // entry, so the expected binding carries both patterns in a list of size one.
      rbacOrmDbService.addResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope, pattern2);
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          rbacOrmDbService.maxRoleBindingLastChangeId());
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope,
              Arrays.asList(pattern1.get(0), pattern2.get(0))))
      );
      assertEquals(roleBindings.deleted, Arrays.asList(false));

      // Removal takes filters built from the patterns. Removing pattern1 leaves the entry with
      // pattern2 only, and it stays non-deleted because a pattern remains.
      rbacOrmDbService.removeResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope,
          pattern1.stream().map(ResourcePattern::toFilter).collect(Collectors.toList()));
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          rbacOrmDbService.maxRoleBindingLastChangeId());
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, pattern2))
      );
      assertEquals(roleBindings.deleted, Arrays.asList(false));

      // Removing the last remaining pattern is what turns the entry into a deleted one with an
      // empty pattern set.
      rbacOrmDbService.removeResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope,
          pattern2.stream().map(ResourcePattern::toFilter).collect(Collectors.toList()));
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          rbacOrmDbService.maxRoleBindingLastChangeId());
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, Collections.emptySet())
          ));
      assertEquals(roleBindings.deleted, Arrays.asList(true));

      // Adding pattern1 again revives the deleted entry with that single pattern and a false flag.
      rbacOrmDbService.addResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope, pattern1);
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          rbacOrmDbService.maxRoleBindingLastChangeId());
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, pattern1))
      );
      assertEquals(roleBindings.deleted, Arrays.asList(false));

      rbacOrmDbService.removeResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, clusterScope,
          pattern1.stream().map(ResourcePattern::toFilter).collect(Collectors.toList()));
      // Saved after the final removal, so the expected org1 result at this id is the deleted entry
      // with no patterns.
      long endLastChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          endLastChangeId);
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, Collections.emptySet())
          ));
      assertEquals(roleBindings.deleted, Arrays.asList(true));

      // Built like clusterScope but under the second organization, so this add changes only orgId2
      // data.
      Scope org2ClusterScope = new Scope.Builder(
          org2Path,
          "environment=env-1",
          "cloud-cluster=lkc-123"
      ).withKafkaCluster("lkc-123").build();
      rbacOrmDbService.addResourceRoleBindings(
          callingPrincipal, targetPrincipal, role, org2ClusterScope, pattern1);
      roleBindings = rbacOrmDbService.recentlyUpdatedRoleBindings(0L);
      // The org2 add must move the global change id past the saved one, so that the next fetch
      // really reads org1 at an older id.
      assertTrue(rbacOrmDbService.maxRoleBindingLastChangeId() > endLastChangeId);

      // Org1 is still reported as deleted with no patterns at the saved id, unaffected by the org2
      // write.
      roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
          endLastChangeId);
      assertEquals(roleBindings.roleBindings.size(), 1);
      assertEquals(roleBindings.roleBindings,
          Arrays.asList(new RoleBinding(targetPrincipal, role, clusterScope, Collections.emptySet())
          ));
      assertEquals(roleBindings.deleted, Arrays.asList(true));
    }
  }

  /**
   * Mixes an organization-level binding and a resource binding for one principal in the same
   * organization. It checks that both appear as separate entries with independent deleted flags,
   * and that the expected order moves whichever binding changed most recently to the end of the
   * list.
   */
  @Test()
  public void testFullOrgRefresh() {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User",
        TestIndependenceUtil.uniquify("target"));

    String orgId1 = "" + UUID.randomUUID();
    String org1Path = "organization=" + orgId1;

    String orgId2 = "" + UUID.randomUUID();
    String org2Path = "organization=" + orgId2;

    UpdatedRoleBindings roleBindings = null;

    // add role binding to org admin binding
    String orgAdminRole = "OrganizationAdmin";
    // A scope holding only the organization element, so the OrganizationAdmin binding sits at the
    // organization level.
    Scope orgScope = new Scope.Builder(new String[]{org1Path}).build();
    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, orgAdminRole, orgScope);

    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1, rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false));

    rbacOrmDbService.removeRoleBinding(
        callingPrincipal, targetPrincipal, orgAdminRole, orgScope);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 1);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()))
    );
    assertEquals(roleBindings.deleted, Arrays.asList(true));

    String resourceOwnerRole = "ResourceOwner";
    Scope clusterScope = new Scope.Builder(
        org1Path,
        "environment=env-1",
        "cloud-cluster=lkc-123"
    ).withKafkaCluster("lkc-123").build();
    // Two literal topic patterns added in one call; they are expected back together on one entry,
    // not as two entries.
    Set<ResourcePattern> topicPatterns = new HashSet<>(
        Arrays.asList(
          new ResourcePattern("Topic", "topic-1", PatternType.LITERAL),
          new ResourcePattern("Topic", "topic-2", PatternType.LITERAL)
        ));
    rbacOrmDbService.addResourceRoleBindings(
        callingPrincipal, targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    // The earlier deleted OrganizationAdmin entry is still returned next to the new ResourceOwner
    // entry. The flags [true, false] line up with the two bindings in order, with the most recent
    // change listed last.
    assertEquals(roleBindings.roleBindings.size(), 2);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(
            new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()),
            new RoleBinding(targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns)
        )
    );
    assertEquals(roleBindings.deleted, Arrays.asList(true, false));

    rbacOrmDbService.addRoleBinding(
        callingPrincipal, targetPrincipal, orgAdminRole, orgScope);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 2);
    // Re-adding OrganizationAdmin makes it the latest change, so the expected order swaps and both
    // flags are false.
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(
            new RoleBinding(targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns),
            new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet())
        )
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false, false));

    rbacOrmDbService.removeResourceRoleBindings(
        callingPrincipal, targetPrincipal, resourceOwnerRole, clusterScope,
        topicPatterns.stream().map(ResourcePattern::toFilter).collect(Collectors.toList()));
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 2);
    // Removing both topic patterns empties the ResourceOwner entry and marks it deleted; being the
    // latest change, it is now listed second, giving flags [false, true].
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(
            new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()),
            new RoleBinding(targetPrincipal, resourceOwnerRole, clusterScope, Collections.emptySet())
        )
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false, true));

    rbacOrmDbService.addResourceRoleBindings(
        callingPrincipal, targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns);
    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        rbacOrmDbService.maxRoleBindingLastChangeId());
    assertEquals(roleBindings.roleBindings.size(), 2);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(
            new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()),
            new RoleBinding(targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns)
        )
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false, false));

    Scope org2ClusterScope = new Scope.Builder(
        org2Path,
        "environment=env-1",
        "cloud-cluster=lkc-123"
    ).withKafkaCluster("lkc-123").build();
    // Captured before the org2 write, at which point org1 holds two live bindings.
    long endLastChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    rbacOrmDbService.addResourceRoleBindings(
        callingPrincipal, targetPrincipal, resourceOwnerRole, org2ClusterScope, topicPatterns);
    roleBindings = rbacOrmDbService.recentlyUpdatedRoleBindings(0L);
    assertTrue(rbacOrmDbService.maxRoleBindingLastChangeId() > endLastChangeId);

    roleBindings = rbacOrmDbService.fetchRoleBindings(orgId1,
        endLastChangeId);
    // At the saved id org1 still shows both live bindings in the last order seen, unaffected by
    // the same role and patterns being added under orgId2.
    assertEquals(roleBindings.roleBindings.size(), 2);
    assertEquals(roleBindings.roleBindings,
        Arrays.asList(
            new RoleBinding(targetPrincipal, orgAdminRole, orgScope, Collections.emptySet()),
            new RoleBinding(targetPrincipal, resourceOwnerRole, clusterScope, topicPatterns)
        )
    );
    assertEquals(roleBindings.deleted, Arrays.asList(false, false));
  }

}
