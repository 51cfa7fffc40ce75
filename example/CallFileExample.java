package example;

import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.recvio.reclink.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import rec.link.vlc.PlayerConfig;
import rec.link.vlc.PlayerMessageCodec;
import rec.link.vlc.TranscodeRequest;

/**
 * Plays the Dart side: starts MainActivity under Robolectric, sends each call of the file named by
 * -Dcalls=... through the engine's messenger and prints each reply and each event.
 *
 * <p>One call a line, fields split by " | ": channel | method | JSON arguments. An empty method
 * sends the arguments as a message (the Pigeon channels); "listen" and "cancel" open and close an
 * event channel; channel "tcp" connects to the local port of the last reply that carried one,
 * sends the text given and prints what comes back. A JSON string "@path" stands for that file's
 * bytes; a JSON object sent on a Pigeon channel becomes a PlayerConfig or, with a "jobId", a
 * TranscodeRequest. Lines starting with # are comments.
 *
 * <p>Other channels play the host ({@link Host}): "wait" idles for the milliseconds given;
 * "grant" grants the permissions listed, as the user would in the system dialog, and closes an
 * open permission dialog; "wifi" puts the phone on a connected Wi-Fi of the name given, reported to
 * the app's network callbacks (each asks for Wi-Fi), and "cellular" brings up validated mobile
 * data; "back" leaves each screen the app started for a result without a choice and prints what it
 * showed; "ble-device"
 * {id, name, rssi} advertises to the running scan; "ble-link" {service, write, notify} connects the
 * GATT the app opened (to one of the devices that advertised) and offers that service;
 * "ble-notify" {uuid, value} notifies on it. A reply that waits on the host prints when it comes.
 * The device and the public hosts the app's tunnels reach are one {@link FakeHost} on 127.0.0.1
 * that echoes; what the app writes to an AudioTrack prints as "speaker".
 */
@RunWith(RobolectricTestRunner.class)
public class CallFileExample {

