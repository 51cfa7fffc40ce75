/*
 * Drives the transcoder API of a Robolectric-started MainActivity from the Dart side. start builds
 * a TranscodeRequest and sends it to startTranscode, and the progress, done, failed and cancelled
 * events of every job are collected from one shared events channel. Sources are zero-filled files
 * in a fresh temp directory, and job n writes dir/out<n>.mp4. Event names are joined with commas
 * so tests can wait on their order and check it with regular expressions. Only
 * eventsWaitForAListener starts a job before it listens.
 */
package rec.link.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscodeSessionTest {
  private static final String API = "dev.flutter.pigeon.rec_link_vlc_player.RecLinkVideoTranscoderApi.";
  /**
   * One channel for all jobs; a done event carries the jobId of its job.
   */
  private static final String EVENTS = "rec_link_vlc_player/transcoder/events";

  private DartSide dart;
  private File dir;
  private final List<Map<?, ?>> events = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().messenger);
    dir = Files.createTempDirectory("transcode").toFile();
  }

  /**
   * Fixes the size limit at 1280 and the rate at 30 fps; the reply is [null] on success or an
   * error list whose first element is the code, such as duplicate_transcode_job.
   */
  private List<?> start(long jobId, File source, long targetBytes) {
    TranscodeRequest request = new TranscodeRequest();
    request.jobId = jobId;
    request.sourcePath = source.getPath();
    request.destinationPath = new File(dir, "out" + jobId + ".mp4").getPath();
    request.targetBytes = targetBytes;
    request.maxDimension = 1280L;
    request.framesPerSecond = 30.0;
    return call("startTranscode", request);
  }

  private List<?> call(String method, Object argument) {
    return (List<?>) dart.send(API + method, PlayerMessageCodec.INSTANCE, new ArrayList<>(Arrays.asList(argument)));
  }

  private File source(int bytes) throws Exception {
    File file = new File(dir, "source" + bytes + ".mp4");
    Files.write(file.toPath(), new byte[bytes]);
    return file;
  }

  private String names() {
    return events.stream().map(e -> (String) e.get("event")).collect(Collectors.joining(","));
  }

  private Map<?, ?> awaitEnd(String regex) {
    // Returns the last event once the whole name string matches, which is the final event of the
    // job.
    dart.idleUntil(() -> names().matches(regex), 5000);
    return events.get(events.size() - 1);
  }

  @Test
  public void jobWritesOutputNearTargetWithProgressAndDone() throws Exception {
    dart.listen(EVENTS, event -> events.add((Map<?, ?>) event));
    assertEquals(Arrays.asList((Object) null), start(1, source(200_000), 50_000));
    // At least one progress event must come before done.
    Map<?, ?> done = awaitEnd("(progress,)+done");
    File output = new File(dir, "out1.mp4");
    assertEquals(output.getPath(), done.get("outputPath"));
    assertEquals(1L, done.get("jobId"));
    // The event just before done is the last progress event, and it reports 1.0.
    assertEquals(1.0, events.get(events.size() - 2).get("progress"));
    long bytes = output.length();
    // The output must stay at or under the 50_000 target and above 45_000, so it lands within ten
    // percent below the target.
    assertTrue("bytes " + bytes, bytes <= 50_000 && bytes > 45_000);
    assertEquals(bytes, done.get("bytes"));
    // No out1.mp4.part file is left next to the finished output.
    assertFalse(new File(dir, "out1.mp4.part").exists());
  }

  @Test
  public void missingSourceFails() {
    dart.listen(EVENTS, event -> events.add((Map<?, ?>) event));
    start(2, new File(dir, "gone.mp4"), 1000);
    Map<?, ?> failed = awaitEnd("failed");
    // The failure message must name the missing file, and it is also used as the assertion
    // message.
    assertTrue((String) failed.get("message"), ((String) failed.get("message")).contains("gone.mp4"));
  }

  @Test
  public void runningJobRejectsItsIdAndCancelsWithoutOutput() throws Exception {
    dart.listen(EVENTS, event -> events.add((Map<?, ?>) event));
    start(3, source(3_000_000), 1_000_000);
    // Waiting for a progress event makes sure job 3 is running before its id is reused.
    dart.idleUntil(() -> names().contains("progress"), 5000);
    assertEquals("duplicate_transcode_job", start(3, source(1000), 1000).get(0));
    assertEquals(Arrays.asList((Object) null), call("cancelTranscode", 3L));
    awaitEnd("(progress,)+cancelled");
    assertFalse(new File(dir, "out3.mp4").exists());
    assertFalse(new File(dir, "out3.mp4.part").exists());
    // Cancelling an id that has no job also replies [null].
    assertEquals(Arrays.asList((Object) null), call("cancelTranscode", 99L));
    // The id is free again once the job has ended.
    assertEquals(Arrays.asList((Object) null), start(3, source(1000), 1000));
  }

  @Test
  public void eventsWaitForAListener() throws Exception {
    start(4, source(20_000), 20_000);
    // No listener exists yet, and the test waits until the output file exists before listening.
    dart.idleUntil(() -> new File(dir, "out4.mp4").exists(), 5000);
    dart.listen(EVENTS, event -> events.add((Map<?, ?>) event));
    // All progress and done events appear after listen, so they were held until a listener was
    // registered.
    assertTrue(names(), names().matches("(progress,)+done"));
  }
}
