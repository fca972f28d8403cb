package com.garnolor.core.persistence.utils;

import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.sql.database.TableIndex;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.FastStringBuffer;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * Class with functions helping other persistence or client specific functionalities works
 */
public class PersistenceUtils {

	/**
	 * Composes error message based on image of error messages specified in input parameters
	 * 
	 * @param messages
	 *            Messages about error that should be displayed
	 * @return Message image
	 */
	public static String composeAggregationMsgs(List<String> messages) {
		// Header first, then every message on its own line, each ending with a newline. An empty
		// list yields just the header line.
		FastStringBuffer fsb = new FastStringBuffer();
		fsb.append("Aggregation cannot be finished because of following problems:")
				.append("\n");

		for (String msg : messages) {
			fsb.append(msg)
                            .append("\n");
		}

		return fsb.toString();

	}
        
        private static final String TBL_REG_PREFIX = "Error registering table";
        /**
         * colNames comes from the caller's case-insensitive set, so index columns match column
         * definitions regardless of case. A null index list passes without checks.
         */
        private static void validateTableIndexes(String tableName, String pkName, Set<String> colNames, List<TableIndex> indexes) throws PersistenceLayerException {
            if(indexes == null) return;
            String prefix = TBL_REG_PREFIX + " '" + tableName + "'";
            for(TableIndex ti : indexes) {
                // Blank or null index names are rejected before the name is used in later
                // messages.
                if(StringUtil.trimToNull(ti.getName()) == null) throw new PersistenceLayerException(prefix + " index name missing");
                String[] cNames = ti.getColumnNames();
                String indexPrefix = prefix + " index '" + ti.getName() +"'";
                // Every index must name at least one column, and each one must be a defined table
                // column. The first failure throws.
                if(cNames == null || cNames.length == 0) throw new PersistenceLayerException(indexPrefix + " does not define any columns");
                for(String idxColName : cNames) {
                    if(!colNames.contains(idxColName)) throw new PersistenceLayerException(indexPrefix + " unknown column '" + idxColName + "'");
                }
            }            
        }
                
        /**
         * Validates combinations of given parameters to keep many rules to be valid. Those include
         *  - table name must exist
         *  - pk name must exist
         *  - pk is among columns (case insensitive)
         *  - index names must exist
         *  - columns referenced by indexes
         * 
         * @param tableName table name
         * @param columns columns
         * @param indexes indexes
         * @param pkColumn pk column
         * @throws PersistenceLayerException on invalid combination
         */
        public static void validateTableDefinition(String tableName, List<PersistenceColumnInfo> columns, List<TableIndex> indexes, String pkColumn) throws PersistenceLayerException {
            // Checks run in a fixed order (table name, primary key, columns, primary key
            // membership, indexes), and only the first violation is reported.
            if(StringUtil.trimToNull(tableName) == null) throw new PersistenceLayerException(TBL_REG_PREFIX + "- table name missing");
            String tableErrPrefix = TBL_REG_PREFIX + " '" + tableName + "'";
            if(StringUtil.trimToNull(pkColumn) == null) throw new PersistenceLayerException(tableErrPrefix + " - primary key not defined");
            if(columns == null || columns.size() == 0) throw new PersistenceLayerException(tableErrPrefix + " table does not define any columns");
            // Case-insensitive, so a primary key "ID" matches a column defined as "id". The same
            // set is reused for the index column checks.
            Set<String> cols = new CaseInsensitiveSet();
            for(PersistenceColumnInfo pci : columns) {
                cols.add(pci.getName());
            }
            if(!cols.contains(pkColumn)) throw new PersistenceLayerException(tableErrPrefix + " missing column definition for primary key '" + pkColumn + "'");
            validateTableIndexes(tableName, pkColumn, cols, indexes);
        }
        
        /**
         * Null is accepted. Only PersistenceLayerException from rollback is swallowed, so a failed
         * rollback cannot hide the original error.
         */
        public static void safeTransactionRollback(IPersistenceTransaction transaction) {
            if(transaction == null) return;
            try {
                transaction.rollback();
            } catch(PersistenceLayerException e) {
                // ignore this exception
            }
        }

}
