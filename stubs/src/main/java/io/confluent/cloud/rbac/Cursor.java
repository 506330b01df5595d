package io.confluent.cloud.rbac;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Stand-in for the host's paging cursor, read and written as JSON: the change id a listing is
 * pinned to, the id the next page starts at, the page size, the listing's parameters and when
 * the cursor was issued.
 */
public class Cursor {

  public long lastSequenceId;
  public String nextRoleBindingId;
  public Integer pageSize;
  public String principal;
  public String roleName;
  public String crnPattern;
  public List<String> excludePrincipals;
  public LocalDateTime createdTime;

  public Cursor() {
  }

  public Cursor(long lastSequenceId, String nextRoleBindingId, int pageSize, String principal, String roleName,
      String crnPattern, List<String> excludePrincipals) {
    this.lastSequenceId = lastSequenceId;
    this.nextRoleBindingId = nextRoleBindingId;
    this.pageSize = pageSize;
    this.principal = principal;
    this.roleName = roleName;
    this.crnPattern = crnPattern;
    this.excludePrincipals = excludePrincipals;
  }
}
