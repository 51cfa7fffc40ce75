/*
 * Each constructor fixes kind and gives the five untyped Object fields a role, and every method
 * casts those fields to the types its own kind stores. Calling a method on an instance of another
 * kind fails with a ClassCastException. Kind 4 is a Flutter method-channel handler that keeps
 * VideoPlayer instances by id. Kind 5 copies files into a cache folder, turns them into content
 * URIs and launches the Android share chooser. Kind 7 keeps a sorted timestamp array that a, i and
 * o read, and f builds image and text cue entries for a time. applyFormat serves kind 0,
 * flushPending kind 3 and toString kind 6.
 */
package app.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.google.common.base.Preconditions;

import dev.fluttercommunity.plus.share.IntentFlagsSupplier;
import dev.fluttercommunity.plus.share.ProviderAuthoritySupplier;
import dev.fluttercommunity.plus.share.SharePlusPendingIntent;
import dev.fluttercommunity.plus.share.ShareSuccessManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.FrameDecodeTask;
import app.device.VideoPlayer;

/**
 * Holds several unrelated components in one class; {@link #kind} tells which one an instance is.
 */
public final class PluginHandler implements MethodChannel.MethodCallHandler, t0.b_2 {
    /**
     * Set once by the constructor that was called; only toString branches on it, and the other
     * methods rely on the caller matching it.
     */
    public final int kind;
    /**
     * The roles of the five fields below depend on kind. For example, counter is the player map
     * for kind 4, a lazy flags value for kind 5, the pending AtomicInteger for kind 0 and the
     * image-id-to-Base64 map for kind 7.
     */
    public Object host;
    public Object holder;
    public Object manager;
    public Object store;
    public Object counter;

