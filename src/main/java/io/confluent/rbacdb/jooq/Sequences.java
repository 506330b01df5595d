package io.confluent.rbacdb.jooq;

import org.jooq.Sequence;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;

/**
 * Convenience access to all sequences in the default schema.
 */
public class Sequences {

    /**
     * The sequence <code>extractor_events_kafka_message_sequence_id</code>
     */
    public static final Sequence<Long> EXTRACTOR_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID = Internal.createSequence("extractor_events_kafka_message_sequence_id", null, SQLDataType.BIGINT.nullable(false), null, null, null, null, false, null);

    /**
     * The sequence <code>role_binding_id_seq</code>
     */
    public static final Sequence<Long> ROLE_BINDING_ID_SEQ = Internal.createSequence("role_binding_id_seq", null, SQLDataType.BIGINT.nullable(false), null, null, null, null, false, null);
}
