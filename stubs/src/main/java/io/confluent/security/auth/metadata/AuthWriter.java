package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Stand-in for the host security library's AuthWriter: the writes the host makes to an auth
 * store. The short forms pass on no calling principal and no reason.
 */
public interface AuthWriter {

  CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, String reason);

  CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, String reason);

  CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources, String reason);

  CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePatternFilter> resources,
      String reason);

  CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources, String reason);

  CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal, Scope scope, AclBinding aclBinding);

  Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Optional<KafkaPrincipal> callingPrincipal,
      Scope scope, List<AclBinding> aclBindings);

  CompletionStage<Collection<AclBinding>> deleteAcls(Optional<KafkaPrincipal> callingPrincipal, Scope scope,
      AclBindingFilter filter, Predicate<ResourcePattern> resourceAccess);

  Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(Optional<KafkaPrincipal> callingPrincipal,
      Scope scope, List<AclBindingFilter> aclBindingFilters, Predicate<ResourcePattern> resourceAccess);

  default CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    return addClusterRoleBinding(Optional.empty(), principal, role, scope, null);
  }

  default CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    return removeRoleBinding(Optional.empty(), principal, role, scope, null);
  }

  default CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePattern> resources) {
    return addResourceRoleBinding(Optional.empty(), principal, role, scope, resources, null);
  }

  default CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePatternFilter> resources) {
    return removeResourceRoleBinding(Optional.empty(), principal, role, scope, resources, null);
  }

  default CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePattern> resources) {
    return replaceResourceRoleBinding(Optional.empty(), principal, role, scope, resources, null);
  }
}
