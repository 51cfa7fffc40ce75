/*
 * Unchecked exception that carries a string code alongside its message.
 */
package rec.link.vlc;

public final class PlayerException extends RuntimeException {
  public final String code;

  public PlayerException(String code, String message) {
    super(message);
    this.code = code;
  }
}
