/*
 * Generates SELECT, INSERT, UPDATE, DELETE and aggregation SQL for a table by filling
 * StringTemplate patterns with identifiers quoted through the driver metadata. Each script kind
 * has one lazily built ST instance shared by all threads. Every public builder except the overload
 * that takes a template fetches its instance, locks it, resets it, adds attributes and renders
 * inside the lock. Callers bind values afterwards to the ? placeholders in the order the columns
 * were given.
 */
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.aggregator.AggregationDefinition;
import com.garnolor.core.sql.database.TemplateHelper;
import com.garnolor.dqc.commons.sql.IDriverMetadata;

import java.util.ArrayList;
import java.util.List;

import org.stringtemplate.v4.ST;

/**
 * This class provides script generating operations for table access.
 * The templates are cached and shared, so each one is filled and rendered while holding a lock on it.
 *
 */
public class TableAccessorScriptUtils {

    /**
     * Selected names go in selNames and filter columns in columns; an absent list drops its WHERE,
     * GROUP BY or ORDER BY clause. With q standing for quoteIdentifier, selecting A,B from T
     * filtered on ID renders SELECT qA,qB FROM qT WHERE qID=?.
     */
    private static final String T_SELECT =
            "SELECT " +
                    "<selNames:{it | <it>};separator=\",\"> " +
                    "FROM " +
                    "<tableName>" +
                    "<if(columns)>" +
                    " WHERE <columns:{it | <it>=?};separator=\" AND \">" +
                    "<endif>" +
                    "<if(groups)>" +
                    " GROUP BY <groups:{it | <it>};separator=\",\">" +
                    "<endif>" +
                    "<if(sorters)>" +
                    " ORDER BY <sorters:{it | <it>};separator=\",\">" +
                    "<endif>";

    /**
     * The column list drives both the names and the placeholders, so columns X,Y give INSERT INTO
     * qT (qX,qY) VALUES (?,?).
     */
    private static final String T_INSERT =
            "INSERT INTO " +
                    "<tableName> " +
                    "(<columns:{it | <it>}; separator=\",\">) " +
                    "VALUES (<columns:{it | ?}; separator=\",\">)";

    /**
     * Parameters bind as the SET columns in order and then the primary key last, as in SET
     * qX=?,qY=? WHERE qPK=?.
     */
    private static final String T_UPDATE =
            "UPDATE " +
                    "<tableName> " +
                    "SET <columns:{it | <it>=?}; separator=\",\"> " +
                    "WHERE <pkName>=?";

    private static final String T_DELETE =
            "DELETE FROM " +
                    "<tableName> " +
                    "WHERE <pkName>=?";

    /**
     * Group columns appear both after the aggregates and in GROUP BY, and limiters become
     * AND-joined equality filters; SUM over AMT grouped by REGION renders SELECT SUM(qAMT),qREGION
     * FROM qT GROUP BY qREGION.
     */
    private static final String T_AGGREGATION = "SELECT " +
            "<aggregations:{attr | <attr.methodName>(<attr.columnName>)};separator=\",\">" +
            "<if(columns)>,<columns:{it | <it>};separator=\",\"><endif>" +
            " FROM " +
            "<tableName>" +
            "<if(limiters)>" +
            " WHERE <limiters:{it | <it>=?}; separator=\" AND \">" +
            "<endif>" +
            "<if(columns)>" +
            " GROUP BY <columns:{it | <it>};separator=\",\">" +
            "<endif>";


    // Shared templates, indexed by script kind; users lock on a template while filling and rendering it
    private static final ST[] CACHED_TEMPLATES = new ST[5];

    /**
     * Synchronized on the class so two first callers cannot build two instances for the same slot;
     * slots 0 to 4 hold select, insert, delete, update and aggregation.
     */
    private static synchronized ST createStringTemplate(int id, String scriptDefinition) {
        if (CACHED_TEMPLATES[id] == null) {
            // The '<' and '>' delimiters match the attribute syntax used in the T_ patterns.
            CACHED_TEMPLATES[id] = new ST(scriptDefinition, '<', '>');
        }
        return CACHED_TEMPLATES[id];
    }

    /**
     * Public, unlike the other getters, so callers can lock the shared select template themselves
     * and then use the createRowSelectScript overload that takes it.
     */
    public static ST createSelectTemplate() {
        return  createStringTemplate(0, T_SELECT);
    }

    private static ST createInsertTemplate() {
        return createStringTemplate(1, T_INSERT);
    }

    private static ST createDeleteTemplate() {
        return createStringTemplate(2, T_DELETE);
    }

    private static ST createUpdateTemplate() {
        return createStringTemplate(3, T_UPDATE);
    }

    private static ST createAggregationTemplate() {
        return createStringTemplate(4, T_AGGREGATION);
    }

    private static List<String> quoteIdentifiers(String[] ids, IDriverMetadata driverMeta) {
        // A null array gives an empty list, never null.
        List<String> list = new ArrayList<String>();
        if (ids != null) {
            for (String id: ids) {
                list.add(driverMeta.quoteIdentifier(id));
            }
        }
        return list;
    }

    private static void setupTableNameAndColumns(ST template, String tableName, String[] colNames, String[] columns, IDriverMetadata driverMeta) {
        template.add("tableName", driverMeta.quoteIdentifier(tableName));

        // A null or empty array leaves columns null, which makes <if(columns)> false and removes
        // the WHERE clause of a select.
        List<String> columnsList = null;
        if (columns != null && columns.length > 0) {
            columnsList = quoteIdentifiers(columns, driverMeta);
        }
        template.add("columns", columnsList);

        List<String> colNamesList = null;
        if (colNames != null) {
            colNamesList = quoteIdentifiers(colNames, driverMeta);
        }

        template.add("selNames", colNamesList);
    }


