/*
 * Drives the player plugin of a Robolectric-started MainActivity from the Dart side. Each test
 * sends messages on the RecLinkPlayerApi channels through DartSide, encoded with
 * PlayerMessageCodec, and collects the event maps that arrive on player 1's event channel. Replies
 * are lists: [null] for a void success and [code, message, details] for an error. Event names are
 * joined with commas into one string, so tests can wait on their order and check it with regular
 * expressions. setUp builds a fresh activity and engine for every test, and open registers the
 * event listener, so it must run before a test awaits player events.
 */
package rec.link.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import io.flutter.embedding.engine.FlutterEngine;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecLinkVlcPlayerPluginTest {
  /**
   * Prefix of each method channel name; call appends the method name, for example "open".
   */
  private static final String API = "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.";

  /** Serves content://clips/<path> from the file at <path>. */
  public static class Clips extends ContentProvider {
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private ActivityController<MainActivity> controller;
  private FlutterEngine engine;
  private DartSide dart;
  /**
   * Every event received on player 1's channel, in arrival order; names() and last() read from it.
   */
  private final List<Map<?, ?>> events = new ArrayList<>();

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    engine = controller.get().getFlutterEngine();
    dart = new DartSide(engine.messenger);
  }

  private List<?> call(String method, Object... args) {
    // The arguments go into a mutable list as the message body, and the decoded reply list is
    // returned.
    return (List<?>) dart.send(API + method, PlayerMessageCodec.INSTANCE, new ArrayList<>(Arrays.asList(args)));
  }

  /**
   * Writes a temporary .mp4 made of the given number of zero bytes; the tests expect 1_000_000
   * bytes to give a duration of 1000 and 40_000 bytes to end at position 40.
   */
  private String clip(int bytes) throws Exception {
    File file = File.createTempFile("clip", ".mp4");
    Files.write(file.toPath(), new byte[bytes]);
    return file.getPath();
  }

  private static PlayerConfig config(String uri, long hardware, boolean autoPlay) {
    PlayerConfig config = new PlayerConfig();
    config.playerId = 1L;
    config.uri = uri;
    config.autoPlay = autoPlay;
    config.hardwareAcceleration = hardware;
    config.initialVolume = 80L;
    config.audioGainDb = 6L;
    config.options = Arrays.asList("--network-caching=300");
    return config;
  }

  /** Creates player 1, listens to its events and opens uri; returns the texture id. */
  private long open(String uri, long hardware, boolean autoPlay) {
    // The createTexture reply holds one element, the texture id.
    long texture = (Long) call("createTexture", 1L).get(0);
    // The listener is registered before open, so the awaited sequences can start with opening.
    dart.listen("rec_link_vlc_player/events/1", event -> events.add((Map<?, ?>) event));
    // open replies [null] even when the media later fails; those failures arrive as error events
    // instead.
    assertEquals(Arrays.asList((Object) null), call("open", config(uri, hardware, autoPlay)));
    return texture;
  }

  private String names() {
    // For example "opening,playing,timeChanged", ready for regex matching.
    return events.stream().map(e -> (String) e.get("event")).collect(Collectors.joining(","));
  }

  private void await(String regex) {
    // String.matches needs the whole string to match, so patterns use .* to skip earlier events;
    // idleUntil is given a limit of 5000.
    dart.idleUntil(() -> names().matches(regex), 5000);
  }

  private Map<?, ?> last() {
    return events.get(events.size() - 1);
  }

  @Test
  public void playerPlaysAndReportsEventsInOrder() throws Exception {
    long texture = open("file://" + clip(1_000_000), 3, true);
    assertTrue(engine.textures.isLive(texture));
    await("opening,playing,timeChanged.*");
    // events.get(1) is the playing event, which carries the video size and the duration.
    assertEquals(1280, events.get(1).get("width"));
    assertEquals(720, events.get(1).get("height"));
    assertEquals(1000L, events.get(1).get("duration"));
    call("pause", 1L);
    await(".*paused");
    call("seekTo", 1L, 500L);
    // Seeking while paused adds exactly one timeChanged with the new position, and no playing
    // event.
    await(".*paused,timeChanged");
    assertEquals(500L, last().get("position"));
    assertEquals(Arrays.asList((Object) null), call("setVolume", 1L, 50L));
    assertEquals(Arrays.asList((Object) null), call("setPlaybackSpeed", 1L, 8.0));
    call("play", 1L);
    await(".*ended");
    assertEquals(1000L, last().get("position"));
    call("stop", 1L);
    await(".*stopped");
    // timeChanged repeats an unpredictable number of times while playing, so the full history uses
    // + and * groups around it.
    assertTrue(names().matches("opening,playing,(timeChanged,)+paused,timeChanged,playing,(timeChanged,)*ended,stopped"));
    assertEquals(Arrays.asList((Object) null), call("dispose", 1L));
    // After dispose the texture is released.
    assertFalse(engine.textures.isLive(texture));
  }

  @Test
  public void contentUriOpensThroughTheResolver() throws Exception {
    Robolectric.setupContentProvider(Clips.class, "clips");
    open("content://clips" + clip(40_000), 0, true);
    await(".*ended");
    assertEquals(40L, last().get("position"));
  }

  @Test
  public void unknownIdAnswersPlayerNotFound() {
    // An unknown id gives a [code, message, details] error reply for play, while dispose of the
    // same id still succeeds with [null].
    assertEquals(Arrays.asList("player_not_found", "Player with id 9 not found", null), call("play", 9L));
    assertEquals(Arrays.asList((Object) null), call("dispose", 9L));
  }

  @Test
  public void failingOpensSendErrorEvents() throws Exception {
    // No provider serves the nobody authority, so the only event is error with code
    // media_open_failed, with no opening before it.
    open("content://nobody/clip.mp4", 1, true);
    await("error");
    assertEquals("media_open_failed", last().get("code"));
    // A file that is gone opens, then fails in libVLC once it plays.
    events.clear();
    // autoPlay is false here, so play must be called before the error appears.
    open("file:///no/such/clip.mp4", 2, false);
    call("play", 1L);
    await("opening,error");
    assertEquals("vlc_media_error", last().get("code"));
  }

  @Test
  public void detachingReleasesEveryPlayer() throws Exception {
    long texture = open("file://" + clip(5_000_000), 0, true);
    await("opening,playing,timeChanged.*");
    // Destroying the activity must release the texture and stop all events for the open player.
    controller.destroy();
    int seen = events.size();
    // The sleep and the idle give any late event a chance to arrive, so an unchanged count shows
    // that none was sent.
    Thread.sleep(100);
    ShadowLooper.idleMainLooper();
    assertFalse(engine.textures.isLive(texture));
    assertEquals(seen, events.size());
  }

  @Test
  public void codecRejectsNullFields() {
    // maxDimension is the only field left unset, so the round trip must throw
    // IllegalStateException naming it.
    PlayerMessageCodec codec = PlayerMessageCodec.INSTANCE;
    TranscodeRequest request = new TranscodeRequest();
    request.jobId = 7L;
    request.sourcePath = "/a.mp4";
    request.destinationPath = "/b.mp4";
    request.targetBytes = 1000L;
    request.framesPerSecond = 25.0;
    try {
      codec.decodeMessage(codec.encodeMessage(request));
      // AssertionError is not caught by the handler below, so reaching this line fails the test.
      throw new AssertionError("decoded a null field");
    } catch (IllegalStateException e) {
      assertEquals("Nonnull field \"maxDimension\" is null.", e.getMessage());
    }
  }
}