    /**
     * Kind 4. The player map is assigned before setMethodCallHandler, so the first call that
     * reaches onMethodCall already finds it; host, holder and manager are passed to each
     * VideoPlayer that "create" builds.
     */
    public PluginHandler(Context host, BinaryMessenger messenger,
            TextureRegistry textures) {
        this.kind = 4;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messenger, "messenger");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(textures, "textures");
        this.host = host;
        this.holder = messenger;
        this.manager = textures;
        MethodChannel channel = new MethodChannel(messenger, "reclink/jieli_player");
        this.store = channel;
        this.counter = new ConcurrentHashMap();
        channel.setMethodCallHandler(this);
    }

    /**
     * Kind 5. holder starts null, so share uses host as its context and launches the chooser as a
     * new task. store and counter are lazies that are first evaluated inside share, giving the
     * FileProvider authority and the extra PendingIntent flags.
     */
    public PluginHandler(Context host, ShareSuccessManager manager) {
        this.kind = 5;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(manager, "manager");
        this.host = host;
        this.holder = null;
        this.manager = manager;
        this.store = kotlin.LazyKt.lazy(new ProviderAuthoritySupplier(this));
        this.counter = kotlin.LazyKt.lazy(new IntentFlagsSupplier());
    }

    /**
     * Returns the text before the first "/", or "*" when input is null or
     * that position is negative.
     */
    public static String firstSegment(String input) {
        // indexOf is computed twice with the same arguments. Examples: "image/png" gives "image",
        // "text" gives "*", and "/x" gives "" because the slash is at index 0.
        if (input != null && kotlin.text.StringsKt.indexOf(input, "/", 0, false) >= 0) {
            String prefix = input.substring(0, kotlin.text.StringsKt.indexOf(input, "/", 0, false));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(prefix, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            return prefix;
        } else {
            return "*";
        }
    }

    /**
     * Kind 7. Passes the sorted timestamp array and timeUs to K.G_2.a, and turns any index equal
     * to or beyond the array length into -1.
     */
    @Override
    public int a(long timeUs) {
        long[] timestamps = (long[]) this.holder;
        int index = K.G_2.a(timestamps, timeUs, false);
        return index < timestamps.length ? index : -1;
    }

    /**
     * Prefers holder when it is set and falls back to host. The result is <cacheDir>/share_plus,
     * and it is not created here; share creates it when it copies files.
     */
    public File getShareDirectory() {
        Context context = (FlutterActivity) this.holder;
        if (context == null) {
            context = (Context) this.host;
        }

        return new File(context.getCacheDir(), "share_plus");
    }

    /**
     * Kind 3. When the v flag on counter is set, the work runs inline: host is null-checked by
     * getClass, then stream.b() and O.h_2.a() are called in that order. Otherwise an O.u_2 built
     * from the same object with argument 2 is handed to the executor's d with true.
     */
    public void flushPending() {
        if (((O.y_2) this.counter).v) {
            c1.p_2 recorder = (c1.p_2) this.host;
            H.i0_2 stream = (H.i0_2) this.holder;
            recorder.getClass();
            stream.b();
            O.h_2.a();
        } else {
            O.p0_2 executor = (O.p0_2) this.manager;
            O.y_2 job = (O.y_2) this.counter;
            executor.d(new O.u_2(job, 2), true);
        }

    }

    /**
     * Kind 0. Each call uses one pending count and must find it positive before the decrement, as
     * passed to Preconditions.checkState. The new format is built on top of store, the latest format, but only
     * fields that differ from manager, the initial format, are overwritten.
     */
    public synchronized void applyFormat(G0.u0_2 newFormat) {
        boolean isAudio = false;
        // getAndDecrement returns the value before the decrement, so the check below fails when
        // the count was 0 or less. The decrement has already happened by the time checkState
        // throws.
        int pending = ((AtomicInteger) this.counter).getAndDecrement();
        boolean hasPending;
        if (pending > 0) {
            hasPending = true;
        } else {
            hasPending = false;
        }

        Preconditions.checkState(hasPending);
        // Starts from store, so the changes of earlier calls are kept and only fields that differ
        // from the baseline in manager replace them.
        G0.t0_2 builder = ((G0.u0_2) this.store).a();
        if (!Objects.equals(newFormat.b, ((G0.u0_2) this.manager).b)) {
            // The converted value must be null or pass H.L_2.e; any other value throws
            // IllegalArgumentException, and no field is changed because builder.a() has not run
            // yet.
            String mimeType = H.L_2.h(newFormat.b);
            if (mimeType == null || H.L_2.e(mimeType)) {
                isAudio = true;
            }

            Preconditions.checkArgument(isAudio, "Not an audio MIME type: %s", mimeType);
            builder.c = mimeType;
        }

        if (!Objects.equals(newFormat.c, ((G0.u0_2) this.manager).c)) {
            builder.d(newFormat.c);
        }

        int value = newFormat.a;
        if (value != ((G0.u0_2) this.manager).a) {
            builder.a = value;
        }

        value = newFormat.d;
        if (value != ((G0.u0_2) this.manager).d) {
            builder.b = value;
        }

        // store is replaced before the dispatch check, so the next call builds on this result even
        // when nothing is dispatched.
        G0.u0_2 updated = builder.a();
        this.store = updated;
        // Dispatches only once no pending count remains and the result differs from the baseline.
        // Example: with a count of 2, the first call leaves 1 and only stores; the second leaves 0
        // and posts G0.a0_2 to holder if the format changed.
        if (((AtomicInteger) this.counter).get() == 0 && !((G0.u0_2) this.manager).equals((G0.u0_2) this.store)) {
            K.E_2 dispatcher = (K.E_2) this.holder;
            dispatcher.c(new G0.a0_2(0, this, updated));
        }

    }

    /**
     * Kind 7. root fills the image pairs and, in key order, the text builders for time t, and
     * writes region data into store. Image entries are emitted first, then the text entries in
     * TreeMap key order.
     */
    @Override
    public ArrayList f(long t) {
        y0.c_2 root = (y0.c_2) this.host;
        ArrayList images = new ArrayList();
        root.g(t, root.h, images);
        TreeMap texts = new TreeMap();
        root.i(t, false, root.h, texts);
        HashMap regions = (HashMap) this.store;
        root.h(t, (Map) this.manager, regions, root.h, texts);
        ArrayList entries = new ArrayList();

        for (Object item : images) {
            Pair image = (Pair) item;
            // Images whose second element has no entry in counter are skipped; the rest are
            // decoded from Base64 with flag 0 (DEFAULT) into a Bitmap.
            String encoded = (String) ((HashMap) this.counter).get(image.second);
            if (encoded == null) {
                continue;
            }

            byte[] bytes = Base64.decode(encoded, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            y0.f_2 region = (y0.f_2) regions.get(image.first);
            // getClass throws a NullPointerException when an image or text key has no region in
            // store.
            region.getClass();
            entries.add(new J.b_2(null, null, null, bitmap, region.c, 0, region.e, region.b, 0, Integer.MIN_VALUE,
                    -3.4028235E38F, region.f, region.g, -16777216, region.j, 0.0F, 0));
        }

        for (Object item : texts.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            y0.f_2 region = (y0.f_2) regions.get(entry.getKey());
            region.getClass();
            J.a_2 cueBuilder = (J.a_2) entry.getValue();
            CharSequence content = cueBuilder.a;
            content.getClass();
            SpannableStringBuilder text = (SpannableStringBuilder) content;
            // Removes the characters covered by each y0.a_2 span, together with the span.
            for (y0.a_2 span : text.getSpans(0, text.length(), y0.a_2.class)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "");
            }

            // Collapse runs of spaces into a single space.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    // Example: for "a   b" at i=1, start=2, end=4 and extra=2, so delete(1, 3)
                    // leaves "a b"; the space at i itself is kept.
                    int start = i + 1;
                    int end = start;
                    while (end < text.length() && text.charAt(end) == ' ') {
                        end++;
                    }
                    int extra = end - start;
                    if (extra > 0) {
                        text.delete(i, extra + i);
                    }
                }
            }

            // After the collapse step at most one leading space can remain, so one deletion is
            // enough.
            if (text.length() > 0 && text.charAt(0) == ' ') {
                text.delete(0, 1);
            }

            // The bound of length-1 keeps next in range. Example: "x\n y" becomes "x\ny".
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '\n') {
                    int next = i + 1;
                    if (text.charAt(next) == ' ') {
                        text.delete(next, i + 2);
                    }
                }
            }

            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                text.delete(text.length() - 1, text.length());
            }

            // Removes the single space in front of a newline, so "x \ny" becomes "x\ny".
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == ' ') {
                    int next = i + 1;
                    if (text.charAt(next) == '\n') {
                        text.delete(i, next);
                    }
                }
            }

            // Only one trailing newline is removed; "ab\n\n" ends as "ab\n".
            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                text.delete(text.length() - 1, text.length());
            }

            // Copies the region's position, size and related fields onto the builder before it is
            // built.
            cueBuilder.e = region.c;
            cueBuilder.f = region.d;
            cueBuilder.g = region.e;
            cueBuilder.h = region.b;
            cueBuilder.l = region.f;
            cueBuilder.k = region.i;
            cueBuilder.j = region.h;
            cueBuilder.o = region.j;
            entries.add(cueBuilder.a());
        }

        return entries;
    }

    /**
     * A missing id throws IllegalArgumentException, while an unknown id throws
     * IllegalStateException; onMethodCall reports both as "jieli_player_error".
     */
    public VideoPlayer requirePlayer(Long playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId is required");
        } else {
            VideoPlayer player = (VideoPlayer) ((ConcurrentHashMap) this.counter).get(playerId);
            if (player == null) {
                throw new IllegalStateException("Jieli player " + playerId + " does not exist");
            } else {
                return player;
            }
        }
    }

    public void share(Map arguments) throws IOException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(arguments, "arguments");
        // Clears the previous share: when the folder holds entries, each direct entry and then the
        // folder itself are deleted. The boolean results are ignored, so a non-empty subfolder
        // stays in place without error.
        File shareDirectory = getShareDirectory();
        File[] oldFiles = shareDirectory.listFiles();
        if (shareDirectory.exists() && oldFiles != null && oldFiles.length != 0) {
            for (File oldFile : oldFiles) {
                oldFile.delete();
            }
            shareDirectory.delete();
        }

        // Absent keys give null. A null paths list means a plain text share, while a list whose
        // elements are all non-String gives an empty file list and the "No files found" error
        // below.
        String text = (String) arguments.get("text");
        String uri = (String) arguments.get("uri");
        String subject = (String) arguments.get("subject");
        String title = (String) arguments.get("title");
        List rawPaths = (List) arguments.get("paths");
        ArrayList<String> paths = null;
        if (rawPaths != null) {
            paths = new ArrayList<>();
            for (Object item : rawPaths) {
                if (item instanceof String) {
                    paths.add((String) item);
                }
            }
        }

        List rawMimeTypes = (List) arguments.get("mimeTypes");
        ArrayList<String> mimeTypes = null;
        if (rawMimeTypes != null) {
            mimeTypes = new ArrayList<>();
            for (Object item : rawMimeTypes) {
                if (item instanceof String) {
                    mimeTypes.add((String) item);
                }
            }
        }

        Context context = (Context) this.host;
        ArrayList<Uri> fileUris = null;
        if (paths != null) {
            fileUris = new ArrayList<>(paths.size());
            for (String path : paths) {
                File source = new File(path);
                boolean insideShareDirectory = false;
                try {
                    // The source's canonical path is compared as a string prefix of the share
                    // folder's path. If either path cannot be resolved, the IOException is
                    // swallowed and the source is treated as outside the folder.
                    String sourcePath = source.getCanonicalPath();
                    String sharePath = getShareDirectory().getCanonicalPath();
                    insideShareDirectory = sourcePath.startsWith(sharePath);
                } catch (IOException ignored) {
                }
                if (insideShareDirectory) {
                    throw new IOException("Shared file can not be located in '"
                            + getShareDirectory().getCanonicalPath() + "'");
                }

                File targetDirectory = getShareDirectory();
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdirs();
                }
                // The copy is named only after the source's file name. Two sources with the same
                // name map to one target: the second copy deletes and replaces the first, and both
                // URIs then point at it.
                File target = new File(targetDirectory, source.getName());
                if (!source.exists()) {
                    throw new kotlin.io.NoSuchFileException(source, null, "The source file doesn't exist.");
                }
                if (target.exists() && !target.delete()) {
                    throw new kotlin.io.FileAlreadyExistsException(source, target, "Tried to overwrite the destination, but failed to delete it.");
                }

                // Files are streamed in 8192-byte chunks. A directory source is not copied; only
                // an empty target directory is created, and it throws when mkdirs fails.
                if (!source.isDirectory()) {
                    File parent = target.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    FileInputStream input = new FileInputStream(source);
                    try {
                        FileOutputStream output = new FileOutputStream(target);
                        try {
                            kotlin.io.ByteStreamsKt.copyTo(input, output, 8192);
                        } catch (Throwable copyError) {
                            kotlin.io.CloseableKt.closeFinally(output, copyError);
                            throw copyError;
                        }
                        output.close();
                    } catch (Throwable streamError) {
                        kotlin.io.CloseableKt.closeFinally(input, streamError);
                        throw streamError;
                    }
                    input.close();
                } else if (!target.mkdirs()) {
                    throw new kotlin.io.FileSystemException(source, target, "Failed to create target directory.");
                }

                // Build the content URI for the copied file from the configured provider roots.
                Context providerContext = (FlutterActivity) this.holder;
                if (providerContext == null) {
                    providerContext = context;
                }
                // The authority comes from the lazy store value and selects the provider's
                // configured roots, which the search below walks.
                FileProvider.SimplePathStrategy strategy = FileProvider.getPathStrategy(providerContext, (String) ((kotlin.Lazy) this.store).getValue());
                String targetPath;
                try {
                    targetPath = target.getCanonicalPath();
                } catch (IOException resolveError) {
                    throw new IllegalArgumentException("Failed to resolve canonical path for " + target);
                }

                // Picks the configured root with the longest path that belongsToRoot accepts for the
                // target, so nested roots resolve to the most specific one. With roots
                // "/data/cache" and "/data/cache/share_plus", a target in share_plus takes the
                // second. No match throws before any URI is added.
                Map.Entry root = null;
                for (Object item : strategy.mRoots.entrySet()) {
                    Map.Entry candidate = (Map.Entry) item;
                    String rootPath = ((File) candidate.getValue()).getPath();
                    if (FileProvider.SimplePathStrategy.belongsToRoot(targetPath, rootPath)
                            && (root == null || rootPath.length() > ((File) root.getValue()).getPath().length())) {
                        root = candidate;
                    }
                }
                if (root == null) {
                    throw new IllegalArgumentException("Failed to find configured root that contains " + targetPath);
                }

                String rootPath = ((File) root.getValue()).getPath();
                // Example: with root "/data/cache" and target "/data/cache/share_plus/a.png", the
                // relative path is "share_plus/a.png". The path becomes <encoded root
                // key>/share_plus/a.png, with "/" kept unencoded in the relative part.
                String relativePath = rootPath.endsWith("/") ? targetPath.substring(rootPath.length())
                        : targetPath.substring(rootPath.length() + 1);
                String encodedPath = Uri.encode((String) root.getKey()) + "/" + Uri.encode(relativePath, "/");
                fileUris.add(new Uri.Builder().scheme("content").authority(strategy.mAuthority).encodedPath(encodedPath).build());
            }
        }

        Intent intent = new Intent();
        // Text share: EXTRA_TEXT is uri when it is given and otherwise text. Subject and title are
        // added only when not blank.
        if (fileUris == null) {
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", uri != null ? uri : text);
            if (subject != null && !kotlin.text.StringsKt.isBlank(subject)) {
                intent.putExtra("android.intent.extra.SUBJECT", subject);
            }
            if (title != null && !kotlin.text.StringsKt.isBlank(title)) {
                intent.putExtra("android.intent.extra.TITLE", title);
            }
        } else {
            // Reached when paths was given but held no String entries.
            if (fileUris.isEmpty()) {
                throw new IOException("Error sharing files: No files found");
            }

            if (fileUris.size() == 1) {
                // With one file only the first MIME type is used, and any others are ignored; the
                // number of MIME types need not match the number of files.
                String mimeType = mimeTypes != null && !mimeTypes.isEmpty() ? (String) kotlin.collections.CollectionsKt.first(mimeTypes) : "*/*";
                intent.setAction("android.intent.action.SEND");
                intent.setType(mimeType);
                intent.putExtra("android.intent.extra.STREAM", (Parcelable) kotlin.collections.CollectionsKt.first(fileUris));
            } else {
                intent.setAction("android.intent.action.SEND_MULTIPLE");
                // Use the shared MIME type, the shared top-level type with a wildcard, or "*/*".
                String mimeType;
                if (mimeTypes == null || mimeTypes.isEmpty()) {
                    mimeType = "*/*";
                } else if (mimeTypes.size() == 1) {
                    mimeType = (String) kotlin.collections.CollectionsKt.first(mimeTypes);
                } else {
                    mimeType = (String) kotlin.collections.CollectionsKt.first(mimeTypes);
                    for (int index = 1; index < mimeTypes.size(); index++) {
                        if (!kotlin.jvm.internal.Intrinsics.areEqual(mimeType, mimeTypes.get(index))) {
                            if (!firstSegment(mimeType).equals(firstSegment(mimeTypes.get(index)))) {
                                mimeType = "*/*";
                                break;
                            }
                            mimeType = firstSegment(mimeTypes.get(index)).concat("/*");
                        }
                    }
                }
                intent.setType(mimeType);
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", fileUris);
            }

            // File shares also carry text, subject and title when they are not blank.
            if (text != null && !kotlin.text.StringsKt.isBlank(text)) {
                intent.putExtra("android.intent.extra.TEXT", text);
            }
            if (subject != null && !kotlin.text.StringsKt.isBlank(subject)) {
                intent.putExtra("android.intent.extra.SUBJECT", subject);
            }
            if (title != null && !kotlin.text.StringsKt.isBlank(title)) {
                intent.putExtra("android.intent.extra.TITLE", title);
            }
            // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read the
            // content URIs.
            intent.addFlags(1);
        }

        // The PendingIntent's IntentSender is attached to the chooser, with request code 0. Its
        // flags are the lazy counter value ORed with 0x8000000, which is
        // PendingIntent.FLAG_UPDATE_CURRENT.
        Intent chooser = Intent.createChooser(intent, title,
                PendingIntent.getBroadcast(context, 0, new Intent(context, SharePlusPendingIntent.class),
                        ((Number) ((kotlin.Lazy) this.counter).getValue()).intValue() | 0x8000000).getIntentSender());
        // Queries every activity that resolves the chooser intent, with 65536 being
        // PackageManager.MATCH_DEFAULT_ONLY. Each package is granted read and write access (flags
        // 1|2 = 3) to every URI.
        if (fileUris != null) {
            Context packageContext = (FlutterActivity) this.holder;
            List<ResolveInfo> handlers = (packageContext == null ? context : packageContext).getPackageManager()
                    .queryIntentActivities(chooser, 65536);
            for (ResolveInfo info : handlers) {
                String packageName = info.activityInfo.packageName;
                for (Uri fileUri : fileUris) {
                    Context grantContext = (FlutterActivity) this.holder;
                    if (grantContext == null) {
                        grantContext = context;
                    }
                    grantContext.grantUriPermission(packageName, fileUri, 3);
                }
            }
        }

        Activity activity = (FlutterActivity) this.holder;
        // With an activity, the result arrives through ShareSuccessManager.REQUEST_CODE. Without
        // one, the chooser needs NEW_TASK to start from a plain context. Any waiting callback is
        // answered at once with the unavailable string, and compareAndSet makes sure it is
        // answered only once.
        if (activity != null) {
            activity.startActivityForResult(chooser, ShareSuccessManager.REQUEST_CODE);
        } else {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShareSuccessManager shareManager = (ShareSuccessManager) this.manager;
            if (shareManager.isCalledBack.compareAndSet(false, true)) {
                MethodChannel.Result pendingResult = shareManager.callback;
                if (pendingResult != null) {
                    pendingResult.success("dev.fluttercommunity.plus/share/unavailable");
                    shareManager.callback = null;
                }
            }
            context.startActivity(chooser);
        }
    }

    /**
     * Kind 7. Returns the timestamp at index; an index outside 0 to o()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public long i(int index) {
        return ((long[]) this.holder)[index];
    }

    /**
     * Kind 4 channel dispatch. Args that are absent or not a Map fall back to an empty map, and a
     * non-numeric playerId becomes null. An unknown or null method goes to notImplemented(). Any
     * throwable becomes error "jieli_player_error" with its message.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        try {
            Map args = call.arguments instanceof Map ? (Map) call.arguments : null;
            if (args == null) {
                args = kotlin.collections.MapsKt.emptyMap();
            }

            Object rawPlayerId = args.get("playerId");
            Long playerId;
            if (rawPlayerId instanceof Number) {
                playerId = ((Number) rawPlayerId).longValue();
            } else {
                playerId = null;
            }

            String method = (String) call.method;
            if (method == null) {
                result.notImplemented();
                return;
            }

            ConcurrentHashMap players = (ConcurrentHashMap) this.counter;
            // Each case label is the hashCode of the string that its equals check tests. A name
            // that collides on hash but differs in text reaches break and then notImplemented.
            switch (method.hashCode()) {
                case -1352294148:
                    if (method.equals("create")) {
                        if (playerId == null) {
                            throw new IllegalArgumentException("playerId is required");
                        }

                        Object rawWidth = args.get("width");
                        Number widthNumber = rawWidth instanceof Number ? (Number) rawWidth : null;
                        // Width and height default to 1280 and 720 when absent or not numeric.
                        int width = widthNumber != null ? widthNumber.intValue() : 1280;
                        Object rawHeight = args.get("height");
                        Number heightNumber = rawHeight instanceof Number ? (Number) rawHeight : null;
                        int height = heightNumber != null ? heightNumber.intValue() : 720;
                        // Re-creating an existing id releases the old player first. The reply is
                        // the id of the new player's texture entry.
                        VideoPlayer previous = (VideoPlayer) players.remove(playerId);
                        if (previous != null) {
                            previous.release();
                        }

                        VideoPlayer player = new VideoPlayer(playerId, width, height, (Context) this.host,
                                (BinaryMessenger) this.holder,
                                (TextureRegistry) this.manager);
                        players.put(playerId, player);
                        result.success(player.textureEntry.id());
                        return;
                    }
                    break;
                case -796304164:
                    if (method.equals("pushAudio")) {
                        VideoPlayer player = this.requirePlayer(playerId);
                        Object rawBytes = args.get("bytes");
                        byte[] bytes = rawBytes instanceof byte[] ? (byte[]) rawBytes : null;
                        if (bytes == null) {
                            throw new IllegalArgumentException("bytes is required");
                        }

                        Object rawRate = args.get("sampleRate");
                        Number rateNumber = rawRate instanceof Number ? (Number) rawRate : null;
                        if (rateNumber == null) {
                            throw new IllegalArgumentException("sampleRate is required");
                        }

                        int rate = rateNumber.intValue();
                        Object rawChannels = args.get("channelCount");
                        Number channelsNumber = rawChannels instanceof Number ? (Number) rawChannels : null;
                        if (channelsNumber == null) {
                            throw new IllegalArgumentException("channelCount is required");
                        }

                        int channels = channelsNumber.intValue();
                        Object rawSequence = args.get("sequence");
                        Number sequenceNumber = rawSequence instanceof Number ? (Number) rawSequence : null;
                        // A missing sequence defaults to 0; bytes, sampleRate and channelCount are
                        // required, and they are checked in that order after the player lookup.
                        long sequence = sequenceNumber != null ? sequenceNumber.longValue() : 0L;
                        player.queueAudioPcm(sequence, bytes, rate, channels);
                        result.success(null);
                        return;
                    }
                    break;
                case -777267839:
                    if (method.equals("pushVideo")) {
                        VideoPlayer player = this.requirePlayer(playerId);
                        Object rawBytes = args.get("bytes");
                        byte[] bytes = rawBytes instanceof byte[] ? (byte[]) rawBytes : null;
                        if (bytes == null) {
                            throw new IllegalArgumentException("bytes is required");
                        }

                        Object rawTime = args.get("presentationTimeUs");
                        Number timeNumber = rawTime instanceof Number ? (Number) rawTime : null;
                        long presentationTimeUs;
                        if (timeNumber != null) {
                            presentationTimeUs = timeNumber.longValue();
                        } else {
                            presentationTimeUs = 0L;
                        }

                        // Hand a copy of the frame to the player's handler.
                        if (!player.released && bytes.length != 0) {
                            byte[] frame = Arrays.copyOf(bytes, bytes.length);
                            player.handler.post(new FrameDecodeTask(player, frame, presentationTimeUs));
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 97532676:
                    if (method.equals("flush")) {
                        this.requirePlayer(playerId).flush();
                        result.success(null);
                        return;
                    }
                    break;
                case 670514716:
                    if (method.equals("setVolume")) {
                        // volume is checked before the player lookup, so a missing volume is
                        // reported even for an unknown playerId.
                        Object rawVolume = args.get("volume");
                        Number volumeNumber = rawVolume instanceof Number ? (Number) rawVolume : null;
                        if (volumeNumber == null) {
                            throw new IllegalArgumentException("volume is required");
                        }

                        int volume = volumeNumber.intValue();
                        this.requirePlayer(playerId).setVolume(volume);
                        result.success(null);
                        return;
                    }
                    break;
                case 1671767583:
                    if (method.equals("dispose")) {
                        if (playerId == null) {
                            throw new IllegalArgumentException("playerId is required");
                        }

                        // Unlike the other player methods, an unknown id is not an error here;
                        // only a missing id throws.
                        VideoPlayer removed = (VideoPlayer) players.remove(playerId);
                        if (removed != null) {
                            removed.release();
                        }

                        result.success(null);
                        return;
                    }
                    break;
                case 1775691426:
                    if (method.equals("pushJpeg")) {
                        VideoPlayer player = this.requirePlayer(playerId);
                        Object rawBytes = args.get("bytes");
                        byte[] bytes = rawBytes instanceof byte[] ? (byte[]) rawBytes : null;
                        if (bytes == null) {
                            throw new IllegalArgumentException("bytes is required");
                        }

                        // Unlike pushVideo, the bytes are passed as they are, without a copy or a
                        // released check.
                        player.setPendingFrame(bytes);
                        result.success(null);
                        return;
                    }
                    break;
                default:
                    break;
            }

            result.notImplemented();
        } catch (Throwable error) {
            // Catching Throwable also turns Errors into replies. The message may be null.
            result.error("jieli_player_error", error.getMessage(), null);
        }

    }

    /**
     * Kind 7. Returns the number of distinct timestamps collected by the constructor.
     */
    @Override
    public int o() {
        return ((long[]) this.holder).length;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // Kind 6. Each inner certificate list is printed as Base64 strings with flag 0
            // (DEFAULT), wrapped in brackets.
            case 6: {
                StringBuilder builder = new StringBuilder();
                builder.append("FontRequest {mProviderAuthority: " + (String) this.host + ", mProviderPackage: "
                        + (String) this.holder + ", mQuery: " + (String) this.manager + ", mCertificates:");

                for (int i = 0; i < ((List) this.store).size(); ++i) {
                    builder.append(" [");
                    List certificates = (List) ((List) this.store).get(i);

                    for (int j = 0; j < certificates.size(); ++j) {
                        builder.append(" \"");
                        builder.append(Base64.encodeToString((byte[]) certificates.get(j), 0));
                        builder.append("\"");
                    }

                    builder.append(" ]");
                }

                builder.append("}");
                builder.append("mCertificatesArray: " + 0);
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Kind 7. The layout map is wrapped as unmodifiable. Times gathered by parser.d into a TreeSet
     * are sorted ascending and free of duplicates, and they are copied into the long[] that a, i
     * and o read.
     */
    public PluginHandler(y0.c_2 parser, HashMap layout, HashMap lookup, HashMap popOns) {
        this.kind = 7;
        this.host = parser;
        this.store = lookup;
        this.counter = popOns;
        this.manager = Collections.unmodifiableMap(layout);
        TreeSet times = new TreeSet();
        parser.d(times, false);
        long[] timestamps = new long[times.size()];
        Iterator iterator = times.iterator();

        int index;
        for (index = 0; iterator.hasNext(); ++index) {
            timestamps[index] = (Long) iterator.next();
        }

        this.holder = timestamps;
    }

    /**
     * Kind 2. store holds a new MediaCodec.CryptoInfo, and counter holds the B0.k_2 built around
     * that same object.
     */
    public PluginHandler() {
        this.kind = 2;
        MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
        this.store = cryptoInfo;
        this.counter = new B0.k_2(cryptoInfo);
    }

    /**
     * Kind 1. holder comes from clock.a on the application looper and host from clock.a on the
     * event looper; the same context object goes into both store and counter.
     */
    public PluginHandler(Object context, Looper applicationLooper, Looper eventLooper, K.C_2 clock,
            P.m_2 listenerSet) {
        this.kind = 1;
        this.holder = clock.a(applicationLooper, null);
        this.host = clock.a(eventLooper, null);
        this.store = context;
        this.counter = context;
        this.manager = listenerSet;
    }

    /**
     * Kind 0. manager and store both start as audioFormat: manager stays the baseline that
     * applyFormat compares against, while store is replaced by each call. The pending count starts
     * at 0, so applyFormat's check fails while it stays 0.
     */
    public PluginHandler(G0.l_2 owner, K.m_2 clock, K.E_2 handler, G0.u0_2 audioFormat) {
        this.kind = 0;
        this.host = clock;
        this.holder = handler;
        this.manager = audioFormat;
        this.store = audioFormat;
        this.counter = new AtomicInteger();
    }

    /**
     * Kind 3. Field roles match the casts in flushPending: counter is the O.y_2 whose v flag picks
     * the path, and manager is the executor.
     */
    public PluginHandler(O.y_2 initialization, c1.p_2 renderer1, H.i0_2 clock, O.p0_2 reader, O.a0_2 listener) {
        this.kind = 3;
        this.counter = initialization;
        this.host = renderer1;
        this.holder = clock;
        this.manager = reader;
        this.store = listener;
    }

    /**
     * Kind 6. getClass throws a NullPointerException for a null id, mediaId or certificates list,
     * while profile may be null. counter is precomputed as id-mediaId-profile, so "a", "b", null
     * gives "a-b-null".
     */
    public PluginHandler(String id, String mediaId, String profile, List certificates) {
        this.kind = 6;
        id.getClass();
        this.host = id;
        mediaId.getClass();
        this.holder = mediaId;
        this.manager = profile;
        certificates.getClass();
        this.store = certificates;
        this.counter = this.host + "-" + this.holder + "-" + (String) this.manager;
    }
}
