package io.confluent.rbacdb.orm;

/**
 * What a publisher reports back: how many role bindings it was given and how many it published.
 */
public class ExtractorPublisherCount {

  private final int totalRoleBindingCount;
  private final int publishedRoleBindingCount;

  public ExtractorPublisherCount(int totalRoleBindingCount, int publishedRoleBindingCount) {
    this.totalRoleBindingCount = totalRoleBindingCount;
    this.publishedRoleBindingCount = publishedRoleBindingCount;
  }

  public int getTotalRoleBindingCount() {
    return totalRoleBindingCount;
  }

  public int getPublishedRoleBindingCount() {
    return publishedRoleBindingCount;
  }

  @Override
  public String toString() {
    return publishedRoleBindingCount + " of " + totalRoleBindingCount;
  }
}
