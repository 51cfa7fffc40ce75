package rec.link.vlc;

import java.util.Objects;

/**
 * Transcode parameters, encoded by PlayerMessageCodec under tag 130 with fields in declaration
 * order. Decoding rejects any null field.
 */
public final class TranscodeRequest {
  public Long jobId;
  public String sourcePath;
  public String destinationPath;
  public Long targetBytes;
  public Long maxDimension;
  public Double framesPerSecond;

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    rec.link.vlc.TranscodeRequest
        that =
            (rec.link.vlc.TranscodeRequest) o;
    // Calls equals on this object's fields directly, so any null field here throws
    // NullPointerException.
    return
        (jobId.equals(that.jobId))
            && (sourcePath.equals(that.sourcePath))
            && (destinationPath.equals(that.destinationPath))
            && (targetBytes.equals(that.targetBytes))
            && (maxDimension.equals(that.maxDimension))
            && (framesPerSecond.equals(that.framesPerSecond));
  }

  @Override
  public final int hashCode() {
    return Objects.hash(
        jobId,
        sourcePath,
        destinationPath,
        targetBytes,
        maxDimension,
        framesPerSecond);
  }
}
