/*
 * Lets PlayerConfig and TranscodeRequest objects travel over the message channel in both
 * directions. Decoding rebuilds an object from the nested list and rejects a null in any field
 * with an IllegalStateException naming that field. Any type or tag it does not recognise is passed
 * to StandardMessageCodec unchanged.
 */
package rec.link.vlc;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds PlayerConfig and TranscodeRequest to the base StandardMessageCodec. Each is written as a
 * type byte followed by a list of its fields, and decoding reads them back by list position.
 */
public final class PlayerMessageCodec extends StandardMessageCodec {
    /**
     * Shared instance; the class has no instance fields, so a single object can be reused for
     * every encode and decode.
     */
    public static final PlayerMessageCodec INSTANCE = new PlayerMessageCodec();

    // Type tag 129 (-127 as a signed byte) marks a PlayerConfig, 130 (-126) a TranscodeRequest.
    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        Object value;
        switch (type) {
            case -127: {
                // Reads the nested list that writeValue wrote right after the tag, using the base
                // codec's list decoding.
                value = this.readValue(buffer);
                // Positions 0 to 6 must match the order in which writeValue adds PlayerConfig fields.
                // Reordering only one side assigns values to the wrong fields, and the casts then
                // fail or go wrong silently.
                ArrayList list = (ArrayList) value;
                PlayerConfig result = new PlayerConfig();
                Object playerIdValue = list.get(0);
                // Every field is required: the first null position stops decoding with an
                // exception, and later positions are never read. A list shorter than seven
                // elements fails in list.get.
                if (playerIdValue == null) {
                    throw new IllegalStateException("Nonnull field \"playerId\" is null.");
                }

                result.playerId = (Long) playerIdValue;
                Object uriValue = list.get(1);
                if (uriValue == null) {
                    throw new IllegalStateException("Nonnull field \"uri\" is null.");
                }

                result.uri = (String) uriValue;
                Object autoPlayValue = list.get(2);
                if (autoPlayValue == null) {
                    throw new IllegalStateException("Nonnull field \"autoPlay\" is null.");
                }

                result.autoPlay = (Boolean) autoPlayValue;
                Object hardwareAccelerationValue = list.get(3);
                if (hardwareAccelerationValue == null) {
                    throw new IllegalStateException("Nonnull field \"hardwareAcceleration\" is null.");
                }

                result.hardwareAcceleration = (Long) hardwareAccelerationValue;
                Object initialVolumeValue = list.get(4);
                if (initialVolumeValue == null) {
                    throw new IllegalStateException("Nonnull field \"initialVolume\" is null.");
                }

                result.initialVolume = (Long) initialVolumeValue;
                Object audioGainDbValue = list.get(5);
                if (audioGainDbValue == null) {
                    throw new IllegalStateException("Nonnull field \"audioGainDb\" is null.");
                }

                result.audioGainDb = (Long) audioGainDbValue;
                Object optionsValue = list.get(6);
                if (optionsValue == null) {
                    throw new IllegalStateException("Nonnull field \"options\" is null.");
                }

                // Only the list itself is checked; its elements are taken as-is, with no type
                // check or conversion.
                result.options = (List) optionsValue;
                return result;
            }
            case -126: {
                value = this.readValue(buffer);
                // Positions 0 to 5 mirror the TranscodeRequest order in writeValue.
                ArrayList list = (ArrayList) value;
                TranscodeRequest result = new TranscodeRequest();
                // Same required-field rule as PlayerConfig: the first null position throws, and
                // earlier fields already set on result are discarded along with it.
                Object jobIdValue = list.get(0);
                if (jobIdValue == null) {
                    throw new IllegalStateException("Nonnull field \"jobId\" is null.");
                }

                result.jobId = (Long) jobIdValue;
                Object sourcePathValue = list.get(1);
                if (sourcePathValue == null) {
                    throw new IllegalStateException("Nonnull field \"sourcePath\" is null.");
                }

                result.sourcePath = (String) sourcePathValue;
                Object destinationPathValue = list.get(2);
                if (destinationPathValue == null) {
                    throw new IllegalStateException("Nonnull field \"destinationPath\" is null.");
                }

                result.destinationPath = (String) destinationPathValue;
                Object targetBytesValue = list.get(3);
                if (targetBytesValue == null) {
                    throw new IllegalStateException("Nonnull field \"targetBytes\" is null.");
                }

                result.targetBytes = (Long) targetBytesValue;
                Object maxDimensionValue = list.get(4);
                if (maxDimensionValue == null) {
                    throw new IllegalStateException("Nonnull field \"maxDimension\" is null.");
                }

                result.maxDimension = (Long) maxDimensionValue;
                Object framesPerSecondValue = list.get(5);
                if (framesPerSecondValue == null) {
                    throw new IllegalStateException("Nonnull field \"framesPerSecond\" is null.");
                }

                // The frame rate must decode as a Double, and any other numeric type fails this
                // cast.
                result.framesPerSecond = (Double) framesPerSecondValue;
                return result;
            }
            default:
                // Every tag other than the two above, including all of the base codec's own tags,
                // is decoded by the parent.
                return super.readValueOfType(type, buffer);
        }
    }

    @Override
    public final void writeValue(ByteArrayOutputStream stream, Object value) {
        // Custom types are checked before falling back, so these objects never reach the base
        // codec, which has no encoding for them.
        if (value instanceof PlayerConfig) {
            // Written as 129, this tag reads back as the signed byte -127 in readValueOfType.
            stream.write(129);
            PlayerConfig config = (PlayerConfig) value;
            // The capacity matches the seven fields, and the order of the add calls sets the
            // positions that readValueOfType reads back.
            ArrayList list = new ArrayList<>(7);
            list.add(config.playerId);
            list.add(config.uri);
            list.add(config.autoPlay);
            list.add(config.hardwareAcceleration);
            list.add(config.initialVolume);
            list.add(config.audioGainDb);
            list.add(config.options);
            // An ArrayList matches neither custom type, so this call ends in super.writeValue and uses the
            // base codec's list encoding.
            this.writeValue(stream, list);
        } else if (value instanceof TranscodeRequest) {
            // 130 reads back as -126 in readValueOfType.
            stream.write(130);
            TranscodeRequest request = (TranscodeRequest) value;
            // Six fields, added in the order that positions 0 to 5 are read back.
            ArrayList list = new ArrayList<>(6);
            list.add(request.jobId);
            list.add(request.sourcePath);
            list.add(request.destinationPath);
            list.add(request.targetBytes);
            list.add(request.maxDimension);
            list.add(request.framesPerSecond);
            this.writeValue(stream, list);
        } else {
            // All other values, including the nested lists written above, take the base codec's
            // encoding.
            super.writeValue(stream, value);
        }
    }
}
