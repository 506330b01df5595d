package io.confluent.rbacdb.orm;

import io.confluent.security.rbac.RoleBinding;

import java.util.List;

/**
 * A batch of role bindings to publish. The lists are index-aligned: each binding has its deleted
 * flag, its events Kafka message sequence id and its cluster type. lastChangeId is the highest
 * change id in the batch, or -1 for an empty batch.
 */
public class UpdatedRoleBindings {

  public final List<RoleBinding> roleBindings;
  public final List<Boolean> deleted;
  public final List<Long> messageSequenceIds;
  public final List<String> clusterTypes;
  public final long lastChangeId;
  public final long elapsedMs;
  public PublishAttributes publishAttributes;

  public UpdatedRoleBindings(List<RoleBinding> roleBindings, List<Boolean> deleted, List<Long> messageSequenceIds,
      List<String> clusterTypes, long lastChangeId, long elapsedMs) {
    this.roleBindings = roleBindings;
    this.deleted = deleted;
    this.messageSequenceIds = messageSequenceIds;
    this.clusterTypes = clusterTypes;
    this.lastChangeId = lastChangeId;
    this.elapsedMs = elapsedMs;
  }

  public void setPublishAttributes(PublishAttributes publishAttributes) {
    this.publishAttributes = publishAttributes;
  }
}
