/*
 * Checks that the schema helper resolves a foreign key's constraint name to its own table and the
 * table it references. The constraint used is found in the Oracle data dictionary.
 */
package cz.talberia.colmanejb.allocation.graph;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colmanapi.allocation.Constraint;
import cz.talberia.colmanapi.allocation.SchemaHelper;
import cz.talberia.colmanejb.ContainerTestSupport;

public class SchemaHelperBeanTest {

    @Test
    public void foreignKeyNamesItsTableAndTheReferencedTable() throws Exception {
        // Joining all_constraints to itself on r_constraint_name pairs each foreign key with the
        // constraint it references, so the filter keeps keys from CMS_MODELING_FILTER to
        // CMS_MODELING_ENTITY. At least one must exist, since the first row is read without a
        // check.
        List<Object> fk = ContainerTestSupport.crud().runSQLQuery(
                "select c.constraint_name from all_constraints c join all_constraints r on c.r_constraint_name = r.constraint_name"
                        + " where c.table_name = 'CMS_MODELING_FILTER' and r.table_name = 'CMS_MODELING_ENTITY'", new Object[0]);
        SchemaHelper bean = ContainerTestSupport.lookup("SchemaHelperBean", SchemaHelper.class);

        // The name comes back as an Object and is turned into a String with toString.
        Constraint constraint = bean.getConstraint(fk.get(0).toString());

        assertEquals("CMS_MODELING_FILTER", constraint.getTableName());
        assertEquals("CMS_MODELING_ENTITY", constraint.getReferencedTableName());
    }
}