  @Test
  public void run() throws Exception {
    File file = new File(System.getProperty("calls", "example/calls.txt"));
    // Bytes that aren't an image fail to decode, as on a device.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    DartSide dart = new DartSide(controller.get().getFlutterEngine().messenger);
    fakeHost = new FakeHost();
    // What the app plays to the speaker.
    ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> System.out.println("  speaker: "
        + data.length + " bytes at " + format.getSampleRate() + " Hz, " + format.getChannelCount() + " channel(s)");
    ShadowAudioTrack.addAudioDataListener(speaker);
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (line.trim().isEmpty() || line.trim().startsWith("#")) {
        continue;
      }
      String[] fields = line.split("\\s*\\|\\s*", 3);
      String channel = fields[0].trim();
      String method = fields.length > 1 ? fields[1].trim() : "";
      String json = fields.length > 2 ? fields[2].trim() : "null";
      Object arguments = toValue(new JSONTokener(json.isEmpty() ? "null" : json).nextValue(),
          method.isEmpty() && channel.startsWith("dev.flutter.pigeon."));
      System.out.println("> " + line.trim());
      try {
        call(controller.get(), dart, channel, method, arguments);
      } catch (AssertionError | RuntimeException e) {
        System.out.println("  failed: " + e);
      }
    }
    controller.pause().stop().destroy();
    ShadowAudioTrack.removeAudioDataListener(speaker);
    fakeHost.close();
    System.out.println("done");
  }

  /** The port of the last reply that carried one, for the tcp line. */
  volatile int lastPort;
  /** The addresses of the peripherals that advertised, among which the app opens a GATT. */
  final List<String> peripherals = new ArrayList<>();
  FakeHost fakeHost;

  void call(MainActivity activity, DartSide dart, String channel, String method, Object arguments) {
      if (channel.equals("wait")) {
        // Lets background threads run and moves the main looper's clock on by the same time.
        for (long waited = 0; waited < ((Number) arguments).longValue(); waited += 10) {
          ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
      } else if (channel.equals("grant")) {
        // The user grants the permissions listed, as the system dialog would, and the open dialog closes.
        for (Object permission : (List<?>) arguments) {
          Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions((String) permission);
        }
        if (Host.answerPermissionDialog(activity)) {
          System.out.println("  left the permission dialog");
        }
      } else if (channel.equals("wifi")) {
        Host.report(Host.wifi((String) arguments));
      } else if (channel.equals("cellular")) {
        Host.cellular();
      } else if (channel.equals("back")) {
        for (String screen : Host.back(activity)) {
          System.out.println("  left " + screen);
        }
      } else if (channel.equals("tcp")) {
        tcp(lastPort, (String) arguments);
      } else if (channel.equals("ble-device")) {
        Map<?, ?> device = (Map<?, ?>) arguments;
        String id = (String) device.get("id");
        peripherals.add(id);
        Host.advertise(id, (String) device.get("name"), ((Number) device.get("rssi")).intValue());
      } else if (channel.equals("ble-link")) {
        Map<?, ?> link = (Map<?, ?>) arguments;
        List<UUID> notify = new ArrayList<>();
        for (Object uuid : (List<?>) link.get("notify")) {
          notify.add(UUID.fromString((String) uuid));
        }
        Host.link(openedGatt(), Host.gattService(UUID.fromString((String) link.get("service")),
            UUID.fromString((String) link.get("write")), notify), true);
      } else if (channel.equals("ble-notify")) {
        Map<?, ?> notification = (Map<?, ?>) arguments;
        Host.notify(openedGatt(), UUID.fromString((String) notification.get("uuid")), (byte[]) notification.get("value"));
      } else if (method.equals("listen")) {
        dart.listen(channel, event -> System.out.println("  event " + channel + ": " + show(event)));
      } else if (method.equals("cancel")) {
        dart.cancel(channel);
      } else {
        AtomicBoolean answered = new AtomicBoolean();
        AtomicBoolean late = new AtomicBoolean();
        Consumer<String> print = text -> {
          System.out.println("  reply" + (late.get() ? " to " + channel + " " + method : "") + ": " + text);
          answered.set(true);
        };
        if (method.isEmpty()) {
          dart.sendLater(channel, PlayerMessageCodec.INSTANCE, arguments, reply -> print.accept(show(reply)));
        } else {
          dart.invokeLater(channel, method, arguments, reply -> {
            Object port = reply.result instanceof Map ? ((Map<?, ?>) reply.result).get("port") : null;
            if (port instanceof Integer && (Integer) port > 0) {
              lastPort = (Integer) port;
            }
            print.accept(reply.notImplemented ? "not implemented"
              : reply.success ? show(reply.result)
              : "error " + reply.errorCode + ": " + reply.errorMessage + (reply.errorDetails != null ? " " + show(reply.errorDetails) : ""));
          });
        }
        try {
          dart.idleUntil(answered::get, 3000);
        } catch (AssertionError e) {
          late.set(true);
          System.out.println("  no reply yet: it waits on the system");
        }
      }
  }

  /** The Dart side connects to a tunnel's local port, sends text and prints what comes back. */
  void tcp(int port, String text) {
    int before = fakeHost.asked.size();
    try (Socket socket = DartSide.connect(port)) {
      System.out.println("  tcp 127.0.0.1:" + port + " answered \"" + DartSide.roundTrip(socket, text) + "\"");
    } catch (IOException e) {
      System.out.println("  tcp 127.0.0.1:" + port + " failed: " + e);
    }
    System.out.println("  the fake host was asked for " + fakeHost.asked.subList(before, fakeHost.asked.size()));
  }

  /** The GATT the app opened, and has not closed, to a peripheral that advertised. */
  BluetoothGatt openedGatt() {
    for (String address : peripherals) {
      BluetoothGatt gatt = Host.openedGatt(address);
      if (gatt != null && !Shadows.shadowOf(gatt).isClosed()) {
        return gatt;
      }
    }
    throw new IllegalStateException("the app has no open GATT to " + peripherals);
  }

  /** JSON to the values the codec carries; Pigeon calls take 64-bit ints and typed objects. */
  static Object toValue(Object json, boolean pigeon) throws Exception {
    if (json == JSONObject.NULL) {
      return null;
    }
    if (json instanceof String && ((String) json).startsWith("@")) {
      return Files.readAllBytes(new File(((String) json).substring(1)).toPath());
    }
    if (json instanceof Integer || json instanceof Long) {
      long value = ((Number) json).longValue();
      return pigeon || value != (int) value ? (Object) value : (Object) (int) value;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toValue(array.get(i), pigeon));
      }
      return list;
    }
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toValue(object.get(key), pigeon));
      }
      return pigeon ? toPigeon(map) : map;
    }
    return json;
  }

  static Object toPigeon(Map<String, Object> map) {
    if (map.containsKey("jobId")) {
      TranscodeRequest request = new TranscodeRequest();
      request.jobId = (Long) map.get("jobId");
      request.sourcePath = (String) map.get("sourcePath");
      request.destinationPath = (String) map.get("destinationPath");
      request.targetBytes = (Long) map.get("targetBytes");
      request.maxDimension = (Long) map.get("maxDimension");
      request.framesPerSecond = ((Number) map.get("framesPerSecond")).doubleValue();
      return request;
    }
    PlayerConfig config = new PlayerConfig();
    config.playerId = (Long) map.get("playerId");
    config.uri = (String) map.get("uri");
    config.autoPlay = (Boolean) map.get("autoPlay");
    config.hardwareAcceleration = (Long) map.get("hardwareAcceleration");
    config.initialVolume = (Long) map.get("initialVolume");
    config.audioGainDb = (Long) map.get("audioGainDb");
    config.options = map.containsKey("options") ? (List) map.get("options") : new ArrayList<>();
    return config;
  }

  static String show(Object value) {
    if (value instanceof byte[]) {
      // An image prints its pixel size beside its length.
      byte[] bytes = (byte[]) value;
      Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      return "byte[" + bytes.length + "]" + (image == null ? "" : " " + image.getWidth() + "x" + image.getHeight() + " image");
    }
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) {
        items.add(show(item));
      }
      return items.toString();
    }
    if (value instanceof Map) {
      Map<Object, String> shown = new java.util.TreeMap<>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        shown.put(entry.getKey(), show(entry.getValue()));
      }
      return shown.toString();
    }
    return String.valueOf(value);
  }
}
