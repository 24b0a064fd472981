/*
 * Builds a linear program from an allocation cluster and solves it with commons-math's
 * SimplexSolver to decide how much value each loan–collateral link carries. Each asset, collateral
 * and loan gets an equality row in which its own slack variable plus its links sums to its
 * realizable value, fixed limit or risk value, and the minimized objective weights only the loans'
 * uncovered slack. The constructor runs initAlgorithm, which numbers variables, builds rows and
 * objective, and derives rank relations between links sharing an asset. run then solves
 * repeatedly, in fast or strict mode, so that links with a larger rank value do not take value
 * while a smaller-rank link's loan stays uncovered. Solutions are written back into the graph's
 * result objects through setLinkValues, and fast mode reads those objects between solves.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BaseEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State is built for one cluster and graph; setGraph or setCluster only take effect after
 * initAlgorithm is called again.
 */
public class SimplexAlgorithm implements Algorithm {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimplexAlgorithm.class.getName());

    private static final double EPSILON = 0.5; //values <= EPSILON are treated as zero
    private SimplexAlgorithmGraph graph;
    private AllocationCluster cluster;
    private LinearObjectiveFunction objectiveFunction;
    /**
     * Base equality rows, one per asset with collaterals, collateral and loan; rebuilt by
     * initAlgorithm and never changed by run.
     */
    private Set<LinearConstraint> constraints = new HashSet<>();
    /**
     * Rows added on top of the base rows: accumulated across iterations in fast mode, replaced as
     * a whole each step in strict mode.
     */
    private Set<LinearConstraint> extraConstraints = new HashSet<>();
    /**
     * Parallel lists built by setupStrictMode; entry i of each is one of the two alternatives for
     * the i-th key of rankRelations.
     */
    private ArrayList<LinearConstraint> strictConstraintsLoan = new ArrayList<>();
    private ArrayList<LinearConstraint> strictConstraintsLink = new ArrayList<>();

    /**
     * Filled by fillCounts; variablesCount is the width of every row and of the objective.
     */
    private int baseConstraintsCount, assetCount, collateralCount, loanCount, collateralLinkCount, variablesCount;

    private boolean strictMode = false;

    /**
     * Column index of each entity, ordered by toString; getVariableSeq throws for entities not
     * numbered here.
     */
    private Map<BaseEntity, Integer> variableSeq = new TreeMap<>(new Comparator<BaseEntity>() {
        @Override
        public int compare(BaseEntity o1, BaseEntity o2) {
            return o1.toString().compareTo(o2.toString());
        }
    });

    /**
     * Groups the cluster's collaterals by the asset they sit on, so one asset row can sum the
     * links of all its collaterals.
     */
    Map<CollateralAsset, List<Collateral>> assetConnections = new HashMap<>();
    /**
     * Keyed by the graph edge id of each link, which is how LoanAssetAllocationResult.getEdgeId()
     * is mapped back to its LoanCollateralLink.
     */
    Map<String, LoanCollateralLink> loanCollateralLinks = null;
    Comparator<BaseEntity> linkComparator = new Comparator<BaseEntity>() {
        @Override
        public int compare(BaseEntity o1, BaseEntity o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };

    /**
     * Maps a link to the links on the same asset with a larger rank value; keys and members are
     * ordered by entity id.
     */
    TreeMap<LoanAssetAllocationResult, Set<LoanAssetAllocationResult>> rankRelations =
            new TreeMap<>(linkComparator);
    /**
     * Objective coefficient of each link's loan, used to compare links in
     * addMoreConstraintsIfNeeded.
     */
    TreeMap<LoanAssetAllocationResult, Double> linkPriorities = new TreeMap<>(linkComparator);

    /**
     * Holds the factors of one loan for setObjectiveFunction; a single instance is reused, and
     * every call overwrites all three fields.
     */
    private class LoanParams {

        double pd;
        double lgdC;
        double lgdUC;

        void setLoanParams(BasicLoan loan) {
            // Falls back to 1.0 when no borrower's partner has a probability of default; otherwise
            // the first such borrower in iteration order wins.
            pd = 1.0;
            Set<PartnerLoanRole> borrowers = loan.getBorrowers();
            for (PartnerLoanRole borrower : borrowers) {
                Partner partner = borrower.getPartner();
                if (partner != null && partner.getProbabilityOfDefault() != null) {
                    pd = partner.getProbabilityOfDefault().doubleValue();
                    break;
                }
            }
            lgdC = loan.getLoanType().getLgdC().doubleValue();
            lgdUC = loan.getLoanType().getLgdUC().doubleValue();
        }
    }

    /**
     * Iteration state shared by both run modes; initAlgorithm resets it so a run can be repeated
     * from the start.
     */
    private int runIterationCount = 0;
    private boolean iterationFinished = false;
    private PointValuePair minimalPVP = null;


    public boolean isIterationFinished() {
        return iterationFinished;
    }

    public int getRunIterationCount() {
        return runIterationCount;
    }

    /**
     * All setup happens here through initAlgorithm, so a SimplexAlgorithmException can come from
     * the constructor when an entity lacks a variable number.
     */
    public SimplexAlgorithm(SimplexAlgorithmGraph graph, AllocationCluster cluster) throws SimplexAlgorithmException {
        this.graph = graph;
        this.cluster = cluster;
        initAlgorithm();
    }

    public void initAlgorithm() {
        // Order matters: counts size getZeroedRow, numbering must precede every row that calls
        // getVariableSeq, and the objective must exist before gatherRelations reads its
        // coefficients.
        fillCounts();

        numberVariables();

        gatherAssetConnections();

        gatherLoanCollateralLinks();

        constraints.clear();
        extraConstraints.clear();
        strictConstraintsLoan.clear();
        strictConstraintsLink.clear();

        addAssetConstraints();
        addCollateralConstraints();
        addLoanConstraints();
        setObjectiveFunction();

        gatherRelations();

        runIterationCount = 0;
        iterationFinished = false;
        minimalPVP = null;
    }

    /**
     * Both maps are rebuilt from the graph's link results; the priority of a link is the objective
     * coefficient of its loan, i.e. pd times (lgdUC minus lgdC).
     */
    private void gatherRelations() {
        // --------------
        // find the rank relations between links of the same asset
        // --------------

        double[] vars = objectiveFunction.getCoefficients().toArray();
        linkPriorities.clear();
        rankRelations.clear();

        for (LoanAssetAllocationResult link : getLoanAssetAllocationResults()) {
            double loanCoeff = vars[getVariableSeq(link.getAllocationLoan().getLoan())];
            linkPriorities.put(link, loanCoeff);
        }

        for (LoanAssetAllocationResult link_a : linkPriorities.keySet()) {
            // tailMap with false visits each unordered pair once, in id order, so no pair is
            // recorded twice or compared with itself.
            for (LoanAssetAllocationResult link_b : linkPriorities.tailMap(link_a, false).keySet()) {
                // Assets are compared by reference, and equal ranks create no relation.
                if (link_a.getAllocationAsset() == link_b.getAllocationAsset()
                        && link_a.getRank().compareTo(link_b.getRank()) != 0) {
                    LoanAssetAllocationResult link1, link2;
                    // The link with the smaller rank is the key; e.g. ranks 1 and 3 store the
                    // rank-3 link in the set of the rank-1 link.
                    if (link_a.getRank().compareTo(link_b.getRank()) > 0) {
                        link2 = link_a;
                        link1 = link_b;
                    } else {
                        link1 = link_a;
                        link2 = link_b;
                    }
                    Set<LoanAssetAllocationResult> rankLinks = rankRelations.get(link1);
                    if (rankLinks == null) {
                        rankLinks = new TreeSet<>(linkComparator);
                        rankRelations.put(link1, rankLinks);
                    }
                    rankLinks.add(link2);
                }
            }
        }
    }

    public SimplexAlgorithmGraph getGraph() {
        return graph;
    }

    public AllocationCluster getCluster() {
        return cluster;
    }

    public void setGraph(SimplexAlgorithmGraph graph) {
        this.graph = graph;
    }

    public void setCluster(AllocationCluster cluster) {
        this.cluster = cluster;
    }

    private void gatherLoanCollateralLinks() {
        // uniqueIndex rejects two links with the same element id by throwing
        // IllegalArgumentException.
        loanCollateralLinks = Maps.uniqueIndex(cluster.getLoanCollateralLinks(),
                new Function<LoanCollateralLink, String>() {
                    @Override
                    public String apply(LoanCollateralLink input) {
                        return GraphElement.LOAN_COLLATERAL_LINK.getElementId(input.getId());
                    }
                });
    }

    private void gatherAssetConnections() {
        // collect assetConnections
        assetConnections.clear();
        // first is true only when an asset is seen for the first time, so its new list is put into
        // the map once and later collaterals append to it.
        boolean first = false;
        for (Collateral coll : cluster.getCollaterals()) {
            List<Collateral> collList = assetConnections.get(coll.getCollateralAsset());
            first = collList == null;
            if (first) {
                collList = new ArrayList<>();
            }
            collList.add(coll);
            if (first) {
                assetConnections.put(coll.getCollateralAsset(), collList);
            }
        }
    }

    private void fillCounts() {
        assetCount = cluster.getCollateralAssets().size();
        collateralCount = cluster.getCollaterals().size();
        loanCount = cluster.getLoans().size();
        collateralLinkCount = cluster.getLoanCollateralLinks().size();
        //set the numbers of necessary rows and columns
        baseConstraintsCount = assetCount + collateralCount + loanCount;
        // One column per asset, collateral and loan slack plus one per link; e.g. 1 asset, 1
        // collateral, 1 loan and 2 links give 5 columns.
        variablesCount = baseConstraintsCount + collateralLinkCount; //same columns count for each constraint
    }

    /**
     * Set the sequence numbers of the variables in the optimization table.
     */
    private void numberVariables() {
        //variables order: links, loans, assets, collaterals
        int counter = 0;
        // With 2 links, 1 loan, 1 asset and 1 collateral the columns are links 0 and 1, loan 2,
        // asset 3, collateral 4; getLinkValues relies on links taking the first indices.
        variableSeq.clear();
        for (LoanCollateralLink link : cluster.getLoanCollateralLinks()) {
            variableSeq.put(link, counter);
            counter++;
        }

        for (BasicLoan loan : cluster.getLoans()) {
            variableSeq.put(loan, counter);
            counter++;
        }

        for (CollateralAsset asset : cluster.getCollateralAssets()) {
            variableSeq.put(asset, counter);
            counter++;
        }

        for (Collateral collateral : cluster.getCollaterals()) {
            variableSeq.put(collateral, counter);
            counter++;
        }
    }

    /**
     * Fresh array per row so rows built from it never share storage.
     */
    private double[] getZeroedRow() {
        double zeroes[] = new double[variablesCount];
        for (int i = 0; i < variablesCount; i++) {
            zeroes[i] = 0;
        }
        return zeroes;
    }

    /**
     * Add the asset constraints to the optimization table. No equation can be longer, than assetValue
     */
    private void addAssetConstraints() throws SimplexAlgorithmException {
        // Only assets with at least one collateral get a row, since the loop runs over
        // assetConnections.
        for (CollateralAsset asset : assetConnections.keySet()) {
            double vars[] = getZeroedRow();
            vars[getVariableSeq(asset)] = 1.0;
            List<Collateral> collaterals = assetConnections.get(asset);
            for (Collateral collateral : collaterals) {
                //find loancollateralLinks
                for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                    vars[getVariableSeq(link)] = 1.0;
                }
            }
            // With non-negative variables the asset column is the residual value, so the links
            // over all its collaterals can never exceed its realizable value.
            constraints.add(new LinearConstraint(vars, Relationship.EQ, asset.getRealizableValueBCCY().doubleValue()));
        }
    }

    /**
     * Add the collateral constraints to the optimization table. No equation can be longer, than collateral limitAmount
     */
    private void addCollateralConstraints() throws SimplexAlgorithmException {
        // Collateral column plus its links equals the fixed limit, so that column is the unused
        // limit.
        for (Collateral collateral : cluster.getCollaterals()) {
            double vars[] = getZeroedRow();
            vars[getVariableSeq(collateral)] = 1.0;
            for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                vars[getVariableSeq(link)] = 1.0;
            }
            constraints.add(new LinearConstraint(vars, Relationship.EQ,
                    collateral.getLimitFixedAmount().doubleValue()));
        }
    }

    /**
     * Add the loan constraints to the optimization table. No equation can be longer, than loan riskvalue
     */
    private void addLoanConstraints() throws SimplexAlgorithmException {
        // Loan column plus its links equals the risk value, so the loan column is the uncovered
        // amount that checkRanks reads directly.
        for (BasicLoan loan : cluster.getLoans()) {
            double vars[] = getZeroedRow();
            vars[getVariableSeq(loan)] = 1.0;
            for (LoanCollateralLink link : loan.getLoanCollateralLinks()) {
                vars[getVariableSeq(link)] = 1.0;
            }
            constraints.add(new LinearConstraint(vars, Relationship.EQ, loan.getRiskValueBCCY().doubleValue()));
        }
    
    }

    /**
     * Only loan columns get a coefficient; all others stay zero, so the solver minimizes the
     * weighted uncovered amounts.
     */
    private void setObjectiveFunction() throws SimplexAlgorithmException {
        double vars[] = getZeroedRow();

        double elseTerm = 0.0;
        LoanParams lp = new LoanParams();
        for (BasicLoan loan : cluster.getLoans()) {
            lp.setLoanParams(loan);
            // Constant part if every loan were fully covered; e.g. pd 0.02, lgdC 0.3 and risk 1000
            // add 6.
            elseTerm += (lp.pd * lp.lgdC) * loan.getRiskValueBCCY().doubleValue();
            // Cost per unit left uncovered; with lgdUC 0.6 it is 0.02*0.3 = 0.006, so 400
            // uncovered adds 2.4 for a total of 8.4.
            vars[getVariableSeq(loan)] = (lp.pd * (lp.lgdUC - lp.lgdC));
        }

        objectiveFunction = new LinearObjectiveFunction(vars, elseTerm);
    }

    /**
     * Return the sequence number of the object in the optimization table based on the previously numbered sequence
     *
     * @param elem the entity we need the sequence number of
     * @return the sequence number of the entity
     */
    private int getVariableSeq(BaseEntity elem) throws SimplexAlgorithmException {
        // Lookup uses the toString-based comparator of variableSeq, not equals.
        Integer seq = variableSeq.get(elem);
        if (seq != null) {
            return seq;
        } else {
            throw new SimplexAlgorithmException("Unknown element occured, variable sequence unknown:" + elem);
        }
    }

    @Override
    public void run(boolean oneStep) throws SimplexAlgorithmException {
        // oneStep limits a call to one solve; iteration state persists, so repeated calls continue
        // from where the last one stopped.
        if (strictMode) {
            runStrictMode(oneStep);
        }
        else {
            runFastMode(oneStep);
        }
        checkResult();
    }

    private void checkResult() {
        // TODO van e ertelme
        LOGGER.warn("checkResult not implemented yet!");

    }

    /**
     * Enumerates every on/off choice of rank alternatives and keeps the solution with the lowest
     * objective value.
     */
    private void runStrictMode(boolean oneStep) {
        double result[] = null;

        while (!iterationFinished) {

            runIterationCount++;

            // With n rank relations the loop needs 2^n plus 1 solves, so up to 11 relations (2049
            // iterations) fit under this cap.
            if (runIterationCount > 2050) {
                throw new SimplexAlgorithmException("Cannot satisfy rank constraints in 2050 iterations!");
            }

            LOGGER.debug("Iteration: #" + runIterationCount);

            logConstraintsAndFunction();

            PointValuePair pvp = null;
            try {
                // Each solve uses a new solver over the base rows united with the currently chosen
                // alternatives, with all variables non-negative.
                pvp = new SimplexSolver()
                        .optimize(new OptimizationData[] {
                            objectiveFunction, new LinearConstraintSet(Sets.union(constraints, extraConstraints)),
                            GoalType.MINIMIZE, new NonNegativeConstraint(true) });
            } catch (Exception ex) {
                // An infeasible combination after the first iteration is skipped by advancing to
                // the next one; a failure without any extra rows is fatal.
                if (runIterationCount > 1) {
                    LOGGER.debug("Too strict restrictions:" + ex);
                    iterateStrictMode(null);
                    continue;
                } else {
                    LOGGER.error("Cannot optimize the objective function with Simplex algorithm", ex);
                    throw new SimplexAlgorithmException(ex);
                }
            }
            logResult(pvp);

            // Kept so that a oneStep run that did not finish writes out the latest solve instead
            // of the best one.
            result = pvp.getPointRef();

            iterateStrictMode(pvp);

            if (oneStep) {
                break;
            }

        }

        // When finished, minimalPVP is non-null here, since iterateStrictMode throws rather than
        // finishing without one.
        if (iterationFinished) {
            setLinkValues(minimalPVP.getPointRef());
        }
        else {
            setLinkValues(result);
        }
    }

    /**
     * For each rank key two rows are prepared: its loan fully covered, or all its larger-rank
     * links allocated zero.
     */
    private void setupStrictMode() {
        strictConstraintsLoan.clear();
        strictConstraintsLink.clear();

        // setup constraints for all individual combinations of rank relations
        for (LoanAssetAllocationResult link1 : rankRelations.keySet()) {
            double loanVars[] = getZeroedRow();
            double linkVars[] = getZeroedRow();

            loanVars[getVariableSeq(link1.getAllocationLoan().getLoan())] = 1.0;

            Set<LoanAssetAllocationResult> link2s = rankRelations.get(link1);

            for (LoanAssetAllocationResult link2 : link2s) {
                // Larger-rank links are mapped to their column through their edge id.
                linkVars[getVariableSeq(loanCollateralLinks.get(link2.getEdgeId()))] = 1.0;
            }

            strictConstraintsLoan.add(new LinearConstraint(loanVars, Relationship.EQ, 0.0));
            strictConstraintsLink.add(new LinearConstraint(linkVars, Relationship.EQ, 0.0));
        }

    }

    /**
     * Called after every solve with the solution, or with null after an infeasible one, and sets
     * the extra rows for the next solve.
     */
    private void iterateStrictMode(PointValuePair pvp) {
        if (runIterationCount == 1) {
            // The first solve has no extra rows; if it already respects all rank relations it is
            // final and strict enumeration is skipped.
            if (checkRanks(pvp.getPointRef())) {
                minimalPVP = pvp;
                iterationFinished = true;
                LOGGER.debug("Strict mode optimization not necessary");
                return; // ha teljesul az eloirasok, megsem strict mode megy
            }
            setupStrictMode();
        } else {
            if ( pvp != null ) {               
                StringBuilder logBuffer = new StringBuilder(Integer.toBinaryString(runIterationCount-2)+":");
                // Replaces the best solution only on a strictly lower value, so on ties the
                // earlier combination stays.
                if (minimalPVP != null &&
                        !(minimalPVP.getValue().doubleValue()>pvp.getValue().doubleValue()) ) {
                    logBuffer.append("Not changed ");
                }
                else {
                    minimalPVP = pvp;
                    logBuffer.append("Changed ");                    
                }
                logBuffer.append("minimal PVP value:"+minimalPVP.getValue()+" point:");
                for ( int i = 0; i < minimalPVP.getPoint().length; i++) {
                    logBuffer.append((i==0?"":";")+minimalPVP.getPoint()[i]);
                }
                LOGGER.debug(logBuffer.toString());
            }
        }

        // Combination number is runIterationCount minus 1; e.g. with 3 relations iteration 1
        // prepares 000 for the second solve and iteration 8 prepares 111.
        String binStr = Integer.toBinaryString(runIterationCount - 1);
        if (binStr.length() < strictConstraintsLoan.size()) {
            binStr = StringUtils.leftPad(binStr, strictConstraintsLoan.size(), '0');
        } else if (binStr.length() > strictConstraintsLoan.size()) {
            iterationFinished = true;
            if ( minimalPVP != null ) {
                return; // eltalaltunk egy jo legjobb eseteet
            }            
            throw new SimplexAlgorithmException("Could not find solution in strict mode!");
        }

        // Extra rows are replaced, not accumulated, so each solve sees exactly one alternative per
        // relation.
        extraConstraints.clear();

        for (int i = 0; i < strictConstraintsLoan.size(); i++) {
            // A 0 bit picks the loan-covered row of relation i and a 1 bit its links-zero row.
            if (binStr.charAt(i) == '0') {
                extraConstraints.add(strictConstraintsLoan.get(i));
            } else {
                extraConstraints.add(strictConstraintsLink.get(i));
            }
        }
    }

    /**
     * Unlike strict mode, writes each solution into the result objects immediately, because the
     * constraint check reads those objects.
     */
    private void runFastMode(boolean oneStep) {
        double result[] = null;

        while (!iterationFinished) {

            runIterationCount++;

            // Fails when 20 solves still leave rank violations, rather than looping on.
            if (runIterationCount > 20) {
                throw new SimplexAlgorithmException("Cannot satisfy rank constraints in 20 iterations!");
            }

            LOGGER.debug("Iteration: #" + runIterationCount);

            logConstraintsAndFunction();

            PointValuePair pvp = null;
            try {
                pvp = new SimplexSolver()
                        .optimize(new OptimizationData[] {
                            objectiveFunction, new LinearConstraintSet(Sets.union(constraints, extraConstraints)),
                            GoalType.MINIMIZE, new NonNegativeConstraint(true) });
            } catch (Exception ex) {
                LOGGER.error("Cannot optimize the objective function with Simplex algorithm", ex);
                throw new SimplexAlgorithmException(ex);
            }
            logResult(pvp);

            result = pvp.getPointRef();

            setLinkValues(result);

            // Sets iterationFinished when no new row was needed, which ends the loop.
            addMoreConstraintsIfNeeded(result);

            if (oneStep) {
                break;
            }

        }
    }

    /**
     * Reads uncovered and allocated values from the result objects, so setLinkValues must run
     * first.
     */
    private void addMoreConstraintsIfNeeded(double[] result) {
        // Stays true unless some relation below is violated.
        iterationFinished = true;
        // check if sum of lower priority allocated links is higher than high priority uncovered loan value

        for (LoanAssetAllocationResult link1 : rankRelations.keySet()) {

            // Relations whose smaller-rank loan is covered to within EPSILON need no row.
            double loan1Uncovered = link1.getAllocationLoan().getUncoveredRiskValueBCCY().doubleValue();
            // ha nem fedez:
            if (loan1Uncovered <= EPSILON) {
                continue;
            }

            Set<LoanAssetAllocationResult> link2s = rankRelations.get(link1);
            double sumAllocated = 0.0;
            for (LoanAssetAllocationResult link2 : link2s) {
                // az alacsonyabb prio maradek allokacioja
                sumAllocated += link2.getAllocatedValueBCCY().doubleValue();
            }

            // ha nem allokaltak el semmit, akkor nincs mit korlatozni
            if (sumAllocated <= EPSILON) {
                continue;
            }

            // A violation: the loan is uncovered while larger-rank links on the same asset hold
            // value.
            iterationFinished = false;
            // add new constraint to extraConstraints
            double vars[] = getZeroedRow();

            StringBuilder linkString = new StringBuilder();
            // Tracks the lowest loan priority among the larger-rank links; -1 marks that none has
            // been seen yet.
            double minMultiplier = -1.0;
            for (LoanAssetAllocationResult link2 : link2s) {
                double link2Multiplier = linkPriorities.get(link2);
                if (minMultiplier < 0.0 || link2Multiplier < minMultiplier) {
                    minMultiplier = link2Multiplier;
                }
                LoanCollateralLink loanCollateralLink2 = loanCollateralLinks.get(link2.getEdgeId());
                vars[getVariableSeq(loanCollateralLink2)] = 1.0;
                linkString.append((linkString.length() == 0 ? "" : ",") + loanCollateralLink2.getId());
            }

            // Caps the larger-rank links by what they hold beyond the uncovered amount; e.g. 500
            // allocated and 300 uncovered give a cap of 200, and 0 when uncovered exceeds
            // allocated.
            double constraintMax = Math.max(0, sumAllocated - loan1Uncovered);

            // also include links of fully covered loans with a higher multiplier
            for (LoanAssetAllocationResult link : linkPriorities.keySet()) {
                double linkVal = linkPriorities.get(link);
                // Links of covered loans with a priority above that minimum join the row, and
                // their current allocation is added to the cap, e.g. a link holding 100 raises the
                // cap from 200 to 300.
                if (linkVal > minMultiplier
                        && link.getAllocationLoan().getUncoveredRiskValueBCCY().doubleValue() < EPSILON) {
                    LoanCollateralLink loanCollateralLink = loanCollateralLinks.get(link.getEdgeId());
                    int varSeq = getVariableSeq(loanCollateralLink);
                    // Skips links already in the row so neither the coefficient nor the cap is
                    // counted twice.
                    if (vars[varSeq] == 0.0) {
                        vars[varSeq] = 1.0;
                        sumAllocated += link.getAllocatedValueBCCY().doubleValue();
                        linkString.append((linkString.length() == 0 ? "" : ",") + loanCollateralLink.getId());
                        constraintMax += link.getAllocatedValueBCCY().doubleValue();
                    }
                }
            }

            // The row stays in extraConstraints for all later solves of this run.
            extraConstraints.add(new LinearConstraint(vars, Relationship.LEQ, constraintMax));

            LOGGER.debug(MessageFormat.format(
                    "Extra constraint added for Loan[{0}] based on \u2211Link[{1}]={2} and current uncovered:{3}\n \u2211Link[{1}] <= {4} ",
                    link1.getAllocationLoan().getLoan().getId(), linkString, sumAllocated, loan1Uncovered,
                    constraintMax));

        }
    }

    /**
     * Array length is the link count, which works because links hold the first columns.
     */
    public double[] getLinkValues() {
        double values[] = new double[collateralLinkCount];

        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }

        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
            LoanCollateralLink loanCollateralLink = loanCollateralLinks.get(loanAssetAllocationResult.getEdgeId());
            values[getVariableSeq(loanCollateralLink)] =
                    loanAssetAllocationResult.getAllocatedValueBCCY().doubleValue();
        }
        return values;
    }

    /**
     * Each link's value is taken from its column and applied as a change against the stored
     * allocation.
     */
    public void setLinkValues(double value[]) {
        //LinkAllocations
        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
            LoanCollateralLink loanCollateralLink = loanCollateralLinks.get(loanAssetAllocationResult.getEdgeId());
            adjustAllocation(loanAssetAllocationResult, value[getVariableSeq(loanCollateralLink)]);
        }
    }

    /**
     * Same test as fast mode but on a solution vector: the loan column is the uncovered amount and
     * link columns are allocations.
     */
    private boolean checkRanks(double result[]) {
        boolean rankOk = true;

        for (LoanAssetAllocationResult link1 : rankRelations.keySet()) {

            // Returns false at the first relation whose uncovered loan exceeds EPSILON while its
            // larger-rank links hold more than EPSILON.
            double loan1Uncovered = result[getVariableSeq(link1.getAllocationLoan().getLoan())];
            // ha nem fedez:
            if (loan1Uncovered <= EPSILON) {
                continue;
            }            
            Set<LoanAssetAllocationResult> link2s = rankRelations.get(link1);
            double sumAllocated = 0.0;
            for (LoanAssetAllocationResult link2 : link2s) {
                // az alacsonyabb prio maradek allokacioja
                sumAllocated += result[getVariableSeq(loanCollateralLinks.get(link2.getEdgeId()))];
            }

            // ha nem allokaltak el semmit, akkor nincs mit korlatozni
            if (!(sumAllocated <= EPSILON)) {
                rankOk = false;
                break;
            }                      
        }        
        return rankOk;
    }
    
    /**
     * Writes a header of element ids and then the solution point followed by the objective value.
     */
    private void logResult(PointValuePair pvp) {
        // for logging purposes
        StringBuilder logstr = getVariableNames().append("value\n");
        double xarr[] = pvp.getPointRef();
        for (double x : xarr) {
            logstr.append(x).append(';');
        }
        logstr.append(pvp.getValue());

        LOGGER.debug("Optimization result:\n" + logstr);
    }

    /**
     * Dumps every row with its relation sign and right-hand side, then the objective coefficients
     * and constant, at debug level.
     */
    private void logConstraintsAndFunction() {

        // debug: check the table:

        StringBuilder matrix = new StringBuilder();
        matrix.append(getVariableNames());
        matrix.append("value\n");

        Set<LinearConstraint> allConstraints = Sets.union(constraints, extraConstraints);

        for (LinearConstraint constraint : allConstraints) {
            RealVector rv = constraint.getCoefficients();
            for (int i = 0; i < rv.getDimension(); i++) {
                matrix.append("" + rv.getEntry(i) + ';');
            }
            switch (constraint.getRelationship()) {
                case EQ:
                    matrix.append("=;");
                    break;
                case LEQ:
                    matrix.append("<=;");
                    break;
                case GEQ:
                    matrix.append(">=;");
                    break;
                default:
                    break;
            }
            matrix.append("" + constraint.getValue() + '\n');
        }

        LOGGER.debug(MessageFormat.format("{0}+{1} constraints with {2} variables passed to SimplexSolver: \n",
                baseConstraintsCount, extraConstraints.size(), variablesCount) + matrix);

        StringBuilder function = new StringBuilder();
        function.append(getVariableNames());
        function.append("constant\n");
        RealVector rv = objectiveFunction.getCoefficients();
        for (int i = 0; i < rv.getDimension(); i++) {
            function.append("" + rv.getEntry(i) + ';');
        }
        function.append("" + objectiveFunction.getConstantTerm() + '\n');

        LOGGER.debug("Objective function coefficients and constant: \n" + function);

    }

    /**
     * Column headers are built from the cluster in asset, collateral, loan, link order.
     */
    private StringBuilder getVariableNames() {
        // build header
        StringBuilder names = new StringBuilder();
        for (CollateralAsset asset : cluster.getCollateralAssets()) {
            names.append(GraphElement.ASSET.getElementId(asset.getId()) + ';');
        }
        for (Collateral collateral : cluster.getCollaterals()) {
            names.append(GraphElement.COLLATERAL.getElementId(collateral.getId()) + ';');
        }
        for (BasicLoan loan : cluster.getLoans()) {
            names.append(GraphElement.LOAN.getElementId(loan.getId()) + ';');
        }
        for (LoanCollateralLink link : cluster.getLoanCollateralLinks()) {
            names.append(GraphElement.LOAN_COLLATERAL_LINK.getElementId(link.getId()) + ';');
        }
        return names;
    }

    /**
     * Works by delta, so applying the value already stored changes nothing; e.g. old 100 and new
     * 150.004 give a stored 150.00 and a change of 50.00.
     */
    private void adjustAllocation(LoanAssetAllocationResult loanAssetAllocationResult, double allocatedValue) {

        BigDecimal oldValue = loanAssetAllocationResult.getAllocatedValueBCCY();
        // Rounds to two decimals with HALF_UP before the change is computed, so every derived
        // total moves by the rounded amount.
        loanAssetAllocationResult.setAllocatedValueBCCY(
                BigDecimal.valueOf(allocatedValue).setScale(2, RoundingMode.HALF_UP));
        // NullSafeBigDecimalMethod is used because the stored allocation may not be set before the
        // first solve.
        BigDecimal diffAllocatedValue =
                NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocatedValueBCCY(), oldValue);

        LoanAllocationResult loan = loanAssetAllocationResult.getAllocationLoan();
        AssetAllocationResult asset = loanAssetAllocationResult.getAllocationAsset();

        loan.setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.subtract(loan.getUncoveredRiskValueBCCY(),
                diffAllocatedValue));
        loan.setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.subtract(loan.getUncoveredRiskValueBCCY(),
                diffAllocatedValue));

        asset.setResidualValueBCCY(
                NullSafeBigDecimalMethod.subtract(asset.getResidualValueBCCY(), diffAllocatedValue));
        loan.setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.add(loan.getUncoveredRiskValueBCCY(),
                diffAllocatedValue));
        loan.setCoveredRiskValueBCCY(
                NullSafeBigDecimalMethod.add(loan.getCoveredRiskValueBCCY(), diffAllocatedValue));

        asset.setAllocatedValueBCCY(
                NullSafeBigDecimalMethod.add(asset.getAllocatedValueBCCY(), diffAllocatedValue));

        // Each link in this link's group has its nominal value lowered by the same change.
        for (LoanAssetAllocationResult link : loanAssetAllocationResult.getGroup()) {
            link.setNominalValueBCCY(NullSafeBigDecimalMethod.subtract(link.getNominalValueBCCY(),
                    diffAllocatedValue));
        }

        loanAssetAllocationResult.setNominalValueBCCY(NullSafeBigDecimalMethod.subtract(
                loanAssetAllocationResult.getNominalValueBCCY(), diffAllocatedValue));

        // Marks the link as processed.
        loanAssetAllocationResult.setLinkState(LoanAssetAllocationResult.LinkState.READY);

        // Collateral results are looked up by collateral id in the graph's map, and their
        // allocated and nominal values move in opposite directions.
        CollateralAllocationResult collateralAllocationResult =
                graph.getCollateralAllocationResults().get(loanAssetAllocationResult.getCollateral().getId());
        collateralAllocationResult.setAllocatedValue(
                NullSafeBigDecimalMethod.add(collateralAllocationResult.getAllocatedValue(), diffAllocatedValue));
        collateralAllocationResult
                .setNominalValue(NullSafeBigDecimalMethod.subtract(collateralAllocationResult.getNominalValue(),
                        diffAllocatedValue));

    }

    /**
     * Rebuilds a point from the current result objects and evaluates the objective; since only
     * loans have coefficients, the value depends on the uncovered amounts alone.
     */
    public double getObjectiveFunctionValue() {
        double point[] = new double[variablesCount];
        for (CollateralAsset asset : cluster.getCollateralAssets()) {
            point[getVariableSeq(asset)] = asset.getActualResult().getResidualValueBCCY().doubleValue();
        }
        for (Collateral collateral : cluster.getCollaterals()) {
            point[getVariableSeq(collateral)] = collateral.getActualResult().getNominalValue().doubleValue();
        }
        for (BasicLoan loan : cluster.getLoans()) {
            point[getVariableSeq(loan)] = loan.getActualResult().getUncoveredRiskValueBCCY().doubleValue();
        }
        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
            LoanCollateralLink loanCollateralLink = loanCollateralLinks.get(loanAssetAllocationResult.getEdgeId());
            point[getVariableSeq(loanCollateralLink)] =
                    loanAssetAllocationResult.getAllocatedValueBCCY().doubleValue();
        }
        return objectiveFunction.value(point);
    }

    @Override
    public Iterable<LoanAllocationResult> getLoanAllocationResults() {
        // Lazy view: each iteration casts the node attribute graphElementData, so it reflects the
        // graph at that moment.
        return Iterables.transform(graph.getEachNode(GraphElement.LOAN),
                new Function<Node, LoanAllocationResult>() {
                    @Override
                    public LoanAllocationResult apply(Node input) {
                        return (LoanAllocationResult) input.getAttribute("graphElementData");
                    }
                });
    }

    @Override
    public Iterable<AssetAllocationResult> getAssetAllocationResults() {
        return Iterables.transform(graph.getEachNode(GraphElement.ASSET),
                new Function<Node, AssetAllocationResult>() {
                    @Override
                    public AssetAllocationResult apply(Node input) {
                        return (AssetAllocationResult) input.getAttribute("graphElementData");
                    }
                });
    }

    @Override
    public Iterable<LoanAssetAllocationResult> getLoanAssetAllocationResults() {
        return Iterables.transform(graph.getEachLinkEdge(),
                new Function<Edge, LoanAssetAllocationResult>() {
                    @Override
                    public LoanAssetAllocationResult apply(Edge input) {
                        return (LoanAssetAllocationResult) input.getAttribute("graphElementData");
                    }
                });
    }

    @Override
    public Iterable<CollateralAllocationResult> getCollateralAllocationResults() {
        // Returns the graph map's live values view.
        return graph.getCollateralAllocationResults().values();
    }

    @Override
    public void saveResults(CrudManager crudManager, MethodExecutionContext ctx) {
    }

    /**
     * Linear search matching the given node or element id against each numbered entity.
     */
    public double getCoefficient(String name) {
        BaseEntity kulcsElem = null;
        for (BaseEntity elem : variableSeq.keySet()) {
            String kulcs = null;
            if (elem instanceof CollateralAsset) {
                kulcs = ((CollateralAsset) elem).getActualResult().getNodeId();
            } else if (elem instanceof BasicLoan) {
                kulcs = ((BasicLoan) elem).getActualResult().getNodeId();
            } else if (elem instanceof Collateral) {
                kulcs = GraphElement.COLLATERAL.getElementId(((Collateral) elem).getId());
            } else if (elem instanceof LoanCollateralLink) {
                kulcs = GraphElement.LOAN_COLLATERAL_LINK.getElementId(((LoanCollateralLink) elem).getId());
            }
            if ((kulcs != null) && kulcs.equals(name)) {
                kulcsElem = elem;
                break;
            }
        }
        if (kulcsElem == null) {
            // Unknown names give 0 instead of an exception.
            return 0;
        }
        // Nonzero only for loan columns, since setObjectiveFunction sets no other coefficient.
        return objectiveFunction.getCoefficients().getEntry(getVariableSeq(kulcsElem));
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Read at each run call, so it can be switched between runs.
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

}
