/*
 * Answers an "in list" query over one XmlTable. Callers add the wanted values with addRequest.
 * getMatched then runs one find per distinct value, combined with the fixed attributes, and
 * getUnmatched returns the rows under those attributes whose binding column holds none of the
 * values. Results are built into fresh lists each time they are asked for, so requests may keep
 * growing between calls and nothing needs releasing.
 */
package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.IPersistenceInList;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.iterables.SimpleDisposableIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Xml implementation of the 'in list' query.
 */
public class XmlInList implements IPersistenceInList {
  /**
   * Linked set: a repeated request is stored once, and iteration keeps the order of first
   * addition, which fixes the indexes handed out by getMatched.
   */
  private Set<Object> requests = new LinkedHashSet<Object>();
  private final XmlTable accessor;
  private final String bindingColumnName;
  private final Map<String, Object> attributes;


  /**
   * Creates the object.
   *
   * @param bindingColumn the xml attribute that holds data from requests.
   * @param attributes the xml attributes that should match in all rows.
   * @param accessor the xml table accessor for which this object was created.
   */
  public XmlInList(String bindingColumn, Map<String, Object> attributes, final XmlTable accessor) {
    this.accessor = accessor;
    this.bindingColumnName = bindingColumn;
    this.attributes = attributes;
  }

  @Override
  public void addRequest(Object idObject) throws PersistenceLayerException {
    requests.add(idObject);
  }

  @Override
  public void dispose() throws PersistenceLayerException {
    // nothing to do here
  }

  @Override
  public IDisposableIterable<RowInListEntry> getMatched() throws PersistenceLayerException {
    // The index is the position of the request among distinct requests, not a row count. For
    // requests A, B, A the set is {A, B}, so every row matching B gets index 1, even if A matched
    // three rows.
    long index = 0;
    List<RowInListEntry> result = new ArrayList<RowInListEntry>();
    for (Object request : requests) {
      Map<String, Object> allAttrs = new HashMap<String, Object>();
      if (attributes != null) {
        allAttrs.putAll(attributes);
      }
      // Put after the fixed attributes, so the request value overrides any entry for the binding
      // column among them.
      allAttrs.put(bindingColumnName, request);
      ITableRowIterator it = accessor.find(allAttrs);
      for (ITableRow xmlRow : it) {
        result.add(new RowInListEntry(index, xmlRow));
      }
      index += 1;
    }
    return new SimpleDisposableIterable<RowInListEntry>(result);
  }


  @Override
  public IDisposableIterable<ITableRow> getUnmatched() {
    List<ITableRow> result = new ArrayList<ITableRow>();
    Map<String, Object> allAttrs = new HashMap<String, Object>();
    if (attributes != null) {
      allAttrs.putAll(attributes);
    }
    for (ITableRow xmlRow : accessor.find(allAttrs)) {
      if (!requests.contains(xmlRow.getValue(bindingColumnName))) {
        result.add(xmlRow);
      }
    }
    return new SimpleDisposableIterable<ITableRow>(result);
  }
}
