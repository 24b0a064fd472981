package cz.talberia.colmanapi.allocation;

import javax.ejb.Local;

/**
 * Business interface of {@code SchemaHelperBean}.
 */
@Local
public interface SchemaHelper {

    Constraint getConstraint(String name) throws Exception;
}
