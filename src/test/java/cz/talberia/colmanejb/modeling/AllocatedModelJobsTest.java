/*
 * setUp runs before every test and builds the scene the class comment describes; each test then
 * runs one job and counts the remaining rows with JPQL. Each of the two loans is active with 500
 * in every amount. Each asset is worth 1000, with haircut 0.7 on both clustered assets and 0 on
 * the new one. The order in setUp matters: the created model exists before the proposed one, the
 * loans are selected before updateConnectedElement, and allocation runs before the snapshot.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphConverter;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

/**
 * A partner's proposed model, behind it the partner's created one: two secured loans, a collateral of the second
 * loan added to the first, a new modeled collateral of the second on an asset that realizes nothing; the model
 * allocated and snapshotted. Then the jobs on it, signed in as the UI calls them.
 */
public class AllocatedModelJobsTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /**
     * Every field is assigned anew by setUp before each test.
     */
    private CrudManager crud;
    private ModelingManager modeling;
    private CollateralDeleteElementHandler collateralDelete;
    /**
     * created is the model that createNewModel returns for the partner. model is the proposed
     * model that setUp saves itself.
     */
    private ModelingEntity created;
    private ModelingEntity model;
    /**
     * added is the second loan's collateral, which is also attached to the first loan in the
     * model. modeled is the collateral created for ineligible by createConnection.
     */
    private Collateral added;
    private Collateral modeled;
    private CollateralAsset ineligible;

    @Before
    public void setUp() throws Exception {
        // The signed-in rule has already filled the thread local at this point, because JUnit
        // rules wrap the @Before methods.
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        crud = ContainerTestSupport.crud();
        modeling = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        collateralDelete = ContainerTestSupport.lookup("CollateralDeleteElementHandlerBean", CollateralDeleteElementHandler.class);
        AllocationCluster cluster = crud.save(new AllocationCluster(), ctx);
        Person partner = new Person();
        partner.setCluid("AMJ-" + System.nanoTime());
        partner = crud.save(partner, ctx);
        // Both loans, both clustered assets and their collaterals and links share one allocation
        // cluster.
        BasicLoan first = loan(partner, cluster);
        BasicLoan second = loan(partner, cluster);
        link(first, asset(cluster, "0.7"), cluster);
        // Only the second loan's collateral is kept; the first one is set up but never checked.
        added = link(second, asset(cluster, "0.7"), cluster);
        // Made before the proposed model exists. newModelFromProposed is later expected to return
        // this same model.
        created = modeling.createNewModel(partner, ctx);
        model = new ModelingEntity();
        model.setPartner(partner);
        model.setState(ModelingEntity.State.proposed.name());
        model = crud.save(model, ctx);
        // Each loan is marked in the proposed model by a LoanChangeItem of type selectedLoan. The
        // last test expects both of these items to end up in the created model.
        for (BasicLoan loan : new BasicLoan[] {first, second}) {
            LoanChangeItem selected = new LoanChangeItem();
            selected.setLoan(loan);
            selected.setModel(model);
            selected.setChangeType("selectedLoan");
            crud.save(selected, ctx);
        }
        modeling.updateConnectedElement(model, ctx);
        // Haircut 0 and no cluster; this is the asset whose snapshot node is checked.
        ineligible = asset(null, "0");
        modeling.createConnection(second, ineligible, model, ctx);
        // The collateral made by createConnection is found through its asset id. get(0) assumes
        // the query finds at least one.
        modeled = crud.<Collateral>runJPQLQuery("select c from Collateral c where c.collateralAsset.id = ?1", ineligible.getId()).get(0);
        // Attaches the second loan's collateral to the first loan within the model only.
        modeling.addCollateralToModel(first, added, model, ctx);
        // Allocation runs before the snapshot is taken, so both allocation results and a snapshot
        // exist for the tests to inspect or delete.
        ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class).runAllocation(model, ctx);
        modeling.createSnapshotByModelingEntity(model, ctx);
    }

    @Test
    public void snapshotShowsNoFreeShareOfTheAssetThatRealizesNothing() throws Exception {
        // Converts the model's latest snapshot graph into a display structure, passing true to
        // getSnapshotGraph and an empty rule firing context.
        AllocationGraphStructure structure = ContainerTestSupport.lookup("SnapshotGraphConverterBean", SnapshotGraphConverter.class)
                .graphToStructure(modeling.getSnapshotGraph(modeling.getLastSnapshotByModel(model), true),
                        MethodExecutionContextTreadLocal.get(), new RuleFiringContextImpl());

        // A node is looked up by the graph element name and the element id derived from the
        // asset's id.
        AllocationGraphNode asset = structure.getNode(GraphElement.ASSET.name(), GraphElement.ASSET.getElementId(ineligible.getId()));
        // The asset must show 0 % available and must not carry the green class.
        assertEquals("0 %", asset.itemInfo.get("cscollateral/available"));
        assertFalse(asset.classes.contains("green"));
    }

    @Test
    public void deletingTheNewModeledCollateralTakesItsResultsItemsAndCopiesAlong() throws Exception {
        // Deletes the collateral that exists only in the model.
        collateralDelete.deleteElement(modeled, model, MethodExecutionContextTreadLocal.get());

        assertNull(crud.find(Collateral.class, modeled.getId()));
        // Neither allocation results nor relation change items may still refer to it. The proposed
        // model must be left with exactly four change items.
        assertEquals(0, count("select count(r) from AllocationResult r where r.collateral.id = ?1", modeled.getId()));
        assertEquals(0, count("select count(i) from RelationChangeItem i where i.collateral.id = ?1", modeled.getId()));
        assertEquals(4, count("select count(i) from ChangeItem i where i.model.id = ?1", model.getId()));
    }

    @Test
    public void removingTheAddedCollateralTakesItsLinksOutOfBothModelsAndKeepsIt() throws Exception {
        // added existed before the model, so removing it from the model must keep the collateral
        // row.
        collateralDelete.deleteElement(added, model, MethodExecutionContextTreadLocal.get());

        assertNotNull(crud.find(Collateral.class, added.getId()));
        // No collateral or relation change item may refer to it afterwards, in any model.
        assertEquals(0, count("select count(i) from CollateralChangeItem i where i.collateral.id = ?1", added.getId()));
        assertEquals(0, count("select count(i) from RelationChangeItem i where i.collateral.id = ?1", added.getId()));
    }

    @Test
    public void newModelFromTheProposedOneTakesOverItsItemsAndDropsItWithItsResultsAndSnapshots() throws Exception {
        // The returned model must be the created one. The proposed model must be deleted along
        // with its allocation results and snapshots.
        ModelingEntity replacement = modeling.newModelFromProposed(model, MethodExecutionContextTreadLocal.get());

        assertEquals(created.getId(), replacement.getId());
        assertNull(crud.find(ModelingEntity.class, model.getId()));
        assertEquals(0, count("select count(r) from AllocationResult r where r.modelingEntity.id = ?1", model.getId()));
        assertEquals(0, count("select count(s) from ModelingSnapshots s where s.modelingEntity.id = ?1", model.getId()));
        // The relation item for added and both loan selections must now belong to the created
        // model.
        assertEquals(1, count("select count(i) from RelationChangeItem i where i.model.id = ?1 and i.collateral.id = ?2", created.getId(), added.getId()));
        assertEquals(2, count("select count(i) from LoanChangeItem i where i.model.id = ?1", created.getId()));
    }

    /**
     * Binds the parameters to positional placeholders ?1, ?2 and so on. Returns the single Long
     * that the count query yields.
     */
    private long count(String jpql, Object... parameters) {
        return crud.<Long>runJPQLQuery(jpql, parameters).get(0);
    }

    /**
     * Risk value, balance and limit are all 500, in both the loan currency and base currency
     * fields. The main debtor role is set without a save of its own, and the loan number is made
     * unique with System.nanoTime().
     */
    private BasicLoan loan(Person partner, AllocationCluster cluster) {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setLoanNumber("AMJ-L-" + System.nanoTime());
        loan.setRiskValueBCCY(new BigDecimal("500"));
        loan.setBsOutstandingBCCY(new BigDecimal("500"));
        loan.setCurrentLimit(new BigDecimal("500"));
        loan.setCurrentLimitBCCY(new BigDecimal("500"));
        loan.setAllocationCluster(cluster);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(partner);
        loan.setMainDebtor(mainDebtor);
        return crud.save(loan, MethodExecutionContextTreadLocal.get());
    }

    /**
     * The asset is activated and worth 1000 in CZK and in base currency. The given and actual
     * haircut are both taken from the argument, and a null cluster leaves the asset outside any
     * cluster. Its subtype settings, with code RE01, are saved first.
     */
    private CollateralAsset asset(AllocationCluster cluster, String givenHaircut) {
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("RE01");
        CollateralAsset asset = new CollateralAsset();
        asset.setState("activated");
        asset.setCollateralDescriptorId("cscollateral/Collateral");
        asset.setCurrency("CZK");
        asset.setBaseValue(new BigDecimal("1000"));
        asset.setBaseValueBCCY(new BigDecimal("1000"));
        asset.setGivenHaircut(new BigDecimal(givenHaircut));
        asset.setActualHaircut(new BigDecimal(givenHaircut));
        asset.setAllocationCluster(cluster);
        asset.setCollateralTypeSettings(crud.save(settings, MethodExecutionContextTreadLocal.get()));
        return crud.save(asset, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Saves an activated CZK collateral on the asset, then a link from the loan to it in the same
     * cluster. The collateral is returned, not the link.
     */
    private Collateral link(BasicLoan loan, CollateralAsset asset, AllocationCluster cluster) {
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralID("AMJ-C-" + System.nanoTime());
        collateral.setCurrency("CZK");
        collateral.setSyndicatedLoan(false);
        collateral.setElgbIndependOnRepayLoan(true);
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, MethodExecutionContextTreadLocal.get());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, MethodExecutionContextTreadLocal.get());
        return collateral;
    }
}
