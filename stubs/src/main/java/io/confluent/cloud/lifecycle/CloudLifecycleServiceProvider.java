package io.confluent.cloud.lifecycle;

/**
 * Stand-in for the host's provider of a cloud lifecycle service.
 */
public interface CloudLifecycleServiceProvider {

  CloudLifecycleService cloudLifecycleService();
}
