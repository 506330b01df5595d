package io.confluent.rbacdb.jooq.tables;

import io.confluent.rbacdb.jooq.tables.records.ExtractorPublisherStateRecord;

import java.time.LocalDateTime;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * The table extractor_publisher_state, in the default schema. The fields are declared in the
 * column order that ExtractorPublisherStateRecord's slots 0 to 3 follow.
 */
public class ExtractorPublisherState extends TableImpl<ExtractorPublisherStateRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>extractor_publisher_state</code>
     */
    public static final ExtractorPublisherState EXTRACTOR_PUBLISHER_STATE = new ExtractorPublisherState();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ExtractorPublisherStateRecord> getRecordType() {
        return ExtractorPublisherStateRecord.class;
    }

    /**
     * The column <code>extractor_publisher_state.events_kafka_message_sequence_id</code>.
     */
    public final TableField<ExtractorPublisherStateRecord, Long> EVENTS_KAFKA_MESSAGE_SEQUENCE_ID = createField(DSL.name("events_kafka_message_sequence_id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>extractor_publisher_state.role_binding_last_change_id</code>.
     */
    public final TableField<ExtractorPublisherStateRecord, Long> ROLE_BINDING_LAST_CHANGE_ID = createField(DSL.name("role_binding_last_change_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>extractor_publisher_state.created</code>.
     */
    public final TableField<ExtractorPublisherStateRecord, LocalDateTime> CREATED = createField(DSL.name("created"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>extractor_publisher_state.publish_type</code>.
     */
    public final TableField<ExtractorPublisherStateRecord, String> PUBLISH_TYPE = createField(DSL.name("publish_type"), SQLDataType.VARCHAR, this, "");

    /**
     * Create a <code>extractor_publisher_state</code> table reference
     */
    public ExtractorPublisherState() {
        super(DSL.name("extractor_publisher_state"));
    }

    @Override
    public UniqueKey<ExtractorPublisherStateRecord> getPrimaryKey() {
        return Internal.createUniqueKey(EXTRACTOR_PUBLISHER_STATE, DSL.name("extractor_publisher_state_pkey"), new TableField[] { EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID }, true);
    }
}
