/*
 * In-memory version of the role-binding service, backed by one CloudAuthCache that maps a
 * principal, role and scope key to a set of resource patterns. Write methods build a
 * RoleBindingKey, read the current resources through rbacResources, merge or filter them, and put
 * a new RoleBindingValue that replaces the whole entry. The read-merge-put methods are
 * synchronized on the instance, and Java locks are reentrant, so their nested calls to
 * rbacResources and removeRoleBinding take the same lock. Returned CloudRoleBinding objects are
 * built fresh with placeholder ids and change ids. Operations that have no cache counterpart
 * (pagination, lookup by id, undelete, pool metrics) return empty, null or -1.
 */
package io.confluent.rbacdb.orm;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.auth.cloud.CloudAuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RbacOrmStubService implements RbacOrmService {

  /**
   * Shared by every method; an entry's presence means the binding exists, and its value lists the
   * resources (an empty list means no resources).
   */
  private final CloudAuthCache authCache;

  /**
   * Loads the default role policy (called with true) and anchors the cache at the root scope.
   */
  public RbacOrmStubService() {
    authCache = new CloudAuthCache(RbacRoles.loadDefaultPolicy(true), Scope.ROOT_SCOPE);
  }

  public RbacOrmStubService(RbacRoles rbacRoles, Scope rootScope) {
    this.authCache = new CloudAuthCache(rbacRoles, rootScope);
  }

  @Override
  public void close() throws Exception {

  }

  /**
   * Stores an empty resource list, overwriting any resources already held under the same key. The
   * calling principal and reason are not used; the result has null id and resource and change id
   * 0.
   */
  @Override
  public synchronized CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, final String reason) {
    RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
    RoleBindingValue rbv = new RoleBindingValue(Collections.emptyList());
    authCache.put(rbk, rbv);
    return new CloudRoleBinding(null, principal, role, scope, null, null, null, false, 0L);
  }

  /**
   * Returns a present Optional whether or not the key existed in the cache.
   */
  @Override
  public synchronized Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, final String reason) {
    RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
    authCache.remove(rbk);
    return Optional.of(new CloudRoleBinding(null, principal, role, scope, null, null, null, false, 0L));
  }

  /**
   * Merges into a HashSet so duplicates collapse: existing {A,B} plus new {B,C} is stored as
   * {A,B,C}, and three bindings are returned, covering the whole set rather than only the added
   * patterns. If no entry exists yet, one is created.
   */
  @Override
  public synchronized Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> newResources, final String reason) {
    RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
    Set<ResourcePattern> updatedResources = new HashSet<>();
    Collection<ResourcePattern> existingResources = rbacResources(principal, role, scope);
    if (existingResources != null) {
      updatedResources.addAll(existingResources);
    }
    updatedResources.addAll(newResources);
    RoleBindingValue newValue = new RoleBindingValue(updatedResources);
    authCache.put(rbk, newValue);
    return updatedResources.stream()
                           .map( r -> new CloudRoleBinding(null, principal, role, scope, r, null, null, false, 0L))
                           .collect(Collectors.toList());
  }

  /**
   * Same merge as addResourceRoleBindings with a single pattern, but only the added pattern is
   * returned, with id "1" and change id 1.
   */
  @Override
  public synchronized CloudRoleBinding addRoleBindingForResourcePattern(final KafkaPrincipal callingPrincipal, final KafkaPrincipal principal, final String role, final Scope scope, final ResourcePattern newResource, final String reason) {
    RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
    Set<ResourcePattern> updatedResources = new HashSet<>();
    Collection<ResourcePattern> existingResources = rbacResources(principal, role, scope);
    if (existingResources != null) {
      updatedResources.addAll(existingResources);
    }
    updatedResources.add(newResource);
    RoleBindingValue newValue = new RoleBindingValue(updatedResources);
    authCache.put(rbk, newValue);
    return new CloudRoleBinding("1", principal, role, scope, newResource, null, null, false, 1L);
  }

  /**
   * Removing the last pattern leaves the key in place with an empty set, so the binding keeps
   * existing without resources; removeResourceRoleBindings instead drops the key in that case.
   */
  public synchronized Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, ResourcePattern oldResource, String reason) {
    RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
    Set<ResourcePattern> updatedResources = new HashSet<>();
    Collection<ResourcePattern> existingResources = rbacResources(principal, role, scope);
    if (existingResources != null) {
      updatedResources.addAll(existingResources);
    }
    updatedResources.remove(oldResource);
    RoleBindingValue newValue = new RoleBindingValue(updatedResources);
    authCache.put(rbk, newValue);
    return Optional.of(new CloudRoleBinding("1", principal, role, scope, oldResource, null, null, false, 1L));
  }

  /**
   * Only principal and scopes reach the cache query; roles and resourcePattern do not change the
   * result. Each binding expands to one CloudRoleBinding per resource, or one with a null resource
   * when it has none, and the principal is rebuilt with type "User" and the original name.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindings(KafkaPrincipal principal, Set<String> roles, ResourcePattern resourcePattern, Set<Scope> scopes, boolean getDeletedRolebindings) {
    List<CloudRoleBinding> rolebindings = new ArrayList<>();
    for (RoleBinding rb : authCache.rbacRoleBindings(principal, scopes)) {
      final int numResources = rb.resources().size();
      if (numResources == 0) {
        rolebindings.add( new CloudRoleBinding("1", new KafkaPrincipal("User", rb.principal().getName()), rb.role(), rb.scope(), null, null, null, getDeletedRolebindings, 0L));
      } else {
        for (ResourcePattern rp : rb.resources()) {
            rolebindings.add(new CloudRoleBinding("1", new KafkaPrincipal("User", rb.principal().getName()), rb.role(), rb.scope(), rp, null, null, getDeletedRolebindings, 0L));
        }
      }
    }
    return rolebindings;
  }

  /**
   * Always empty, whatever the cursor.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(KafkaPrincipal principal, Set<String> roles, ResourcePattern resourcePattern, Set<Scope> scopes, Cursor cursor) {
    return Collections.emptyList();
  }

  @Override
  public long maxRoleBindingLastChangeId() {
    return 0;
  }

  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String roleBindingId) {
    return Optional.empty();
  }

  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String roleBindingId, boolean getDeletedRolebindings) {
    return Optional.empty();
  }

  /**
   * Counts RoleBinding entries the cache returns for the organization scope, not individual
   * resources.
   */
  @Override
  public int countOrganizationCloudRoleBindings(String orgId) {
    Scope scope = CloudScope.organizationScope(orgId);
    return authCache.rbacRoleBindings(scope).size();
  }

  /**
   * Same counting as countOrganizationCloudRoleBindings, for the environment scope.
   */
  @Override
  public int countOrgEnvCloudRoleBindings(String orgId, String envId) {
    Scope scope = CloudScope.envScope(orgId, envId);
    return authCache.rbacRoleBindings(scope).size();
  }

  /**
   * Same counting, for the cluster scope built from all three ids.
   */
  @Override
  public int countOrgEnvCloudClusterCloudRoleBindings(final String orgId, final String envId, final String cloudClusterId) {
    Scope scope = CloudScope.cloudClusterScope(orgId, envId, cloudClusterId);
    return authCache.rbacRoleBindings(scope).size();
  }

  /**
   * Returns the same set as knownScopes.
   */
  @Override
  public Set<Scope> allKnownScopes() {
    return authCache.knownScopes();
  }

  /**
   * A pattern is deleted when any filter matches it. Example: existing {A,B,C} with a filter
   * matching only B stores {A,C} and returns two bindings. If every pattern matches, the key is
   * removed and an empty list returned. When there is no entry or it has no resources, the result
   * is null rather than empty.
   */
  @Override
  public synchronized Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePatternFilter> patternFilters, final String reason) {
    Collection<ResourcePattern> existingResources = rbacResources(principal, role, scope);
    if (existingResources != null && !existingResources.isEmpty()) {
      Collection<ResourcePattern> deleteResources = existingResources.stream()
                                                                     .filter(resourcePattern -> patternFilters.stream()
                                                                                                              .anyMatch(patternFilter -> patternFilter.matches(
                                                                                                                  resourcePattern)))
                                                                     .collect(Collectors.toList());
      Set<ResourcePattern> updatedResources = new HashSet<>(existingResources);
      updatedResources.removeAll(deleteResources);
      if (!updatedResources.isEmpty()) {
          RoleBindingKey rbk = new RoleBindingKey(principal, role, scope);
          RoleBindingValue newValue = new RoleBindingValue(updatedResources);
          authCache.put(rbk, newValue);
      } else {
        // Uses the four-argument overload, so the reason is not passed on.
        removeRoleBinding(callingPrincipal, principal, role, scope);
      }
      
      return updatedResources.stream()
                             .map(r -> new CloudRoleBinding(null, principal, role, scope, r, null, null, false, 0L))
                             .collect(Collectors.toList());
    }
    return null;
  }

  /**
   * Because the key is removed first, the stored and returned resources are exactly the given
   * ones, deduplicated; the reason is dropped in both calls.
   */
  @Override
  public synchronized Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources, final String reason) {
    removeRoleBinding(callingPrincipal, principal, role, scope);
    return addResourceRoleBindings(callingPrincipal, principal, role, scope, resources);
  }

  /**
   * Each binding of the principal is removed by its own role and scope, deleting the whole key
   * including all resources.
   */
  @Override
  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String reason) {
    authCache.rbacRoleBindings(principal)
             .forEach(roleBinding ->
                          removeRoleBinding(callingPrincipal, principal, roleBinding.role(), roleBinding.scope(), reason));
  }

  /**
   * Removal uses each returned binding's own principal, role and scope, so every binding the cache
   * reports for this scope is deleted at the scope where it is stored.
   */
  @Override
  public void removeAllRoleBindingsForScope(final KafkaPrincipal callingPrincipal, final Scope scope, final String reason) {
    authCache.rbacRoleBindings(scope)
             .forEach(roleBinding -> {
               removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope(), reason);
             });
  }

  /**
   * Collects every known scope contained in the source organization scope, then recreates each
   * binding found there under the matching scope of the destination organization. The source
   * bindings stay in place; existing destination bindings with the same key are overwritten.
   */
  @Override
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal, String sourceOrgId, String destinationOrgId, String reason) {
    final Scope sourceScope = new Scope.Builder("organization=" + sourceOrgId).build();
    final Set<Scope> enclosedScopes = authCache.knownScopes().stream()
                                               .filter(sourceScope::containsScope)
                                               .collect(Collectors.toSet());
    authCache.rbacRoleBindings(enclosedScopes).forEach(roleBinding -> {
      // Requires a non-empty path; set(0) on an empty list throws IndexOutOfBoundsException.
      // Example: path [organization=src, X] becomes [organization=dst, X].
      final ArrayList<String> paths = new ArrayList<>(roleBinding.scope().path());
      // the first path element is the organization; point it at the destination org
      paths.set(0, "organization=" + destinationOrgId);
      // Rebuilds the scope with the paths in their original order and the same clusters, so only
      // the organization changes.
      Scope.Builder builder = new Scope.Builder();
      paths.forEach(builder::addPath);
      roleBinding.scope().clusters().forEach(builder::withCluster);
      final Scope destinationScope = builder.build();

      // Bindings without resources are copied as plain bindings; others are copied with all their
      // resources.
      if (roleBinding.resources().isEmpty()) {
        addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), destinationScope, reason);
      } else {
        addResourceRoleBindings(callingPrincipal, roleBinding.principal(), roleBinding.role(), destinationScope, roleBinding.resources(), reason);
      }
    });
  }

  /**
   * Always null, not an empty list.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal, String orgId, String userResourceId, String reason, String newReason) {
    return null;
  }

  /**
   * Always null, not an empty list.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason, String newReason) {
    return null;
  }

  /**
   * Always empty; neither id list is applied.
   */
  @Override
  public Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(List<String> deleteIds, List<String> unDeleteIds, String reason, KafkaPrincipal modifiedBy) {
    return Collections.emptyList();
  }

  /**
   * Passes the filter straight to the cache; the matching rules are the cache's.
   */
  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    return authCache.rbacRoleBindings(filter);
  }

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes) {
    return authCache.rbacRoleBindings(targetScopes);
  }

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return authCache.rbacRoleBindings(principal);
  }

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return authCache.rbacRoleBindings(principal, scopes);
  }

  /**
   * Always empty; the cache keeps no deleted records.
   */
  @Override
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(final String reason) {
    return Collections.emptyList();
  }

  /**
   * Returns null when the key is absent, which differs from an empty collection for a binding that
   * exists without resources; the merge methods above rely on that null check.
   */
  @Override
  public synchronized Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role, Scope scope) {
    RoleBindingValue assignment = authCache.get(new RoleBindingKey(principal, role, scope));
    return assignment == null ? null : assignment.resources();
  }

  @Override
  public synchronized Set<Scope> knownScopes() {
    return authCache.knownScopes();
  }

  /**
   * No connection pool exists here, so every pool metric reports -1.
   */
  @Override
  public int getActiveConnections() {
    return -1;
  }

  @Override
  public int getTotalConnections() {
    return -1;
  }

  @Override
  public int getThreadsAwaitingConnection() {
    return -1;
  }

  /**
   * No connection to check, so it never fails.
   */
  @Override
  public void healthcheck() {

  }

  /**
   * Not declared by RbacOrmService; it ignores the ids and always returns an empty list.
   */
  public Collection<CloudRoleBinding> deleteRoleBindingsByIds(KafkaPrincipal callingPrincipal, Collection<String> ids, String reason) {
    return Collections.emptyList();
  }
}
