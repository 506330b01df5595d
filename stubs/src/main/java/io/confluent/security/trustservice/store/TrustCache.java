package io.confluent.security.trustservice.store;

/**
 * Stand-in for the host security library's TrustCache. Only the type is needed.
 */
public interface TrustCache {
}
