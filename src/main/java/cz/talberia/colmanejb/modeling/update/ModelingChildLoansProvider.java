/*
 * Supplies the child loans of a parent loan while the allocation graph is built. With a modeling
 * entity it combines children linked only within that model and persisted MPL children. Without
 * one it returns only the persisted MPL loans. In both cases terminated loans are filtered out.
 */
package cz.talberia.colmanejb.modeling.update;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.ChildLoansProvider;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

public class ModelingChildLoansProvider implements ChildLoansProvider {

	private ModelingEntity modelingEntity;
	private ChangeItemManager changeItemManager;
	/**
	 * Managers are fetched through EJBHelper because instances are created with new and receive no
	 * injection.
	 */
	private BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
	private CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

	/**
	 *
	 * @param modelingEntity
	 *            if null -> we not want inspect modeling changes only "real" loan hierarchy
	 */
	public ModelingChildLoansProvider(ChangeItemManager changeItemManager,
			ModelingEntity modelingEntity) {
		this.modelingEntity = modelingEntity;
		this.changeItemManager = changeItemManager;
	}

	@Override
	public Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan) {
		Iterable<BasicLoan> childLoans = null;
		if (modelingEntity != null) {
			List<BasicLoan> connectedChildLoansInModeling = Lists.newArrayList();
			// In modeling mode a parent that is not a multi-purpose line yields an empty list.
			if (parentLoan.isMultiPurposeLine()) {
				// A saved parent is reloaded by id as a MultiPurposeLine. An unsaved one is cast
				// directly, so it must already be a MultiPurposeLine instance.
				connectedChildLoansInModeling = changeItemManager
						.getConnectedChildLoansInModeling(
								parentLoan.getId() != null ? crudManager.find(
										MultiPurposeLine.class, parentLoan.getId())
										: (MultiPurposeLine) parentLoan, modelingEntity);
				// Persisted MPL loans are appended to the modeling-connected ones, and duplicates
				// are not removed.
				connectedChildLoansInModeling.addAll(EJBHelper.getInstance()
						.getEjb(BasicLoanManager.class).getMplLoans(parentLoan));
			}
			childLoans = connectedChildLoansInModeling;
		} else {
			// A parent without an id cannot have persisted children, so it gets an empty list
			// instead of a manager call.
			childLoans = parentLoan.getId() != null ? loanManager.getMplLoans(parentLoan)
					: Lists.<BasicLoan>newArrayList();
		}
		// Iterables.filter returns a lazy view, so isTerminated is checked each time the result is
		// iterated, not once here.
		childLoans = Iterables.filter(childLoans, new Predicate<BasicLoan>() {

			@Override
			public boolean apply(BasicLoan input) {
				return !input.isTerminated();
			}
		});
		return childLoans;
	}
}
