/*
 * Turns paging requests into storage cursors and cursors back into opaque page tokens: a cursor is
 * serialized to JSON with the shared ObjectMapper and then Base64-encoded, and tokens are decoded
 * the reverse way. A request without a token starts a new cursor pinned to the current highest
 * role-binding change id. A request with a token must match the filters stored in that token and
 * must not be older than the TTL. After a query, setNextPageInfo stamps the next binding id and a
 * fresh creation time into the cursor and writes the new token back into the same PageInfo.
 */
package io.confluent.rbacdb.paginator;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.exception.PaginationException;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.base64url.Base64;

public class DbPaginator {

  private V2CloudRbacStorageService storageService;
  private int defaultPageSize;
  private int maxPageSize;
  /**
   * Seconds a token stays valid, counted from the cursor's createdTime.
   */
  private int pageTokenTTL;
  private ObjectMapper objectMapper;

  public DbPaginator(V2CloudRbacStorageService storageService, int defaultPageSize, int maxPageSize, int pageTokenTTL, ObjectMapper objectMapper) {
    this.storageService = storageService;
    this.defaultPageSize = defaultPageSize;
    this.maxPageSize = maxPageSize;
    this.pageTokenTTL = pageTokenTTL;
    this.objectMapper = objectMapper;
  }

  public String encodeCursor(Cursor cursor) {
    try {
      return Base64.encode(objectMapper.writeValueAsBytes(cursor));
    } catch (Exception e) {
      // Any serialization failure is reported to the caller as a 400 pagination error.
      throw new PaginationException("Error while encoding page token", 400);
    }
  }

  public Cursor decodeCursor(String token) {
    try {
      return objectMapper.readValue(Base64.decode(token), Cursor.class);
    } catch (Exception e) {
      // Malformed Base64 or JSON in a client-supplied token surfaces as a 400 rather than a server
      // error.
      throw new PaginationException("Error while decoding page token", 400);
    }
  }

  /**
   * Converts a page request into a page cursor to be used by a DB query
   */
  public Cursor toPageCursor(PageInfo pageInfo, String principal, String role, String crnPattern, List<String> excludePrincipals) {
    if (pageInfo == null) {
      return null;
    }

    if (pageInfo.pageToken != null && !pageInfo.pageToken.isEmpty()) {
      Cursor cursor = decodeCursor(pageInfo.pageToken);

      // setNextPageInfo resets createdTime for every token it issues, so the TTL limits the gap
      // between consecutive requests, not the whole listing; with a TTL of 300, a token created at
      // time t is rejected once now passes t + 300 seconds.
      if (LocalDateTime.now().isAfter(cursor.createdTime.plusSeconds(pageTokenTTL))) {
        throw new PaginationException("Page token has expired", 410);
      }

      // Check that the api parameters match the cursor parameters
      if (Objects.equals(principal, cursor.principal) && Objects.equals(role, cursor.roleName)
          && Objects.equals(crnPattern, cursor.crnPattern) && Objects.equals(excludePrincipals, cursor.excludePrincipals)) {
        int pageSize = getEffectivePageSize(pageInfo);
        // The clamped size is written back so the response reports the size actually used.
        pageInfo.pageSize = pageSize;
        cursor.pageSize = pageSize;
        return cursor;
      } else {
        throw new PaginationException("API parameters do not match those in the page token", 400);
      }
    } else {
      // A snapshot of the latest change id, carried unchanged in every later token of this
      // listing.
      long sequenceId = storageService.maxRoleBindingLastChangeId();
      int pageSize = getEffectivePageSize(pageInfo);
      pageInfo.pageSize = pageSize;
      return new Cursor(sequenceId, null, pageSize, principal, role, crnPattern, excludePrincipals);
    }
  }

  /**
   * Converts a page cursor into a page info for the paging response
   */
  public PageInfo toPageInfo(Cursor cursor) throws IOException {
    // An empty next id means the last page was reached, so no token is returned.
    if (cursor.nextRoleBindingId.isEmpty()) {
      return new PageInfo(cursor.pageSize, null);
    } else {
      return new PageInfo(0, encodeCursor(cursor));
    }
  }

  /**
   * Adds a next cursor to a page info to use in a next paging request
   */
  public void setNextPageInfo(PageInfo pageInfo, CloudRoleBinding nextRoleBinding, String principal, String role, String crnPattern, List<String> excludePrincipals) {
    // Reuses toPageCursor, so an expired or mismatched incoming token fails here too; pageInfo
    // must be non-null, because a null pageInfo yields a null cursor.
    Cursor cursor = toPageCursor(pageInfo, principal, role, crnPattern, excludePrincipals);
    cursor.nextRoleBindingId = nextRoleBinding.getResourceId();
    cursor.createdTime = LocalDateTime.now();
    pageInfo.pageToken = encodeCursor(cursor);
  }

  /**
   * Paginated version of rbacCloudRoleBindings
   */
  public List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(KafkaPrincipal principal, Set<String> roles, ResourcePattern resourcePattern, Set<Scope> scopes, Cursor cursor) {
    return storageService.rbacCloudRoleBindingsPaginated(principal, roles, resourcePattern, scopes, cursor);
  }

  public int getDefaultPageSize() {
    return defaultPageSize;
  }

  /**
   * When a token is present, the size stored in the token wins over any size in the request. The
   * size is then clamped, for example with a max of 100: a request of 0 gives the default, 250
   * gives 100, and 40 stays 40.
   */
  private int getEffectivePageSize(PageInfo pageInfo) {
    int pageSize;
    if (pageInfo.pageToken != null && !pageInfo.pageToken.isEmpty()) {
      pageSize = decodeCursor(pageInfo.pageToken).pageSize;
    } else {
      pageSize = pageInfo.pageSize;
    }
    if (pageSize <= 0) {
      return defaultPageSize;
    } else if (pageSize > maxPageSize) {
      return maxPageSize;
    } else {
      return pageSize;
    }
  }
  
}
