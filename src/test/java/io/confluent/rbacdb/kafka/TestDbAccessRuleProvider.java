/*
 * Lets tests plug a rule provider into an authorizer while controlling its answers through static
 * fields. isSuperUser answers from superUsers whatever the scope, and findRule hands the whole
 * request to the DbAuthCache held in dbAuthCache. reset clears both fields between tests. start
 * completes at once, while configure, close and addMatchingRules do nothing, so addMatchingRules
 * adds no rules.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.authorizer.provider.ResourceAuthorizeRules;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public class TestDbAccessRuleProvider implements AccessRuleProvider {
  
  /**
   * Shared by all instances, so a test fills it before authorizing and calls reset afterwards.
   */
  static Set<KafkaPrincipal> superUsers = new HashSet<>();
  /**
   * Must be set before findRule is called, since findRule dereferences it; reset puts it back to
   * null.
   */
  static DbAuthCache dbAuthCache;

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public CompletionStage<Void> start(ConfluentAuthorizerServerInfo serverInfo,
      Map<String, ?> interBrokerListenerConfigs) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public boolean isSuperUser(KafkaPrincipal sessionPrincipal, Scope scope) {
    return superUsers.contains(sessionPrincipal);
  }

  @Override
  public AuthorizeRule findRule(KafkaPrincipal sessionPrincipal, Set<KafkaPrincipal> groupPrincipals,
      String host, Action action) {
    return dbAuthCache.findRule(sessionPrincipal, groupPrincipals, host, action);
  }

  @Override
  public void addMatchingRules(ResourceAuthorizeRules resourceAuthorizeRules, KafkaPrincipal sessionPrincipal,
      Set<KafkaPrincipal> groupPrincipals, String host, Operation operation, Scope scope,
      ResourceType resourceType) {
    
  }

  @Override
  public boolean mayDeny() {
    return true;
  }

  @Override
  public String providerName() {
    return "DB_TEST";
  }

  @Override
  public boolean usesMetadataFromThisKafkaCluster() {
    return true;
  }

  @Override
  public void close() {
  }
  
  static void reset() {
    superUsers.clear();
    dbAuthCache = null;
  }

}
