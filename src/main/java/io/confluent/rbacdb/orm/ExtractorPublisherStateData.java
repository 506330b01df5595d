package io.confluent.rbacdb.orm;

import java.time.LocalDateTime;

/**
 * A recorded publish: its last events Kafka message sequence id, the last role binding change id
 * it covered, when it was recorded, and how many role bindings it published.
 */
public class ExtractorPublisherStateData {

  private long eventsKafkaMessageSequenceId;
  private long roleBindingLastChangeId;
  private LocalDateTime timeCreated;
  private int totalRoleBindingRecordsPublished;

  public long getEventsKafkaMessageSequenceId() {
    return eventsKafkaMessageSequenceId;
  }

  public void setEventsKafkaMessageSequenceId(long eventsKafkaMessageSequenceId) {
    this.eventsKafkaMessageSequenceId = eventsKafkaMessageSequenceId;
  }

  public long getRoleBindingLastChangeId() {
    return roleBindingLastChangeId;
  }

  public void setRoleBindingLastChangeId(long roleBindingLastChangeId) {
    this.roleBindingLastChangeId = roleBindingLastChangeId;
  }

  public void setTimeCreated(LocalDateTime timeCreated) {
    this.timeCreated = timeCreated;
  }

  public int getTotalRoleBindingRecordsPublished() {
    return totalRoleBindingRecordsPublished;
  }

  public void setTotalRoleBindingRecordsPublished(int totalRoleBindingRecordsPublished) {
    this.totalRoleBindingRecordsPublished = totalRoleBindingRecordsPublished;
  }
}
