// Stand-in for media3's playback/export exception: a message, a cause and an error code.
package app.plugin;

public class MediaException extends Exception {
    public final int errorCode;

    public MediaException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** Wraps an unexpected runtime failure with the given code. */
    public static MediaException wrap(RuntimeException cause, int errorCode) {
        return new MediaException("the media code failed unexpectedly", cause, errorCode);
    }
}
