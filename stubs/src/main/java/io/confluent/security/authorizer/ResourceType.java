package io.confluent.security.authorizer;

import java.util.Objects;

/**
 * Stand-in for the host security library's ResourceType: a named type of resource. ALL stands
 * for every type in filters.
 */
public class ResourceType {

  public static final ResourceType ALL = new ResourceType("All");

  private final String name;

  public ResourceType(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && Objects.equals(name, ((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
