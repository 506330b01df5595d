/*
 * Stores, queries and publishes RBAC role bindings in a Postgres database through a Hikari
 * connection pool and the jOOQ DSL. Writes never remove rows: they flip the deleted flag and
 * record who changed the row and why, and each new row gets an "rb-" prefixed id hashed from a
 * database sequence. Reads rebuild cloud role bindings one row at a time, or group rows by
 * principal, role and scope into role bindings whose resource patterns come from an aggregated
 * array. A separate publish path locks the extractor publisher state table, collects bindings
 * changed past the last recorded change id, hands them to a caller-supplied publisher, and appends
 * a state row only when every binding was published. Multi-step writes run in one transaction, and
 * several of them lock the role binding table first so that ids read early in the transaction are
 * still valid when they are updated.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.EXTRACTOR_PUBLISHER_STATE;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import com.google.common.base.Stopwatch;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.rbacdb.jooq.Sequences;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hashids.Hashids;
import org.jooq.Allow;
import org.jooq.CommonTableExpression;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record10;
import org.jooq.Record16;
import org.jooq.Record3;
import org.jooq.Record5;
import org.jooq.Record8;
import org.jooq.Record9;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the role binding database and query services over a pooled Postgres connection
 * using the jOOQ DSL.
 */
public class RbacOrmDbService implements RbacOrmService, AutoCloseable {

  /**
   * Shared by every instance; logs healthcheck results, skipped healthchecks and partial
   * publishes.
   */
  private static final Logger log = LoggerFactory.getLogger(RbacOrmDbService.class);

  /**
   * Connection pool owned by this instance and closed by close(); every DSL context built here
   * draws connections from it.
   */
  private final HikariDataSource dataSource;
  /**
   * JMX proxy onto the Hikari pool MBean, which backs the three connection-count getters; it reads
   * live values on each call rather than holding a snapshot.
   */
  private final HikariPoolMXBean poolProxy;

  /**
   * Encodes sequence values into the text part of role binding ids; the same instance is used by
   * every insert path so ids stay consistent.
   */
  private final Hashids hashids;
  /**
   * Role definitions consulted by the filter-based query to learn whether a role binds with
   * resources.
   */
  private final RbacRoles rbacRoles;
  /**
   * When true, both the constructor and healthcheck() skip the database checks entirely.
   */
  private final boolean skipHealthcheck;
  /**
   * Built once in the constructor for the configured database user and reused by every
   * healthcheck.
   */
  private final Select<Record1<Integer>> writePrivilegeCheckQuery;
  /**
   * Milliseconds passed to Postgres lock_timeout before the extractor state table is locked; the
   * constructors that take no timeout pass 0, which in Postgres means waiting without limit.
   */
  private final int transactionLockTimeout;

  /**
   * Migrate the database to the latest migration version before creating an instance of
   * this class.
   *
   * @param dbUrl The database JDBC URL that specifies the database
   * @param userName User name for the database
   * @param password Password for the database
   * @param connectionPoolSize Max connection pool size
   */
  public RbacOrmDbService(
      RbacRoles rbacRoles,
      String dbUrl,
      String userName,
      String password,
      boolean skipHealthcheck,
      int connectionPoolSize
  ) throws MalformedObjectNameException {
    // Delegates with a lock timeout of 0, so publisher transactions wait for the state table lock
    // indefinitely.
    this(rbacRoles, dbUrl, userName, password, skipHealthcheck, connectionPoolSize, 0);
  }

  /**
   * Migrate the database to the latest migration version before creating an instance of
   * this class.
   *
   * @param dbUrl The database JDBC URL that specifies the database
   * @param userName User name for the database
   * @param password Password for the database
   * @param connectionPoolSize Max connection pool size
   */
  public RbacOrmDbService(
      String dbUrl,
      String userName,
      String password,
      boolean skipHealthcheck,
      int connectionPoolSize
  ) throws MalformedObjectNameException {
    // Loads the default role policy and delegates with a lock timeout of 0.
    this(RbacRoles.loadDefaultPolicy(true), dbUrl, userName, password, skipHealthcheck, connectionPoolSize, 0);
  }

  /**
   * Migrate the database to the latest migration version before creating an instance of
   * this class.
   *
   * @param dbUrl The database JDBC URL that specifies the database
   * @param userName User name for the database
   * @param password Password for the database
   * @param connectionPoolSize Max connection pool size
   * @param lockTimeout Lock timeout in milliseconds set within publisher transactions.
   */
  public RbacOrmDbService(
      String dbUrl,
      String userName,
      String password,
      boolean skipHealthcheck,
      int connectionPoolSize,
      int lockTimeout
  ) throws MalformedObjectNameException {
    // Loads the default role policy, then delegates with the given lock timeout.
    this(RbacRoles.loadDefaultPolicy(true), dbUrl, userName, password, skipHealthcheck, connectionPoolSize, lockTimeout);
  }

  /**
   * Migrate the database to the latest migration version before creating an instance of
   * this class.
   *
   * @param dbUrl The database JDBC URL that specifies the database
   * @param userName User name for the database
   * @param password Password for the database
   * @param connectionPoolSize Max connection pool size
   * @param lockTimeout Lock timeout in milliseconds set within publisher transactions.
   */
  public RbacOrmDbService(
      RbacRoles rbacRoles,
      String dbUrl,
      String userName,
      String password,
      boolean skipHealthcheck,
      int connectionPoolSize,
      int lockTimeout
  ) throws MalformedObjectNameException {

    // Order matters here: the pool must exist before the MXBean proxy and the privilege query are
    // built, and both must exist before the healthcheck runs against the database.
    this.rbacRoles = rbacRoles;
    this.skipHealthcheck = skipHealthcheck;
    final HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(userName);
    config.setPassword(password);
    config.setMaximumPoolSize(connectionPoolSize);
    // MBean registration is required because the pool statistics are read back through JMX below
    // rather than from the pool object.
    config.setRegisterMbeans(true);
    dataSource = new HikariDataSource(config);
    transactionLockTimeout = lockTimeout;

    // get the Hikari connection pool stats
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // The object name must match the name Hikari registers for this pool, which embeds the pool
    // name inside "Pool (...)"; if it differs, the getters fail when first called rather than
    // here.
    ObjectName poolName = new ObjectName("com.zaxxer.hikari:type=Pool (" + dataSource.getPoolName() + ")");
    poolProxy = JMX.newMXBeanProxy(server, poolName, HikariPoolMXBean.class);
    // Built from the login user name because the grant lookup in information_schema is keyed on
    // the grantee.
    writePrivilegeCheckQuery = createWritePrivilegeCheckQuery(userName);
    if (!skipHealthcheck) {
      log.info("Connecting to DB to run healthcheck...");
      try {
        doHealthCheck();
      } catch (RuntimeException e) {
        // No caller gets this instance to close, so the pool is closed here.
        dataSource.close();
        throw e;
      }
      log.info("DB healthcheck passed");
    } else {
      log.warn("WARNING: Skipping DB healthcheck!!!");
    }
    // Assigned after the healthcheck, so an instance that fails the check never gets this far.
    hashids = new Hashids("SALT for ExampleRBAC rolebinding IDs");
  }

  /**
   * Counts rows in information_schema.role_table_grants where this user holds INSERT or UPDATE on
   * role_binding; with both privileges granted once each the count is 2, which is what the
   * healthcheck requires.
   */
  @Allow.PlainSQL
  private Select<Record1<Integer>> createWritePrivilegeCheckQuery(String dbUser) {
    DSLContext dsl = getDSLContext();
    return dsl.select(DSL.count())
        .from("information_schema.role_table_grants")
        .where(DSL.field("grantee").eq(dbUser))
        .and(DSL.field("table_name").eq("role_binding"))
        .and(DSL.field("privilege_type").in("INSERT", "UPDATE"));
  }

  /**
   * Closes the pool; statements that later call getDSLContext() will fail because they cannot
   * obtain a connection.
   */
  @Override
  public void close() throws Exception {
    dataSource.close();
  }

  /**
   * Returns a fresh context on each call; outside an explicit transaction each statement it runs
   * borrows a pooled connection and commits on its own.
   */
  protected DSLContext getDSLContext() {
    return DSL.using(dataSource, SQLDialect.POSTGRES);
  }

  /**
   * Throws IllegalStateException when either check fails; the constructor closes the pool and
   * rethrows such a failure, and healthcheck() lets it propagate.
   */
  private void doHealthCheck() {
    DSLContext dsl = getDSLContext();

    // Query the DB for an existing admin to ensure we can connect to the DB
    int numRows = dsl.select(ROLE_BINDING.ID)
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.ORGANIZATION_ID.isNull())
        .limit(1)
        .execute();

