/*
 * Holds one row of extractor_publisher_state as four typed values: two Longs, a LocalDateTime and
 * a String, kept at positions 0 to 3 of jOOQ's record buffer. The named getters and setters read
 * and write those positions. The Record4 accessors (fieldN, valueN, componentN, values) delegate
 * to them, so every view of a column goes through the same slot. Because the class extends
 * UpdatableRecordImpl, an attached instance can be stored, refreshed or deleted by its primary
 * key.
 */
package io.confluent.rbacdb.jooq.tables.records;

import io.confluent.rbacdb.jooq.tables.ExtractorPublisherState;

import java.time.LocalDateTime;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

public class ExtractorPublisherStateRecord extends UpdatableRecordImpl<ExtractorPublisherStateRecord> implements Record4<Long, Long, LocalDateTime, String> {

    /**
     * Identifies the serialized form of this class; a stream written under a different value fails
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2047812412;

    /**
     * Setter for <code>extractor_publisher_state.events_kafka_message_sequence_id</code>.
     */
    public void setEventsKafkaMessageSequenceId(Long value) {
        set(0, value);
    }

    /**
     * Getter for <code>extractor_publisher_state.events_kafka_message_sequence_id</code>.
     */
    public Long getEventsKafkaMessageSequenceId() {
        // Index 0 is the first column in the table's field order, the same column field1()
        // returns. The cast relies on that column being typed Long, and a null or unset value
        // comes back as null.
        return (Long) get(0);
    }

    /**
     * Setter for <code>extractor_publisher_state.role_binding_last_change_id</code>.
     */
    public void setRoleBindingLastChangeId(Long value) {
        set(1, value);
    }

    /**
     * Getter for <code>extractor_publisher_state.role_binding_last_change_id</code>.
     */
    public Long getRoleBindingLastChangeId() {
        return (Long) get(1);
    }

    /**
     * Setter for <code>extractor_publisher_state.created</code>.
     */
    public void setCreated(LocalDateTime value) {
        set(2, value);
    }

    /**
     * Getter for <code>extractor_publisher_state.created</code>.
     */
    public LocalDateTime getCreated() {
        return (LocalDateTime) get(2);
    }

    /**
     * Setter for <code>extractor_publisher_state.publish_type</code>.
     */
    public void setPublishType(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>extractor_publisher_state.publish_type</code>.
     */
    public String getPublishType() {
        return (String) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Long> key() {
        // The key is declared as a single Long value, and the ExtractorPublisherState table
        // decides which column forms it; store, refresh and delete find the row through this key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record4 type implementation
    // -------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Row4<Long, Long, LocalDateTime, String> fieldsRow() {
        // fieldsRow lists the four column definitions in positional order, while valuesRow below
        // lists this record's current values in the same four positions.
        return (Row4) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row4<Long, Long, LocalDateTime, String> valuesRow() {
        return (Row4) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Long> field1() {
        // fieldN counts from 1 while get and set count from 0, so field1 pairs with index 0 and
        // field4 with index 3; changing one side alone would label values with the wrong column.
        return ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Long> field2() {
        return ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<LocalDateTime> field3() {
        return ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE.CREATED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field4() {
        return ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long component1() {
        // componentN and valueN call the same getters, so both views always agree with the named
        // accessors.
        return getEventsKafkaMessageSequenceId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long component2() {
        return getRoleBindingLastChangeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime component3() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component4() {
        return getPublishType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long value1() {
        return getEventsKafkaMessageSequenceId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long value2() {
        return getRoleBindingLastChangeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime value3() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value4() {
        return getPublishType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractorPublisherStateRecord value1(Long value) {
        // Going through the setter marks the slot as changed, so a later store includes it;
        // returning this allows chained calls.
        setEventsKafkaMessageSequenceId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractorPublisherStateRecord value2(Long value) {
        setRoleBindingLastChangeId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractorPublisherStateRecord value3(LocalDateTime value) {
        setCreated(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractorPublisherStateRecord value4(String value) {
        setPublishType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractorPublisherStateRecord values(Long value1, Long value2, LocalDateTime value3, String value4) {
        // Applies the four arguments in positional order through value1 to value4, so one call
        // marks all four slots as changed.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    /**
     * Create a detached ExtractorPublisherStateRecord
     */
    public ExtractorPublisherStateRecord() {
        // The record starts with every value null and is detached: it must be attached to a
        // configuration before store, refresh or delete can reach a database.
        super(ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE);
    }

    /**
     * Create a detached, initialised ExtractorPublisherStateRecord
     */
    public ExtractorPublisherStateRecord(Long eventsKafkaMessageSequenceId, Long roleBindingLastChangeId, LocalDateTime created, String publishType) {
        // Writes the slots directly by index, and the order must match the getters; for example,
        // publishType lands at index 3, where getPublishType reads it.
        super(ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE);

        set(0, eventsKafkaMessageSequenceId);
        set(1, roleBindingLastChangeId);
        set(2, created);
        set(3, publishType);
    }
}
