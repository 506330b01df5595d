package utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A fresh PostgreSQL database with the shipped schema for each setupDb(), dropped by teardownDb()
 * or at the latest when the JVM exits.
 * The server and user come from the standard PGHOST, PGPORT, PGUSER and PGPASSWORD settings, as
 * system properties or environment variables, and default to this machine's server.
 */
public class PostgresDbTestBed {

  private final String serverUrl = "jdbc:postgresql://" + setting("PGHOST", "127.0.0.1") + ":"
      + setting("PGPORT", "5432") + "/";
  private final String dbUser = setting("PGUSER", "postgres");
  private final String dbPass = setting("PGPASSWORD", "");
  private String dbName;

  private static String setting(String name, String defaultValue) {
    String value = System.getProperty(name, System.getenv(name));
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  public void setupDb() {
    dbName = "rbacdb_test_" + UUID.randomUUID().toString().replace("-", "");
    try (InputStream schema = getClass().getClassLoader().getResourceAsStream("rbacdb_schema.sql")) {
      execute(serverUrl + "postgres", "CREATE DATABASE " + dbName);
      execute(getDbUrl(), new String(schema.readAllBytes(), StandardCharsets.UTF_8));
      // Tests that never tear down still leave no database behind once the run ends.
      Runtime.getRuntime().addShutdownHook(new Thread(this::teardownDb));
    } catch (IOException | SQLException e) {
      throw new IllegalStateException("Could not set up test database " + dbName, e);
    }
  }

  public void teardownDb() {
    try {
      execute(serverUrl + "postgres", "DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
    } catch (SQLException e) {
      throw new IllegalStateException("Could not drop test database " + dbName, e);
    }
  }

  private void execute(String url, String sql) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url, dbUser, dbPass);
         Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  public String getDbUrl() {
    return serverUrl + dbName;
  }

  public String getDbUser() {
    return dbUser;
  }

  public String getDbPass() {
    return dbPass;
  }
}
