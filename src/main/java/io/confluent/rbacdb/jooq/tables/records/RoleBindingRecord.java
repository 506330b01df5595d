/*
 * Holds one row of role_binding as eighteen typed values kept at positions 0 to 17: thirteen
 * Strings, a Boolean, two LocalDateTimes, a Long and a JSONB. Each named getter and setter maps
 * one column to a fixed index. The Record18 views (fieldN, valueN, componentN and values) all
 * delegate to those accessors, so the column order is the contract that ties them together.
 * Through UpdatableRecordImpl, an attached record can be stored, refreshed or deleted by its key,
 * which is declared as one String value.
 */
package io.confluent.rbacdb.jooq.tables.records;

import io.confluent.rbacdb.jooq.tables.RoleBinding;

import java.time.LocalDateTime;

import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.Record18;
import org.jooq.Row18;
import org.jooq.impl.UpdatableRecordImpl;

public class RoleBindingRecord extends UpdatableRecordImpl<RoleBindingRecord> implements Record18<String, String, String, String, String, String, String, String, String, String, String, Boolean, LocalDateTime, String, LocalDateTime, String, Long, JSONB> {

    /**
     * Identifies the serialized form of this class; a stream written under a different value fails
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2112390906;

    /**
     * Setter for <code>role_binding.id</code>.
     */
    public void setId(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>role_binding.id</code>.
     */
    public String getId() {
        // Index 0 holds id and is read back with an unchecked cast to String, which relies on the
        // column's declared type; an unset or null value returns null.
        return (String) get(0);
    }

    /**
     * Setter for <code>role_binding.user_id</code>.
     */
    public void setUserId(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>role_binding.user_id</code>.
     */
    public String getUserId() {
        // user_id sits at index 1, directly after id; field2, component2 and value2 all resolve to
        // this slot.
        return (String) get(1);
    }

    /**
     * Setter for <code>role_binding.role_name</code>.
     */
    public void setRoleName(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>role_binding.role_name</code>.
     */
    public String getRoleName() {
        return (String) get(2);
    }

    /**
     * Setter for <code>role_binding.organization_id</code>.
     */
    public void setOrganizationId(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>role_binding.organization_id</code>.
     */
    public String getOrganizationId() {
        // organization_id is index 3; its getter, field4 and value4 must stay aligned on this one
        // offset.
        return (String) get(3);
    }

    /**
     * Setter for <code>role_binding.account_id</code>.
     */
    public void setAccountId(String value) {
        set(4, value);
    }

    /**
     * Getter for <code>role_binding.account_id</code>.
     */
    public String getAccountId() {
        return (String) get(4);
    }

    /**
     * Setter for <code>role_binding.cloud_cluster_id</code>.
     */
    public void setCloudClusterId(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>role_binding.cloud_cluster_id</code>.
     */
    public String getCloudClusterId() {
        return (String) get(5);
    }

    /**
     * Setter for <code>role_binding.logical_cluster_id</code>.
     */
    public void setLogicalClusterId(String value) {
        set(6, value);
    }

    /**
     * Getter for <code>role_binding.logical_cluster_id</code>.
     */
    public String getLogicalClusterId() {
        // logical_cluster_id at index 6 follows cloud_cluster_id at index 5; both are Strings, so
        // swapping their indexes would compile and silently exchange the two values.
        return (String) get(6);
    }

    /**
     * Setter for <code>role_binding.cluster_type</code>.
     */
    public void setClusterType(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>role_binding.cluster_type</code>.
     */
    public String getClusterType() {
        return (String) get(7);
    }

    /**
     * Setter for <code>role_binding.resource_type</code>.
     */
    public void setResourceType(String value) {
        set(8, value);
    }

    /**
     * Getter for <code>role_binding.resource_type</code>.
     */
    public String getResourceType() {
        return (String) get(8);
    }

    /**
     * Setter for <code>role_binding.resource_name</code>.
     */
    public void setResourceName(String value) {
        set(9, value);
    }

    /**
     * Getter for <code>role_binding.resource_name</code>.
     */
    public String getResourceName() {
        return (String) get(9);
    }

    /**
     * Setter for <code>role_binding.pattern_type</code>.
     */
    public void setPatternType(String value) {
        set(10, value);
    }

    /**
     * Getter for <code>role_binding.pattern_type</code>.
     */
    public String getPatternType() {
        // pattern_type at index 10 is the last of the eleven leading String columns; the next slot
        // changes type to Boolean.
        return (String) get(10);
    }

    /**
     * Setter for <code>role_binding.deleted</code>.
     */
    public void setDeleted(Boolean value) {
        set(11, value);
    }

    /**
     * Getter for <code>role_binding.deleted</code>.
     */
    public Boolean getDeleted() {
        // The Boolean can be null when the column is null or unset, so unboxing it to a primitive
        // boolean in a caller throws NullPointerException; a check on this flag must handle true,
        // false and null.
        return (Boolean) get(11);
    }

    /**
     * Setter for <code>role_binding.created</code>.
     */
    public void setCreated(LocalDateTime value) {
        set(12, value);
    }

    /**
     * Getter for <code>role_binding.created</code>.
     */
    public LocalDateTime getCreated() {
        // LocalDateTime carries no time zone or offset, so comparing created or modified with an
        // Instant requires choosing a zone first.
        return (LocalDateTime) get(12);
    }

    /**
     * Setter for <code>role_binding.created_by</code>.
     */
    public void setCreatedBy(String value) {
        set(13, value);
    }

    /**
     * Getter for <code>role_binding.created_by</code>.
     */
    public String getCreatedBy() {
        // created_by at index 13 sits between the two timestamps at indexes 12 and 14, so the
        // column order alternates between time and author.
        return (String) get(13);
    }

    /**
     * Setter for <code>role_binding.modified</code>.
     */
    public void setModified(LocalDateTime value) {
        set(14, value);
    }

    /**
     * Getter for <code>role_binding.modified</code>.
     */
    public LocalDateTime getModified() {
        return (LocalDateTime) get(14);
    }

    /**
     * Setter for <code>role_binding.modified_by</code>.
     */
    public void setModifiedBy(String value) {
        set(15, value);
    }

    /**
     * Getter for <code>role_binding.modified_by</code>.
     */
    public String getModifiedBy() {
        return (String) get(15);
    }

    /**
     * Setter for <code>role_binding.last_change_id</code>.
     */
    public void setLastChangeId(Long value) {
        set(16, value);
    }

    /**
     * Getter for <code>role_binding.last_change_id</code>.
     */
    public Long getLastChangeId() {
        // last_change_id is boxed as a Long at index 16, so it can hold null as well as a number.
        return (Long) get(16);
    }

    /**
     * Setter for <code>role_binding.reason</code>.
     */
    public void setReason(JSONB value) {
        set(17, value);
    }

    /**
     * Getter for <code>role_binding.reason</code>.
     */
    public JSONB getReason() {
        // JSONB wraps the JSON text, and data() on the wrapper returns that text as a String; the
        // final slot, index 17, holds it.
        return (JSONB) get(17);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<String> key() {
        // The key is declared as a single String value, and the RoleBinding table decides which
        // column forms it; store, refresh and delete find the row through this key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record18 type implementation
    // -------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Row18<String, String, String, String, String, String, String, String, String, String, String, Boolean, LocalDateTime, String, LocalDateTime, String, Long, JSONB> fieldsRow() {
        // The raw cast narrows the inherited row to Row18; its eighteen type parameters must match
        // the class's Record18 declaration in the same order.
        return (Row18) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row18<String, String, String, String, String, String, String, String, String, String, String, Boolean, LocalDateTime, String, LocalDateTime, String, Long, JSONB> valuesRow() {
        // valuesRow carries this record's current values in the same eighteen positions that
        // fieldsRow describes.
        return (Row18) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field1() {
        // fieldN counts from 1 while get and set count from 0; for example, field12 returns
        // DELETED, which getDeleted reads at index 11.
        return RoleBinding.ROLE_BINDING.ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field2() {
        return RoleBinding.ROLE_BINDING.USER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field3() {
        return RoleBinding.ROLE_BINDING.ROLE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field4() {
        return RoleBinding.ROLE_BINDING.ORGANIZATION_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field5() {
        return RoleBinding.ROLE_BINDING.ACCOUNT_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field6() {
        return RoleBinding.ROLE_BINDING.CLOUD_CLUSTER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field7() {
        return RoleBinding.ROLE_BINDING.LOGICAL_CLUSTER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field8() {
        return RoleBinding.ROLE_BINDING.CLUSTER_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field9() {
        return RoleBinding.ROLE_BINDING.RESOURCE_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field10() {
        return RoleBinding.ROLE_BINDING.RESOURCE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field11() {
        return RoleBinding.ROLE_BINDING.PATTERN_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Boolean> field12() {
        // The only Boolean column, so among the eighteen positions this one is the easiest to
        // check for misalignment.
        return RoleBinding.ROLE_BINDING.DELETED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<LocalDateTime> field13() {
        return RoleBinding.ROLE_BINDING.CREATED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field14() {
        return RoleBinding.ROLE_BINDING.CREATED_BY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<LocalDateTime> field15() {
        return RoleBinding.ROLE_BINDING.MODIFIED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field16() {
        return RoleBinding.ROLE_BINDING.MODIFIED_BY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Long> field17() {
        return RoleBinding.ROLE_BINDING.LAST_CHANGE_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<JSONB> field18() {
        // field18 is the last position and pairs with index 17, the JSONB reason slot.
        return RoleBinding.ROLE_BINDING.REASON;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component1() {
        // componentN and valueN call the named getters rather than reading slots directly, so any
        // index correction in a getter reaches all three views.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component2() {
        return getUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component3() {
        return getRoleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component4() {
        return getOrganizationId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component5() {
        return getAccountId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component6() {
        return getCloudClusterId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component7() {
        return getLogicalClusterId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component8() {
        return getClusterType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component9() {
        return getResourceType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component10() {
        return getResourceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component11() {
        return getPatternType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean component12() {
        // Returns the same possibly-null Boolean as getDeleted, so destructuring this component
        // carries the same unboxing risk.
        return getDeleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime component13() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component14() {
        return getCreatedBy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime component15() {
        return getModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component16() {
        return getModifiedBy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long component17() {
        return getLastChangeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONB component18() {
        // The last component, pairing with index 17.
        return getReason();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value1() {
        // valueN mirrors componentN, reading through the same getter for each position.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value2() {
        return getUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value3() {
        return getRoleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value4() {
        return getOrganizationId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value5() {
        return getAccountId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value6() {
        return getCloudClusterId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value7() {
        return getLogicalClusterId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value8() {
        return getClusterType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value9() {
        return getResourceType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value10() {
        return getResourceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value11() {
        return getPatternType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean value12() {
        return getDeleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime value13() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value14() {
        return getCreatedBy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime value15() {
        return getModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value16() {
        return getModifiedBy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long value17() {
        return getLastChangeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONB value18() {
        return getReason();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value1(String value) {
        // Goes through setId, which marks index 0 as changed so a later store includes it;
        // returning this allows chained calls.
        setId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value2(String value) {
        setUserId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value3(String value) {
        setRoleName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value4(String value) {
        setOrganizationId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value5(String value) {
        setAccountId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value6(String value) {
        setCloudClusterId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value7(String value) {
        setLogicalClusterId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value8(String value) {
        setClusterType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value9(String value) {
        setResourceType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value10(String value) {
        setResourceName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value11(String value) {
        setPatternType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value12(Boolean value) {
        // Accepts null, which leaves the deleted slot holding null rather than false.
        setDeleted(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value13(LocalDateTime value) {
        setCreated(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value14(String value) {
        setCreatedBy(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value15(LocalDateTime value) {
        setModified(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value16(String value) {
        setModifiedBy(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value17(Long value) {
        setLastChangeId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord value18(JSONB value) {
        // Sets the final slot; like every valueN setter, it returns this so calls can be chained.
        setReason(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleBindingRecord values(String value1, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, Boolean value12, LocalDateTime value13, String value14, LocalDateTime value15, String value16, Long value17, JSONB value18) {
        // Applies all eighteen arguments in positional order. Arguments of the same type can be
        // swapped without a compile error; for example, passing a role name first and an id third
        // would store each in the other's column, with only the Boolean, LocalDateTime, Long and
        // JSONB positions checked by the compiler.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        value5(value5);
        value6(value6);
        value7(value7);
        value8(value8);
        value9(value9);
        value10(value10);
        value11(value11);
        value12(value12);
        value13(value13);
        value14(value14);
        value15(value15);
        value16(value16);
        value17(value17);
        value18(value18);
        // Returning this allows values(...) to be chained with store or further setters.
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    /**
     * Create a detached RoleBindingRecord
     */
    public RoleBindingRecord() {
        // The record starts with every value null and is detached: it must be attached to a
        // configuration before store, refresh or delete can reach a database.
        super(RoleBinding.ROLE_BINDING);
    }

    /**
     * Create a detached, initialised RoleBindingRecord
     */
    public RoleBindingRecord(String id, String userId, String roleName, String organizationId, String accountId, String cloudClusterId, String logicalClusterId, String clusterType, String resourceType, String resourceName, String patternType, Boolean deleted, LocalDateTime created, String createdBy, LocalDateTime modified, String modifiedBy, Long lastChangeId, JSONB reason) {
        // Writes the slots directly by index instead of calling the setters, so each parameter
        // must land at the offset its getter reads; for example, userId goes to index 1 for
        // getUserId. As with values(...), swapping two String arguments compiles and silently
        // misplaces them.
        super(RoleBinding.ROLE_BINDING);

        set(0, id);
        set(1, userId);
        set(2, roleName);
        set(3, organizationId);
        set(4, accountId);
        set(5, cloudClusterId);
        set(6, logicalClusterId);
        set(7, clusterType);
        set(8, resourceType);
        set(9, resourceName);
        set(10, patternType);
        set(11, deleted);
        set(12, created);
        set(13, createdBy);
        set(14, modified);
        set(15, modifiedBy);
        set(16, lastChangeId);
        set(17, reason);
    }
}
