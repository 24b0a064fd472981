/*
 * Runs two operations of the agreement document against saved data, finding each through
 * BusinessMethods.find by entity class and operation name. It then checks the outcome by querying
 * the store again. One operation refreshes a flag on collaterals tied to the document's owner; the
 * other is the save operation, which refuses to store a new agreement.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** The agreement document's operations, found as the function executor finds them. */
public class AgreementDocumentBusinessMethodsTest {

    @Test
    public void anAcceptedAgreementSetsElectronicPledgeErasureOnTheOwnersCollaterals() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Each test saves a fresh partner, so only data this test creates is linked to it.
        Partner owner = crud.save(new Partner(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("approved");
        collateral.setElectronicPledgeErasure(false);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // The provider role is what ties the owner to the collateral whose flag is expected to
        // change from false to true.
        CollateralProvider provider = new CollateralProvider();
        provider.setPartner(owner);
        ContainerTestSupport.with(provider, "collateral", collateral);
        crud.save(provider, ContainerTestSupport.systemContext());
        AgreementDocument document = new AgreementDocument();
        document.setOwnerInDms(owner);
        document.setState(AgreementDocument.States.ACCEPTED);
        document = crud.save(document, ContainerTestSupport.systemContext());

        // The operation's result is not used: the check below reads the collateral back from the
        // store, so the change must have been stored, not just set in memory.
        BusinessMethods.<AgreementDocument, AgreementDocument>find(AgreementDocument.class, "refreshElectronicPledgeErasure")
                .execute(document, ContainerTestSupport.systemContext());

        assertEquals(Boolean.TRUE, crud.find(Collateral.class, collateral.getId()).getElectronicPledgeErasure());
    }

    @Test
    public void aNewAgreementWithNoSelectedTypeIsNotStored() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner owner = crud.save(new Partner(), ContainerTestSupport.systemContext());
        AgreementDocument document = new AgreementDocument();
        document.setOwnerInDms(owner);

        // No printing template code is set on this document before the save operation runs.
        BusinessMethods.<AgreementDocument, AgreementDocument>find(AgreementDocument.class, "saveBusinessEntityMethod")
                .execute(document, ContainerTestSupport.systemContext());

        assertEquals(0L, ((Number) crud.runJPQLQuery("select count(d) from AgreementDocument d where d.ownerInDms.id = ?1", owner.getId()).get(0)).longValue());
    }
}
