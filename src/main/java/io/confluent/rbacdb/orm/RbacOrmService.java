package io.confluent.rbacdb.orm;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.cloud.lifecycle.CloudLifecycleService;
import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Service for Cloud types of rolebindings.
 */
public interface RbacOrmService extends AutoCloseable, CloudLifecycleService, V2CloudRbacStorageService {

  /**
   * Creates a role binding metadata entry and adds it to cache.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the role
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param reason             A Comment explaining the reason for the action.
   */
  CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, String reason);

  /**
   * Same as the five parameter method above, with no reason.
   *
   * @param callingPrincipal  The principal making the call
   * @param principal         The principal the binding is for
   * @param role              the role bound
   * @param scope             the scope for the binding
   * @return the added role binding
   */
  default CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope) {
    // Forwards a null reason, so every implementation of the five-parameter method must accept
    // null for reason.
    return addRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Removes the RoleBinding record for the specified combination of principal, role and scope.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the role
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param reason             A Comment explaining the reason for the action.
   * @return optional positive result if role binding has been removed.
   */
  Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, String reason);

  /**
   * Convenience overload without an audit reason. It delegates to the five-parameter
   * removeRoleBinding with a null reason.
   */
  default Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope) {
    // Implementations therefore see a null reason on this path and must not require one.
    return removeRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Add resources to a role binding.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the role
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param newResources       set of resources to add to role binding
   * @return the compiled RBAC resources
   */
  Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> newResources, String reason);

  /**
   * Convenience overload without an audit reason. newResources is passed through unchanged and the
   * reason becomes null.
   */
  default Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                               KafkaPrincipal principal,
                                                               String role,
                                                               Scope scope,
                                                               Collection<ResourcePattern> newResources) {
    // The six-parameter method receives null as the reason here, so it must treat reason as
    // optional.
    return addResourceRoleBindings(callingPrincipal, principal, role, scope, newResources, null);
  }

  /**
   * Removes resources from a role binding.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the role
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param deleteResources    resources to remove from role binding
   * @return the compiled RBAC resources
   */
  Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePatternFilter> deleteResources, String reason);
  /**
   * Convenience overload without an audit reason. Each entry in deleteResources is a filter rather
   * than a concrete pattern, so one entry may remove several resources.
   */
  default Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                               KafkaPrincipal principal,
                                                               String role,
                                                               Scope scope,
                                                               Collection<ResourcePatternFilter> deleteResources) {
  // Forwards a null reason to the six-parameter removeResourceRoleBindings.
  return removeResourceRoleBindings(callingPrincipal, principal, role, scope, deleteResources, null);
  }

  /**
   * Replaces resources in a role binding, this is removeRoleBinding followed by addResourceRoleBindings.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the role
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param resources          set of resources to replace role binding with
   * @return the compiled RBAC resources
   */
  Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources, String reason);

  /**
   * Convenience overload without an audit reason. Because replacement removes first and then adds,
   * any resource missing from the new collection is gone afterwards.
   */
  default Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                                  KafkaPrincipal principal,
                                                                  String role,
                                                                  Scope scope,
                                                                  Collection<ResourcePattern> resources) {
    // Forwards a null reason to the six-parameter replaceResourceRoleBindings.
    return replaceResourceRoleBindings(callingPrincipal, principal, role, scope, resources, null);
  }

  /**
   * Removes all RoleBinding records associated to the principal.
   *
   * @param callingPrincipal principal of the user that initiated this operation
   * @param principal        principal to remove bindings for
   * @param reason           A Comment explaining the reason for the action.
   */
  void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String reason);

  /**
   * Removes all RoleBinding records associated to the scope.
   *
   * @param callingPrincipal principal of the user that initiated this operation
   * @param scope            role bindings scope to remove bindings for
   * @param reason           A Comment explaining the reason for the action.
   */
  public void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason);

  /**
   * Duplicate all role bindings and assignments under source organization scope
   * to target organization scope.
   *
   * @param callingPrincipal defines identity to be associated to the new role bindings in destination org
   * @param sourceOrgId      defines the id of the org from which role bindings will be copied
   * @param destinationOrgId defines the id of the target org to which role bindings will be copied
   * @param reason           A Comment explaining the reason for the action.
   */
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal, String sourceOrgId, String destinationOrgId, String reason);

  /**
   * Undeletes all deleted RoleBinding records associated to the user.
   *
   * @param callingPrincipal principal of the user that initiated this operation
   * @param orgId            organization of the bindings
   * @param userResourceId   The userResourceId of the user whose assignments are undeleted.
   * @param reason           A Comment explaining the reason for the action.
   * @param newReason        A Comment explaining the reason for the action.
   * @return -- List of undeleted role bindings for the user
   */
  List<CloudRoleBinding> undeleteRoleBindingsForUser(
      KafkaPrincipal callingPrincipal, String orgId, String userResourceId, String reason, String newReason);

  /**
   * Undeletes all deleted RoleBinding records associated to the scope.
   *
   * @param callingPrincipal principal of the user that initiated this operation
   * @param scope            scope of the bindings
   * @param reason           A Comment explaining the reason for the action.
   * @param newReason        A Comment explaining the reason for the action.
   * @return List of undeleted role bindings for the scope
   */
  List<CloudRoleBinding> undeleteRoleBindingsForScope(
      KafkaPrincipal callingPrincipal, Scope scope, String reason, String newReason);

  /**
   * Deletes and undeletes role binding records by id.
   *
   * @param deleteIds   List of ids to delete
   * @param unDeleteIds List of ids to undelete
   * @param reason      A Comment explaining the reason for the action.
   * @param modifiedBy  principal making the change
   * @return role bindings affected by the change
   */
  Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(final List<String> deleteIds, final List<String> unDeleteIds, final String reason, KafkaPrincipal modifiedBy);

  /**
   * Gets role bindings matching a filter.
   *
   * @param filter -- a RoleBindingFilter
   * @return unordered set of role bindings matching the filter. Null match fields in
   * {@code
   * RoleBindingFilter} are treated as wildcard matches.
   *
   * @throws {@code
   * IllegalArgumentException} if filter contains resource patterns without a role.
   */
  Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter);

  /**
   * Gets role bindings from within a set of scopes
   *
   * @param targetScopes set of scopes
   * @return unordered set of role bindings within the scopes.
   */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes);

  /**
   * Gets role bindings by principal.
   *
   * @return unordered set of role bindings of the principal.
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /**
   * Gets role bindings for specified principal within a set of scopes
   *
   * @param principal the principal in the role bindings
   * @param scopes    set of scopes
   * @return unordered set of role bindings of the principal within the scopes.
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /**
   * Gets role binding records, including deleted role bindings.  This is for testing.
   *
   * @param reason Relevant for audit
   * @return List of role binding records including deleted.
   */
  @VisibleForTesting
  List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(final String reason);

  /**
   * Returns resources for specified role binding.
   *
   * @param principal principal in role binding
   * @param role      role name in role binding
   * @param scope     scope of role binding
   * @return collection of resources from role binding
   */
  Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role, Scope scope);

  /**
   * Returns all the scopes from role bindings.
   *
   * @return set of all scopes
   */
  Set<Scope> knownScopes();

  /**
   * Returns all the scopes from role bindings.
   *
   * @return set of all scopes
   */
  Set<Scope> allKnownScopes();

  /**
   * Return the approximate number of active connections to the database.
   *
   * @return number of active connections to the underlying database.
   */
  int getActiveConnections();

  /**
   * Return the approximate number of total connections to the database.
   *
   * @return number of total connections to the underlying database.
   */
  int getTotalConnections();

  /**
   * Return the number of threads that are currently blocked waiting for a connection from the pool.
   *
   * @return number of threads blocked waiting for a connection
   */
  int getThreadsAwaitingConnection();


  /**
   * Adds a new role binding for a Resource pattern for the specified combination of principal, role and scope.
   *
   * @param callingPrincipal   principal of the user that initiated this operation
   * @param principal          principal to associate with the new role binding
   * @param role               name of the role
   * @param scope              scope for role binding
   * @param newResource        An additional resource pattern
   * @param reason             A Comment explaining the reason for the action.
   *
   * @return added CloudRoleBinding.
   */
  CloudRoleBinding addRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role, Scope scope, final ResourcePattern newResource, String reason);

  /**
   * Gets list of RoleBinding records for a principal, role, and scope.
   * Any of the parameters can be null and this will be treated as a wildcard value.
   *
   * @param principal principal of the role bindings
   * @param roles     name of the roles. If the set is empty, all roles will be matched.
   * @param scope     set of scopes for role bindings. If the set is empty, all scopes will be matched.
   * @param getDeletedRolebindings Get deleted rolebindings also.
   * @return List of CloudRoleBindings
   */
  List<CloudRoleBinding> rbacCloudRoleBindings(
      KafkaPrincipal principal,
      Set<String> roles,
      ResourcePattern resourcePattern,
      Set<Scope> scope,
      boolean getDeletedRolebindings);

  /**
   * Paged counterpart of rbacCloudRoleBindings, declared by V2CloudRbacStorageService. The cursor
   * selects the page, and it has no getDeletedRolebindings flag.
   */
  @Override
  List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(final KafkaPrincipal principal,
                                                        final Set<String> roles,
                                                        final ResourcePattern resourcePattern,
                                                        final Set<Scope> scopes,
                                                        Cursor cursor);

  /**
   * Returns the max RoleBinding last ID.  Used to detect data mutation.
   * @return max role binding last change id
   */
  @Override
  long maxRoleBindingLastChangeId();
  /**
   * Gets a RoleBinding by Id.
   *
   * @param roleBindingId String id of the role binding to be retrieved
   * @return Optional CloudRoleBinding
   */
  Optional<CloudRoleBinding> rbacCloudRoleBinding(String roleBindingId);

  /**
   * Variant of the single-id lookup that takes a getDeletedRolebindings flag, matching the flag on
   * rbacCloudRoleBindings.
   */
  Optional<CloudRoleBinding> rbacCloudRoleBinding(String roleBindingId, boolean getDeletedRolebindings);

  /**
   * Counts the number of CloudRoleBindings whose scope, organization=<orgId>, contains the requested scope.
   * <p>
   * This function is intended to check if any role bindings exist in the context of an
   * organization, such as the DELETE of an organization
   * </p>
   * @return -- count of role bindings.
   */
  int countOrganizationCloudRoleBindings(String orgId);

  /**
   * Counts the number of CloudRoleBindings whose scope contains the requested org env scope.
   * <p>
   * This function is intended to check if any role bindings exist in the context of an
   * org env scope, such as the DELETE of an environment
   * </p>
   * @return -- count of role bindings
   */
  int countOrgEnvCloudRoleBindings(String orgId, String envId);

  /**
   * Counts the number of CloudRoleBindings whose scope is a match
   * <p>
   * This function is intended to check if any role bindings exist in the context of an
   * org env cloud-cluster scope, such as the DELETE of a cluster.
   * </p>
   * @return -- count of role bindings
   */
  int countOrgEnvCloudClusterCloudRoleBindings(String orgId, String envId, String cloudClusterId);

  /**
   * Health check for db connectivity.
   */
  public void healthcheck();
}
