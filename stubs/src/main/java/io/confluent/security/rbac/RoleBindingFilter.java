package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host security library's RoleBindingFilter. Null fields match any binding; a
 * scope matches the bindings in it and below it.
 */
public class RoleBindingFilter {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final ResourcePatternFilter resourceFilter;

  public RoleBindingFilter(KafkaPrincipal principal, String role, Scope scope, ResourcePatternFilter resourceFilter) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourceFilter = resourceFilter;
  }

  public Scope scope() {
    return scope;
  }

  /**
   * The binding cut down to the resources this filter matches, or null where it does not match.
   * A binding of a role bound without resources matches on principal, role and scope alone.
   */
  public RoleBinding matchingBinding(RoleBinding binding, boolean bindWithResource) {
    if ((principal != null && !principal.equals(binding.principal()))
        || (role != null && !role.equals(binding.role()))
        || (scope != null && !scope.containsScope(binding.scope()))) {
      return null;
    }
    if (resourceFilter == null || !bindWithResource) {
      return binding;
    }
    List<ResourcePattern> matching = binding.resources().stream()
        .filter(resourceFilter::matches)
        .collect(Collectors.toList());
    return matching.isEmpty()
        ? null
        : new RoleBinding(binding.principal(), binding.role(), binding.scope(), matching);
  }
}
