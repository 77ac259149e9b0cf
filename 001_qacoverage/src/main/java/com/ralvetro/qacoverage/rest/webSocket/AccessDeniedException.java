/*
 * Checked exception that carries nothing but a text message.
 */
package com.ralvetro.qacoverage.rest.webSocket;

public class AccessDeniedException extends Exception {

  public AccessDeniedException(String message) {
    super(message);
  }
}
