/*
 * Builds the JDBC URL of a named in-memory H2 database in PostgreSQL mode, seeded by a schema
 * script, and hands it out with fixed test credentials as metadata-server settings.
 */
package io.confluent.rbacdb.kafka;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class H2DBTestBed {

  public static final String DB_USERNAME = "testuser";
  public static final String DB_PASSWORD = "testpass";

  /**
   * Null until setupDb runs, so getConfigMap called earlier maps the URL key to null.
   */
  private String dbUrl;

  /**
   * Only stores the URL; no connection is opened here.
   */
  public void setupDb(final String dbName) throws SQLException {
    final String dbUrlStrFormat =
        "jdbc:h2:mem:%s;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;INIT=RUNSCRIPT FROM '%s'";

    String h2Schema = "src/test/resources/rbac_schema_h2.sql";

    this.dbUrl = String.format(dbUrlStrFormat, dbName, h2Schema);
  }

  public String getDbUrl() {
    return dbUrl;
  }

  public Map<String, String> getConfigMap() {
    Map<String, String> configMap = new HashMap<>();
    configMap.put("confluent.metadata.server.db.url", this.dbUrl);
    configMap.put("confluent.metadata.server.db.username", DB_USERNAME);
    configMap.put("confluent.metadata.server.db.password", DB_PASSWORD);

    return configMap;
  }
}
