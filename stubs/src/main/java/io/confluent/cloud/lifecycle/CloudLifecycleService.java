package io.confluent.cloud.lifecycle;

/**
 * Stand-in for the host's cloud lifecycle service type. Only the type is needed.
 */
public interface CloudLifecycleService {
}
