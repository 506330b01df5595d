package io.confluent.security.rbac;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a role of the host security library's role policy: the level it is bound at (a
 * scope path type, or "cluster"), whether it is bound with resources, and the operations it
 * allows on each resource type.
 */
public class Role {

  private final String bindingScope;
  private final boolean bindWithResource;
  private final Map<String, Set<String>> operations;

  public Role(String bindingScope, boolean bindWithResource, Map<String, Set<String>> operations) {
    this.bindingScope = bindingScope;
    this.bindWithResource = bindWithResource;
    this.operations = operations;
  }

  public String bindingScope() {
    return bindingScope;
  }

  public boolean bindWithResource() {
    return bindWithResource;
  }

  /**
   * The operations this role allows on resources of the given type.
   */
  public Set<String> operations(String resourceType) {
    return operations.getOrDefault(resourceType, Collections.emptySet());
  }
}
