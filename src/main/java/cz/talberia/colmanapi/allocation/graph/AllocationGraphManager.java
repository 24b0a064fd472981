/*
 * Declares the local EJB contract for building and trimming allocation graphs. It covers
 * structures for a clustered entity or for display options within a modeling, legal structures
 * built from partners, and loan filtering on a ColmanDefaultGraph. The getStructure overloads
 * return AllocationGraphStructure, the legal-structure methods return AllocationGraph, and the
 * filter and remove methods return lists of strings.
 */
package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.dto.DisplayViewOptions;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code AllocationGraphManagerBean}.
 */
@Local
public interface AllocationGraphManager {

    AllocationGraphStructure getStructure(AllocationClusteredEntity clusteredEntity, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);

    AllocationGraphStructure getStructure(DisplayViewOptions displayViewOptions, ModelingEntity modelingEntity, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);

    /**
     * Returns nothing, so any result shows only as a change to the graph passed in.
     */
    void handlingOrphanedAssetWithoutState(AllocationGraph mergedClusters);

    List<String> filterLoans(ColmanDefaultGraph graph);

    /**
     * Takes a list of strings named forcedToView beside the graph and, like filterLoans, returns a
     * list of strings.
     */
    List<String> filterLoansUnderMpl(ColmanDefaultGraph graph, List<String> forcedToView);

    List<AllocationCluster> getDifferentClusters(Iterable<Partner> partners);

    AllocationGraph getLegalStructure(Iterable<Partner> partners);

    /**
     * Adds a showTerminatedElements flag to the partners-only overload above.
     */
    AllocationGraph getLegalStructure(Iterable<Partner> partners, boolean showTerminatedElements);

    AllocationGraph getStrictLegalStructure(Partner partner);

    /**
     * Extends the one-argument strict form with a terminated-elements flag and DisplayViewOptions.
     */
    AllocationGraph getStrictLegalStructure(Partner partner, boolean showTerminatedElements, DisplayViewOptions displayViewOptions);

    /**
     * Takes the loans to show and the main debtor cluids as collections and returns a list of
     * strings.
     */
    List<String> removeLoans(AllocationGraph graph, Collection<BasicLoan> loansToShow, Collection<String> mainDebtorCluids);
}
