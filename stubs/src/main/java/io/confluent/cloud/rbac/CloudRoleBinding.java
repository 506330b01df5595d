package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.time.LocalDateTime;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the host's stored role binding: one row of a binding, with at most one resource.
 */
public class CloudRoleBinding {

  private final String id;
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final LocalDateTime created;
  private final LocalDateTime modified;
  private final Boolean deleted;
  private final Long lastChangeId;

  public CloudRoleBinding(String id, KafkaPrincipal principal, String role, Scope scope,
      ResourcePattern resourcePattern, LocalDateTime created, LocalDateTime modified, Boolean deleted,
      Long lastChangeId) {
    this.id = id;
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.created = created;
    this.modified = modified;
    this.deleted = deleted;
    this.lastChangeId = lastChangeId;
  }

  public String getResourceId() {
    return id;
  }

  public ResourcePattern getResourcePattern() {
    return resourcePattern;
  }

  public Boolean getDeleted() {
    return deleted;
  }
}
