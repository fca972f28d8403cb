/*
 * Encodes a field map as bytes and decodes it again. The layout is an int entry count, then for
 * each entry a modified-UTF-8 name, a one-byte marker, and, for the data marker only, the value as
 * a modified-UTF-8 string produced by PersistenceSerializeUtil. Decoding needs a type map to turn
 * each string back into a typed value.
 */
package com.garnolor.core.persistence.db.blob;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.utils.PersistenceSerializeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class which provides serialization and deserialization support for blob columns.
 */
public class BlobPersistUtils {
  // Let's go for byte as type id

  private static final byte ID_DATA = 1;

  private static final byte ID_NULL = 2;

  /**
   * Extract blob into map.
   */
  public static Map<String, Object> extractFromBlob(byte[] input, Map<String, PersistenceColumnType> columnTypes, boolean[] readConversion) throws SQLException, IOException {
    DataInputStream is = null;
    Map<String, Object> values = new HashMap<String, Object>();
    try {
      is = new DataInputStream(new ByteArrayInputStream(input));

      // The loop reads exactly this many entries, so the count must match what follows or reading
      // fails with an IOException at the end of the data.
      int count = is.readInt();
      for (int i = 0; i < count; i++) {
        boolean validField = true;
        String name = is.readUTF();
        PersistenceColumnType pct = columnTypes.get(name);
        // An entry whose name has no registered type is still fully read, so the stream stays
        // aligned, but it is parsed as a String and left out of the result.
        if (pct == null) {
          validField = false;
          // No field found. Let's try to be smart and let it be a String...
          pct = PersistenceColumnType.STRING;
          if (readConversion != null && readConversion.length == 1) {
            readConversion[0] = true;
          }
        }
        Object data = null;
        // readByte returns a signed byte, which is widened to short and compared against the two
        // markers.
        short header = is.readByte();
        if (header == ID_DATA) {
          data = PersistenceSerializeUtil.fromString(is.readUTF(), pct);
        } else if (header == ID_NULL) {
          data = null;
        } else {
          // Any other marker means the bytes were not written by makeBlobSource, so reading stops
          // instead of continuing at a wrong position.
          throw new IllegalStateException("Unknown header value (" + header + ") while reading data from blob");
        }
        if (validField) {
          values.put(name, data);
        }
      }
      return values;
    } finally {
      safeClose(is);
    }
  }

  /**
   * Build blob from map.
   */
  public static byte[] makeBlobSource(Map<String, Object> values) throws IOException {
    ByteArrayOutputStream bos = null;
    try {
      bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      Set<Map.Entry<String, Object>> entries = values.entrySet();
      int count = entries.size();
      dos.writeInt(count);
      Object value;
      // An empty map produces just the four-byte zero count.
      if (count > 0) {
        for (Map.Entry<String, Object> entry : entries) {
          dos.writeUTF(entry.getKey());
          value = entry.getValue();
          // A null value writes its name and the null marker with no payload, matching the reader,
          // which reads no string after ID_NULL.
          if (value == null) {
            dos.writeByte(ID_NULL);
            continue;
          }
          dos.writeByte(ID_DATA);
          // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes,
          // which limits the size of a single serialized value.
          dos.writeUTF(PersistenceSerializeUtil.toString(value));
        }
      }

      // force
      bos.flush();
      return bos.toByteArray();
    } finally {
      safeClose(bos);
    }
  }

  private static void safeClose(Closeable stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException ignored) {
    }
  }
}
