/*
 * Describes the role_binding table to jOOQ so that queries can name its columns with type checks.
 * The static ROLE_BINDING instance is the handle that query code such as ScopeConditions and the
 * tests use, and each public TableField maps one column to a Java type. Rows are read into
 * RoleBindingRecord, and the id column is the primary key. The scope columns organization_id,
 * account_id, cloud_cluster_id, cluster_type and logical_cluster_id are nullable strings, and
 * ScopeConditions treats a null among them as unset. The deleted flag lets a binding be marked
 * removed while its row stays, which is how the tests find removed bindings again by their reason.
 */
package io.confluent.rbacdb.jooq.tables;

import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The table role_binding, in the default schema. The fields are declared in the column order that
 * RoleBindingRecord's slots 0 to 17 follow.
 */
public class RoleBinding extends TableImpl<RoleBindingRecord> {

    /**
     * TableImpl is Serializable; a fixed version id keeps a serialized table reference readable as
     * long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>role_binding</code>
     */
    public static final RoleBinding ROLE_BINDING = new RoleBinding();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<RoleBindingRecord> getRecordType() {
        // jOOQ instantiates this record type for rows fetched from the table, for example by
        // selectFrom(ROLE_BINDING).
        return RoleBindingRecord.class;
    }

    /**
     * The column <code>role_binding.id</code>.
     */
    public final TableField<RoleBindingRecord, String> ID = createField(DSL.name("id"), SQLDataType.VARCHAR.nullable(false), this, "");

    /**
     * The column <code>role_binding.user_id</code>.
     */
    public final TableField<RoleBindingRecord, String> USER_ID = createField(DSL.name("user_id"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.role_name</code>.
     */
    public final TableField<RoleBindingRecord, String> ROLE_NAME = createField(DSL.name("role_name"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.organization_id</code>.
     */
    public final TableField<RoleBindingRecord, String> ORGANIZATION_ID = createField(DSL.name("organization_id"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.account_id</code>.
     */
    public final TableField<RoleBindingRecord, String> ACCOUNT_ID = createField(DSL.name("account_id"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.cloud_cluster_id</code>.
     */
    public final TableField<RoleBindingRecord, String> CLOUD_CLUSTER_ID = createField(DSL.name("cloud_cluster_id"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.logical_cluster_id</code>.
     */
    public final TableField<RoleBindingRecord, String> LOGICAL_CLUSTER_ID = createField(DSL.name("logical_cluster_id"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.cluster_type</code>.
     */
    public final TableField<RoleBindingRecord, String> CLUSTER_TYPE = createField(DSL.name("cluster_type"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.resource_type</code>.
     */
    public final TableField<RoleBindingRecord, String> RESOURCE_TYPE = createField(DSL.name("resource_type"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.resource_name</code>.
     */
    public final TableField<RoleBindingRecord, String> RESOURCE_NAME = createField(DSL.name("resource_name"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.pattern_type</code>.
     */
    public final TableField<RoleBindingRecord, String> PATTERN_TYPE = createField(DSL.name("pattern_type"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.deleted</code>.
     */
    public final TableField<RoleBindingRecord, Boolean> DELETED = createField(DSL.name("deleted"), SQLDataType.BOOLEAN, this, "");

    /**
     * The column <code>role_binding.created</code>.
     */
    public final TableField<RoleBindingRecord, LocalDateTime> CREATED = createField(DSL.name("created"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>role_binding.created_by</code>.
     */
    public final TableField<RoleBindingRecord, String> CREATED_BY = createField(DSL.name("created_by"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.modified</code>.
     */
    public final TableField<RoleBindingRecord, LocalDateTime> MODIFIED = createField(DSL.name("modified"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>role_binding.modified_by</code>.
     */
    public final TableField<RoleBindingRecord, String> MODIFIED_BY = createField(DSL.name("modified_by"), SQLDataType.VARCHAR, this, "");

    /**
     * The column <code>role_binding.last_change_id</code>.
     */
    public final TableField<RoleBindingRecord, Long> LAST_CHANGE_ID = createField(DSL.name("last_change_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>role_binding.reason</code>.
     */
    public final TableField<RoleBindingRecord, JSONB> REASON = createField(DSL.name("reason"), SQLDataType.JSONB, this, "");

    /**
     * Create a <code>role_binding</code> table reference
     */
    public RoleBinding() {
        // Only an unqualified name is given, so the table resolves in the connection's default
        // schema, which for PostgreSQL is set by its search path.
        super(DSL.name("role_binding"));
    }

    /**
     * A new key object is built on each call.
     */
    @Override
    public UniqueKey<RoleBindingRecord> getPrimaryKey() {
        // The key field is read from the static ROLE_BINDING instance, not from this, so every
        // instance reports the id column of the reference table. The final true marks the key as
        // enforced.
        return Internal.createUniqueKey(ROLE_BINDING, DSL.name("role_binding_pkey"), new TableField[] { ROLE_BINDING.ID }, true);
    }
}
