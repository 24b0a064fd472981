/*
 * Tests FunctionalUnitManager on functional units and their lot items: finding cross-collaterals,
 * and removing all of a unit's items together with their pledgers and provider links. Each test
 * runs with the system context set on the thread and cleared afterwards. One public static helper
 * saves an activated collateral whose unit has three pledged lots and turns the first lot's two
 * pledgers into collateral providers. Another lists the original role ids those providers point
 * at, which the removal test checks before and after the removal.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class FunctionalUnitManagerBeanTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        // Cleared so that a later test on the same thread does not run with this context.
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Saves a unit, then a lot on it, and returns the saved lot; getAsset on the result gives the
     * unit.
     */
    private static LotREAI unitWithLot(String assetId, String realEstateId) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        LotREAI lot = new LotREAI();
        lot.setRealEstateID(realEstateId);
        lot.setAsset(unit);
        return ContainerTestSupport.crud().save(lot, ContainerTestSupport.systemContext());
    }

    @Test
    public void crossCollateralsAreTheOtherRealUnitsHoldingTheSameRealEstate() throws Exception {
        FunctionalUnitManager bean = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class);
        LotREAI own = unitWithLot("FU-1", "RE-CROSS-1");
        LotREAI other = unitWithLot("FU-2", "RE-CROSS-1");
        // This unit holds the same real estate under asset id "TEMP_FU", and the assertions below
        // expect it to be left out.
        unitWithLot("TEMP_FU", "RE-CROSS-1");
        // A unit on a different real estate, which must not show up either.
        unitWithLot("FU-3", "RE-CROSS-2");

        // Ids are compared as sets, so order and duplicates do not matter. getCrossCollaterals
        // takes the lot's id and getAllCrossCollaterals the unit's id; both must give only the
        // "FU-2" unit.
        assertEquals(Collections.singleton(other.getAsset().getId()),
                bean.getCrossCollaterals(own.getId()).stream().map(CollateralAsset::getId).collect(Collectors.toSet()));
        assertEquals(Collections.singleton(other.getAsset().getId()),
                bean.getAllCrossCollaterals(own.getAsset().getId()).stream().map(CollateralAsset::getId).collect(Collectors.toSet()));
    }

    /**
     * A unit of an activated collateral of pledge {@code entryNo} with three lots, each pledged 1/1 by client 1001 and a co-owner of its own;
     * the two pledgers of the first lot are made the collateral's providers as a pledger's setup makes them. Returns the pledgers lot by lot.
     */
    public static List<RealEstatePledger> unitWithPledgersThatAreProviders(String assetId, String entryNo) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person coOwner = new Person();
        coOwner.setCluid(assetId + "-OWNER");
        coOwner.setPersonalId("8203154321");
        // Client "1001" loaded through PartnerManager plus the new person; the same two owners are
        // used for every lot.
        Partner[] owners = {ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("1001", ContainerTestSupport.systemContext()),
                crud.save(coOwner, ContainerTestSupport.systemContext())};
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setPledgeRegistrarEntryNo(entryNo);
        collateral.setCollateralAsset(unit);
        crud.save(collateral, ContainerTestSupport.systemContext());
        List<RealEstatePledger> pledgers = new ArrayList<>();
        // Pledgers are added lot by lot, client first, so the list holds six: indexes 0 and 1 for
        // lot 1, 2 and 3 for lot 2, 4 and 5 for lot 3.
        for (int i = 1; i <= 3; i++) {
            LotREAI item = new LotREAI();
            item.setAsset(unit);
            item.setRealEstateID(assetId + "-" + i);
            item = crud.save(item, ContainerTestSupport.systemContext());
            for (Partner owner : owners) {
                RealEstatePledger pledger = new RealEstatePledger();
                pledger.setPartner(owner);
                pledger.setPledgeShare("1/1");
                pledger.setFunctionalUnit(unit);
                pledger.setRealEstateAssetItem(item);
                pledgers.add(crud.save(pledger, ContainerTestSupport.systemContext()));
            }
        }
        CollateralAssetManager assets = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class);
        // subList(0, 2) takes the two pledgers of lot 1, so two providers get an original role.
        for (RealEstatePledger pledger : pledgers.subList(0, 2)) {
            assets.createCollateralProvidersForCollateralAsset(pledger, unit, ContainerTestSupport.systemContext());
        }
        return pledgers;
    }

    /** The original roles that the providers of the unit's collaterals point at. */
    public static List<Object> originalRolesOfProviders(Long unitId) throws Exception {
        // The inner join means a provider without an original role yields no row; the result is
        // the role ids in ascending order.
        return ContainerTestSupport.crud().runJPQLQuery(
                "select r.id from CollateralProvider p join p.originalPartnerRole r where p.collateral.collateralAsset.id = ?1 order by r.id", unitId);
    }

    @Test
    public void removingAllItemsOfAUnitDeletesTheirPledgersAndUnlinksTheProvidersTheyWereTheOriginalRoleOf() throws Exception {
        List<RealEstatePledger> pledgers = unitWithPledgersThatAreProviders("T38-FU-REMOVE", "V-7200/2024-702");
        Long unitId = pledgers.get(0).getFunctionalUnit().getId();
        assertEquals(2, originalRolesOfProviders(unitId).size());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        // The removal runs in a transaction begun here, with the unit read by id inside it.
        tx.begin();
        try {
            ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class)
                    .removeRealEstateItems(ContainerTestSupport.crud().find(FunctionalUnit.class, unitId));
            tx.commit();
        } finally {
            // After a commit the thread has no transaction, so rollback runs only when the removal
            // or the commit threw.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        assertEquals(Collections.emptyList(), ContainerTestSupport.crud().runJPQLQuery("select i.id from LotREAI i where i.asset.id = ?1", unitId));
        // Index 0 is the client's pledger on lot 1 and index 5 the co-owner's on lot 3, the first
        // and last pledgers created.
        assertEquals(Collections.emptyList(), ContainerTestSupport.crud().runJPQLQuery(
                "select p.id from RealEstatePledger p where p.id in (?1, ?2)", pledgers.get(0).getId(), pledgers.get(5).getId()));
        assertEquals(Collections.emptyList(), originalRolesOfProviders(unitId));
    }
}
