CREATE SEQUENCE role_binding_id_seq AS bigint;
CREATE SEQUENCE role_binding_last_change_id_seq AS bigint;
CREATE SEQUENCE extractor_events_kafka_message_sequence_id AS bigint;

CREATE TABLE role_binding (
    id varchar PRIMARY KEY,
    user_id varchar,
    role_name varchar,
    organization_id varchar,
    account_id varchar,
    cloud_cluster_id varchar,
    logical_cluster_id varchar,
    cluster_type varchar,
    resource_type varchar,
    resource_name varchar,
    pattern_type varchar,
    deleted boolean DEFAULT false,
    created timestamp DEFAULT now(),
    created_by varchar,
    modified timestamp,
    modified_by varchar,
    last_change_id bigint,
    reason jsonb
);

CREATE UNIQUE INDEX role_binding_live_unique ON role_binding (user_id, role_name, organization_id,
    account_id, cloud_cluster_id, cluster_type, logical_cluster_id, resource_type, resource_name,
    pattern_type) NULLS NOT DISTINCT WHERE deleted = false;

CREATE TABLE extractor_publisher_state (
    events_kafka_message_sequence_id bigint PRIMARY KEY,
    role_binding_last_change_id bigint,
    created timestamp DEFAULT now(),
    publish_type varchar
);

CREATE FUNCTION role_binding_track_change() RETURNS trigger AS $$
BEGIN
    NEW.last_change_id := nextval('role_binding_last_change_id_seq');
    IF TG_OP = 'UPDATE' THEN
        NEW.modified := now();
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER role_binding_track_change BEFORE INSERT OR UPDATE ON role_binding
    FOR EACH ROW EXECUTE FUNCTION role_binding_track_change();

INSERT INTO role_binding (id, user_id, role_name, deleted)
    VALUES ('rb-flowserviceadmin', 'flowserviceadmin', 'CCloudRoleBindingAdmin', false);
