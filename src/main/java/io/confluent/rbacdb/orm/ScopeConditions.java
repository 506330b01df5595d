package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.Scope;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Conditions on ROLE_BINDING's scope columns (organization_id, account_id for the environment,
 * cloud_cluster_id, cluster_type, logical_cluster_id) that select the bindings of a scope, of the
 * scopes below it, or of the scopes above it.
 */
public class ScopeConditions {

  /**
   * Bindings at exactly this scope.
   */
  public static Condition getExactScopeCondition(Scope scope) {
    CloudScope cloudScope = new CloudScope(scope);
    return NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
        .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
        .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
        .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
        .and(NullConsideringEqConditions.bothNullOrEq(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId));
  }

  /**
   * Bindings at this scope and below it: each column the scope sets must match, the others may
   * hold anything.
   */
  public static Condition getDescendantScopesCondition(Scope scope) {
    CloudScope cloudScope = new CloudScope(scope);
    return DSL.and(
        eqWhereSet(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId),
        eqWhereSet(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId),
        eqWhereSet(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId),
        eqWhereSet(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType),
        eqWhereSet(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId));
  }

  /**
   * Bindings at this scope and above it within its organization: the organization must match, and
   * each other column is null or matches.
   */
  public static Condition getAncestorScopesCondition(Scope scope) {
    CloudScope cloudScope = new CloudScope(scope);
    return ROLE_BINDING.ORGANIZATION_ID.eq(cloudScope.orgId)
        .and(NullConsideringEqConditions.fieldIsNullOrEqualsValue(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
        .and(NullConsideringEqConditions.fieldIsNullOrEqualsValue(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
        .and(NullConsideringEqConditions.fieldIsNullOrEqualsValue(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
        .and(NullConsideringEqConditions.fieldIsNullOrEqualsValue(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId));
  }

  public static Condition getAncestorAndDescendantScopesCondition(Scope scope) {
    return getAncestorScopesCondition(scope).or(getDescendantScopesCondition(scope));
  }

  private static Condition eqWhereSet(Field<String> field, String value) {
    return value == null ? DSL.noCondition() : field.eq(value);
  }
}
