package app.device;

/** Receives the audio writer's failures; the player turns them into error events. */
public interface AudioErrorHandler {
    void emitError(String code, String message);
}
