package io.confluent.rbacdb.exception;

import javax.ws.rs.ClientErrorException;

/**
 * A page request the client must change, with the HTTP status to answer it with.
 */
public class PaginationException extends ClientErrorException {

  public PaginationException(String message, int status) {
    super(message, status);
  }
}
