/*
 * Records and removes links between an MPL (MultiPurposeLine) and a child loan inside a modeling
 * entity. Each link change is stored as a LoanMplChangeItem with change type "created" or
 * "deleted". Both public methods rely on validate, which checks the request against the model's
 * allocation graph and the loan's existing parent, and throws PDBValidationException when a check
 * fails. After a change is stored, the MPL is refreshed in the rule container and a
 * ModelingHistory entry is written, carrying the user name taken from the logging MDC.
 */
package cz.talberia.colmanejb.modeling.connect.util;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.PDBValidationException;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.MDC;

@Stateless
@LocalBean
public class LoanMplConnectionHelper {

    @EJB
    private ChangeItemManager changeItemManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private ModelingManager modelingManager;

    /**
     * Order matters here. Validation runs first, then any pending "deleted" item for the same pair
     * is removed, and a "created" item is saved only if the loan's database parent is not already
     * this MPL. Example: a loan whose getMpl() is this MPL but whose graph edge is marked deleted
     * can pass validation. It then loses its "deleted" item and leaves through the early return
     * with no change item for the pair.
     */
    public void createConnection(MultiPurposeLine multiPurposeLine, BasicLoan childLoan, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Linking a loan to itself is a silent no-op, checked before validation so it never
        // throws.
        if (multiPurposeLine.getId().equals(childLoan.getId())) {
            return;
        }

        validate(multiPurposeLine, childLoan, modelingEntity);
        // delete backward relations
        crudManager.executeUpdate("delete from LoanMplChangeItem where changeType = ? and model = ? and childLoan = ? and mpl = ?",
                new Object[]{"deleted", modelingEntity, childLoan, multiPurposeLine});

        //ak spajam ten isty MPL a LOAN tak nic neurobim (to iste pri pretahovani)
        if (childLoan.getMpl() != null && childLoan.getMpl().getId() != null &&
                childLoan.getMpl().getId().equals(multiPurposeLine.getId())) {
            // This return also skips the rule refresh and the history entry, so restoring a link
            // writes no ADD record.
            return;
        }

        // Reuses the model's pending "created" item for this child whichever MPL it points to, so
        // the item is repointed rather than duplicated.
        LoanMplChangeItem changeItem = crudManager.runJPQLQueryWithSingleResult("select r from LoanMplChangeItem r where r.model = ? and r.childLoan = ? and r.changeType = ?", LoanMplChangeItem.class,
                new Object[]{modelingEntity, childLoan, "created"});

        if (changeItem == null) {
            changeItem = new LoanMplChangeItem();
        }

        changeItem.setModel(modelingEntity);
        changeItem.setChangeType("created");
        changeItem.setMpl(multiPurposeLine);
        changeItem.setChildLoan(childLoan);
        changeItemManager.save(changeItem, ctx);

        CSCollateralRuleContainer.refreshLoan(multiPurposeLine, modelingEntity, false);
        // The history text puts both descriptions on two lines, e.g. "MPL loan: A\nLoan: B".
        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.LOAN_MPL_LINK,
                MDC.get("userName"),
                "MPL loan: " + multiPurposeLine.getDescription() + "\n" + "Loan: " + childLoan.getDescription()
                , modelingEntity, ctx);
    }

    /**
     * Finds a change item for this exact model, MPL and child of any type. A "created" item is
     * deleted without validation, which undoes a pending link; any other type is validated before
     * it is deleted. With no item, a "deleted" item is saved to record the removal in the model.
     */
    public void dropConnection(MultiPurposeLine multiPurposeLine, BasicLoan childLoan, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        LoanMplChangeItem changeItem = crudManager.runJPQLQueryWithSingleResult("select r from LoanMplChangeItem r where r.model = ? and r.mpl = ? and r.childLoan = ?", LoanMplChangeItem.class,
                new Object[]{modelingEntity, multiPurposeLine, childLoan});

        if (changeItem != null) {
            if (!"created".equals(changeItem.getChangeType())) {
                validate(multiPurposeLine, childLoan, modelingEntity);
            }
            crudManager.delete(changeItem, ctx);

        } else {
            changeItem = new LoanMplChangeItem();
            changeItem.setMpl(multiPurposeLine);
            changeItem.setChildLoan(childLoan);
            changeItem.setModel(modelingEntity);
            changeItem.setChangeType("deleted");
            changeItemManager.save(changeItem, ctx);
        }

        CSCollateralRuleContainer.refreshLoan(multiPurposeLine, modelingEntity, false);
        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN_MPL_LINK,
                MDC.get("userName"),
                "MPL loan: " + multiPurposeLine.getDescription() + "\n" + "Loan: " + childLoan.getDescription()
                , modelingEntity, ctx);
    }

    /**
     * Checks run in this order: the child is itself an MPL, either side is terminated, both sides
     * have collateral links, or the loan has another parent or an active edge to its current MPL.
     */
    private void validate(MultiPurposeLine multiPurposeLine, BasicLoan loan, ModelingEntity modelingEntity) {
        // The descriptor-id test also catches an MPL held as a plain BasicLoan, which instanceof
        // alone would miss.
        if (loan instanceof MultiPurposeLine || CSCollateralModuleConstant.getDescriptorId(MultiPurposeLine.class).equals(loan.getBusinessEntityDescriptorId())) {
            throw new PDBValidationException("MPL_UNDER_MPL", "cscollateral/mplUnderMpl");
        }

        if (loan.isTerminated() || multiPurposeLine.isTerminated())
            throw new PDBValidationException("TERMINATED_LOAN_IN_THE_REQUEST", "cscollateral/terminatedLoanInTheRequest");

        AllocationGraph modelingEntityGraph = modelingManager.modelingEntityToGraph(modelingEntity, false);

        // Uses loan.getMpl() from the caller's instance and the full graph, before deleted
        // elements are stripped and before the loan is reloaded.
        boolean loanActiveConnectionExists = thereIsAnActiveConnectionBetween(loan, loan.getMpl(), modelingEntityGraph);

        modelingEntityGraph.removeDeletedElements(true);
        loan = crudManager.find(BasicLoan.class, loan.getId());

        Iterable<Edge> mplCollaterals = modelingEntityGraph.getEachLoanCollateralLink(modelingEntityGraph.getNode(multiPurposeLine.getId(), GraphElement.MPL));
        Iterable<Edge> loanCollaterals = modelingEntityGraph.getEachLoanCollateralLink(modelingEntityGraph.getNode(loan.getId(), GraphElement.LOAN));

        // Both iterables are copied only to test emptiness. A loan with one collateral link and an
        // MPL with none passes; only both sides secured fails.
        if (!Lists.newArrayList(loanCollaterals).isEmpty() && !Lists.newArrayList(mplCollaterals).isEmpty()) {
            throw new PDBValidationException("EITHER_MPL_OR_LOAN_SECURED", "cscollateral/onlyTheMplOrLoanCanBeCovered");
        }

        MultiPurposeLine existingMpl = changeItemManager.getParentLoan(loan);
        // An active edge fails even when the loan's current MPL is the requested one, so relinking
        // an actively linked loan to its own MPL throws LOAN_TO_MORE_MPLS.
        if ((existingMpl != null && !existingMpl.equals(multiPurposeLine)) || loanActiveConnectionExists) {
            throw new PDBValidationException("LOAN_TO_MORE_MPLS", "cscollateral/onlyOneParent");
        } else if (existingMpl != null) {
            if (!multiPurposeLine.getId().equals(existingMpl.getId())) {
                throw new PDBValidationException("LOAN_TO_MORE_MPLS", "cscollateral/onlyOneParent");
            }
        }
    }

    /**
     * Returns true only when both ids resolve to LOAN and MPL nodes joined by an edge whose
     * "state" is not DELETED. A null argument or a missing node gives false. The != comparison is
     * by reference, which is exact for enum constants.
     */
    private boolean thereIsAnActiveConnectionBetween(BasicLoan loan, BasicLoan mpl, AllocationGraph modelingEntityGraph) {
        if (loan == null || mpl == null)
            return false;
        Node loanNode = modelingEntityGraph.getNode(loan.getId(), GraphElement.LOAN);
        Node mplNode = modelingEntityGraph.getNode(mpl.getId(), GraphElement.MPL);
        if (loanNode == null || mplNode == null)
            return false;
        Edge anyEdge = loanNode.getEdgeBetween(mplNode);
        return (anyEdge != null && anyEdge.getAttribute("state") != AllocationGraphElement.State.DELETED);
    }
}
