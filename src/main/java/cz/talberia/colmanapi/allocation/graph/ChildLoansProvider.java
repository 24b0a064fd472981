package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.loan.BasicLoan;

/**
 * Gives the child loans of an MPL that a graph shows under it.
 */
public interface ChildLoansProvider {

    Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan);
}
