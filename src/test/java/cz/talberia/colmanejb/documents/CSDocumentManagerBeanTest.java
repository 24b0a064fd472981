/*
 * Integration tests of CSDocumentManagerBean, looked up from the container. One test saves a
 * collateral with three other agreements and checks the printout number prefix computed for two
 * different prefixes. The other saves an external document and finds it by either of its two
 * numbers. Each test persists its own data through the CrudManager under the system context before
 * calling the bean.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CSDocumentManagerBeanTest {

    /**
     * Looks the bean up again on every call, so each assertion goes through a fresh container
     * lookup.
     */
    private static CSDocumentManager bean() throws Exception {
        return ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class);
    }

    @Test
    public void printoutPrefixIsTheHighestMatchingAgreementNumberOfTheCollateralAndItsOtherAgreements() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        collateral.setAgreementNumber("U3P3/1");
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // The expected result U3P12 shows that XU3P99/1 and U3Px/2 are not counted as matches. It
        // also shows that 12 ranks above the collateral's 3 by number, because compared as text
        // U3P3 would sort higher.
        for (String number : new String[] {"U3P12/5", "XU3P99/1", "U3Px/2"}) {
            OtherAgreement agreement = new OtherAgreement();
            agreement.setAgreementNumber(number);
            agreement.setCollateral(collateral);
            crud.save(agreement, ContainerTestSupport.systemContext());
        }

        assertEquals("U3P12", bean().calculatePrnPrintoutNumberPrefix("U3P", collateral));
        // When no agreement number starts with the given prefix, the result is that prefix
        // unchanged.
        assertEquals("ZZ", bean().calculatePrnPrintoutNumberPrefix("ZZ", collateral));
    }

    @Test
    public void aDocumentIsFoundByItsDuidOrItsCsDocumentNumber() throws Exception {
        ExternalDocument document = new ExternalDocument();
        document.setDuid("U3-DUID-1");
        document.setCsDocumentNumber("U3-CSNO-1");
        document = ContainerTestSupport.crud().save(document, ContainerTestSupport.systemContext());

        assertEquals(document.getId(), bean().getDocument("U3-DUID-1").getId());
        assertEquals(document.getId(), bean().getDocument("U3-CSNO-1").getId());
        // An identifier that matches neither the DUID nor the CS number yields null rather than an
        // exception.
        assertNull(bean().getDocument("U3-NONE"));
    }
}
