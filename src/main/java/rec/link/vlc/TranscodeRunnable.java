package rec.link.vlc;

/**
 * One step of a transcode job: kind 0 prepares and starts the job on its own thread, kind 1
 * delivers the job's next event on the main thread.
 */
public final class TranscodeRunnable implements Runnable {
  public final TranscodeSession job;
  public final int kind;

  public TranscodeRunnable(TranscodeSession job, int kind) {
    this.job = job;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 0) {
      job.prepare();
    } else {
      job.deliver();
    }
  }
}
