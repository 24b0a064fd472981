package cz.talberia.colmanapi.modeling.validation;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import hu.appello.webdp.api.exception.ValidationException;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

/**
 * Modeling rules checked on an allocation graph.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * An MPL and its loans may not both be secured: a loan under an MPL that is linked to a
     * collateral may not get a collateral, nor may an MPL one of whose loans has one. Throws a
     * ValidationException when securing the loan would break the rule.
     */
    public static void validateTheMPLRule(BasicLoan loan, AllocationGraph graph) {
        Node loanNode = graph.getNode(loan.getId(), loan.isMultiPurposeLine() ? GraphElement.MPL : GraphElement.LOAN);
        if (loanNode == null) {
            return;
        }
        Node mplNode = graph.getParentLoanNode(loanNode);
        if (mplNode != null && graph.getEachLoanCollateralLink(mplNode).iterator().hasNext()) {
            throw new ValidationException("cscollateral/onlyTheMplOrLoanCanBeCovered", false);
        }
        for (Edge edge : graph.getEachLoanByMPL(loanNode)) {
            if (graph.getEachLoanCollateralLink(edge.getOpposite(loanNode)).iterator().hasNext()) {
                throw new ValidationException("cscollateral/onlyTheMplOrLoanCanBeCovered", false);
            }
        }
    }
}
