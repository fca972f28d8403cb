/*
 * Turns table, column, index and sequence definitions into SQL text by filling the StringTemplate
 * instances that DatabaseModule supplies. Every table, column, index and sequence name passes
 * through IDriverMetadata.quoteIdentifier before it reaches a template, while column types and
 * nodeParam pass through unchanged. The public index and sequence methods build a TableIndex or a
 * single name and share the private command builders. appendIndexAlterScripts wraps an existing
 * script held in a caller-supplied buffer, putting index drops before it and index creates after
 * it.
 */
package com.garnolor.core.sql.database;

import com.garnolor.dqc.commons.sql.IDriverMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.stringtemplate.v4.ST;

/**
 * Builds SQL from the module's shared StringTemplate instances. Each method resets its template
 * first, because ST.add appends to earlier values of the same attribute instead of replacing them,
 * and holds the template's lock until it has rendered.
 */
public class TemplateHelper {
	

	public static enum TemplateDelimiter {
		ANGLE_BRACKETS,
		DOLLARS,
	}
	
	private DatabaseModule module;
	private IDriverMetadata driverMeta;
	


	/**
	 * Only stores the two collaborators. Each method fetches its template from the module on every
	 * call rather than caching it here.
	 */
	public TemplateHelper(DatabaseModule databaseModule, IDriverMetadata driverMeta) throws SQLException {
		this.module = databaseModule;
		this.driverMeta = driverMeta;
	}
	
	/**
	 * Removes every attribute named in getAttributes; a null map is skipped.
	 */
	public static void reset(ST template) {
		Map<String, Object> attrs = template.getAttributes();
		if (attrs != null) {
			for(String attrName : attrs.keySet())
				template.remove(attrName);
		}
	}
	
	/**
	 * Returns null for null input. Otherwise it returns a new array of new TableColumn objects, in
	 * the collection's iteration order, each with a quoted name and the original type, so the
	 * caller's columns are left unchanged.
	 */
	private TableColumn[] translateToStandardColumns(Collection<TableColumn> columns) {
		if (columns == null) return null;
		
		TableColumn[] output = new TableColumn[columns.size()];
		
		int position = 0;
		for(TableColumn tc : columns) {
			output[position++] = new TableColumn(this.driverMeta.quoteIdentifier(tc.getName()), tc.getType());
		}
		
		return output;
	}
	
	
	/**
	 * Fills tableName and columns; a null column list reaches the template as a null attribute.
	 */
	public String createCreateScript(String tableName, List<TableColumn> modelCols) {
		ST createTemplate = module.getCreateTemplate();
		
		synchronized (createTemplate) {
			// Reset
			reset(createTemplate);
			
			createTemplate.add("tableName", this.driverMeta.quoteIdentifier(tableName));
			createTemplate.add("columns", translateToStandardColumns(modelCols));
			
			return createTemplate.render();
		}
	}
	
	/**
	 * The three collections go to the create, update and delete attributes, and any that is null
	 * is passed on as null.
	 */
	public String createAlterScript(String tableName, Collection<TableColumn> deleteCols, Collection<TableColumn> updateCols, Collection<TableColumn> createCols) {
		ST alterTemplate = module.getAlterTemplate();
		
		synchronized (alterTemplate) {
			// Reset
			reset(alterTemplate);
			
			
			alterTemplate.add("tableName", this.driverMeta.quoteIdentifier(tableName));
			alterTemplate.add("create", translateToStandardColumns(createCols));
			alterTemplate.add("update", translateToStandardColumns(updateCols));
			alterTemplate.add("delete", translateToStandardColumns(deleteCols));
			
			return alterTemplate.render();
		}
	}
	
	private String createDropIndexCommand(String tableName, TableIndex ti) {
		return createDropIndexCommand(tableName, ti, null);
	}
	
	/**
	 * nodeParam is passed through unquoted and may be null, which is what the two-argument
	 * overload supplies.
	 */
	private String createDropIndexCommand(String tableName, TableIndex ti, Object nodeParam) {
		ST deleteTemplate = module.getDropIndexTemplate();
		
		synchronized (deleteTemplate) {
			// Reset
			reset(deleteTemplate);
			
			deleteTemplate.add("indexName", this.driverMeta.quoteIdentifier(ti.getName()));
			deleteTemplate.add("tableName", this.driverMeta.quoteIdentifier(tableName));
			deleteTemplate.add("nodeParam", nodeParam);
			
			return deleteTemplate.render();
		}
	}
	
	private String createCreateIndexCommand(String tableName, TableIndex ti) {
		return createCreateIndexCommand(tableName, ti, null);
	}
	
	
	/**
	 * Unlike translateToStandardColumns, a null input yields an empty array rather than null, so
	 * the columns attribute is always an array.
	 */
	private String[] prepareIdentifiers(String[] input) {
		// Prepare identifiers (quote them)
		List<String> out = new ArrayList<String>();
		if (input != null) {
			for (String s : input) {
				out.add(this.driverMeta.quoteIdentifier(s));
			}
		}
		return out.toArray(new String[out.size()]);
	}
	
