/*
 * Builds the three-item Pigeon error reply from a throwable; a PlayerException supplies its own
 * code and message, with null details.
 */
package util;

import android.util.Log;

import java.util.ArrayList;

import rec.link.vlc.PlayerException;

/**
 * The Pigeon error reply: [code, message, details].
 */
public final class ErrorWrapper {
  public static ArrayList<Object> wrapError(Throwable error) {
    ArrayList<Object> reply = new ArrayList<>(3);
    if (error instanceof PlayerException) {
      reply.add(((PlayerException) error).code);
      reply.add(error.getMessage());
      reply.add(null);
    } else {
      // Any other error gets its simple class name as the code, with its cause and stack trace as
      // details.
      reply.add(error.getClass().getSimpleName());
      reply.add(error.toString());
      reply.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
    return reply;
  }
}
