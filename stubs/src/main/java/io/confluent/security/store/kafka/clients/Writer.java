package io.confluent.security.store.kafka.clients;

/**
 * Stand-in for the host security library's Writer: a store writer the host starts and stops.
 */
public interface Writer {

  void startWriter(int generationId);

  void stopWriter(Integer partition);

  boolean ready();
}
