package io.confluent.security.rbac;

/**
 * Stand-in for the host security library's UserMetadata. Only the type is needed.
 */
public class UserMetadata {
}
