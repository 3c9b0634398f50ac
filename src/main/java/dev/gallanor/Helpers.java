package dev.gallanor;

import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.google.firebase.encoders.proto.Protobuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Helpers {
  /**
   * E.g. (5, "n=") gives "n=5".
   */
  public static String concatIntSuffix(final int value, String prefix) {
    return new StringBuilder(prefix).append(value).toString();
  }

  public static int hashMix(final int base, final int multiplier, String text) {
    // int arithmetic wraps on overflow; e.g. (3, 2, "a") gives (97 + 3) * 2 = 200.
    return (text.hashCode() + base) * multiplier;
  }

  public static String concatWithInts(
      final int first, final int second, String prefix, String middle) {
    return new StringBuilder(prefix).append(first).append(middle).append(second).toString();
  }

  public static void useIfPresent(final Object value) {
    // Nothing is done with the value, present or absent.
  }

  public static HashMap singleEntryMap(
      final Class key, final Protobuf value) {
    HashMap result = new HashMap<>();
    result.put(key, value);
    return result;
  }

  public static void logRadixValues(
      final int first, final int second, final int third, final int fourth, final int fifth) {
    Util.intToStringMaxRadix(first);
    Util.intToStringMaxRadix(second);
    Util.intToStringMaxRadix(third);
    Util.intToStringMaxRadix(fourth);
    Util.intToStringMaxRadix(fifth);
  }

  public static void putTwo(
      final int firstValue,
      HashMap result,
      String firstKey,
      int secondValue,
      String secondKey) {
    // The values are boxed to Integer; a second key equal to the first overwrites the first value.
    result.put(firstKey, firstValue);
    result.put(secondKey, secondValue);
  }

  public static Map copyUnmodifiable(final HashMap value) {
    // Copied first, so later changes to the argument do not show in the result.
    return Collections.unmodifiableMap(new HashMap<>(value));
  }

  public static String concatTriple(String left, String middle, String right) {
    return new StringBuilder(left).append(middle).append(right).toString();
  }

  public static String concatQuad(
      String first, String second, String third, String fourth) {
    return new StringBuilder(first).append(second).append(third).append(fourth).toString();
  }

  public static String concatPair(String prefix, String suffix) {
    return new StringBuilder(prefix).append(suffix).toString();
  }

  public static String appendBoth(StringBuilder builder, String first, String second) {
    // Appends to the caller's builder and returns all of its content, not just the two parts.
    builder.append(first);
    builder.append(second);
    return builder.toString();
  }

  public static String concatIntTail(String prefix, String suffix, int value) {
    return new StringBuilder(prefix).append(value).append(suffix).toString();
  }

  public static String concatIntMiddle(int value, String left, String right, String tail) {
    // E.g. (2, "filled ", " fields for ", "a.b") gives "filled 2 fields for a.b".
    return new StringBuilder(left).append(value).append(right).append(tail).toString();
  }

  public static void warnWithInt(String prefix, String tag, int value) {
    Log.w(tag, new StringBuilder(prefix).append(value).toString());
  }

  public static void warnWithText(String prefix, String suffix, String tag) {
    Log.w(tag, new StringBuilder(prefix).append(suffix).toString());
  }
}
