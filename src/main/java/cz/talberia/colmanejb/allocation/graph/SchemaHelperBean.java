/*
 * Looks up a constraint by name in the Oracle data dictionary and returns its table together with
 * the table of the constraint it references. The bean manages its own transaction, beginning it
 * before the query and ending it in finally.
 */
package cz.talberia.colmanejb.allocation.graph;

import cz.talberia.colmanapi.allocation.Constraint;
import cz.talberia.colmanapi.allocation.SchemaHelper;

import hu.appello.webdp.ejb.core.CrudManager;

import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Egy bean amelyben néhány DB séma metódusra van szükség
 *
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class SchemaHelperBean implements SchemaHelper {

	@Resource
	private UserTransaction userTransaction;

	@EJB
	private CrudManager crudManager;

	@Override
	public Constraint getConstraint(String name) throws Exception {
		userTransaction.begin();
		try {
			// The owner may be the current user or an owner of a table that one of the user's
			// synonyms points to.
			List<Object[]> objects = crudManager.runSQLQuery("select c.table_name ct, r.table_name rt from all_constraints c join all_constraints r on c.r_constraint_name = r.constraint_name " +
																											 "and c.r_owner = r.owner where c.constraint_name = ? and c.owner in (select user from dual union all select distinct table_owner from user_synonyms)"
					, new Object[]{name});
			// Only the first row is used, and an empty result makes get(0) throw.
			return new Constraint(objects.get(0)[0].toString(), objects.get(0)[1].toString());
		} finally {
			// The transaction is rolled back only when it is marked for rollback. Otherwise it is
			// committed, even when the query threw.
			if (userTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
				userTransaction.rollback();
			} else {
				userTransaction.commit();
			}
		}
	}
}
