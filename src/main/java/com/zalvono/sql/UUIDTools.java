package com.zalvono.sql;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.util.UUID;

/**
 * Useful methods for dealing with converting UUIDs to byte arrays for transport to/from MySQL.
 *
 */
public class UUIDTools {
  /**
   * Reads 16 bytes big-endian: bytes 0 to 7 form the most significant long and 8 to 15 the least.
   * The input needs at least 16 bytes, and any bytes after those are ignored.
   */
  public static UUID fromByteArray(byte[] input) {
    long msl = 0;
    long lsl = 0;
    for (int i = 0; i < 8; i++) {
      msl = (msl << 8) | (input[i] & 0xff);
    }
    for (int i = 8; i < 16; i++) {
      lsl = (lsl << 8) | (input[i] & 0xff);
    }
    return new UUID(msl, lsl);
  }

  public static byte[] toByteArray(UUID uuid) {
    long msl = uuid.getMostSignificantBits();
    long lsl = uuid.getLeastSignificantBits();
    byte[] buffer = new byte[16];

    for (int i = 0; i < 8; i++) {
      // Byte i takes bits 8*(7-i) and up, so byte 0 holds the top 8 bits; for i from 8 to 15 the
      // shift is taken mod 64, which gives the same layout for the low long.
      buffer[i] = (byte) (msl >>> 8 * (7 - i));
    }
    for (int i = 8; i < 16; i++) {
      buffer[i] = (byte) (lsl >>> 8 * (7 - i));
    }

    return buffer;
  }

  /**
   * Converts the UUID to a byte array when running on MySQL, otherwise returns it unchanged.
   */
  public static Object convert(UUID value) {
    if (value == null) {
      return null;
    }

    // Only the MySQL engine stores UUIDs as 16-byte arrays; other engines get the UUID object.
    if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      return toByteArray(value);
    }

    return value;
  }

  /**
   * Converts a value read from a SQL select into a UUID.
   */
  public static UUID convert(Object buffer) {
    if (buffer == null) {
      return null;
    }

    if (buffer instanceof byte[]) {
      return UUIDTools.fromByteArray((byte[]) buffer);
    }

    // A value that is neither null nor a byte array is cast directly, so any other type throws
    // ClassCastException.
    return (UUID) buffer;
  }
}
