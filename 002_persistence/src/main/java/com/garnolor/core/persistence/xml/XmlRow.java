/*
 * Holds one table row as a column-to-value map, read from an XML instance element and written back
 * as sorted attribute tags. A deleted flag hides the row from writing and blocks further changes.
 */
package com.garnolor.core.persistence.xml;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.utils.PersistenceSerializeUtil;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class XmlRow implements ITableRow {
  private Map<String, Object> data = new HashMap<String, Object>();
  private boolean deleted;

  public XmlRow(Element root, XmlPersistedTable metaData) {
    for (Element el : XmlDomUtil.getChildElementsByTagName(root, "attribute")) {
      String name = el.getAttribute("name");
      String value = XmlDomUtil.getAttributeValue(el, "value");
      PersistenceColumnInfo tci = metaData.getColumnByName(name);
      if (tci != null) {
        // Values are typed by the column's declared type; attributes naming a column the table
        // does not define are dropped.
        data.put(name, PersistenceSerializeUtil.fromString(value, tci.getType()));
      }
    }
  }

  public XmlRow() {}

  public XmlRow createCopy() {
    XmlRow out = new XmlRow();
    out.deleted = this.deleted;
    // The map is copied, so edits to the copy leave this row untouched, though the value objects
    // themselves are shared.
    out.data.putAll(this.data);
    return out;
  }

  public void persist(XmlWriter w) throws IOException {
    if (deleted) {
      return;
    }

    w.startTag("instance", null);
    List<String> keys = new ArrayList<String>(data.keySet());
    // Sorting the column names gives the same attribute order in the file on every write.
    Collections.sort(keys);
    for (String name : keys) {
      Map<String, String> m = new ListMap<String, String>();
      m.put("name", name);
      Object value = data.get(name);
      // A null value is written as an attribute tag with a name and no value.
      if (value != null) {
        m.put("value", PersistenceSerializeUtil.toString(value));
      }
      w.emptyTag("attribute", m);
    }
    w.endTag("instance");
  }

  @Override
  public Object getValue(String attr) {
    return data.get(attr);
  }

  @Override
  public void setValue(String attr, Object value) {
    if (deleted) {
      throw new IllegalStateException("attempt to modify already deleted row");
    }
    data.put(attr, value);
  }

  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public void delete() {
    // There is no way back; afterwards setValue throws and persist writes nothing.
    deleted = true;
  }

  @Override
  public boolean hasReadConversionFlag() {
    return false;
  }
}
