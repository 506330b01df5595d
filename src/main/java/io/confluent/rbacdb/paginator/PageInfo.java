package io.confluent.rbacdb.paginator;

/**
 * Page size and page token of a list request or of its response.
 */
public class PageInfo {

  public int pageSize;
  public String pageToken;

  public PageInfo(int pageSize, String pageToken) {
    this.pageSize = pageSize;
    this.pageToken = pageToken;
  }
}
