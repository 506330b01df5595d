/*
 * Test subclass of RbacOrmDbService that exposes publishing-related queries as public methods.
 * Most wrappers get a DSLContext from getDSLContext and pass it to the inherited method of the
 * same name with the caller's arguments. Tests can then run the publish steps one at a time: read
 * the highest published change id, fetch changes after a change id, reserve message sequence ids
 * and record a successful publish. Two further methods query the role binding table directly, one
 * for a per-organization snapshot and one for every row.
 */
package io.confluent.rbacdb.orm;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.rbacdb.jooq.Tables;

import java.util.List;

import javax.management.MalformedObjectNameException;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;

public class WhiteBoxRbacOrmDbService extends RbacOrmDbService {

    /**
     * Passes every argument unchanged to the parent constructor, including the health-check flag
     * and pool size.
     */
    public WhiteBoxRbacOrmDbService(final String dbUrl,
                                    final String userName,
                                    final String password,
                                    boolean skipHealthcheck,
                                    int connectionPoolSize) throws MalformedObjectNameException {
        super(dbUrl, userName, password, skipHealthcheck, connectionPoolSize);
    }

    @VisibleForTesting
    public long maxPublishedRoleBindingLastChangeId() {
        DSLContext dsl = getDSLContext();
        return maxPublishedRoleBindingLastChangeId(dsl);
    }

    @VisibleForTesting
    public List<Long> nextEventsKafkaMessageSequenceIds(int n) {
        DSLContext dsl = getDSLContext();
        return nextEventsKafkaMessageSequenceIds(dsl, n);
    }

    @VisibleForTesting
    public void recordSuccessfulPublish(
        long maxEventsKafkaMessageSequenceId,
        long maxRoleBindingLastChangeId,
        PublishAttributes publishAttributes) {
        DSLContext dsl = getDSLContext();
        recordSuccessfulPublish(dsl, maxEventsKafkaMessageSequenceId, maxRoleBindingLastChangeId, publishAttributes);
    }

    @VisibleForTesting
    public UpdatedRoleBindings recentlyUpdatedRoleBindings(long sinceLastChangeId) {
        DSLContext dsl = getDSLContext();
        return recentlyUpdatedRoleBindings(dsl, sinceLastChangeId);
    }

    @VisibleForTesting
    public UpdatedRoleBindings fetchRoleBindings(String orgId, long endLastChangeId) {
        // jOOQ's between is inclusive at both ends, so an endLastChangeId of 5 selects change ids
        // 0 through 5 for the organization; the condition does not filter on the deleted flag.
        Condition whereCondition = Tables.ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
            .and(Tables.ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));
        DSLContext dsl = getDSLContext();
        UpdatedRoleBindings updatedRoleBindings = queryUpdatedRoleBindings(dsl, whereCondition);
        // Tags the snapshot MANUAL, so consumers can tell it apart from results produced by
        // recentlyUpdatedRoleBindings.
        updatedRoleBindings.setPublishAttributes(PublishAttributes.MANUAL);
        return updatedRoleBindings;
    }

    @VisibleForTesting
    public Result<Record> allRoleBindingRecords() {
        DSLContext dsl = getDSLContext();
        // There is no filter on deleted, so soft-deleted rows are returned too; rows are ordered
        // by modified time, and for equal times not-deleted rows sort before deleted ones.
        return dsl.select()
            .from(Tables.ROLE_BINDING)
            .orderBy(
                Tables.ROLE_BINDING.MODIFIED,
                Tables.ROLE_BINDING.DELETED
            )
            .fetch();
    }

    @Override
    public DSLContext getDSLContext() {
        return super.getDSLContext();
    }
}
