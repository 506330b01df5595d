/*
 * Checks that the writer of a DbAuthStore rejects malformed role-binding requests; each test makes
 * one writer call that TestNG must see throw the listed exception. setUp loads roles from
 * test_rbac_roles.json and builds a DbAuthStore over the intermediate root scope org=testOrg with
 * the dummy database settings. It keeps the store's writer for all tests, and tearDown closes the
 * store once the class is done. The fixed scopes cover a cluster inside the root, the same cluster
 * name under another org, and a malformed scope. The helper methods build a topic pattern and a
 * group pattern, or filters for them.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.rbacdb.orm.RbacOrmStubService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.InvalidScopeException;
import io.confluent.security.rbac.InvalidRoleBindingException;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collection;
import java.util.Collections;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class DBAuthWriterValidationTest {

  private final KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");
  /**
   * Root scope given to both the ORM service and the store; scopes that are not under org=testOrg
   * are expected to fail as unknown.
   */
  private final Scope rootScope = Scope.intermediateScope("org=testOrg");
  private final Scope clusterA = new Scope.Builder("org=testOrg").withKafkaCluster("clusterA").build();
  /**
   * Same cluster name as clusterA but under org=anotherOrg, so it lies outside the root scope and
   * every writer call with it must throw InvalidScopeException.
   */
  private final Scope anotherClusterA = new Scope.Builder("org=anotherOrg")
      .withKafkaCluster("clusterA")
      .build();
  /**
   * Scope with no path and a single cluster entry whose key is empty; every writer call with it
   * must throw InvalidScopeException.
   */
  private final Scope invalidScope = new Scope(Collections.emptyList(),
      Collections.singletonMap("", "invalid"));
  private DbAuthWriter authWriter;
  private DbAuthStore authStore;
  
  @BeforeClass
  public void setUp() throws Exception {
    // The tests rely on what this resource file defines for Operator, Reader and RegionManager,
    // and on SomeRole being absent from it.
    RbacRoles rbacRoles = RbacRoles.load(getClass().getClassLoader(), "test_rbac_roles.json");
    
    RbacOrmService ormService = new RbacOrmStubService(rbacRoles, rootScope);
    
    DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig());
    
    authStore = new DbAuthStore(rbacRoles, rootScope, dbAuthStoreConfig, ormService, new Metrics());
    authWriter = authStore.writer();
  }
  
  @AfterClass
  public void tearDown() {
    // Guarded because setUp may have thrown before the store was built, which leaves the field
    // null.
    if (authStore != null)
      authStore.close();
  }

  /**
   * These tests expect Operator to take no resources, so adding, removing or replacing resources
   * for it at a cluster scope is an invalid request.
   */
  @Test(expectedExceptions = InvalidRequestException.class)
  public void testClusterScopeAddResources() {
    authWriter.addResourceRoleBinding(bob, "Operator", clusterA, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidRequestException.class)
  public void testClusterScopeRemoveResources() {
    authWriter.removeResourceRoleBinding(bob, "Operator", clusterA, resourceFilters("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidRequestException.class)
  public void testClusterScopeSetResources() {
    authWriter.replaceResourceRoleBinding(bob, "Operator", clusterA, resources("topicA", "groupB"));
  }

  /**
   * The converse case: Reader is expected to need resources, so a binding without any, or
   * replacing its resources with an empty set, is an invalid request.
   */
  @Test(expectedExceptions = InvalidRequestException.class)
  public void testResourceScopeBindingWithoutResources() {
    authWriter.addClusterRoleBinding(alice, "Reader", clusterA);
  }

  @Test(expectedExceptions = InvalidRequestException.class)
  public void testResourceScopeSetEmptyResources() {
    authWriter.replaceResourceRoleBinding(alice, "Reader", clusterA, Collections.emptySet());
  }

  /**
   * rootScope names no Kafka cluster, and a binding placed directly on it is expected to be
   * rejected for both the cluster-level and the resource-level role.
   */
  @Test(expectedExceptions = InvalidRequestException.class)
  public void testClusterScopeAtIntermediate() {
    authWriter.addClusterRoleBinding(alice, "Operator", rootScope);
  }

  @Test(expectedExceptions = InvalidRequestException.class)
  public void testResourceScopeAtIntermediate() {
    authWriter.addResourceRoleBinding(alice, "Reader", rootScope, resources("topicA", "groupB"));
  }

  /**
   * SomeRole is not among the loaded roles, so each of the five writer operations must fail with
   * InvalidRoleBindingException rather than an invalid-request error.
   */
  @Test(expectedExceptions = InvalidRoleBindingException.class)
  public void testUnknownRoleAddBinding() {
    authWriter.addClusterRoleBinding(bob, "SomeRole", clusterA);
  }

  @Test(expectedExceptions = InvalidRoleBindingException.class)
  public void testUnknownRoleAddResources() {
    authWriter.addResourceRoleBinding(bob, "SomeRole", clusterA, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidRoleBindingException.class)
  public void testUnknownRoleSetResources() {
    authWriter.replaceResourceRoleBinding(bob, "SomeRole", clusterA, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidRoleBindingException.class)
  public void testUnknownRoleRemoveResources() {
    authWriter.removeResourceRoleBinding(bob, "SomeRole", clusterA, resourceFilters("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidRoleBindingException.class)
  public void testUnknownRoleRemoveBinding() {
    authWriter.removeRoleBinding(bob, "SomeRole", clusterA);
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testUnknownScopeAddBinding() {
    authWriter.addClusterRoleBinding(alice, "Operator", anotherClusterA);
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testUnknownScopeAddResources() {
    authWriter.addResourceRoleBinding(alice, "Reader", anotherClusterA, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testUnknownScopeSetResources() {
    authWriter.replaceResourceRoleBinding(alice, "Reader", anotherClusterA, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testUnknownScopeRemoveResources() {
    authWriter.removeResourceRoleBinding(alice, "Reader", anotherClusterA, resourceFilters("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testUnknownScopeRemoveBinding() {
    authWriter.removeRoleBinding(alice, "Operator", anotherClusterA);
  }

  /**
   * The same five operations are repeated with the malformed scope, using known roles, and each
   * must still fail as InvalidScopeException.
   */
  @Test(expectedExceptions = InvalidScopeException.class)
  public void testInvalidScopeAddBinding() {
    authWriter.addClusterRoleBinding(alice, "Operator", invalidScope);
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testInvalidScopeAddResources() {
    authWriter.addResourceRoleBinding(alice, "Reader", invalidScope, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testInvalidScopeSetResources() {
    authWriter.replaceResourceRoleBinding(alice, "Reader", invalidScope, resources("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testInvalidScopeRemoveResources() {
    authWriter.removeResourceRoleBinding(alice, "Reader", invalidScope, resourceFilters("topicA", "groupB"));
  }

  @Test(expectedExceptions = InvalidScopeException.class)
  public void testInvalidScopeRemoveBinding() {
    authWriter.removeRoleBinding(alice, "Operator", invalidScope);
  }

  /**
   * RegionManager comes from the test roles file, and binding it at clusterA is expected to be an
   * invalid request.
   */
  @Test(expectedExceptions = InvalidRequestException.class)
  public void testNoEnclosingScope() {
    authWriter.addClusterRoleBinding(alice, "RegionManager", clusterA);
  }

  /**
   * Builds a two-element set of literal patterns, one Topic and one Group, so each resource call
   * covers two resource types.
   */
  private Collection<ResourcePattern> resources(String topic, String consumerGroup) {
    return Utils.mkSet(topicResource(topic), groupResource(consumerGroup));
  }

  /**
   * The same two patterns are converted to filters, the form that removeResourceRoleBinding takes.
   */
  private Collection<ResourcePatternFilter> resourceFilters(String topic, String consumerGroup) {
    return Utils.mkSet(topicResource(topic).toFilter(), groupResource(consumerGroup).toFilter());
  }

  private ResourcePattern topicResource(String topic) {
    return new ResourcePattern("Topic", topic, PatternType.LITERAL);
  }

  private ResourcePattern groupResource(String group) {
    return new ResourcePattern("Group", group, PatternType.LITERAL);
  }
}