	/**
	 * Follows the same steps as the drop builder but also adds the quoted column list, in the
	 * order of the TableIndex array.
	 */
	private String createCreateIndexCommand(String tableName, TableIndex ti, Object nodeParam) {
		ST createTemplate = module.getCreateIndexTemplate();
		
		synchronized (createTemplate) {
			// Reset
			reset(createTemplate);
			
			
			createTemplate.add("indexName", this.driverMeta.quoteIdentifier(ti.getName()));
			createTemplate.add("tableName", this.driverMeta.quoteIdentifier(tableName));
			createTemplate.add("columns", prepareIdentifiers(ti.getColumnNames()));
			createTemplate.add("nodeParam", nodeParam);
			
			return createTemplate.render();		
		}
	}
	
	/**
	 * Edits sb in place. All drops are built first and inserted at offset 0 in one step, deletes
	 * before changed, and the creates are then appended. For example, if sb holds X, deleteIndexes
	 * is [a], changed is {b -> b2} and createIndexes is [c], sb ends as drop-a;drop-b;X followed
	 * directly by create-b2;create-c;. A null argument throws NullPointerException.
	 */
	public void appendIndexAlterScripts(StringBuffer sb, String tableName, Collection<TableIndex> deleteIndexes, Map<TableIndex, TableIndex> changed, Collection<TableIndex> createIndexes) {
		
		// DELETE indexes
		StringBuffer dropCommands = new StringBuffer();
		for(TableIndex oldIndex : deleteIndexes) {
			dropCommands.append(createDropIndexCommand(tableName, oldIndex)).append(";");
		}
		
		// If some index definition changed, we will delete it, and then create a new one
		for(TableIndex oldIndex : changed.keySet()) {
			// Each changed index is dropped using its old definition, the map key, so the old name
			// is the one removed.
			dropCommands.append(createDropIndexCommand(tableName, oldIndex)).append(";");
		}
		
		// Prepend drop statements
		sb.insert(0, dropCommands.toString());
		
		// CREATE indexes
		// If some index definition changed, we will delete it, and then create a new one
		for(TableIndex newIndex : changed.values()) {
			// Changed indexes are recreated from the map values before any brand-new index is
			// added.
			sb.append(createCreateIndexCommand(tableName, newIndex));
			sb.append(";");
		}
		
		for(TableIndex newIndex : createIndexes) {
			sb.append(createCreateIndexCommand(tableName, newIndex));
			sb.append(";");
		}		
	}
	
	
	/**
	 * The three sequence methods differ only in which module template they render; each one sets
	 * just the seqName attribute.
	 */
	public String createCreateSequenceScript(String sequenceName) {
		ST sequenceCreateTemplate = this.module.getCreateSequenceTemplate();
		
		synchronized (sequenceCreateTemplate) {
			// Reset
			reset(sequenceCreateTemplate);
			sequenceCreateTemplate.add("seqName", this.driverMeta.quoteIdentifier(sequenceName));
			return sequenceCreateTemplate.render();
		}
	}
	
	public String createSequenceNextvalScript(String sequenceName) {
		ST sequenceNextvalTemplate = this.module.getSequenceNexvalTemplate();
		
		synchronized (sequenceNextvalTemplate) {
			// Reset
			reset(sequenceNextvalTemplate);
			sequenceNextvalTemplate.add("seqName", this.driverMeta.quoteIdentifier(sequenceName));
			
			return sequenceNextvalTemplate.render();
		}
	}
	
	public String createSequenceDropScript(String sequenceName) {
		ST sequenceDropTemplate = this.module.getSequenceDropTemplate();
		
		synchronized (sequenceDropTemplate) {
			// Reset
			reset(sequenceDropTemplate);
			sequenceDropTemplate.add("seqName", this.driverMeta.quoteIdentifier(sequenceName));
			
			return sequenceDropTemplate.render();
		}
	}
	
	/**
	 * Copies the column list into a TableIndex so the shared builder can quote it; a null
	 * modelCols throws NullPointerException here.
	 */
	public String createCreateIndexScript(String indexName, String tableName, List<String> modelCols, Object nodeParam) {
		String[] aCols = modelCols.toArray(new String[modelCols.size()]);
		TableIndex ti = new TableIndex(indexName, aCols);
		
		return createCreateIndexCommand(tableName, ti, nodeParam);
	}
	
	public String createDropIndexScript(String indexName, String tableName, Object nodeParam) {
		// A drop needs only the index name, so the TableIndex gets an empty column array.
		TableIndex ti = new TableIndex(indexName, new String[0]);
		return createDropIndexCommand(tableName, ti, nodeParam);
	}

}
