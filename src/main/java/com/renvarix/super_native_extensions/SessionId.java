/*
 * Holds one immutable long session identifier, set once at construction.
 */
package com.renvarix.super_native_extensions;

public final class SessionId {
  public SessionId(long value) {
    this.sessionId = value;
  }

  public final long sessionId;
}