    public static String createRowInsertScript(String tableName, String[] columns, IDriverMetadata driverMeta) {
        ST t = createInsertTemplate();
        synchronized (t) {
            // Reset comes first because ST.add appends to an attribute that already has a value,
            // so values from the previous render would otherwise accumulate.
            TemplateHelper.reset(t);
            setupTableNameAndColumns(t, tableName, null, columns, driverMeta);
            return t.render();
        }
    }

    public static String createRowSelectScript(String tableName, List<String> columnNames, List<String> paramNames, List<String> groups, List<OrderingDefinition> ordering, IDriverMetadata driverMeta) {
        ST t = createSelectTemplate();

        synchronized (t) {
            TemplateHelper.reset(t);
            return createRowSelectScript(t, tableName, columnNames, paramNames, groups, ordering, driverMeta);
        }
    }

    /**
     * Expects the given template to be locked by the caller.
     */
    public static String createRowSelectScript(ST t, String tableName, List<String> columnNames, List<String> paramNames, List<String> groups, List<OrderingDefinition> ordering, IDriverMetadata driverMeta ) {

        String[] arrParamNames = null;
        if (paramNames != null) {
            arrParamNames = paramNames.toArray(new String[paramNames.size()]);
        }

        // columnNames is dereferenced without a check, so a null list throws NullPointerException,
        // while paramNames may be null.
        String[] arrColNames = columnNames.toArray(new String[columnNames.size()]);


        // The argument order swaps here: the selected names fill selNames and the filter names
        // fill columns, matching T_SELECT.
        setupTableNameAndColumns(t, tableName, arrColNames, arrParamNames, driverMeta);

        List<String> groupNames = null;
        if (groups != null && groups.size() > 0) {
            groupNames = new ArrayList<String>();
            for (int i = 0; i < groups.size(); i++) {
                groupNames.add(driverMeta.quoteIdentifier(groups.get(i)));
            }
        }
        t.add("groups", groupNames);

        List<String> sortExpressions = null;
        if (ordering != null && ordering.size() > 0) {
            sortExpressions = new ArrayList<String>();
            for (OrderingDefinition def: ordering) {
                // Each sort entry is the quoted field, a space and the sort type's enum constant
                // name, so a field PRICE with a constant DESC gives qPRICE DESC.
                sortExpressions.add(driverMeta.quoteIdentifier(def.getFieldName()) + (" " + def.getSortType().name()));
            }
        }
        t.add("sorters", sortExpressions);

        return t.render();
    }


    public static String createRowUpdateScript(String tableName, String[] paramColumns, String pkName, IDriverMetadata driverMeta) {
        ST t = createUpdateTemplate();
        synchronized (t) {
            TemplateHelper.reset(t);
            setupTableNameAndColumns(t, tableName, null, paramColumns, driverMeta);
            // Quoted like the other identifiers, so the key column in WHERE follows the same
            // dialect rules as the SET list.
            t.add("pkName", driverMeta.quoteIdentifier(pkName));
            return t.render();
        }
    }

    public static String createRowDeleteScript(String tableName, String pkName, IDriverMetadata driverMeta) {
        ST t = createDeleteTemplate();
        synchronized (t) {
            TemplateHelper.reset(t);

            // Delete needs only the table and key, so setupTableNameAndColumns is skipped and no
            // columns attribute is set.
            t.add("tableName", driverMeta.quoteIdentifier(tableName));
            t.add("pkName", driverMeta.quoteIdentifier(pkName));

            return t.render();
        }
    }

    public static String createRowAggregationScript(String tableName, AggregationDefinition[] aggregations, String[] grpColumns, String[] limiters, IDriverMetadata driverMeta) {
        ST t = createAggregationTemplate();
        synchronized (t) {
            TemplateHelper.reset(t);

            t.add("tableName", driverMeta.quoteIdentifier(tableName));
            t.add("aggregations", makeScriptAggregations(aggregations, driverMeta));
            // Unlike the other builders, these lists are passed even when empty; the template's if
            // tests treat an empty list as false, so no GROUP BY or WHERE is emitted.
            t.add("columns", quoteIdentifiers(grpColumns, driverMeta));
            t.add("limiters", quoteIdentifiers(limiters, driverMeta));

            return t.render();
        }
    }


    private static AggregatorTemplateDef[] makeScriptAggregations(AggregationDefinition[] defs, IDriverMetadata driverMeta) {
        List<AggregatorTemplateDef> templateDefs = new ArrayList<AggregatorTemplateDef>();
        // defs is iterated without a null check.
        for (AggregationDefinition def: defs) {
            templateDefs.add(new AggregatorTemplateDef(def, driverMeta));
        }
        return templateDefs.toArray(new AggregatorTemplateDef[templateDefs.size()]);
    }

    /**
     * Template-side view of one aggregation, read by the template through its getters as
     * attr.methodName and attr.columnName.
     */
    public static class AggregatorTemplateDef {
        private String methodName;
        private String columnName;
        public AggregatorTemplateDef(AggregationDefinition definition, IDriverMetadata driverMeta) {
            // The method's enum constant name is used verbatim as the SQL function name.
            this.methodName = definition.getMethod().name();

            String column = definition.getColumn();
            // A bare * is left unquoted, so with a method constant named COUNT an aggregate over
            // all rows renders as COUNT(*).
            if (!"*".equals(column)) {
                column = driverMeta.quoteIdentifier(column);
            }
            columnName = column;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getColumnName() {
            return columnName;
        }
    }
}
