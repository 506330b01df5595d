package io.confluent.security.authorizer;

/**
 * Stand-in for the host security library's AccessRule, an ACL rule. This project keeps no ACLs,
 * so only the type is needed.
 */
public class AccessRule {
}
