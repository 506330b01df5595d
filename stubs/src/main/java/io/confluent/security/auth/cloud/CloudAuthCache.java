package io.confluent.security.auth.cloud;

import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host security library's in-memory role-binding cache. It holds the bindings
 * within its root scope, answers lookups over them and authorizes actions against the role
 * policy.
 */
public class CloudAuthCache {

  private final RbacRoles rbacRoles;
  private final Scope rootScope;
  private final Map<RoleBindingKey, RoleBindingValue> roleBindings = new ConcurrentHashMap<>();
  private final Set<Scope> knownScopes = ConcurrentHashMap.newKeySet();

  public CloudAuthCache(RbacRoles rbacRoles, Scope rootScope) {
    this.rbacRoles = rbacRoles;
    this.rootScope = rootScope;
  }

  /**
   * Bindings outside the root scope are not kept.
   */
  public void put(RoleBindingKey key, RoleBindingValue value) {
    if (rootScope.containsScope(key.scope())) {
      roleBindings.put(key, value);
      knownScopes.add(key.scope());
    }
  }

  public RoleBindingValue get(RoleBindingKey key) {
    return roleBindings.get(key);
  }

  public RoleBindingValue remove(RoleBindingKey key) {
    return roleBindings.remove(key);
  }

  public Set<RoleBinding> rbacRoleBindings(Scope scope) {
    return bindings(key -> key.scope().equals(scope));
  }

  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return bindings(key -> scopes.contains(key.scope()));
  }

  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return bindings(key -> key.principal().equals(principal));
  }

  /**
   * A null principal matches every principal.
   */
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return bindings(key -> (principal == null || key.principal().equals(principal)) && scopes.contains(key.scope()));
  }

  public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    return bindings(key -> true).stream()
        .map(binding -> filter.matchingBinding(binding, rbacRoles.role(binding.role()).bindWithResource()))
        .filter(binding -> binding != null)
        .collect(Collectors.toSet());
  }

  /**
   * Every scope ever bound, kept after its bindings are removed.
   */
  public Set<Scope> knownScopes() {
    return Set.copyOf(knownScopes);
  }

  /**
   * Allowed where a binding of the principal or of one of its groups, at a scope that contains the
   * action's scope, holds a role that allows the operation on the action's resource type; for a
   * role bound with resources, only on a resource that one of the binding's patterns covers.
   */
  public AuthorizeRule findRule(KafkaPrincipal principal, Set<KafkaPrincipal> groups, String host, Action action) {
    AuthorizeRule rule = new AuthorizeRule();
    ResourcePattern resource = action.resourcePattern();
    ResourcePatternFilter coveringPatterns =
        new ResourcePatternFilter(resource.resourceType(), resource.name(), PatternType.MATCH);
    roleBindings.forEach((key, value) -> {
      Role role = rbacRoles.role(key.role());
      if ((!key.principal().equals(principal) && !groups.contains(key.principal()))
          || !key.scope().containsScope(action.scope()) || role == null
          || !role.operations(resource.resourceType().name()).contains(action.operation().name())) {
        return;
      }
      if (!role.bindWithResource()
          || value.resources().stream().anyMatch(coveringPatterns::matches)) {
        rule.addAllow();
      }
    });
    return rule;
  }

  private Set<RoleBinding> bindings(Predicate<RoleBindingKey> keyFilter) {
    return roleBindings.entrySet().stream()
        .filter(entry -> keyFilter.test(entry.getKey()))
        .map(entry -> new RoleBinding(entry.getKey().principal(), entry.getKey().role(),
            entry.getKey().scope(), entry.getValue().resources()))
        .collect(Collectors.toSet());
  }
}
