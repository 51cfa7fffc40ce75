package enums;

/**
 * Switch mapping for an enum of count values: the value at position i maps to i + 1.
 */
public final class EnumValues {
  public static int[] ordinals(int count) {
    int[] mapping = new int[count];
    for (int i = 0; i < count; i++) {
      mapping[i] = i + 1;
    }
    return mapping;
  }
}
