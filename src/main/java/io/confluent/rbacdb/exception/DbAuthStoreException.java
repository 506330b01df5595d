package io.confluent.rbacdb.exception;

/**
 * A failure of the database auth store: a missing setting, a failed start or a failed read.
 */
public class DbAuthStoreException extends RuntimeException {

  public DbAuthStoreException(String message) {
    super(message);
  }

  public DbAuthStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
