package org.apache.kafka.server.authorizer.internals;

import java.util.List;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

/**
 * Stand-in for the host's extension of Kafka's AuthorizerServerInfo: the server facts the host
 * hands an auth provider.
 */
public interface ConfluentAuthorizerServerInfo extends AuthorizerServerInfo {

  /**
   * Role files the host adds to the role policy.
   */
  List<String> additionalRoleDefFiles();

  Metrics metrics();
}
