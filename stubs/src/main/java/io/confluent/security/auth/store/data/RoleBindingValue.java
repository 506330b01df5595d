package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;

/**
 * Stand-in for the host security library's RoleBindingValue: the resources of a binding.
 */
public class RoleBindingValue {

  private final Collection<ResourcePattern> resources;

  public RoleBindingValue(Collection<ResourcePattern> resources) {
    this.resources = resources;
  }

  public Collection<ResourcePattern> resources() {
    return resources;
  }
}
