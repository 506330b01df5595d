package io.confluent.security.test.utils;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;

/**
 * Stand-in for the host's role-binding test utilities.
 */
public class RbacTestUtils {

  /**
   * Asserts through findRule that the expected operations are allowed on the resource, and that
   * the role policy's other operations on its resource type are not.
   */
  public static void verifyPermissions(AuthCache authCache, KafkaPrincipal principal, Set<KafkaPrincipal> groups,
      Scope scope, ResourcePattern resource, String... expectedOps) {
    List<String> expected = Arrays.asList(expectedOps);
    Set<String> operations = new HashSet<>(expected);
    for (Role role : authCache.rbacRoles().roles()) {
      operations.addAll(role.operations(resource.resourceType().name()));
    }
    for (String operation : operations) {
      Action action = new Action(scope, resource, new Operation(operation));
      Assert.assertEquals(authCache.findRule(principal, groups, "", action).allowMatched(),
          expected.contains(operation), "Operation " + operation + " on " + resource);
    }
  }
}
