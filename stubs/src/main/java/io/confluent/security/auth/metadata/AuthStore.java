package io.confluent.security.auth.metadata;

import io.confluent.security.trustservice.store.TrustCache;

import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Stand-in for the host security library's AuthStore: the store an auth provider hands the host,
 * with its cache, its writer and the nodes that serve it.
 */
public interface AuthStore extends AutoCloseable {

  void configure(Map<String, ?> configs);

  AuthCache authCache();

  TrustCache trustCache();

  AuthWriter writer();

  boolean isMasterWriter();

  CompletionStage<Void> startReader();

  CompletionStage<Void> startService(Collection<URL> serverUrls);

  URL masterWriterUrl(String protocol);

  Integer masterWriterId();

  Collection<URL> activeNodeUrls(String protocol);

  @Override
  void close();
}
