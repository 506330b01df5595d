package io.confluent.rbacdb.jooq;

import io.confluent.rbacdb.jooq.tables.ExtractorPublisherState;
import io.confluent.rbacdb.jooq.tables.RoleBinding;

/**
 * Convenience access to all tables in the default schema.
 */
public class Tables {

    /**
     * The table <code>extractor_publisher_state</code>.
     */
    public static final ExtractorPublisherState EXTRACTOR_PUBLISHER_STATE = ExtractorPublisherState.EXTRACTOR_PUBLISHER_STATE;

    /**
     * The table <code>role_binding</code>.
     */
    public static final RoleBinding ROLE_BINDING = RoleBinding.ROLE_BINDING;
}
