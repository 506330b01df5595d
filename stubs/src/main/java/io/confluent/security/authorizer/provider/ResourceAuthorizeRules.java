package io.confluent.security.authorizer.provider;

/**
 * Stand-in for the host security library's ResourceAuthorizeRules. Only the type is needed.
 */
public class ResourceAuthorizeRules {
}
