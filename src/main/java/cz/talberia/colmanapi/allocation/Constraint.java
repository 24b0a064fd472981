package cz.talberia.colmanapi.allocation;

import java.io.Serializable;

/**
 * A foreign-key constraint of the database schema: the table that holds it and the table it
 * references.
 */
public class Constraint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String referencedTableName;

    public Constraint(String tableName, String referencedTableName) {
        this.tableName = tableName;
        this.referencedTableName = referencedTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    @Override
    public String toString() {
        return tableName + " -> " + referencedTableName;
    }
}
