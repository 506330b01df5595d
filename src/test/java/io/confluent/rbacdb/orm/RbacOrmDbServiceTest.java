/*
 * Integration tests for RbacOrmDbService against a Postgres database that a shared test bed starts
 * once for the whole class. Each test method gets a fresh service bound to that same database, so
 * rows written by one test stay visible to the tests that follow. Tests add and remove role
 * bindings, then read them back through rbacRoleBindings, countOrganizationCloudRoleBindings and
 * rbacRoleBindingRecordsIncludingDeleted. The last of these shows that a removal keeps the record,
 * marks it deleted and tags it with the removal's reason. Tests that use the fixed organization
 * "acme" remove every binding they add, while the advanced test uniquifies its names instead.
 */
package io.confluent.rbacdb.orm;

import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class RbacOrmDbServiceTest {

  private RbacOrmDbService ormService;

  private static final PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();

  @BeforeClass
  public static void startContainer() {
    postgresDbTestBed.setupDb();
  }

  @AfterClass
  public static void stopContainer() {
    postgresDbTestBed.teardownDb();
  }

  @BeforeMethod
  public void setupDb(final Method method) throws MalformedObjectNameException {
    // A new service per test method, all on the same database; true skips the health check and 10
    // is the connection pool size, matching the parameter names on the white-box subclass
    // constructor.
    ormService = new RbacOrmDbService(postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(),
            postgresDbTestBed.getDbPass(), true, 10);
  }

  @AfterMethod
  public void tearDown() throws Exception {
  }

  @Test
  public void testGetInitialRoleBindings(){
    // Relies on the database's seed data, which must hold exactly one binding for this principal.
    final Set<RoleBinding> roleBindings = ormService.rbacRoleBindings(new KafkaPrincipal("User","flowserviceadmin"));
    Assert.assertEquals(roleBindings.size(),1);

    final RoleBinding roleBinding=roleBindings.iterator().next();
    final KafkaPrincipal flowserviceadmin = new KafkaPrincipal("User", "flowserviceadmin");
    Assert.assertEquals(roleBinding.principal(), flowserviceadmin);
    // An empty builder gives the root scope, so the seeded binding is not tied to any
    // organization.
    Assert.assertEquals(roleBinding.scope(),new Scope.Builder().build());
    Assert.assertEquals(roleBinding.role(),"CCloudRoleBindingAdmin");
  }

  @Test
  public void testBasicAddRemoveRoleBindings() {
    // The path runs organization, then environment, then cloud cluster;
    // countOrganizationCloudRoleBindings finds this binding through its organization element
    // "acme".
    final Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").addPath("cloud-cluster=1").build();
    final KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", "testCallingUser");
    final KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", "testAddRemoveTargetUser");
    final RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);
    // The four-argument form adds the binding without a reason string.
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    // The binding read back equals the one built locally, even though that one was built with a
    // null fourth argument.
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));
    // Expects exactly 1, so no other live binding under organization "acme" may exist here; the
    // other tests that use "acme" remove their binding before they finish.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings("acme"), 1);

    ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 0);
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings("acme"), 0);
  }

  @Test
  public void testSqlInjection() {
    final Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").addPath("cloud-cluster=1").build();
    // The name holds a quote, a semicolon and an SQL statement, and serves as both caller and
    // target.
    final String name = "'; drop table rbac.rolebinding;";
    final KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", name);
    final KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", name);
    final RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    // The name comes back character for character, so it was stored as a plain value; the removal
    // and lookup after it still work against the same table.
    Assert.assertTrue(roleBindingForPrincipal.iterator().next().principal().getName().equals(name));

    ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 0);
  }

  @Test
  public void testAdvancedAddRemoveRoleBindings() {
    // Uniquified names keep the counts in this test free of rows that other tests leave in the
    // shared database.
    final KafkaPrincipal alice = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("alice"));
    final KafkaPrincipal bob = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("bob"));
    final KafkaPrincipal caller = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("caller"));
    final String acme = TestIndependenceUtil.uniquify("acme");

    final Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();
    final Scope acmeDev = new Scope.Builder().addPath("organization=" + acme).addPath("environment=dev").build();
    final Scope acmeStg = new Scope.Builder().addPath("organization=" + acme).addPath("environment=stg").build();

    // Some reasons to identify the batch each change belongs to.
    final String reason1 = String.format("{\"test\":\"reason-1\"}");
    final String reason2 = String.format("{\"test\":\"reason-2\"}");
    final String reason3 = String.format("{\"test\":\"reason-3\"}");
    final String reason4 = String.format("{\"test\":\"reason-4\"}");
    final String reason5 = String.format("{\"test\":\"reason-5\"}");

    // initial no roles
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    Assert.assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

    // add single, expect Bob to have role
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 1);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    // The count is 1 even though the binding sits at environment level, so the count covers every
    // binding under the organization, not only organization-scope ones.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 1);

    // add another, bob
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 2);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    // The stg and dev environment bindings together give 2.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 2);

    // add another, bob
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason2);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    // note batch for 'reason 1' still same
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 2);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(), 0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    // Bob's organization-scope binding brings the total to 3.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 3);

    // add another, alice
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    // note batch for 'reason 1' still same
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 3);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    // Alice's binding counts too, giving 4 across both principals.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 4);

    // remove one, remove reason2
    ormService.removeRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason3);
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 3);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      // Together with the reason3 check below, this shows that a removal rewrites the record's
      // reason to the removal's reason and sets deleted, so the record no longer shows up under
      // reason2.
      Assert.assertEquals(records.size(), 0); // reason 2 record actually removed
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),1);
    }
    // Bob drops from 3 bindings to 2, and Alice keeps her 1.
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 3);

    // remove bob
    ormService.removeAllRoleBindingsForPrincipal(caller, bob, reason4);
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      Assert.assertEquals(records.size(), 0);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
      // The earlier reason3 record is untouched by a later removal under a different reason.
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),1);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
      Assert.assertEquals(records.size(), 2); // 2x Bob
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),2);
    }
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    // Only Alice's organization-scope binding is still live, so the count is 1.
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 1);


    // remove by scope
    ormService.removeAllRoleBindingsForScope(caller, acmeOrg, reason5);
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      Assert.assertEquals(records.size(), 0);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      Assert.assertEquals(records.size(), 0);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),0);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),1);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
      Assert.assertEquals(records.size(), 2); // 2x Bob
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),2);
    }
    {
      List<RoleBindingRecord> records = ormService.rbacRoleBindingRecordsIncludingDeleted(reason5);
      // The single reason5 record is Alice's, now deleted and moved out of reason1.
      Assert.assertEquals(records.size(), 1);
      Assert.assertEquals(records.stream().filter(r -> r.getDeleted()).count(),1);
    }
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 0);
    Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 0);
  }

  @Test
  public void testCIAM1418() {
    // Uses the same principals, role and scope as the basic test, so that test must have removed
    // its binding first.
    final Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").addPath("cloud-cluster=1").build();
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", "testCallingUser");
    final KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", "testAddRemoveTargetUser");
    final RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);

    // add binding, check it's found via lookup
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

    // delete, check it's no longer found via lookup
    ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 0);

    // add the deleted binding back
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

    // add the binding again, expect ignore/idempotent
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

    // this binding already exists other than the calling principal, expect ignore/idempotent
    callingPrincipal = new KafkaPrincipal("User", "testCallingUser2");
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));
  }
}
