/*
 * Reuses one mutable holder with three fields, entries, size and extra, for unrelated jobs, each
 * set up by its own constructor or caller. The jobs are: an ImageView with its TintInfo for style
 * loading and tinting, a growable array of key-value pairs that put and putAll fill and
 * buildInternal turns into an s0, a SparseArray walked by a cursor, a FlutterActivity with a view
 * ID for content sensitivity, a transport-stream PCR search for Y.i_2 over a packet buffer, and
 * CharMatcher-based splitting. Most methods cast the fields to the types their job needs, so
 * calling one on a holder set up for another job fails with ClassCastException.
 */
package app.bridge;

import Y0.Q_2;
import Y0.S_2;
import Y0.U_2;
import Y0.s0;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.TintInfo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// The fields hold different data depending on which constructor was used.
public class ViewAttributeHolder implements Y.i_2 {
    /**
     * Per use: the ImageView, the pair array, a SparseArray, a FlutterActivity, a K.F_2, or
     * CharMatcher.none().
     */
    public Object entries;
    /**
     * Per use: the pair count, the SparseArray cursor, the view ID, a value passed to a.a_2.B, a
     * type code for getFlagsForType, or Integer.MAX_VALUE for splitting.
     */
    public int size;
    /**
     * Per use: the TintInfo, a Q_2 recorded by buildInternal, the K.t_2 packet buffer, or the
     * splitting CharMatcher.
     */
    public Object extra;

      public ViewAttributeHolder(ImageView view) {
          this.size = 0;
          // Only the view is kept; extra stays null until a TintInfo is stored, so applyTint tints
          // nothing before that.
          this.entries = view;

      }

    public void applyTint() {
        ImageView imageView = (ImageView) this.entries;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtils.fixDrawable(drawable);
        }

