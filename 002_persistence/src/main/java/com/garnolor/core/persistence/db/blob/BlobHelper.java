/*
 * Groups the model fields stored together in a single blob column and converts between a row and
 * that column's bytes. Fields are registered through addBlobField, which records their types.
 * Writing serializes the current value of every registered field through BlobPersistUtils, and
 * reading deserializes the bytes with the same registered types.
 */
package com.garnolor.core.persistence.db.blob;

import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.db.ManagedRowWrapper;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BlobHelper {

  private final String blobMatchingColumnName;
  /**
   * Case-insensitive keys, so registering a field name twice in different case keeps one entry,
   * holding the last type added.
   */
  private Map<String, PersistenceColumnType> blobNameTypeMap = new CaseInsensitiveKeyMap();

  public BlobHelper(String blobStorageName) {
    blobMatchingColumnName = blobStorageName;
  }

  public boolean isBlobStorageName(String columnName) {
    return blobMatchingColumnName.equalsIgnoreCase(columnName);
  }

  public void addBlobField(PersistenceColumnInfo column) {
    blobNameTypeMap.put(column.getName(), column.getType());
  }

  public byte[] prepareBlobValue(ManagedRowWrapper row) throws PersistenceLayerException {
    // Each registered field gets an entry, so a field whose row value is null is written as a null
    // marker instead of being left out.
    Map<String, Object> values = new HashMap<String, Object>();
    for (String name : blobNameTypeMap.keySet()) {
      values.put(name, row.getValue(name));
    }

    try {
      return BlobPersistUtils.makeBlobSource(values);
    } catch (IOException e) {
      throw new PersistenceLayerException("Problem preparing blob value", e);
    }
  }

  public Map<String, Object> extractBlob(byte[] data, boolean[] readConversion) throws IOException, SQLException {
    // Stored names with no registered type are skipped during extraction, as BlobPersistUtils
    // does.
    return BlobPersistUtils.extractFromBlob(data, blobNameTypeMap, readConversion);
  }

  public boolean isBlobField(String name) {
    return blobNameTypeMap.containsKey(name);
  }

  public boolean hasBlobFields() {
    return blobNameTypeMap.size() > 0;
  }

}
