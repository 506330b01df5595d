package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.authorizer.provider.ResourceAuthorizeRules;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.security.rbac.UserMetadata;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host security library's AuthCache: the reads the host's authorizer makes of
 * an auth store.
 */
public interface AuthCache {

  RbacRoles rbacRoles();

  Set<RoleBinding> rbacRoleBindings(Scope scope);

  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter);

  Collection<AclBinding> aclBindings(Scope scope, AclBindingFilter aclBindingFilter,
      Predicate<ResourcePattern> resourceAccess);

  Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope);

  Set<Scope> knownScopes();

  Scope rootScope();

  Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal);

  UserMetadata userMetadata(KafkaPrincipal userPrincipal);

  Map<KafkaPrincipal, UserMetadata> users();

  AuthorizeRule findRule(KafkaPrincipal userPrincipal, Set<KafkaPrincipal> groupPrincipals, String host,
      Action action);

  void addMatchingRules(ResourceAuthorizeRules resourceAuthorizeRules, KafkaPrincipal userPrincipal,
      Set<KafkaPrincipal> groupPrincipals, String host, Operation operation, Scope scope,
      ResourceType resourceType);

  Result healthcheck();

  /**
   * Outcome of a health check: healthy, or unhealthy with a message.
   */
  class Result {
    private final boolean healthy;
    private final String message;

    private Result(boolean healthy, String message) {
      this.healthy = healthy;
      this.message = message;
    }

    public static Result healthy() {
      return new Result(true, null);
    }

    public static Result unhealthy(String message) {
      return new Result(false, message);
    }

    public boolean isHealthy() {
      return healthy;
    }

    public String getMessage() {
      return message;
    }
  }
}
