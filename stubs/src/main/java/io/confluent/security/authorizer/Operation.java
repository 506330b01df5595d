package io.confluent.security.authorizer;

import java.util.Objects;

/**
 * Stand-in for the host security library's Operation: an operation named as in the role policy.
 */
public class Operation {

  private final String name;

  public Operation(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && Objects.equals(name, ((Operation) o).name);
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