    // Rows with a null organization id are treated as the admin bindings; finding none means the
    // schema or its seed data is absent.
    if (numRows < 1) {
      throw new IllegalStateException("Admins missing from DB. Has the DB schema been applied?");
    }

    // Check the tables are writable
    numRows = dsl.fetchValue(writePrivilegeCheckQuery);

    // Anything other than 2 fails, so a user with only INSERT (count 1) or with duplicate grant
    // rows (count 3) is rejected.
    if (numRows != 2) {
      throw new IllegalStateException("DB user doesn't have write privileges");
    }

  }

  /**
   * Inserts a scope-level binding with no resource columns set and returns it; when an identical
   * live binding already exists, that row is returned instead, so repeated calls are idempotent
   * apart from consuming sequence values.
   */
  @Override
  public CloudRoleBinding addRoleBinding(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal targetPrincipal,
      String role,
      Scope scope,
      String reason) {
    DSLContext dsl = getDSLContext();

    // get the new id for the row and hash it
    Long seqId = dsl.nextval(Sequences.ROLE_BINDING_ID_SEQ);
    // A fresh sequence value is drawn even if the insert turns out to be a duplicate, so gaps in
    // the sequence are expected.
    String id = "rb-" + hashids.encode(seqId);

    CloudScope cloudScope = new CloudScope(scope);

    // Insert the row if id doesn't already exist and the same binding doesn't already exist for another id.
    Record inserted = dsl.insertInto(ROLE_BINDING)
        .set(ROLE_BINDING.ID, id)
        .set(ROLE_BINDING.USER_ID, targetPrincipal.getName())
        .set(ROLE_BINDING.ROLE_NAME, role)
        .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
        .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
        .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
        .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
        .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
        .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .onDuplicateKeyIgnore()
        .returningResult(ROLE_BINDING.asterisk())
        .fetchOne();

    // The insert was ignored as a duplicate, so fetch the existing identical binding.
    if (inserted == null) {
      inserted = dsl.selectFrom(ROLE_BINDING)
          .where(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
          .and(ROLE_BINDING.ROLE_NAME.eq(role))
          .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
          .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
          .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
          .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
          .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
          .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
          .and(ROLE_BINDING.RESOURCE_NAME.isNull())
          .and(ROLE_BINDING.PATTERN_TYPE.isNull())
          .and(DSL.or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
          .fetchOne();
    }

    // Converts whichever record was obtained, the new row or the existing one, into the returned
    // binding.
    return getCloudRoleBindingFromRecord(inserted);
  }

  /**
   * Soft-deletes the live scope-level binding for this principal, role and exact scope, recording
   * the caller and reason; returns empty when no live row matched.
   */
  @Override
  public Optional<CloudRoleBinding> removeRoleBinding(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal targetPrincipal,
      String role,
      Scope scope,
      String reason) {
    DSLContext dsl = getDSLContext();

    // The DELETED = false condition keeps an already-deleted row from being touched again, so a
    // second call returns empty rather than re-stamping the reason.
    Record deleted = dsl
        .update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(ROLE_BINDING.DELETED.eq(false))
        .and(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
        .and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(ScopeConditions.getExactScopeCondition(scope))
        .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
        .returningResult(ROLE_BINDING.asterisk())
        .fetchOne();

    // Empty means nothing was deleted; otherwise the returned binding reflects the row after the
    // update, with deleted set to true.
    return (deleted == null)
        ? Optional.empty()
        : Optional.of(getCloudRoleBindingFromRecord(deleted));
  }

  /**
   * Public entry point that wraps the per-pattern inserts in one transaction, so either every
   * pattern is added or, if any statement throws, none are.
   */
  @Override
  public Collection<CloudRoleBinding> addResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> newResources,
      String reason) {
    DSLContext dsl = getDSLContext();
    List<CloudRoleBinding> result = new ArrayList<>();

    // NOT using the auto-commit-for-each-statement intrinsic behavior here. We want the
    // transaction to hold locks over the entire set of inserts.
    dsl.transaction(configuration -> {
      DSLContext transactionContext = DSL.using(configuration);
      result.addAll(addResourceRoleBindings(transactionContext, callingPrincipal, principal, role, scope, newResources, reason));
    });
    return result;
  }

  /**
   * Does the work inside the caller's transaction; for each pattern it inserts a new row or, on a
   * duplicate, fetches the existing live row, and returns one binding per input pattern in
   * iteration order. An empty collection returns an empty list without touching the database.
   */
  private Collection<CloudRoleBinding> addResourceRoleBindings(
      DSLContext dsl,
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> newResources,
      String reason) {
    CloudScope cloudScope = new CloudScope(scope);
    List<CloudRoleBinding> result = new ArrayList<>();
    // Each pattern is stored as its own row, with type, name and pattern type taken from the enum
    // names, e.g. a TOPIC pattern named "orders" with PREFIXED type is stored as "TOPIC",
    // "orders", "PREFIXED".
    for (ResourcePattern resourcePattern : newResources) {
      // get the new id for the row and hash it
      Long seqId = dsl.nextval(Sequences.ROLE_BINDING_ID_SEQ);
      // Ids are drawn inside the transaction, but a sequence value is not given back on rollback,
      // so a failed batch still leaves gaps.
      String id = "rb-" + hashids.encode(seqId);

      Record inserted = dsl.insertInto(ROLE_BINDING)
          .set(ROLE_BINDING.ID, id)
          .set(ROLE_BINDING.USER_ID, principal.getName())
          .set(ROLE_BINDING.ROLE_NAME, role)
          .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
          .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
          .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
          .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
          .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
          .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
          .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
          .set(ROLE_BINDING.RESOURCE_TYPE, resourcePattern.resourceType().name())
          .set(ROLE_BINDING.RESOURCE_NAME, resourcePattern.name())
          .set(ROLE_BINDING.PATTERN_TYPE, resourcePattern.patternType().name())
          .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
          .onDuplicateKeyIgnore()
          .returningResult(ROLE_BINDING.asterisk())
          .fetchOne();

      // The insert was ignored as a duplicate, so fetch the existing identical binding.
      if (inserted == null) {
        inserted = dsl.selectFrom(ROLE_BINDING)
            .where(ROLE_BINDING.USER_ID.eq(principal.getName()))
            .and(ROLE_BINDING.ROLE_NAME.eq(role))
            .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
            .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
            .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
            .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
            .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
            .and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()))
            .and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()))
            .and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()))
            .and(DSL.or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
            .fetchOne();
      }
      result.add(getCloudRoleBindingFromRecord(inserted));
    }
    return result;
  }

  /**
   * A null pattern means a scope-level binding and goes through addRoleBinding; otherwise the
   * single pattern is added through the transactional path and the only result is returned.
   */
  @Override
  public CloudRoleBinding addRoleBindingForResourcePattern(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      ResourcePattern resourcePattern,
      String reason) {
    if (resourcePattern == null) {
      return addRoleBinding(callingPrincipal, principal, role, scope, reason);
    }
    // The batch path returns exactly one binding for a one-element list, so next() on its iterator
    // is always available.
    return addResourceRoleBindings(callingPrincipal, principal, role, scope, Arrays.asList(resourcePattern), reason).iterator().next();
  }

  /**
   * Null pattern removes the scope-level binding; otherwise the pattern is turned into a filter
   * and every live resource binding it matches is soft-deleted, with any one of them returned.
   */
  public Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      ResourcePattern resourcePattern,
      String reason) {
    if (resourcePattern == null) {
      return removeRoleBinding(callingPrincipal, principal, role, scope, reason);
    }
    // Goes through removeResourceRoleBindings so the table lock and filtered delete share one
    // transaction.
    Collection<CloudRoleBinding> bindings = removeResourceRoleBindings(callingPrincipal, principal, role, scope, Arrays.asList(resourcePattern.toFilter()), reason);
    return bindings.stream().findAny();
  }

  /**
   * Public form runs the soft delete as a single auto-committed statement.
   */
  public Collection<CloudRoleBinding> deleteRoleBindingsByIds(
      KafkaPrincipal callingPrincipal, Collection<String> ids, String reason) {
    DSLContext dsl = getDSLContext();
    return deleteRoleBindingsByIds(dsl, callingPrincipal, ids, reason);
  }

  /**
   * Soft-deletes the given ids that are still live and returns them as updated; ids that are
   * unknown or already deleted are simply absent from the result, so the result can be shorter
   * than the input.
   */
  private Collection<CloudRoleBinding> deleteRoleBindingsByIds(
      DSLContext dsl,
      KafkaPrincipal callingPrincipal,
      Collection<String> ids,
      String reason) {
    // An UPDATE with RETURNING reports the changed rows directly, so no separate read is needed to
    // build the result.
    return dsl
        .update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(ROLE_BINDING.ID.in(ids).and(ROLE_BINDING.DELETED.eq(false)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * @param deleteFilters the resource patterns to use for filtering
   * @param keepMatched If true, return the ids of the resource bindings that match the resource
   *                    pattern filters. If false, return the ids of the resource bindings that
   *                    match none of the filters.
   */
  private List<String> filteredRoleBindingIds(
      DSLContext dsl,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePatternFilter> deleteFilters,
      boolean keepMatched
  ) {

    // Loads every live resource binding (resource type not null) for the principal, role and exact
    // scope; pattern matching happens in Java afterwards because filter semantics live in
    // ResourcePatternFilter rather than SQL.
    Result<Record> result = dsl
          .select()
          .from(ROLE_BINDING)
            .where(ROLE_BINDING.DELETED.eq(false))
            .and(ROLE_BINDING.USER_ID.eq(principal.getName()))
            .and(ROLE_BINDING.ROLE_NAME.eq(role))
            .and(ScopeConditions.getExactScopeCondition(scope))
            .and(ROLE_BINDING.RESOURCE_TYPE.isNotNull())
            .fetch();

    // Keeps a row when keepMatched equals whether any filter matches it; e.g. with filters
    // matching binding A but not B, true returns [A] and false returns [B]; with no filters
    // anyMatch is false for every row, so true returns nothing and false returns all.
    return result
        .stream()
        .filter(record -> {
            // Rebuilds the stored row as a ResourcePattern so the filter can compare type, name
            // and pattern type together.
            ResourcePattern pattern = new ResourcePattern(
                record.getValue(ROLE_BINDING.RESOURCE_TYPE),
                record.getValue(ROLE_BINDING.RESOURCE_NAME),
                PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE)));
            // True if the id is to be returned: bindings that match a filter when keepMatched
            // is true, bindings that match no filter when keepMatched is false
            return keepMatched ==
                deleteFilters
                    .stream()
                    .anyMatch(filter -> filter.matches(pattern));
          })
        .map(record -> record.getValue(ROLE_BINDING.ID))
        .collect(Collectors.toList());
  }

  /**
   * SHARE ROW EXCLUSIVE conflicts with itself and with the row locks taken by INSERT, UPDATE and
   * DELETE, so other writers to role_binding wait until this transaction ends while plain SELECTs
   * continue; the lock is released at commit or rollback.
   */
  @Allow.PlainSQL
  private void lockRoleBindingTable(DSLContext transactionContext) {
    transactionContext.execute("LOCK TABLE " + ROLE_BINDING + " " +
        "IN SHARE ROW EXCLUSIVE MODE");
  }

  /**
   * Soft-deletes every live resource binding for the principal, role and exact scope whose pattern
   * matches at least one filter, all in one transaction, and returns the deleted bindings.
   */
  @Override
  public Collection<CloudRoleBinding> removeResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePatternFilter> deleteFilters,
      String reason) {
    // The list is filled from inside the transaction lambda, which is why it is declared outside
    // it.
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    // NOT using the auto-commit-for-each-statement intrinsic behavior here. We want the
    // transaction to hold locks over the entire set of updates.
    dsl.transaction(configuration -> {
      DSLContext transactionContext = DSL.using(configuration);
      // lock the table so the filtered ids stay valid until they are deleted
      lockRoleBindingTable(transactionContext);
      // true keeps the matching bindings, which are the ones to delete here.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope, deleteFilters, true);
      // Runs in the same transaction and under the same lock as the read, so the ids found above
      // are the ones updated.
      result.addAll(deleteRoleBindingsByIds(transactionContext, callingPrincipal, idsToDelete, reason));
    });
    return result;
  }

  /**
   * Makes the live resource bindings for the principal, role and exact scope equal to the given
   * set in one locked transaction, returning both the deleted bindings and the bindings for the
   * new set.
   */
  @Override
  public Collection<CloudRoleBinding> replaceResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> resources,
      String reason) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    // Delete and insert share one transaction so readers never observe the state between them.
    dsl.transaction(configuration -> {
      DSLContext transactionContext = DSL.using(configuration);

      // lock the table so the filtered ids stay valid until they are deleted
      lockRoleBindingTable(transactionContext);

      // Delete the bindings whose resource patterns are not in the new set, then add the new ones.
      List<ResourcePatternFilter> keepFilters = resources.stream()
          .map(ResourcePattern::toFilter)
          .collect(Collectors.toList());

      // keepMatched = false selects bindings whose pattern matches none of the new patterns.
      // Bindings that already match are kept and their re-insert below is ignored as a duplicate,
      // returning the existing row. An empty resources deletes every live resource binding for
      // the principal, role and exact scope.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope, keepFilters, false);

      // Removed bindings come first in the result, flagged as deleted.
      result.addAll(deleteRoleBindingsByIds(transactionContext, callingPrincipal, idsToDelete, reason));
      // Then one binding per requested resource, either newly inserted or the already-existing
      // row.
      result.addAll(
          addResourceRoleBindings(transactionContext, callingPrincipal, principal, role, scope, resources, reason));
    });
    return result;
  }

  /**
   * Shared soft-delete for the bulk removals; the deleted = false clause is appended to the
   * caller's condition so already-deleted rows keep their original modifier and reason.
   */
  private Collection<CloudRoleBinding> removeAllRoleBindingsWhere(
      KafkaPrincipal callingPrincipal, Condition whereCondition, String reason) {
    DSLContext dsl = getDSLContext();

    return dsl
        .update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(whereCondition.and(ROLE_BINDING.DELETED.eq(false)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Soft-deletes every live binding for the principal in every scope; the updated rows are
   * returned by the helper but not passed on.
   */
  @Override
  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String reason) {
    removeAllRoleBindingsWhere(callingPrincipal, ROLE_BINDING.USER_ID.eq(principal.getName()), reason);
  }

  /**
   * Soft-deletes every live binding in the scope and in scopes below it.
   */
  @Override
  public void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope,
      String reason) {

    // First do some sanity checks on the scope value. We only allow deletion of
    // all role bindings descending from an organization.
    Objects.requireNonNull(new CloudScope(scope).orgId);

    removeAllRoleBindingsWhere(callingPrincipal, ScopeConditions.getDescendantScopesCondition(scope), reason);
  }

  /**
   * Copies every live binding of the source organization into the destination organization under
   * new ids, keeping the other scope and resource columns, in one transaction that holds the role
   * binding table lock.
   */
  @Override
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
      String sourceOrgId, String destinationOrgId, String reason) {

    // Both organization ids are required.
    Objects.requireNonNull(sourceOrgId);
    // A null destination would insert rows with no organization id, which the healthcheck treats
    // as admin rows, so both ids are required up front.
    Objects.requireNonNull(destinationOrgId);

    DSLContext dsl = getDSLContext();

    // NOT using the auto-commit-for-each-statement intrinsic behavior here. We want the
    // transaction to hold locks over the entire set of inserts.
    dsl.transaction(configuration -> {

      DSLContext transactionContext = DSL.using(configuration);

      // Locking before the read means no other writer can change the source organization's rows
      // between the read and the copies.
      lockRoleBindingTable(transactionContext);

      // Only the columns that are copied are read; created, modified and deleted state and reason
      // are not carried over.
      Result<Record9<String, String, String, String, String, String, String, String, String>> roleBindings =
          transactionContext
              .select(
                  ROLE_BINDING.USER_ID,
                  ROLE_BINDING.ROLE_NAME,
                  ROLE_BINDING.ACCOUNT_ID,
                  ROLE_BINDING.CLOUD_CLUSTER_ID,
                  ROLE_BINDING.LOGICAL_CLUSTER_ID,
                  ROLE_BINDING.CLUSTER_TYPE,
                  ROLE_BINDING.RESOURCE_TYPE,
                  ROLE_BINDING.RESOURCE_NAME,
                  ROLE_BINDING.PATTERN_TYPE)
              .from(ROLE_BINDING)
              .where(ROLE_BINDING.ORGANIZATION_ID.eq(sourceOrgId).and(ROLE_BINDING.DELETED.eq(false)))
              .orderBy(ROLE_BINDING.LAST_CHANGE_ID)
              .fetch();

      // Iterates in source last_change_id order, so the copies are inserted in the order the
      // originals last changed.
      roleBindings.forEach(
          (record) -> {
            // Each copy gets its own sequence value and hashed id, independent of the source row's
            // id.
            Long seqId = transactionContext.nextval(Sequences.ROLE_BINDING_ID_SEQ);
            String id = "rb-" + hashids.encode(seqId);

            // The caller becomes both creator and modifier of the copies; a copy that conflicts on
            // a unique key is skipped, so running the copy twice does not fail the transaction.
            transactionContext.insertInto(ROLE_BINDING)
                .set(ROLE_BINDING.ID, id)
                .set(ROLE_BINDING.USER_ID, record.get(ROLE_BINDING.USER_ID))
                .set(ROLE_BINDING.ROLE_NAME, record.get(ROLE_BINDING.ROLE_NAME))
                .set(ROLE_BINDING.ORGANIZATION_ID, destinationOrgId)
                .set(ROLE_BINDING.ACCOUNT_ID, record.get(ROLE_BINDING.ACCOUNT_ID))
                .set(ROLE_BINDING.CLOUD_CLUSTER_ID, record.get(ROLE_BINDING.CLOUD_CLUSTER_ID))
                .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, record.get(ROLE_BINDING.LOGICAL_CLUSTER_ID))
                .set(ROLE_BINDING.CLUSTER_TYPE, record.get(ROLE_BINDING.CLUSTER_TYPE))
                .set(ROLE_BINDING.RESOURCE_TYPE, record.get(ROLE_BINDING.RESOURCE_TYPE))
                .set(ROLE_BINDING.RESOURCE_NAME, record.get(ROLE_BINDING.RESOURCE_NAME))
                .set(ROLE_BINDING.PATTERN_TYPE, record.get(ROLE_BINDING.PATTERN_TYPE))
                .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
                .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
                .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
                .onDuplicateKeyIgnore()
                .execute();
          });
    });
  }

  /**
   * Restores deleted bindings for one user in one organization whose stored reason equals the
   * given reason, stamping the new reason and caller; throws a 400 error when nothing was
   * restored.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal,
      String orgId, String userId, String reason, String newReason) {

    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    Objects.requireNonNull(newReason);
    // A reason of "" or "{:}" is rejected as malformed before any database work.
    if (reason != null && (reason.equals("") || reason.equals("{:}"))) {
      throw new ClientErrorException("Invalid reason parameter format", 400);
    }
    DSLContext dsl = getDSLContext();

    // Only rows that are currently deleted and whose JSONB reason equals the given reason are
    // flipped, so a single bulk deletion can be reversed by passing the reason it recorded.
    List<CloudRoleBinding> undeleteResult = dsl
        .update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, false)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(newReason))
        .where(ROLE_BINDING.USER_ID.eq(userId)
            .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
            .and(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
            .and(ROLE_BINDING.DELETED.eq(true)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
    // Signals no match as a client error rather than returning an empty list.
    if (undeleteResult.isEmpty()) {
      throw new ClientErrorException("No role bindings found", 400);
    }
    return undeleteResult;
  }

  /**
   * Restores deleted bindings in the scope and all scopes below it whose reason matches; throws a
   * 400 error when nothing was restored.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal,
      Scope scope, String reason, String newReason) {

    // First do some sanity checks on the scope value. We only allow undeletion of
    // all role bindings descending from an organization.
    Objects.requireNonNull(new CloudScope(scope).orgId);
    // The helper returns an empty list on no match, and the 400 error is raised here instead.
    List<CloudRoleBinding> undeleteResult = undeleteAllRoleBindingsWhere(callingPrincipal,
        ScopeConditions.getDescendantScopesCondition(scope), reason, newReason);
    if (undeleteResult.isEmpty()) {
      throw new ClientErrorException("No role bindings found", 400);
    }
    return undeleteResult;
  }

  /**
   * Shared undelete: validates inputs, then flips matching deleted rows back to live with the new
   * reason and returns them; an empty list means nothing matched.
   */
  private List<CloudRoleBinding> undeleteAllRoleBindingsWhere(
      KafkaPrincipal callingPrincipal, Condition whereCondition, String reason, String newReason) {

    Objects.requireNonNull(whereCondition);
    Objects.requireNonNull(newReason);
    if (reason != null && (reason.equals("") || reason.equals("{:}"))) {
      throw new ClientErrorException("Invalid reason parameter format", 400);
    }
    DSLContext dsl = getDSLContext();
    List<CloudRoleBinding> undeleteResult = dsl
        .update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, false)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(newReason))
        .where(whereCondition)
        .and(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
        .and(ROLE_BINDING.DELETED.eq(true))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
    return undeleteResult;
  }

  /**
   * Soft-deletes one id list and restores the other in a single transaction, returning the
   * deletions first and then the restorations.
   */
  @Override
  public Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(
      List<String> deleteIds, List<String> unDeleteIds, String reason, KafkaPrincipal modifiedBy) {
    DSLContext dsl = getDSLContext();
    List<CloudRoleBinding> result = new ArrayList<>();
    dsl.transaction(
        config -> {
          DSLContext transContext = DSL.using(config);
          // An empty list skips its statement entirely, so either list may be empty without
          // issuing an IN with no values.
          if (!deleteIds.isEmpty()) {
            List<CloudRoleBinding> deletionResult = transContext
                    .update(ROLE_BINDING)
                    .set(ROLE_BINDING.DELETED, true)
                    .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
                    .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
                    .where(ROLE_BINDING.ID.in(deleteIds).and(ROLE_BINDING.DELETED.eq(false)))
                    .returningResult(ROLE_BINDING.asterisk())
                    .fetch()
                    .stream()
                    .map(this::getCloudRoleBindingFromRecord)
                    .collect(Collectors.toList());
            result.addAll(deletionResult);
          }
          // Only currently deleted rows are restored, so ids already live are left out of the
          // result.
          if (!unDeleteIds.isEmpty()) {
            List<CloudRoleBinding> undeletionResult = transContext
                    .update(ROLE_BINDING)
                    .set(ROLE_BINDING.DELETED, false)
                    .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
                    .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
                    .where(ROLE_BINDING.ID.in(unDeleteIds).and(ROLE_BINDING.DELETED.eq(true)))
                    .returningResult(ROLE_BINDING.asterisk())
                    .fetch()
                    .stream()
                    .map(this::getCloudRoleBindingFromRecord)
                    .collect(Collectors.toList());
            result.addAll(undeletionResult);

          }
        });
    return result;
  }

  /**
   * Rebuilds the scope from the five scope columns; any record passed here must contain all five.
   */
  private Scope getScopeFromRecord(Record record) {
    return CloudScope.getScope(
        record.getValue(ROLE_BINDING.ORGANIZATION_ID),
        record.getValue(ROLE_BINDING.ACCOUNT_ID),
        record.getValue(ROLE_BINDING.CLOUD_CLUSTER_ID),
        record.getValue(ROLE_BINDING.CLUSTER_TYPE),
        record.getValue(ROLE_BINDING.LOGICAL_CLUSTER_ID)
    );
  }

  /**
   * Builds a grouped role binding; the record must carry a "resource_patterns" column, which only
   * the aggregating queries in fetchRoleBindings and queryUpdatedRoleBindings produce.
   */
  private RoleBinding getRoleBindingFromRecord(Record record) {
    KafkaPrincipal principal = new KafkaPrincipal("User", record.getValue(ROLE_BINDING.USER_ID));
    Scope scope = getScopeFromRecord(record);

    // Gather the resource patterns out of the resource_patterns as a multi-dimensional array
    List<ResourcePattern> resources = new ArrayList<>();
    // Each inner array is [resource type, name, pattern type] in the order the queries aggregate
    // them.
    String[][] resourcePatterns = (String[][]) record.getValue("resource_patterns");

    // A scope-level row aggregates to [null, null, null], and so does the empty outer-join row in
    // queryUpdatedRoleBindings; these are skipped, so a binding with no resource rows gets an
    // empty resource list.
    for (String[] resourcePattern: resourcePatterns) {
      String resourceType = resourcePattern[0];
      if (resourceType != null) {
        String resourceName = resourcePattern[1];
        String patternType = resourcePattern[2];
        resources.add(new ResourcePattern(resourceType, resourceName,
            PatternType.fromString(patternType)));
      }
    }

    return new RoleBinding(
        principal,
        record.getValue(ROLE_BINDING.ROLE_NAME),
        scope,
        resources
    );
  }

  /**
   * Runs the 16-column select ordered by id; the ordering is what lets the paginated query
   * continue from a starting id, and a null limit returns every match.
   */
  private List<CloudRoleBinding> fetchCloudRoleBindings(Condition whereCondition, Integer limit) {
    DSLContext dsl = getDSLContext();
    var selectSeekStep =
        dsl.select(
            ROLE_BINDING.ID,
            ROLE_BINDING.USER_ID,
            ROLE_BINDING.ROLE_NAME,
            ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID,
            ROLE_BINDING.RESOURCE_TYPE,
            ROLE_BINDING.RESOURCE_NAME,
            ROLE_BINDING.PATTERN_TYPE,
            ROLE_BINDING.CREATED,
            ROLE_BINDING.DELETED,
            ROLE_BINDING.MODIFIED,
            ROLE_BINDING.REASON,
            ROLE_BINDING.LAST_CHANGE_ID)
            .from(ROLE_BINDING)
            .where(whereCondition)
            .orderBy(ROLE_BINDING.ID);

    Result<Record16<String, String, String, String, String, String, String, String, String, String, String, LocalDateTime, Boolean, LocalDateTime, JSONB, Long>> result;
    // Limit is applied after the ORDER BY, so a page is the first pageSize ids that satisfy the
    // condition.
    if (limit != null) {
      result = selectSeekStep.limit(limit).fetch();
    } else {
      result = selectSeekStep.fetch();
    }

    List<CloudRoleBinding> roleBindings = new ArrayList<>();
    for (Record r: result) {
      roleBindings.add(getCloudRoleBindingFromRecord(r));
    }

    return roleBindings;
  }

  /**
   * Unbounded form used by the non-paginated lookups.
   */
  private List<CloudRoleBinding> fetchCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition, null);
  }

  /**
   * Groups rows by principal, role and the five scope columns and aggregates their resource
   * triples; e.g. three live rows for one user, role and scope with topic A, topic B and no
   * resource become one RoleBinding with resources [A, B].
   */
  private Set<RoleBinding> fetchRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();
    Result<Record8<String, String, String, String, String, String, String, String[][]>> result =
        dsl.select(
            ROLE_BINDING.USER_ID,
            ROLE_BINDING.ROLE_NAME,
            ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID,
            DSL.arrayAgg(DSL.array(
                ROLE_BINDING.RESOURCE_TYPE,
                ROLE_BINDING.RESOURCE_NAME,
                ROLE_BINDING.PATTERN_TYPE)).as("resource_patterns"))
            .from(ROLE_BINDING)
            .where(whereCondition)
            .groupBy(
                ROLE_BINDING.USER_ID,
                ROLE_BINDING.ROLE_NAME,
                ROLE_BINDING.ORGANIZATION_ID,
                ROLE_BINDING.ACCOUNT_ID,
                ROLE_BINDING.CLOUD_CLUSTER_ID,
                ROLE_BINDING.CLUSTER_TYPE,
                ROLE_BINDING.LOGICAL_CLUSTER_ID)
            .fetch();

    // A set, so any bindings that compare equal are collapsed.
    Set<RoleBinding> roleBindings = new HashSet<>();

    for (Record r: result) {
      roleBindings.add(getRoleBindingFromRecord(r));
    }

    return roleBindings;
  }

  /**
   * Each of these wrappers appends the deleted-flag clause to the caller's condition before
   * delegating.
   */
  private List<CloudRoleBinding> fetchNonDeletedCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  private List<CloudRoleBinding> fetchDeletedCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(true)));
  }

  private List<CloudRoleBinding> fetchNonDeletedCloudRoleBindingsLimit(Condition whereCondition, Integer limit) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)), limit);
  }

  private Set<RoleBinding> fetchNonDeletedRoleBindings(Condition whereCondition) {
    return fetchRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  /**
   * Returns per-row bindings matching any of the given exact scopes, narrowed by optional
   * principal, roles and resource pattern, either live or deleted ones; no scopes means an empty
   * list.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindings(
      KafkaPrincipal principal,
      Set<String> roles,
      ResourcePattern resourcePattern,
      Set<Scope> scopes,
      boolean getDeletedRolebindings) {
    // Returned early because the OR reduction below has no identity and would fail on an empty
    // set.
    if (scopes.isEmpty()) {
      return Collections.emptyList();
    }

    // Exact scope conditions are joined with OR, so a row in any one of the listed scopes
    // qualifies.
    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or).get();

    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }

    // Roles are ORed together and then ANDed with the scope condition; a null or empty set means
    // any role.
    if (roles != null && !roles.isEmpty()) {

      // AND jOOQ query conditions to the where clause
      Condition rolesWhere = roles.stream()
          .map(role -> ROLE_BINDING.ROLE_NAME.eq(role))
          .reduce(Condition::or).get();
      where = where.and(rolesWhere);
    }

    // The resource type must always match; a pattern equal to the all-resources pattern for that
    // type adds nothing more, so it matches every name.
    if (resourcePattern != null) {

      where = where.and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()));
      if (!resourcePattern.equals(ResourcePattern.all(resourcePattern.resourceType()))) {
        // A PREFIXED query matches stored names that start with the given name regardless of their
        // own pattern type, e.g. "orders" matches "orders" and "orders-eu"; other queries need an
        // exact name and the same pattern type.
        if (resourcePattern.patternType().equals(PatternType.PREFIXED)) {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.startsWith(resourcePattern.name()));
        } else {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()));
          where = where.and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()));
        }
      }
    }
    // The deleted flag selects exactly one of the two states, never both together.
    return getDeletedRolebindings ? fetchDeletedCloudRoleBindings(where) : fetchNonDeletedCloudRoleBindings(where);
  }

  /**
   * One page of live bindings under the same filters as rbacCloudRoleBindings, limited by the
   * cursor to rows changed no later than its last sequence id and with ids at or after its next
   * id.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(
      KafkaPrincipal principal,
      Set<String> roles,
      ResourcePattern resourcePattern,
      Set<Scope> scopes, Cursor cursor) {

    if (scopes.isEmpty()) {
      return Collections.emptyList();
    }

    // A null cursor is rejected, while empty scopes return empty before the cursor is checked.
    if (cursor == null) {
      throw new IllegalArgumentException("Pagination cursor cannot be null.");
    }

    // Rows changed after lastSequenceId are excluded, so a binding updated mid-scan does not
    // appear on later pages of the same cursor.
    Condition where = getRbacCloudRoleBindingWhereCondition(principal, roles, resourcePattern, scopes);

    // conditions added to the previous CloudRoleBinding query for
    // pagination of role bindings
    where = where
        .and(ROLE_BINDING.LAST_CHANGE_ID.lessOrEqual(cursor.lastSequenceId));

    // With no next id the page starts from the lowest id; e.g. pageSize 3 and next id "rb-k"
    // yields the first three qualifying ids that sort at or after "rb-k" as strings.
    if (cursor.nextRoleBindingId != null) {
      where = where.and(ROLE_BINDING.ID.greaterOrEqual(cursor.nextRoleBindingId));
    }

    Integer limit = cursor.pageSize;
    return fetchNonDeletedCloudRoleBindingsLimit(where, limit);
  }

  /**
   * Builds the same combined scope, principal, role and resource condition as
   * rbacCloudRoleBindings; scopes must be non-empty, which the paginated caller checks first.
   */
  private Condition getRbacCloudRoleBindingWhereCondition(
      KafkaPrincipal principal,
      Set<String> roles,
      ResourcePattern resourcePattern,
      Set<Scope> scopes) {
    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or).get();

    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }

    if (roles != null && !roles.isEmpty()) {

      // AND jOOQ query conditions to the where clause
      Condition rolesWhere = roles.stream()
          .map(role -> ROLE_BINDING.ROLE_NAME.eq(role))
          .reduce(Condition::or).get();
      where = where.and(rolesWhere);
    }

    if (resourcePattern != null) {

      where = where.and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()));
      if (!resourcePattern.equals(ResourcePattern.all(resourcePattern.resourceType()))) {
        if (resourcePattern.patternType().equals(PatternType.PREFIXED)) {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.startsWith(resourcePattern.name()));
        } else {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()));
          where = where.and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()));
        }
      }
    }
    return where;
  }

  /**
   * Looks up a live binding by id.
   */
  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id) {
    return rbacCloudRoleBinding(id, false);
  }

  /**
   * Ids are unique, so at most one row matches and the first element is returned if present.
   */
  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id, boolean getDeletedRolebindings) {
    Condition where = ROLE_BINDING.ID.eq(id);
    List<CloudRoleBinding> roleBindings = (getDeletedRolebindings ? fetchDeletedCloudRoleBindings(where) : fetchNonDeletedCloudRoleBindings(where));
    return (roleBindings.size() == 0)
        ? Optional.empty()
        : Optional.of(roleBindings.get(0));
  }

  /**
   * Null principal means bindings for every principal in the scopes.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes) {
    return rbacRoleBindings(null, targetScopes);
  }

  /**
   * All live grouped bindings for the principal across every scope.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    Condition where = ROLE_BINDING.USER_ID.equal(principal.getName());
    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * Live grouped bindings in any of the exact scopes, optionally for one principal; no scopes
   * means an empty set.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    if (scopes.isEmpty()) {
      return Collections.emptySet();
    }

    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or).get();

    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }

    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * Reads every live grouped binding at or below the filter's scope, then lets the filter decide
   * per binding; the scope must be set because it drives the SQL condition.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    Objects.requireNonNull(filter.scope(), "Scope can not be null in RoleBindingFilter");
    Condition where = ScopeConditions.getDescendantScopesCondition(filter.scope());

    Set<RoleBinding> roleBindings = fetchNonDeletedRoleBindings(where);
    Set<RoleBinding> bindings = new HashSet<>();
    roleBindings.forEach(binding -> {
      // The role's bindWithResource flag tells the filter how to treat the resources; a null
      // result means the binding does not match and is dropped.
      RoleBinding matching = filter.matchingBinding(binding, rbacRoles.role(binding.role()).bindWithResource());
      if (matching != null)
        bindings.add(matching);
    });

    return bindings;
  }

  /**
   * Runs a COUNT over role_binding with the given condition.
   */
  private int countCloudRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();
    return dsl.fetchCount(ROLE_BINDING, whereCondition);
  }

  /**
   * Counts live bindings anywhere in the organization, including account and cluster levels.
   */
  @Override
  public int countOrganizationCloudRoleBindings(String orgId) {
    Condition where = ROLE_BINDING.DELETED.eq(false)
        .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId));

    return countCloudRoleBindings(where);
  }

  @Override
  public int countOrgEnvCloudRoleBindings(String orgId, String envId) {
    // Environment-level bindings are those with no cloud cluster, stored as either null or an
    // empty string, so both count.
    Condition where = ROLE_BINDING.DELETED.eq(false)
        .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
        .and(ROLE_BINDING.ACCOUNT_ID.eq(envId))
        .and(ROLE_BINDING.CLOUD_CLUSTER_ID.isNull()
            .or(ROLE_BINDING.CLOUD_CLUSTER_ID.eq("")));

    return countCloudRoleBindings(where);
  }

  /**
   * Counts live bindings whose organization, environment and cloud cluster all match.
   */
  @Override
  public int countOrgEnvCloudClusterCloudRoleBindings(String orgId, String envId, String cloudClusterId) {
    Condition where = ROLE_BINDING.DELETED.eq(false)
        .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
        .and(ROLE_BINDING.ACCOUNT_ID.eq(envId))
        .and(ROLE_BINDING.CLOUD_CLUSTER_ID.eq(cloudClusterId));

    return countCloudRoleBindings(where);
  }

  /**
   * Returns raw rows with the given JSONB reason, deleted or not, ordered by id.
   */
  @Override
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason) {
    DSLContext dsl = getDSLContext();
    return dsl.selectFrom(ROLE_BINDING)
        .where(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
        .orderBy(ROLE_BINDING.ID)
        .fetch();
  }

  /**
   * Returns the highest change id in role_binding, or -1 for an empty table, so a later "greater
   * than" comparison selects every row.
   */
  @Override
  public long maxRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    Long result = dsl
        .select(DSL.max(ROLE_BINDING.LAST_CHANGE_ID))
        .from(ROLE_BINDING)
        .fetchOne(0, Long.class);
    // MAX over zero rows yields NULL, which is mapped to -1.
    return result == null ? -1L : result;
  }

  /**
   * Returns the max Extractor sequence ID (events kafka message sequence ID) for published role bindings last changed transaction,
   * based upon the publish type.
   *
   * @param publishAttributes - Attributes whose publish type selects the published records to consider.
   * @return the current maximum sequence ID for published role bindings last changed transactions, based upon the publish type.
   */
  public long maxPublishedEventsKafkaMessageId(PublishAttributes publishAttributes) {
    // The publish type filter keeps periodic and manual publishes apart; -1 means that type has no
    // recorded publish.
    DSLContext dsl = getDSLContext();
    Long result = dsl
            .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
            .from(EXTRACTOR_PUBLISHER_STATE)
            .where(EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE.eq(publishAttributes.getPublishType()))
            .fetchOne(0, Long.class);
    return result == null ? -1L : result;
  }

  /**
   * Returns the max Extractor sequence ID (events kafka message sequence ID) for published role bindings last changed transaction.
   *
   * @return the current maximum sequence ID for published role bindings last changed transactions.
   */
  public long maxPublishedEventsKafkaMessageId() {
    // Highest message sequence id across every publish type, or -1 when nothing has been
    // published.
    DSLContext dsl = getDSLContext();
    Long result = dsl
            .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
            .from(EXTRACTOR_PUBLISHER_STATE)
            .fetchOne(0, Long.class);
    return result == null ? -1L : result;
  }

  /**
   * Outside a transaction this reads the state table with no lock; the publish paths call the
   * DSL-taking overload inside their locked transaction.
   */
  public long maxPublishedRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    return maxPublishedRoleBindingLastChangeId(dsl);
  }

  /**
   * -1 when nothing has been published, which makes the first periodic publish pick up every row.
   */
  protected long maxPublishedRoleBindingLastChangeId(DSLContext dsl) {
    // get the max changeid from the running extractor table
    Long result = dsl
        .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
        .from(EXTRACTOR_PUBLISHER_STATE)
        .fetchOne(0, Long.class);
    return result == null ? -1L : result;
  }

  /**
   * Reads the state row with the highest role binding change id, breaking ties by the highest
   * message sequence id; on an empty table the returned object is left at its defaults.
   */
  protected ExtractorPublisherStateData publisherStateRecordForMaxPublishedLastChangeId(DSLContext dsl) {
    ExtractorPublisherStateData data = new ExtractorPublisherStateData();
    Record3<Long, Long, LocalDateTime> result = dsl
        .select(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID,
            EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID,
            EXTRACTOR_PUBLISHER_STATE.CREATED)
        .from(EXTRACTOR_PUBLISHER_STATE)
        .orderBy(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID.desc(),
            EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.desc())
        .limit(1)
        .fetchOne();
    // fetchOne returns null when the table has no rows, so the setters are skipped.
    if (result != null) {
      data.setEventsKafkaMessageSequenceId(result.getValue(
          EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID));
      data.setRoleBindingLastChangeId(result.getValue(
          EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID));
      data.setTimeCreated(result.getValue(EXTRACTOR_PUBLISHER_STATE.CREATED));
    }

    return data;
  }

  /**
   * Draws n values from the message sequence in one query by selecting nextval once per row of
   * generate_series(1, n); e.g. n = 3 returns three values, and n = 0 returns an empty list.
   */
  protected List<Long> nextEventsKafkaMessageSequenceIds(DSLContext dsl, int n) {
    return dsl.select(
            Sequences.EXTRACTOR_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.nextval())
        .from(DSL.generateSeries(1, n))
        .fetch(0, Long.class);
  }

  /**
   * Appends a new state row rather than updating one, so the max queries above always see the
   * latest publish.
   */
  protected void recordSuccessfulPublish(
      DSLContext dsl,
      long maxEventsKafkaMessageSequenceId,
      long maxRoleBindingLastChangeId,
      PublishAttributes publishAttributes) {
    dsl.insertInto(EXTRACTOR_PUBLISHER_STATE)
        .set(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID,
            maxEventsKafkaMessageSequenceId)
        .set(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID, maxRoleBindingLastChangeId)
        .set(EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE, publishAttributes.getPublishType())
        .execute();
  }

  /**
   * Finds the newest role binding change id recorded by a publish whose message sequence id is at
   * or below the given one, e.g. state rows (seq 10, change 40) and (seq 20, change 55) give 40
   * for 15 and 55 for 20; -1 when none qualify.
   */
  public long roleBindingLastChangeIdForMessageSequenceId(long messageSequenceId) {
    DSLContext dsl = getDSLContext();
    Long result = dsl
        .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
        .from(EXTRACTOR_PUBLISHER_STATE)
        .where(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.
            le(messageSequenceId))
        .fetchOne(0, Long.class);
    return result == null ? -1L : result;
  }

  /**
   * Get the recently updated role bindings since the given changelog ID.
   * @param sinceLastChangeId
   *    The role_binding.last_change_id condition change
   * @return The role bindings which have been updated since last change ID and the time taken to fetch
   *        them.
   */
  protected UpdatedRoleBindings recentlyUpdatedRoleBindings(DSLContext dsl, long sinceLastChangeId) {
    // Strictly greater, so the change id already recorded as published is not sent again.
    Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID.greaterThan(sinceLastChangeId);
    return queryUpdatedRoleBindings(dsl, whereCondition);
  }

  /**
   * Get the role bindings for an organization changed up to the given changelog ID.
   * @param orgId
   *    The organization ID
   * @param endLastChangeId
   *    The max role_binding.last_change_id
   * @return The role bindings which have been updated up to the last change ID and the time taken to fetch
   *        them.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(
      DSLContext dsl,
      String orgId,
      long endLastChangeId
  ) {
    // Selects an organization's rows whose change id lies in 0..endLastChangeId inclusive.
    Condition whereCondition = ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
        .and(ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));
    return queryUpdatedRoleBindings(dsl, whereCondition);
  }

  /**
   * Returns one entry per distinct principal, role and scope among the matching rows, holding its
   * current live resources, a deleted flag, a fresh message sequence id, its cluster type, and the
   * highest change id seen, plus the query time.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(
      DSLContext dsl,
      Condition whereCondition) {
    // Times only the two SQL queries; drawing the message sequence ids happens after the stop.
    Stopwatch stopwatch = Stopwatch.createStarted();

    // get a list of distinct role bindings and the highest last_change_id for each set.
    CommonTableExpression<Record8<String, String, String, String, String, String, String, Long>> recentTableExpression =
        DSL.name("recent").as(
            DSL.select(
                ROLE_BINDING.USER_ID,
                ROLE_BINDING.ROLE_NAME,
                ROLE_BINDING.ORGANIZATION_ID,
                ROLE_BINDING.ACCOUNT_ID,
                ROLE_BINDING.CLOUD_CLUSTER_ID,
                ROLE_BINDING.LOGICAL_CLUSTER_ID,
                ROLE_BINDING.CLUSTER_TYPE,
                DSL.max(ROLE_BINDING.LAST_CHANGE_ID).as("last_change_id")
            ).from(ROLE_BINDING)
             .where(whereCondition
                 .and(ROLE_BINDING.ORGANIZATION_ID.isNotNull()))
             .groupBy(ROLE_BINDING.USER_ID,
                 ROLE_BINDING.ROLE_NAME,
                 ROLE_BINDING.ORGANIZATION_ID,
                 ROLE_BINDING.ACCOUNT_ID,
                 ROLE_BINDING.CLOUD_CLUSTER_ID,
                 ROLE_BINDING.LOGICAL_CLUSTER_ID,
                 ROLE_BINDING.CLUSTER_TYPE));

    // Fields of the CTE are looked up by column name so the outer query can join and group on
    // them.
    Field<String> recentUserId = recentTableExpression.field("user_id", String.class);
    Field<String> recentRoleName = recentTableExpression.field("role_name", String.class);
    Field<String> recentOrganizationId =
        recentTableExpression.field("organization_id", String.class);
    Field<String> recentAccountId = recentTableExpression.field("account_id", String.class);
    Field<String> recentCloudClusterId =
        recentTableExpression.field("cloud_cluster_id", String.class);
    Field<String> recentLogicalClusterId =
        recentTableExpression.field("logical_cluster_id", String.class);
    Field<String> recentClusterType =
        recentTableExpression.field("cluster_type", String.class);
    Field<Long> recentLastChangeId =
        recentTableExpression.field("last_change_id", Long.class);

    // Outer join each distinct role binding against its non-deleted rows and aggregate their
    // resource patterns. The deleted flag is true only when no non-deleted row remains.
    Result<Record10<String, String, String, String, String, String, String, Long, String[][], Boolean>> result =
        dsl.with(recentTableExpression)
            .select(
                recentUserId,
                recentRoleName,
                recentOrganizationId,
                recentAccountId,
                recentCloudClusterId,
                recentLogicalClusterId,
                recentClusterType,
                recentLastChangeId,
                DSL.arrayAgg(DSL.array(
                    ROLE_BINDING.RESOURCE_TYPE,
                    ROLE_BINDING.RESOURCE_NAME,
                    ROLE_BINDING.PATTERN_TYPE)).as("resource_patterns"),
                DSL.coalesce(DSL.boolAnd(ROLE_BINDING.DELETED), true).as("deleted"))
            .from(recentTableExpression)
            .leftJoin(ROLE_BINDING)
              .on(ROLE_BINDING.USER_ID.eq(recentUserId))
              .and(ROLE_BINDING.ROLE_NAME.eq(recentRoleName))
              .and(NullConsideringEqConditions.bothNullOrEq(recentOrganizationId, ROLE_BINDING.ORGANIZATION_ID))
              .and(NullConsideringEqConditions.bothNullOrEq(recentAccountId, ROLE_BINDING.ACCOUNT_ID))
              .and(NullConsideringEqConditions.bothNullOrEq(recentCloudClusterId, ROLE_BINDING.CLOUD_CLUSTER_ID))
              .and(NullConsideringEqConditions.bothNullOrEq(recentLogicalClusterId, ROLE_BINDING.LOGICAL_CLUSTER_ID))
              .and(NullConsideringEqConditions.bothNullOrEq(recentClusterType, ROLE_BINDING.CLUSTER_TYPE))
              .and(ROLE_BINDING.DELETED.eq(false))
              .groupBy(recentUserId,
                  recentRoleName,
                  recentOrganizationId,
                  recentAccountId,
                  recentCloudClusterId,
                  recentLogicalClusterId,
                  recentClusterType,
                  recentLastChangeId)
              .orderBy(recentLastChangeId)
              .fetch();

    // The elapsed milliseconds are reported in the result for the publisher to use.
    stopwatch.stop();

    List<RoleBinding> roleBindings = new ArrayList<>();
    List<Boolean> deleted = new ArrayList<>();
    List<String> clusterTypes = new ArrayList<>();
    // Stays -1 when there are no matching rows.
    long lastChangeId = -1L;

    for (Record r: result) {
      roleBindings.add(getRoleBindingFromRecord(r));
      deleted.add(r.getValue("deleted", Boolean.class));
      clusterTypes.add(r.getValue("cluster_type", String.class));
    }

    // One message id per binding, in the same order as the role binding list, so index i in each
    // list describes the same binding.
    List<Long> messageSequenceIds = nextEventsKafkaMessageSequenceIds(dsl, roleBindings.size());

    // Rows are ordered by the CTE's max change id, so the last row holds the highest change id of
    // the batch.
    if (!result.isEmpty()) {
      lastChangeId = result.get(result.size() - 1).getValue(recentLastChangeId);
    }

    return new UpdatedRoleBindings(
        roleBindings, deleted, messageSequenceIds, clusterTypes, lastChangeId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  /**
   * Converts a full role_binding row into a cloud binding; a null resource type means a
   * scope-level binding and produces a null resource pattern.
   */
  private CloudRoleBinding getCloudRoleBindingFromRecord(Record record) {
    return new CloudRoleBinding(
        record.getValue(ROLE_BINDING.ID),
        new KafkaPrincipal("User", record.getValue(ROLE_BINDING.USER_ID)),
        record.getValue(ROLE_BINDING.ROLE_NAME),
        getScopeFromRecord(record),
        record.getValue(ROLE_BINDING.RESOURCE_TYPE) == null
            ? null
            : new ResourcePattern(
                record.getValue(ROLE_BINDING.RESOURCE_TYPE),
                record.getValue(ROLE_BINDING.RESOURCE_NAME),
                PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE))),
        record.getValue(ROLE_BINDING.CREATED),
        record.getValue(ROLE_BINDING.MODIFIED),
        record.getValue(ROLE_BINDING.DELETED),
        record.getValue(ROLE_BINDING.LAST_CHANGE_ID));
  }

  /**
   * Serializes publishers: the lock conflicts with itself, so a second publish waits, up to the
   * lock timeout, until the first commits.
   */
  @Allow.PlainSQL
  private void lockExtractorPublisherStateTable(DSLContext transactionContext) {
    // SET LOCAL lasts only until this transaction ends, so the timeout never leaks to other work
    // on the pooled connection.
    transactionContext.execute(String.format("SET LOCAL lock_timeout = %d", transactionLockTimeout));

    // If the timeout elapses Postgres raises an error, which makes the surrounding transaction
    // roll back.
    transactionContext.execute("LOCK TABLE " + EXTRACTOR_PUBLISHER_STATE + " " +
        "IN SHARE ROW EXCLUSIVE MODE");
  }

  /**
   * Get the changed role bindings (ROLE_BINDING table) since the extractor table EXTRACTOR_PUBLISHER_STATE was last
   * updated and push them to the publisher.  A fully successful publish is recorded in the extractor
   * state table.
   * @return The number of rows published to the publisher.
   */
  public int publishRecentlyUpdatedRoleBindings(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher) {
    // Publishes bindings changed since the last recorded publish and returns how many the
    // publisher reported as published, or 0.
    DSLContext dsl = getDSLContext();
    // A holder is needed because the count is set inside the transaction lambda.
    AtomicInteger count = new AtomicInteger(0);

    // NOT using the auto-commit-for-each-statement intrinsic behavior here. We want the
    // transaction to hold locks over the entire set of inserts.
    dsl.transaction(configuration -> {

      DSLContext transactionContext = DSL.using(configuration);

      // The lock is taken before reading the last published change id, so two publishers cannot
      // both start from the same point.
      lockExtractorPublisherStateTable(transactionContext);

      // Reads the high-water mark and the changes past it in the same locked transaction.
      UpdatedRoleBindings unpublished =
          recentlyUpdatedRoleBindings(transactionContext, maxPublishedRoleBindingLastChangeId(transactionContext));
      unpublished.setPublishAttributes(PublishAttributes.PERIODIC);
      ExtractorPublisherCount published = publisher.apply(unpublished);

      // Nothing published means nothing is recorded, and the next call starts from the same change
      // id.
      if (published.getPublishedRoleBindingCount() == 0) {
        return;
      }
      count.set(published.getPublishedRoleBindingCount());
      // A partial publish is only logged, leaving the state table unchanged so the same batch is
      // picked up again on the next call.
      if (published.getPublishedRoleBindingCount() != published.getTotalRoleBindingCount()) {
        log.warn("Tried to publish {} role bindings, but actually published {}",
            unpublished.roleBindings.size(), published);
      } else {
        // The last message id in the batch is the largest one drawn for it, and it is stored
        // alongside the batch's highest change id.
        long lastSequenceId = unpublished.messageSequenceIds.get(unpublished.messageSequenceIds.size() - 1);
        recordSuccessfulPublish(transactionContext, lastSequenceId, unpublished.lastChangeId,
                PublishAttributes.PERIODIC);
      }
    });

    return count.get();
  }

  /**
   * Republishes an organization's bindings, including bindings in its descendant and ancestor
   * scopes, tagged as a manual publish.
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForOrg(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher, String orgId) {
    return republishAllRoleBindingsForScopes(
        publisher,
        Collections.singleton(CloudScope.getScope(orgId)),
        PublishAttributes.MANUAL);
  }

  /**
   * Republish role bindings for the exact scopes provided.
   *
   * @param publisher function to publish role bindings for organization scopes
   * @param scopes scopes to republish
   * @param publishAttributes publish attributes to use for this publish call
   */
  public ExtractorPublisherStateData republishExactRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {

    // Exact scope conditions ORed, so only bindings at the listed scopes themselves are included.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or).get();

    return republishRoleBindingsForScopes(
        publisher,
        scopes,
        publishAttributes,
        whereCondition);
  }

  /**
   * Republish role bindings for the scopes provided and their descendant scopes.
   *
   * @param publisher function to publish role bindings for organization scopes
   * @param scopes scopes to republish
   * @param publishAttributes publish attributes to use for this publish call
   */
  public ExtractorPublisherStateData republishDescendantRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {

    // Each scope contributes itself and everything below it.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getDescendantScopesCondition)
        .reduce(Condition::or).get();

    return republishRoleBindingsForScopes(
        publisher,
        scopes,
        publishAttributes,
        whereCondition);
  }

  /**
   * Republish role bindings for the exact scopes provided and their ancestor and descendant scopes.
   *
   * @param publisher function to publish role bindings for organization scopes
   * @param scopes scopes to republish
   * @param publishAttributes publish attributes to use for this publish call
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForScopes(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {

    // Each scope contributes itself, its ancestors and its descendants.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getAncestorAndDescendantScopesCondition)
        .reduce(Condition::or).get();

    return republishRoleBindingsForScopes(
        publisher,
        scopes,
        publishAttributes,
        whereCondition);
  }

  /**
   * Re-sends current state for bindings already covered by a recorded publish, in one transaction
   * under the state table lock; returns the new state row on full success, or default data
   * otherwise.
   */
  private ExtractorPublisherStateData republishRoleBindingsForScopes(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes,
      Condition scopeFilterCondition) {

    // The scope collection itself is checked here because the condition has already been built by
    // the caller.
    if (scopes.isEmpty()) {
      throw new IllegalArgumentException("publishUpdatedRoleBindingsForScopes requires at least one scope");
    }

    DSLContext dsl = getDSLContext();
    // Holds the result set inside the lambda; it stays at default values unless the publish fully
    // succeeds.
    AtomicReference<ExtractorPublisherStateData> extractorState = new AtomicReference<>(new ExtractorPublisherStateData());

    dsl.transaction(configuration -> {

      DSLContext transactionContext = DSL.using(configuration);

      // Same serialization as the periodic publish, so a republish and a periodic publish never
      // interleave.
      lockExtractorPublisherStateTable(transactionContext);

      // Bounded by the last published change id, so changes not yet published periodically are
      // left for the periodic publish.
      Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID
          .between(0L, maxPublishedRoleBindingLastChangeId(transactionContext))
          .and(scopeFilterCondition);

      UpdatedRoleBindings toPublish = queryUpdatedRoleBindings(transactionContext, whereCondition);
      toPublish.setPublishAttributes(publishAttributes);
      // The batch carries the caller's publish attributes, and they are also stored with the state
      // row.
      ExtractorPublisherCount published = publisher.apply(toPublish);

      if (published.getPublishedRoleBindingCount() == 0) {
        return;
      }
      // A partial republish records nothing and returns default data.
      if (published.getPublishedRoleBindingCount() != published.getTotalRoleBindingCount()) {
        log.warn("Tried to publish {} role bindings, but actually published {}",
            published.getTotalRoleBindingCount(), published);
      } else {
        // Recording advances the state table with fresh message ids; the change id recorded equals
        // the batch's highest one, which never exceeds the existing high-water mark.
        long lastSequenceId = toPublish.messageSequenceIds.get(toPublish.messageSequenceIds.size() - 1);
        recordSuccessfulPublish(transactionContext, lastSequenceId, toPublish.lastChangeId, publishAttributes);
        // Reread after the insert so the returned data comes from the stored row, with the
        // published count added.
        ExtractorPublisherStateData stateData = publisherStateRecordForMaxPublishedLastChangeId(transactionContext);
        stateData.setTotalRoleBindingRecordsPublished(published.getPublishedRoleBindingCount());
        extractorState.set(stateData);
        log.debug("published {} role bindings, last changed id {}, events Kafka message id {}, publish type {}",
            stateData.getTotalRoleBindingRecordsPublished(),
            stateData.getRoleBindingLastChangeId(),
            stateData.getEventsKafkaMessageSequenceId(),
            publishAttributes.getPublishType());
      }
    });

    return extractorState.get();
  }

  /**
   * Flattens the resources of live bindings for the principal and role at the exact scope; a
   * scope-level binding contributes none.
   */
  @Override
  public Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role, Scope scope) {
    Condition where = ROLE_BINDING.USER_ID.eq(principal.getName())
        .and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(ScopeConditions.getExactScopeCondition(scope));
    return fetchNonDeletedRoleBindings(where)
        .stream()
        .flatMap(rb -> rb.resources().stream())
        .collect(Collectors.toList());
  }

  /**
   * Distinct scopes holding at least one live binding.
   */
  @Override
  public Set<Scope> knownScopes() {
    DSLContext dsl = getDSLContext();
    Result<Record5<String, String, String, String, String>> result = dsl
        .selectDistinct(
            ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID)
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.DELETED.eq(false))
        .fetch();

    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  /**
   * Distinct scopes of every row, deleted ones included.
   */
  @Override
  public Set<Scope> allKnownScopes() {
    DSLContext dsl = getDSLContext();
    Result<Record5<String, String, String, String, String>> result = dsl
        .selectDistinct(
            ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID)
        .from(ROLE_BINDING)
        .fetch();

    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  /**
   * Reads through the JMX proxy on each call, so values are current pool figures.
   */
  @Override
  public int getActiveConnections() {
    return poolProxy.getActiveConnections();
  }

  @Override
  public int getTotalConnections() {
    return poolProxy.getTotalConnections();
  }

  @Override
  public int getThreadsAwaitingConnection() {
    return poolProxy.getThreadsAwaitingConnection();
  }

  /**
   * Does nothing when healthchecks are skipped; otherwise throws IllegalStateException on failure
   * without closing the pool.
   */
  @Override
  public void healthcheck() {
    if (!skipHealthcheck) {
      doHealthCheck();
    }
  }
}