        // The TintInfo is applied against the view's current drawable state, so calling this after
        // a state change reapplies the tint for the new state.
        if (drawable != null) {
            TintInfo tintInfo = (TintInfo) this.extra;
            if (tintInfo != null) {
                ResourceManagerInternal.tintDrawable(drawable, tintInfo, imageView.getDrawableState());
            }
        }
    }

    public s0 buildInternal(boolean throwOnFailure) {
        s0 result;
        // A Q_2 left in extra by an earlier call throws at once, before any table is built.
        if (throwOnFailure) {
            Q_2 duplicateKey = (Q_2) this.extra;
            if (duplicateKey != null) {
                throw duplicateKey.a();
            }
        }
        int count = this.size;
        Object[] entryArray = (Object[]) this.entries;
        // size counts pairs, not slots: pair i sits at indices 2i and 2i+1.
        if (count == 0) {
            result = s0.h;
        } else if (count == 1) {
            // A single pair needs no table, so s0 gets null in its place; both slots are
            // null-checked first.
            Objects.requireNonNull(entryArray[0]);
            Objects.requireNonNull(entryArray[1]);
            result = new s0(null, entryArray, 1);
        } else {
            // count may not exceed half the array length, the number of pairs the array can hold.
            Preconditions.checkPositionIndex(count, entryArray.length >> 1);
            Object table = s0.i(entryArray, count, U_2.h(count), 0);
            // An Object[] result carries the table at 0, a reduced pair count at 1 and a Q_2 at 2;
            // the array passed on is then cut to that count, for example 3 pairs to 6 slots, while
            // entries itself keeps its full length.
            if (table instanceof Object[]) {
                Object[] tableResult = (Object[]) table;
                this.extra = (Q_2) tableResult[2];
                table = tableResult[0];
                count = ((Integer) tableResult[1]).intValue();
                entryArray = Arrays.copyOf(entryArray, count * 2);
            }
            result = new s0(table, entryArray, count);
        }
        // The check repeats so a Q_2 just stored from s0.i also throws when throwOnFailure is set.
        if (throwOnFailure) {
            Q_2 duplicateKey2 = (Q_2) this.extra;
            if (duplicateKey2 != null) {
                throw duplicateKey2.a();
            }
        }
        return result;
    }

    public S_2 build() {
        // Never throws for a recorded Q_2; it stays in extra for a later buildInternal(true).
        return buildInternal(false);
    }

    // Moves the cursor kept in size to the last key not above the given one.
    public Object valueAt(int key) {
        // A cursor of -1 is treated as unset and restarts at index 0.
        if (this.size == -1) {
            this.size = 0;
        }
        SparseArray sparseArray;
        while (true) {
            int index = this.size;
            sparseArray = (SparseArray) this.entries;
            // Steps back while the key lies below the cursor's key; index 0 is the floor, so a key
            // below every entry returns the first value.
            if (index <= 0 || key >= sparseArray.keyAt(index)) {
                break;
            }
            this.size--;
        }
        // Then steps forward while the next key is still at most key: with keys 0, 10, 20 and key
        // 15 the cursor ends at index 1 and returns the value for 10, and a later call with 5
        // walks back to index 0.
        while (this.size < sparseArray.size() - 1 && key >= sparseArray.keyAt(this.size + 1)) {
            this.size++;
        }
        return sparseArray.valueAt(this.size);
    }

    public int getContentSensitivity() {
        // Below API 35 no view lookup happens, so a missing view ID does not throw there.
        if (Build.VERSION.SDK_INT >= 35) {
            View view = ((FlutterActivity) this.entries).findViewById(this.size);
            if (view == null) {
                throw new IllegalArgumentException("FlutterView with ID " + this.size + "not found");
            }
            return view.getContentSensitivity();
        }
        return 2;
    }

    @Override
    public Y.h_2 f(Y.k_2 input, long targetTimestamp) {
        long startPosition = input.h;
        // At most 112800 bytes are read from the start position, fewer when input.g minus that
        // position is smaller.
        int bytesToSearch = (int) Math.min(112800L, input.g - startPosition);
        K.t_2 packetBuffer = (K.t_2) this.extra;
        packetBuffer.J(bytesToSearch);
        input.n(packetBuffer.a, 0, bytesToSearch, false);
        int limit = packetBuffer.c;
        long lastPacketEnd = -1;
        long lastPcrPacketStart = -1;
        // This value marks that no PCR has been seen yet, and as a returned time it means no time.
        long lastPcrTime = -9223372036854775807L;
        // Packets are 188 bytes long and start with the sync byte 71.
        while (packetBuffer.a() >= 188) {
            byte[] data = packetBuffer.a;
            int syncPosition = packetBuffer.b;
            // Bytes before the next sync byte are skipped; a packet cut off at limit ends the
            // scan.
            while (syncPosition < limit && data[syncPosition] != 71) {
                syncPosition++;
            }
            int packetEnd = syncPosition + 188;
            if (packetEnd > limit) {
                break;
            }
            long pcr = a.a_2.B(packetBuffer, syncPosition, this.size);
            if (pcr != -9223372036854775807L) {
                long pcrTime = ((K.F_2) this.entries).b(pcr);
                // Passing the target at the first PCR returns -1 with that time; passing it later
                // returns the start of the last PCR packet below it.
                if (pcrTime > targetTimestamp) {
                    if (lastPcrTime == -9223372036854775807L) {
                        return new Y.h_2(-1, pcrTime, startPosition);
                    }
                    return new Y.h_2(0, -9223372036854775807L, startPosition + lastPcrPacketStart);
                }
                // A PCR within 100000 below the target returns this packet's position: with target
                // 1000000, a PCR time of 950000 stops here, while 850000 is remembered and
                // scanning goes on.
                if (100000 + pcrTime > targetTimestamp) {
                    return new Y.h_2(0, -9223372036854775807L, startPosition + syncPosition);
                }
                lastPcrPacketStart = syncPosition;
                lastPcrTime = pcrTime;
            }
            packetBuffer.M(packetEnd);
            lastPacketEnd = packetEnd;
        }
        // When the buffer runs out with every PCR still too early, -2 is returned with the last
        // PCR time and the end of the last whole packet; with no PCR at all Y.h_2.d is returned.
        return lastPcrTime != -9223372036854775807L ? new Y.h_2(-2, lastPcrTime, startPosition + lastPacketEnd) : Y.h_2.d;
    }

    public int getFlagsForType() {
        int type = this.size;
        if (type != 2) {
            // Type 2 gives 2048, type 3 gives 512, and every other value 0.
            return type != 3 ? 0 : 512;
        }
        return 2048;
    }

    @Override
    public void h() {
        byte[] empty = K.G_2.b;
        K.t_2 packetBuffer = (K.t_2) this.extra;
        // getClass() throws NullPointerException when no packet buffer has been stored in extra.
        packetBuffer.getClass();
        packetBuffer.K(empty, empty.length);
    }

    public ViewAttributeHolder(CharMatcher strategy) {
        this.extra = strategy;
        this.entries = CharMatcher.none();
        // The matcher in entries and the limit in size are fixed here and never changed by this
        // class.
        this.size = Integer.MAX_VALUE;
    }

    public void loadStyle(int defStyleAttr) {
        Drawable drawable;
        ImageView imageView = (ImageView) this.entries;
        Context context = imageView.getContext();
        int[] attrs = R.styleable.AppCompatImageView;
        TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, null, attrs, defStyleAttr, 0);
        TypedArray typedArray = styledAttributes.getWrappedTypeArray();
        ViewCompat.saveAttributeDataForStyleable(imageView, imageView.getContext(), attrs, null, typedArray, defStyleAttr, 0);
        try {
            drawable = imageView.getDrawable();
            // A drawable already on the view wins; only when none is set is the resource at index
            // 1 loaded, and a failed load leaves the view unchanged.
            if (drawable == null) {
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1) {
                    Drawable loaded = AppCompatResources.getDrawable(imageView.getContext(), resourceId);
                    if (loaded != null) {
                        imageView.setImageDrawable(loaded);
                        drawable = loaded;
                    } else {
                        drawable = null;
                    }
                }
            }
            if (drawable != null) {
                DrawableUtils.fixDrawable(drawable);
            }
            // Tint list and tint mode are applied only when the style defines them, so values
            // already on the view are otherwise kept.
            if (typedArray.hasValue(2)) {
                ImageViewCompat.setImageTintList(imageView, styledAttributes.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                ImageViewCompat.setImageTintMode(imageView, DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // recycle() runs even when loading or applying the style throws.
            styledAttributes.recycle();
        }
    }

    public ViewAttributeHolder put(Object key, Object value) {
        // Room is checked for one more pair before the nulls are, so a rejected pair can still
        // grow the array. With 3 pairs in 6 slots, capacity 8 exceeds 6 and the array grows to the
        // length Y0.K_2.e gives for 6 and 8.
        int capacity = (this.size + 1) * 2;
        Object[] entryArray = (Object[]) this.entries;
        if (capacity > entryArray.length) {
            this.entries = Arrays.copyOf(entryArray, Y0.K_2.e(entryArray.length, capacity));
        }
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
        Object[] updated = (Object[]) this.entries;
        int count = this.size;
        int offset = count * 2;
        updated[offset] = key;
        updated[offset + 1] = value;
        this.size = count + 1;
        return this;
    }

    public ViewAttributeHolder putAll(Set set) {
        if (set != null) {
            // Grows once for the whole set before the loop, so each put then finds room; duplicate
            // keys are appended like any other pair.
            int size = this.size + set.size();
            int capacity = size * 2;
            Object[] entryArray = (Object[]) this.entries;
            if (capacity > entryArray.length) {
                this.entries = Arrays.copyOf(entryArray, Y0.K_2.e(entryArray.length, size * 2));
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) set) {
            put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < 35) {
            throw new IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }
        View view = ((FlutterActivity) this.entries).findViewById(this.size);
        if (view == null) {
            throw new IllegalArgumentException("FlutterView with ID " + this.size + "not found");
        }
        // An unchanged value returns early without invalidate(); otherwise the view is redrawn
        // with the new setting.
        if (view.getContentSensitivity() == sensitivity) {
            return;
        }
        view.setContentSensitivity(sensitivity);
        view.invalidate();
    }

    public ViewAttributeHolder(int expectedSize) {
        // Two slots per expected pair; put grows the array when more pairs arrive.
        this.entries = new Object[expectedSize * 2];
        this.size = 0;
    }

    /**
     * Leaves every field null or 0; callers must set the fields a method needs before calling it.
     */
    public ViewAttributeHolder() {
    }

    public List splitToList(CharSequence charSequence) {
        // getClass() on the input and the strategy throws NullPointerException before splitting
        // when either is null.
        charSequence.getClass();
        CharMatcher strategy = (CharMatcher) this.extra;
        strategy.getClass();
        X0.l_2 iterator = new X0.l_2(strategy, this, charSequence);
        ArrayList parts = new ArrayList();
        while (iterator.hasNext()) {
            parts.add((String) iterator.next());
        }
        // The pieces come back in iterator order in a list that rejects changes.
        return Collections.unmodifiableList(parts);
    }
}
