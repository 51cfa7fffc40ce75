/*
 * Immutable value that pairs a candidate name string, which may be null, with an int priority.
 * Equality and hashing use both fields, so the same text with different priorities gives distinct
 * candidates.
 */
package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * 一个带优先级的设备名候选值。
 */
public final class PrioritizedName {

    public final String value;
    public final int priority;

    public PrioritizedName(String value, int priority) {
        this.value = value;
        this.priority = priority;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof PrioritizedName)) {
                return false;
            } else {
                PrioritizedName name = (PrioritizedName) other;
                // Intrinsics.areEqual treats two nulls as equal, so two null-named candidates with
                // the same priority match.
                if (!Intrinsics.areEqual(this.value, name.value)) {
                    return false;
                } else if (this.priority != name.priority) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    @Override
    public final int hashCode() {
        String text = this.value;
        // A null value contributes 0; for example, (null, 3) hashes to 3.
        return Integer.hashCode(this.priority)
                + ((text == null ? 0 : text.hashCode()) * 31)
                + 0;
    }

    @Override
    public final String toString() {
        return "BleDeviceName(value=" + this.value + ", priority=" + this.priority + ")";
    }
}
