package io.confluent.security.authorizer;

/**
 * Stand-in for the host security library's Action: an operation on a resource within a scope,
 * the question an authorizer asks.
 */
public class Action {

  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  public Scope scope() {
    return scope;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  public Operation operation() {
    return operation;
  }

  @Override
  public String toString() {
    return operation + " on " + resourcePattern + " in " + scope;
  }
}
