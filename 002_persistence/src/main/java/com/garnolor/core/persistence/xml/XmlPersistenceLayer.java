package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceLayer;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.IPersistentDictionary;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.persistence.utils.PersistenceUtils;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Xml implementation of IPersistenceLayer interface. Suggested as a implementation sample that can
 * be used in tests.
 */
public class XmlPersistenceLayer implements IPersistenceLayer {
  private final File folder;

  /* here we use a 'multi-snapshot' transaction method. the currentState variable shall only be
   * modified in commit operation. the read-only transactions shall just work on a current snapshot
   * state. the writing transactions shall make a copy of it, so that it doesn't corrupt it for
   * other reading transactions. the state changed is safe to be marked as 'read-only'.
   * when creating a copy of it, we shall ensure that all the changes go to the correct place.
   * whenever a new state is created, it's referenced not in 'currentState' right away
   * on call to 'commit', it will be set as new 'currentState'.
   */
  XmlState currentState;
  private XmlDictionary dictionary;
  /**
   * Used when no seed file exists; ids are pre-incremented, so the first id handed out is then 2.
   */
  private long idSeed = 1;
  private List<XmlPersistedTable> tables = new ArrayList<XmlPersistedTable>();

  public XmlPersistenceLayer(File folder) {
    this.folder = folder;
    currentState = new XmlState(folder);
    // The dictionary only reads its file here; it asks this layer for ids on later lookups, after
    // the seed below is loaded.
    dictionary = new XmlDictionary(new File(folder, "dict.ini"), this);
    loadIdSeed(new File(folder, "id_seed.ini"));
  }

  private void loadIdSeed(File file) {
    if (!file.isFile()) {
      return;
    }
    try {
      BufferedReader r =
          new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      try {
        // Only the first line is read; an empty or blank one keeps the default seed.
        String line = StringUtil.trimToNull(r.readLine());
        if (line == null) {
          return;
        }
        this.idSeed = Long.parseLong(line);
      } finally {
        r.close();
      }
    } catch (Exception e) {
      System.err.println("Failed to load id_seed:");
      e.printStackTrace();
    }
  }



  @Override
  public IPersistenceTransaction createTransaction() {
    // Each transaction works on a deep copy, so its writes stay invisible to others until commit
    // replaces currentState.
    return new XmlTransaction(currentState.createCopy(), this);
  }

  @Override
  public IPersistentDictionary getDictionary() {
    return dictionary;
  }

  @Override
  public long nextId() {
    // The file always holds the last id handed out, so after a reload counting continues past it.
    long ret = ++idSeed;
    try {
      File f = new File(folder, "id_seed.ini");
      // The id is returned even when this write fails; the error is only logged.
      Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
      w.write(idSeed + "\n");
      w.close();
    } catch (IOException e) {
      System.err.println("Failed to write new id_seed:");
      e.printStackTrace();
    }
    return ret;
  }

  @Override
  public IPersistedTable registerTable(String name, List<PersistenceColumnInfo> columns,
      List<TableIndex> indexes, String pkColumn, PersistenceProcessingMode mode, boolean process)
      throws PersistenceLayerException {
    PersistenceUtils.validateTableDefinition(name, columns, indexes, pkColumn);
    // The definition is still validated, but the table is not registered and null is returned.
    if (!process) {
      return null;
    }
    XmlPersistedTable t = new XmlPersistedTable(name, columns, folder, pkColumn);
    tables.add(t);
    return t;
  }

  @Override
  public void init() {
    for (XmlPersistedTable table : tables) {
      currentState.loadTable(table);
    }
    // Frozen after loading; transactions work on copies of it.
    currentState.setReadOnly();
  }

  @Override
  public void ensureTablesLoaded() {
    for (XmlPersistedTable table : tables) {
      ITableAccessor t = currentState.getTable(table);
      // Only tables not yet present are loaded, so data already in memory is not reread.
      if (t == null) {
        currentState.loadTable(table);
      }
    }
    currentState.setReadOnly();
  }

  @Override
  public void dispose() {}
}
