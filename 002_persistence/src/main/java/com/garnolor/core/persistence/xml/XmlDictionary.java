package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistenceLayer;
import com.garnolor.core.persistence.IPersistentDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains mapping between String and Long values. Currently uses a plain text file of
 * {@code id=name} lines for persistence. This is a simple implementation, though it assumes that
 * it holds all the data in memory, so a better implementation should be provided where it matters.
 */
public class XmlDictionary implements IPersistentDictionary {
  private File storage;
  private IPersistenceLayer layer;
  private Map<String, Long> mapping = new HashMap<String, Long>();
  private Map<Long, String> revMapping = new HashMap<Long, String>();

  /**
   * Creates persistent dictionary implementation.
   *
   * @param file file to store data
   * @param layer IPersistenceLayer to be used.
   */
  public XmlDictionary(File file, IPersistenceLayer layer) {
    storage = file;
    this.layer = layer;
    load();
  }

  @Override
  public synchronized long getValueFor(String name) {
    // A null name maps to -1 and is never stored.
    if (name == null) {
      return -1;
    }
    // Names are keyed in upper case, so lookup ignores case: "abc" and "ABC" get the same id.
    Long ret = mapping.get(name.toUpperCase());
    if (ret != null) {
      return ret.longValue();
    }
    Long id = Long.valueOf(layer.nextId());
    mapping.put(name.toUpperCase(), id);
    // The reverse map keeps the name as first given, so getNameFor returns that casing, not the
    // upper-case key.
    revMapping.put(id, name);
    // Each new name rewrites the whole file; existing names never touch disk.
    persist();
    return id.longValue();
  }

  @Override
  public synchronized String getNameFor(Long id) {
    if (id == null) {
      return null;
    }
    return revMapping.get(id);
  }

  private void load() {
    // A missing or unreadable file leaves the dictionary empty.
    if (!storage.canRead()) {
      return;
    }
    try (BufferedReader br =
          new BufferedReader(new InputStreamReader(new FileInputStream(storage), "UTF-8"))) {
      String line;
      while ((line = br.readLine()) != null) {
        String[] parts = line.split("=", 2);
        // Split is on the first '=' only, so a name may hold '='; lines without one are skipped.
        if (parts.length == 2) {
          Long id = new Long(parts[0]);
          String name = parts[1];
          mapping.put(name.toUpperCase(), id);
          revMapping.put(id, name);
        }
      }
    } catch (Exception e) {
      System.err.println("Failed to load id dictionary");
      e.printStackTrace();
      // Stopping here keeps the next persist from rewriting the file without the unread names.
      throw new IllegalStateException("Failed to load id dictionary", e);
    }
  }

  private void persist() {

    try {
      Writer w = new OutputStreamWriter(new FileOutputStream(storage), "UTF-8");
      for (Map.Entry<Long, String> ent : revMapping.entrySet()) {
        w.write(ent.getKey() + "=" + ent.getValue() + "\n");
      }
      w.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
