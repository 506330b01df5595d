/*
 * Builds the database-backed auth store for the authorizer. It reads the DB connection settings
 * from the provider configs, loads the role definitions, opens an ORM service over the database
 * and hands both to a DbAuthStore, which is then configured with the same raw configs. The ORM
 * service is kept in a field so that close() can release it before the parent provider shuts down.
 */
package io.confluent.rbacdb.provider;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.exception.DbAuthStoreException;
import io.confluent.rbacdb.kafka.DbAuthStore;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public class ControlPlaneDBProvider extends ConfluentProvider {

  public static final String PROVIDER_NAME = "CC_CONTROL_PLANE_MDS_DB";
  /**
   * Assigned only in createAuthStore, so it stays null until an auth store has been created.
   */
  RbacOrmService ormService;

  @Override
  public String providerName() {
    return PROVIDER_NAME;
  }

  @Override
  protected AuthStore createAuthStore(Scope rootScope,
                                      ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> configs) {
    DbAuthStoreConfig authStoreConfig = new DbAuthStoreConfig(configs);

    String dbUrl = authStoreConfig.getString("confluent.metadata.server.db.url");
    String dbUser = authStoreConfig.getString("confluent.metadata.server.db.username");
    String dbPass = authStoreConfig.getPassword("confluent.metadata.server.db.password").value();
    // All three connection settings are required; if any one is missing, startup stops with a
    // DbAuthStoreException.
    if (dbUrl == null || dbUser == null || dbPass == null) {
      throw new DbAuthStoreException("Missing configuration for DB Auth Store");
    }
    int connectionPoolSize = authStoreConfig.getInt("confluent.metadata.server.db.connection.pool.size");
    boolean skipHealthcheck = authStoreConfig.getBoolean("confluent.metadata.server.db.skip.healthcheck");

    RbacRoles rbacRoles = loadRbacRoles(serverInfo);
    try {
      ormService = new RbacOrmDbService(rbacRoles, dbUrl, dbUser, dbPass, skipHealthcheck, connectionPoolSize);
    } catch (Exception e) {
      throw new DbAuthStoreException("Unable to create RbacOrmDbService", e);
    }

    AuthStore authStore = new DbAuthStore(rbacRoles, rootScope, authStoreConfig, ormService, serverInfo.metrics());
    authStore.configure(configs);
    return authStore;
  }

  @Override
  public void close() {
    // Closed quietly so that an error here does not stop the parent's cleanup.
    Utils.closeQuietly(ormService, "RbacOrmDbService");
    super.close();
  }

  private static RbacRoles loadRbacRoles(ConfluentAuthorizerServerInfo serverInfo) {
    List<String> additionalRoleDefs = serverInfo.additionalRoleDefFiles();
    RbacRoles rbacRoles;
    // Cloud policy with the additional role definitions if any are configured, otherwise the default policy
    if (additionalRoleDefs != null && additionalRoleDefs.size() > 0) {
      rbacRoles = RbacRoles.loadCloudPolicyWith(additionalRoleDefs);
    } else {
      rbacRoles = RbacRoles.loadDefaultPolicy(true);
    }
    return rbacRoles;
  }
  
}
