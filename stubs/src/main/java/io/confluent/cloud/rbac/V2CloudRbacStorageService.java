package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host's role-binding storage service that its API pages through.
 */
public interface V2CloudRbacStorageService {

  List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(KafkaPrincipal principal, Set<String> roles,
      ResourcePattern resourcePattern, Set<Scope> scopes, Cursor cursor);

  long maxRoleBindingLastChangeId();
}
