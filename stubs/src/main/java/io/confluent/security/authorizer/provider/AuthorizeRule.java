package io.confluent.security.authorizer.provider;

/**
 * Stand-in for the host security library's AuthorizeRule: the answer to an authorization
 * lookup. A new rule allows nothing until an allowing binding is added to it.
 */
public class AuthorizeRule {

  private boolean allowMatched;

  public void addAllow() {
    allowMatched = true;
  }

  public boolean allowMatched() {
    return allowMatched;
  }

  @Override
  public String toString() {
    return "AuthorizeRule(allow=" + allowMatched + ")";
  }
}
