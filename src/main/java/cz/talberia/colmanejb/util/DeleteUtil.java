package cz.talberia.colmanejb.util;

import cz.talberia.colmanapi.allocation.Constraint;
import cz.talberia.colmanapi.allocation.SchemaHelper;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.util.BaseException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a failed delete into a message for the user when a foreign key still refers to the
 * deleted row.
 */
public final class DeleteUtil {

	private static final Logger logger = LoggerFactory.getLogger(DeleteUtil.class);

	private DeleteUtil() {
	}

	/**
	 * Always throws. When the cause chain holds a constraint violation whose constraint the schema
	 * helper finds, a ValidationException "cscollateral/foreignKeyError" naming the referring table
	 * is thrown; otherwise the exception itself (a checked one wrapped in BaseException).
	 */
	public static void throwValidationExceptionIfNeeded(Exception e, SchemaHelper schemaHelper) {
		int index = ExceptionUtils.indexOfType(e, ConstraintViolationException.class);
		if (index >= 0 && schemaHelper != null) {
			ConstraintViolationException cve = (ConstraintViolationException) ExceptionUtils.getThrowableList(e).get(index);
			String name = constraintName(cve.getConstraintName());
			if (name != null) {
				Constraint constraint = null;
				try {
					constraint = schemaHelper.getConstraint(name);
				} catch (Exception lookupFailure) {
					logger.warn("Constraint " + name + " not found: " + lookupFailure.getMessage());
				}
				if (constraint != null) {
					throw new ValidationException(null, null, "cscollateral/foreignKeyError", constraint.getTableName());
				}
			}
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new BaseException(e);
	}

	/**
	 * The database may report the name as "OWNER.NAME" or "(OWNER.NAME)": only NAME is kept.
	 */
	private static String constraintName(String reported) {
		if (reported == null) {
			return null;
		}
		String name = reported.trim();
		if (name.startsWith("(") && name.endsWith(")")) {
			name = name.substring(1, name.length() - 1);
		}
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : name;
	}
}
