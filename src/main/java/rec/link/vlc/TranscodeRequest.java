/*
 * Carries the parameters of one transcode job. PlayerMessageCodec decodes it from a six-element
 * list, and the handler passes it to startTranscode. It is compared and hashed over all six
 * fields.
 */
package rec.link.vlc;

import java.util.Objects;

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
    // Objects.equals accepts nulls, so two requests with null in the same field compare equal, and
    // unlike PlayerConfig no field has to be set for equals to work.
    return
        (Objects.equals(jobId, that.jobId))
            && (Objects.equals(sourcePath, that.sourcePath))
            && (Objects.equals(destinationPath, that.destinationPath))
            && (Objects.equals(targetBytes, that.targetBytes))
            && (Objects.equals(maxDimension, that.maxDimension))
            && (Objects.equals(framesPerSecond, that.framesPerSecond));
  }

  @Override
  public final int hashCode() {
    // Hashes the same six fields that equals compares, so equal requests share a hash code,
    // including when fields are null.
    return Objects.hash(
        jobId,
        sourcePath,
        destinationPath,
        targetBytes,
        maxDimension,
        framesPerSecond);
  }
}
