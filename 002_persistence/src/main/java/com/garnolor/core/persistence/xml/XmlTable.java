/*
 * Keeps one table's rows in memory as an insertion-ordered set, loads them from the table's XML
 * file and writes them all back on persist. find and findSorted filter by exact equality on every
 * given attribute and skip deleted rows; findFirst, aggregate and XmlInList all build on find.
 * createCopy gives a state its own rows with deleted ones left out, and numFinds counts lookups on
 * this instance.
 */
package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.persistence.aggregator.AggregationResultRow;
import com.garnolor.core.persistence.aggregator.LocalAggregator;
import com.garnolor.core.persistence.db.CollectionRowProvider;
import com.garnolor.core.persistence.db.OrderingDefinition;
import com.garnolor.core.persistence.db.SortType;
import com.garnolor.core.persistence.utils.IteratorUtil;
import com.garnolor.core.persistence.utils.PersistenceUtils;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class XmlTable implements ITableAccessor {
  private final XmlPersistedTable tableMd;
  /**
   * XmlRow does not override equals, so membership is by row object, and iteration follows the
   * order rows were loaded or created.
   */
  private final Set<XmlRow> rows = new LinkedHashSet<XmlRow>();
  /**
   * Raised by every find and findSorted call, so also by findFirst, aggregate and in-list queries
   * that go through find.
   */
  private int numFinds;
  private static final Map<String, Object> EMPTY_LIMITERS = new HashMap<String, Object>();
  private static final List<String> EMPTY_COLUMNS = new ArrayList<String>();

  public XmlTable(XmlPersistedTable tableMd) {
    this.tableMd = tableMd;
  }

  public void load() {
    File input = tableMd.getFile();
    // A missing or unreadable file gives an empty table; a file that fails to load is an error,
    // so that no later persist overwrites it with what was read.
    if (!input.canRead()) {
      return;
    }
    try (FileInputStream is = new FileInputStream(input)) {
      Element root = XmlDomUtil.createRootElementFromStream(is);
      for (Element kid : XmlDomUtil.getChildElementsByTagName(root, "instance")) {
        rows.add(new XmlRow(kid, tableMd));
      }
    } catch (Exception e) {
      System.err.println("error reading '" + input + "':");
      e.printStackTrace();
      throw new IllegalStateException("error reading '" + input + "'", e);
    }
  }

  public XmlTable createCopy() {
    XmlTable ret = new XmlTable(tableMd);
    for (XmlRow row : rows) {
      // Deleted rows are left out, so a row deleted in one state is absent from every copy made of
      // it.
      if (!row.isDeleted()) {
        ret.rows.add(row.createCopy());
      }
    }
    return ret;
  }

  public void persist() throws IOException {
    XmlWriter w =
        new IndentingXmlWriter(new FileOutputStream(tableMd.getFile()), "UTF-8", "  ");
    try {
      w.startTag("instances", null);
      for (XmlRow row : rows) {
        // Deleted rows write nothing, so they vanish from the file while still held in memory.
        row.persist(w);
      }

      w.endTag("instances");
      w.flush();
    } finally {
      w.close();
    }
  }

  @Override
  public ITableRow createNew(Object id) {
    XmlRow row = new XmlRow();
    // The new row holds only the primary key and is added at once, so find sees it immediately.
    row.setValue(tableMd.getPkColumn(), id);
    rows.add(row);
    return row;
  }

  @Override
  public ITableRowIterator find(Map<String, Object> attrs) {
    numFinds++;
    // Null or empty attrs skip the inner loop and so match every non-deleted row.
    if (attrs == null) {
      attrs = Collections.<String, Object>emptyMap();
    }
    List<ITableRow> ret = new ArrayList<ITableRow>();
    outer : for (XmlRow row : rows) {
      if (row.isDeleted()) {
        continue;
      }
      for (Map.Entry<String, Object> ent : attrs.entrySet()) {
        if (!ObjectUtils.objectsEqual(row.getValue(ent.getKey()), ent.getValue())) {
          continue outer;
        }
      }
      ret.add(row);
    }
    // The result is a separate list, so rows created afterwards do not appear in it.
    return new CollectionRowProvider(ret);
  }

  @Override
  public ITableRowIterator findSorted(Map<String, Object> attrs,
      List<OrderingDefinition> ordering, int offset, int count) throws PersistenceLayerException {
    numFinds++;
    // Trace with offset 2 and count 3: index starts at -2, the first two rows reach -1 and 0 and
    // are skipped, the next three reach 1, 2 and 3, and the loop stops at 3. A count of 0 or less
    // never equals a positive index, so every row after the offset is returned.
    int index = -offset;
    List<ITableRow> found = new ArrayList<ITableRow>();
    List<XmlRow> filtered  = filterRows(attrs);
    if (ordering != null) {
      // Collections.sort is stable, so rows tied on every ordering field keep insertion order;
      // with no ordering, insertion order is used as is.
      Collections.sort(filtered, new XmlRowsComparator(ordering));
    }
    for (XmlRow row : filtered) {
      index++;
      if (index <= 0) { // skip all rows prior offset
        continue;
      }
      found.add(row);
      
      if (index == count) {
        break;
      }
    }
    return new CollectionRowProvider(found);
  }

  private List<XmlRow> filterRows(Map<String, Object> attributes) {
    if (attributes == null) {
      attributes = Collections.<String, Object>emptyMap();
    }
    List<XmlRow> filtered = new ArrayList<XmlRow>();
    for (XmlRow row : rows) {
      if (row.isDeleted()) {
        continue;
      }
      
      // The loop does not stop at the first mismatch, but it yields the same rows as the check in
      // find.
      boolean match = true;
      for (Map.Entry<String, Object> ent : attributes.entrySet()) {
        if (!ObjectUtils.objectsEqual(row.getValue(ent.getKey()), ent.getValue())) {
          match = false;
        }
      }
      if (match) {
        filtered.add(row);
      }
    }
    return filtered;
  }

  @Override
  public ITableRow findFirst(Map<String, Object> attrs) throws PersistenceLayerException {
    ITableRowIterator iterator = find(attrs);
    try {
      if (!iterator.hasNext()) {
        return null;
      }
      return iterator.next();
    } finally {
      // Closed in finally so the iterator is released on both the empty path and the found path.
      IteratorUtil.safeClose(iterator);
    }
  }

  public int getNumFinds() {
    return numFinds;
  }

  @Override
  public List<AggregationResultRow> aggregate(List<AggregationDefinition> aggValues,
      List<String> columns, Map<String, Object> attrs) throws PersistenceLayerException {

    if (columns == null) {
      columns = EMPTY_COLUMNS;
    }
    if (attrs == null) {
      // Shared empty constants replace nulls so LocalAggregator and find always receive non-null
      // arguments.
      attrs = EMPTY_LIMITERS;
    }
    LocalAggregator aggregator = new LocalAggregator(aggValues, columns, tableMd);
    List<String> errors = aggregator.validate();
    // Validation errors are joined into one message and thrown before any row is read.
    if (errors.size() > 0) {
      throw new PersistenceLayerException(PersistenceUtils.composeAggregationMsgs(errors));
    }
    return aggregator.aggregate(find(attrs));
  }

  private static class XmlRowsComparator implements Comparator<XmlRow> {
    private List<OrderingDefinition> definitions = null;

    private XmlRowsComparator(List<OrderingDefinition> definitions) {
      this.definitions = definitions;
    }


    /**
     * Compares {@code field1} with {@code field2} according to sort type {@code sortType}.
     *
     * @param field1 object one.
     * @param field2 object two.
     * @param sortType type of sorting that is applied to {@code field1} and {@code field2} objects.
     * @return an integer < 0 if {@code field1} sorts before {@code field2}, 0 if they
     *  are equal, and a positive value otherwise.
     */
    @SuppressWarnings("unchecked")
    private int compareFields(Object field1, Object field2, SortType sortType) {
      int result = ComparableComparator.INSTANCE.compare(field1, field2);
      // Any sort type other than ASC negates the result, reversing the order.
      return SortType.ASC.equals(sortType) ? result : -result;
    }

    private int compareValues(XmlRow o1, XmlRow o2) {
      // Fields are compared in list order and the first nonzero result decides; rows equal on all
      // fields compare as 0.
      for (OrderingDefinition def : definitions) {
        String field = def.getFieldName();
        int result = compareFields(o1.getValue(field), o2.getValue(field), def.getSortType());
        if (result != 0) {
          return result;
        }
      }
      return 0;
    }

    @Override
    public int compare(XmlRow o1, XmlRow o2) {
      if (o1 == null || o2 == null) {
        throw new IllegalArgumentException("Got null XmlRow to sort");
      }
      return compareValues(o1, o2);
    }
  }

  @Override
  public IPersistenceInList createInList(String idColumnName, Map<String, Object> attributes)
      throws PersistenceLayerException {
    // The in-list keeps this table and queries it again each time its results are asked for.
    return new XmlInList(idColumnName, attributes, this);
  }
}
