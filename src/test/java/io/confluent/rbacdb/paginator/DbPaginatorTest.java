/*
 * Tests DbPaginator against five OrganizationAdmin bindings in an organization of their own. Each
 * fetch asks for one row more than the page size, passes the extra row to setNextPageInfo to get
 * the next page's token, and the next request turns that token back into a cursor. The tests check
 * that the pages together hold all five bindings, that a cursor ignores bindings added after it
 * was made, how page sizes are clamped, and how expired or mismatched tokens are rejected.
 */
package io.confluent.rbacdb.paginator;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.rbacdb.exception.PaginationException;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/**
 * Lists an organization's bindings page by page the way an API does: a page cursor from the
 * request, one row more than the page size to learn whether a next page exists, and a token for
 * it.
 */
public class DbPaginatorTest {

  /**
   * Used when a request gives page size 0.
   */
  private static final int DEFAULT_PAGE_SIZE = 2;
  /**
   * Caps larger requested page sizes: 20 becomes 10.
   */
  private static final int MAX_PAGE_SIZE = 10;
  /**
   * A token more than this many seconds past its creation time is rejected with 410.
   */
  private static final int TOKEN_TTL_SECS = 60;

  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  private final KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
  private RbacOrmDbService ormService;
  private DbPaginator paginator;
  private Scope orgScope;
  /**
   * The resource ids of the five bindings created in setup, which is what a full listing must
   * return.
   */
  private final Set<String> ids = new HashSet<>();

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    ormService = new RbacOrmDbService(testBed.getDbUrl(), testBed.getDbUser(), testBed.getDbPass(), false, 3);
    // findAndRegisterModules adds the Jackson modules found on the classpath to the mapper that
    // encodes and decodes cursor tokens.
    paginator = new DbPaginator(ormService, DEFAULT_PAGE_SIZE, MAX_PAGE_SIZE, TOKEN_TTL_SECS,
        new ObjectMapper().findAndRegisterModules());
    // A unique organization keeps bindings made by other tests out of the listing.
    orgScope = CloudScope.organizationScope(TestIndependenceUtil.uniquify("org"));
    for (int i = 0; i < 5; i++) {
      ids.add(addAdmin().getResourceId());
    }
  }

  @AfterClass
  public void teardown() throws Exception {
    ormService.close();
    testBed.teardownDb();
  }

  private CloudRoleBinding addAdmin() {
    KafkaPrincipal admin = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("admin"));
    return ormService.addRoleBinding(caller, admin, "OrganizationAdmin", orgScope, "{\"r\":\"1\"}");
  }

  private Cursor cursor(PageInfo pageInfo) {
    // Leaves the other filter arguments null; a token made here must be used again with the same
    // nulls, or the request is rejected with 400.
    return paginator.toPageCursor(pageInfo, null, null, null, null);
  }

  /**
   * Fetches the page of the cursor, adds its ids to seen and returns the next page's token, or null
   * after the last page.
   */
  private String fetch(PageInfo pageInfo, Cursor cursor, List<String> seen) {
    int size = cursor.pageSize;
    // Changes the caller's cursor, so after a fetch its pageSize is one larger than the page it
    // fetched.
    cursor.pageSize = size + 1;
    List<CloudRoleBinding> rows =
        paginator.rbacCloudRoleBindingsPaginated(null, null, null, Set.of(orgScope), cursor);
    Assert.assertTrue(rows.size() <= size + 1);
    rows.stream().limit(size).forEach(rb -> seen.add(rb.getResourceId()));
    // No extra row means this was the last page: five bindings in pages of 2 come back as 3, 3 and
    // then 1 rows.
    if (rows.size() <= size) {
      return null;
    }
    // The extra row marks where the next page starts, and the new token is written into pageInfo.
    paginator.setNextPageInfo(pageInfo, rows.get(size), null, null, null, null);
    return pageInfo.pageToken;
  }

  @Test
  public void testPagesThroughToTheLastPageAndStaysPinnedToTheFirst() {
    List<String> seen = new ArrayList<>();
    PageInfo first = new PageInfo(2, null);
    String token = fetch(first, cursor(first), seen);
    int pages = 1;
    // The page cap stops the loop if a token never ends up null.
    while (token != null && pages < 10) {
      // The page size in the token wins over the request's.
      PageInfo next = new PageInfo(1, token);
      token = fetch(next, cursor(next), seen);
      pages++;
    }
    // Five bindings in pages of 2 make 2, 2 and 1, which is 3 pages; if the request's size of 1
    // had been used, there would be 5.
    Assert.assertEquals(pages, 3);
    Assert.assertEquals(seen.size(), ids.size());
    Assert.assertEquals(new HashSet<>(seen), ids);

    PageInfo whole = new PageInfo(MAX_PAGE_SIZE, null);
    Cursor pinned = cursor(whole);
    // Added after the listing began, so past the change id it is pinned to.
    addAdmin();
    List<String> all = new ArrayList<>();
    // A page of 10 asks for 11 rows and gets only the original five, so there is no next token.
    Assert.assertNull(fetch(whole, pinned, all));
    Assert.assertEquals(new HashSet<>(all), ids);
  }

  @Test
  public void testPageSizeClampedToDefaultAndMax() {
    // Size 0 takes the default of 2, 20 is cut to the maximum of 10, and 1 stays as it is.
    Assert.assertEquals((int) cursor(new PageInfo(0, null)).pageSize, DEFAULT_PAGE_SIZE);
    Assert.assertEquals((int) cursor(new PageInfo(20, null)).pageSize, MAX_PAGE_SIZE);
    Assert.assertEquals((int) cursor(new PageInfo(1, null)).pageSize, 1);
  }

  @Test
  public void testExpiredTokenIsGoneAndOtherParametersAreBadRequest() {
    PageInfo first = new PageInfo(2, null);
    String token = fetch(first, cursor(first), new ArrayList<>());
    Cursor old = paginator.decodeCursor(token);
    // Moves the creation time back by 61 seconds, one second past the TTL, and re-encodes the
    // cursor as a token that has expired.
    old.createdTime = old.createdTime.minusSeconds(TOKEN_TTL_SECS + 1);
    String expired = paginator.encodeCursor(old);

    PaginationException gone = Assert.expectThrows(PaginationException.class,
        () -> cursor(new PageInfo(0, expired)));
    // An expired token is answered with 410 Gone.
    Assert.assertEquals(gone.getResponse().getStatus(), 410);
    PaginationException mismatch = Assert.expectThrows(PaginationException.class,
        () -> paginator.toPageCursor(new PageInfo(0, token), null, "OrganizationAdmin", null, null));
    Assert.assertEquals(mismatch.getResponse().getStatus(), 400);
  }
}
