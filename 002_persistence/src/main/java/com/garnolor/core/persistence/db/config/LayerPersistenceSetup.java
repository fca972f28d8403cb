package com.garnolor.core.persistence.db.config;

/**
 * Per-layer configuration: table setups plus command customizations, either array possibly null.
 */
public class LayerPersistenceSetup {

    private TablePersistenceSetup[] tables;
    private CommandCustomization[] commandCustomizations;

    /**
     * Finds setup record for given {@code tableName}.
     * @param tableName name to search for
     * @return setup record for given {@code tableName} or {@code null}.
     */
    public TablePersistenceSetup findTableSetupFor(String tableName) {
        // No configured tables means no match rather than an error.
        if (tables == null) {
            return null;
        }

        for (TablePersistenceSetup table : tables) {
            // Exact, case-sensitive name comparison where the first entry in array order wins;
            // tableName must be non-null once tables is set.
            if (tableName.equals(table.getName())) {
                return table;
            }
        }
        return null;
    }

    public TablePersistenceSetup[] getTables() {
        return tables;
    }

    public void setTables(TablePersistenceSetup[] tables) {
        this.tables = tables;
    }

    public CommandCustomization[] getCommandCustomizations() {
        return commandCustomizations;
    }

    public void setCommandCustomizations(CommandCustomization[] customizations) {
        this.commandCustomizations = customizations;
    }
}
