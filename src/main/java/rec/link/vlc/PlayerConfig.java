/*
 * Holds the settings used to open one player. PlayerMessageCodec fills it from a seven-element
 * list and the handler passes it to openPlayer. Equality and hashing cover all seven fields.
 */
package rec.link.vlc;

import java.util.List;
import java.util.Objects;

public final class PlayerConfig {
  public Long playerId;
  public String uri;
  public Boolean autoPlay;
  public Long hardwareAcceleration;
  public Long initialVolume;
  public Long audioGainDb;
  public List options;

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    rec.link.vlc.PlayerConfig
        that =
            (rec.link.vlc.PlayerConfig) o;
    // Each field is dereferenced directly, so equals requires every field of this instance to be
    // non-null, as decoding through PlayerMessageCodec ensures.
    return
        (playerId.equals(that.playerId))
            && (uri.equals(that.uri))
            && (autoPlay.equals(that.autoPlay))
            && (hardwareAcceleration.equals(that.hardwareAcceleration))
            && (initialVolume.equals(that.initialVolume))
            && (audioGainDb.equals(that.audioGainDb))
            && (options.equals(that.options));
  }

  @Override
  public final int hashCode() {
    // Objects.hash combines the same seven fields that equals compares, so equal configs produce
    // equal hashes.
    return Objects.hash(
        playerId,
        uri,
        autoPlay,
        hardwareAcceleration,
        initialVolume,
        audioGainDb,
        options);
  }
}
