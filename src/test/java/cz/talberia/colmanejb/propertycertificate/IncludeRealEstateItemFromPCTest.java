/*
 * Saves a functional unit and a certificate, adds two lots whose simplified evidence has lot parts
 * 1 and 2, marks both as selected and calls the include bean's saveAction directly. It then
 * queries the unit's lot asset items and checks that their evidence carries lot parts 1 and 2, one
 * each.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colmanapi.propertycertificate.IncludeRealEstateItemFromPCManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class IncludeRealEstateItemFromPCTest {

    @Test
    public void lotsIncludedFromACertificateKeepTheirSimplifiedEvidence() throws Exception {
        // The system context is put on the thread before any call and is also passed explicitly.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("IRE-FU-1");
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        PropertyCertificate certificate = new PropertyCertificate();
        certificate.setFunctionalUnit(unit);
        certificate = crud.save(certificate, ContainerTestSupport.systemContext());
        Set<RealEstate> selected = new HashSet<>();
        // Two lots are used so that a lost or duplicated evidence shows up as a wrong count or a
        // wrong part.
        for (int part = 1; part <= 2; part++) {
            LotSimplifiedEvidence evidence = new LotSimplifiedEvidence();
            evidence.setLotPart(part);
            Lot lot = new Lot();
            lot.setLotSimplifiedEvidence(evidence);
            lot.setPropertyCertificate(certificate);
            // The saved lots returned by save, not the newly built objects, go into the selection.
            selected.add(crud.save(lot, ContainerTestSupport.systemContext()));
        }
        certificate.setSelectedRealEstate(selected);

        ContainerTestSupport.lookup("IncludeRealEstateItemFromPCManagerBean", IncludeRealEstateItemFromPCManager.class)
                .saveAction(certificate, ContainerTestSupport.systemContext());

        List<Integer> parts = crud.runJPQLQuery(
                "select l.lotSimEvidenceReai.lotPart from LotREAI l where l.asset.id = ?1 order by l.lotSimEvidenceReai.lotPart", unit.getId());
        assertEquals(2, parts.size());
        assertEquals(Integer.valueOf(1), parts.get(0));
        assertEquals(Integer.valueOf(2), parts.get(1));
    }
}
