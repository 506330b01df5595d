package org.apache.kafka.clients.admin;

/**
 * Stand-in for the host's extension of Kafka's Admin client. Only the type is needed.
 */
public interface ConfluentAdmin extends Admin {
}
