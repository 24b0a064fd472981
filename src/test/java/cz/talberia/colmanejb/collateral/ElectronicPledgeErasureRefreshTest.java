/*
 * Builds approved collaterals whose providers each hold one general agreement document in a chosen
 * state, and attaches two ELNNV records to each collateral. Each collateral is then saved through
 * CollateralBusinessMethodsTest.saved, and the test checks its electronicPledgeErasure flag and
 * each ELNNV's deliverElectronically flag. One collateral has a provider with a rejected agreement
 * plus a null partner entry. The other adds a provider with an accepted agreement. Only the second
 * is expected to be true, both on the collateral and on its two ELNNVs.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/**
 * An approved collateral saved as the UI saves it (its "approved-to-approved" transition), which refreshes it and so
 * its electronic pledge erasure from its providers' general agreements (CLCD0112).
 */
public class ElectronicPledgeErasureRefreshTest {

    /**
     * Each test runs signed in, and the save below runs as that signed-in user.
     */
    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    @Test
    public void elnnvsAreDeliveredElectronicallyOnlyWhenAProvidersGeneralAgreementIsAccepted() throws Exception {
        // a provider with no partner is skipped
        Collateral rejected = savedAfterRefresh(providerWithAgreement("rejected"), null);
        // This collateral also has a rejected provider, so one accepted agreement among its
        // providers is enough.
        Collateral accepted = savedAfterRefresh(providerWithAgreement("rejected"), providerWithAgreement("accepted"));

        assertEquals(Boolean.FALSE, rejected.getElectronicPledgeErasure());
        assertEquals(Boolean.TRUE, accepted.getElectronicPledgeErasure());
        CrudManager crud = ContainerTestSupport.crud();
        // The two positional parameters take both collaterals' ids, so all four ELNNVs are
        // checked.
        for (ELNNV elnnv : crud.runJPQLQuery("select e from ELNNV e where e.mainCollateral.id in (?, ?)", ELNNV.class,
                rejected.getId(), accepted.getId())) {
            // The expected flag is computed per row: true exactly when its main collateral is the
            // accepted one.
            assertEquals(elnnv.getMainCollateral().getId().equals(accepted.getId()), elnnv.getDeliverElectronically());
        }
    }

    /** A client whose only general agreement, made as the UI makes one, ends in the state. */
    private static Person providerWithAgreement(String state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person client = new Person();
        // The nanoTime suffix gives each client a different cluid on every call.
        client.setCluid("EPE-" + System.nanoTime());
        client = crud.save(client, ContainerTestSupport.systemContext());
        // This Document only carries the type and repository that createAgreementDocument uses to
        // build the agreement for the client with "cs".
        Document type = new Document();
        type.setDocumentType("GENERAL_AGREEMENT");
        type.setDocumentRepository("DMS");
        AgreementDocument agreement = ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class)
                .createAgreementDocument(type, client, "cs");
        // The template code and state are set after creation and then saved, so the stored
        // agreement ends in the given state.
        agreement.setPrintingTemplateCode("CLCD0112");
        agreement.setState(state);
        crud.save(agreement, ContainerTestSupport.systemContext());
        return client;
    }

    /** An approved collateral of the providers with two ELNNVs not yet delivered electronically, saved through its transition. */
    private static Collateral savedAfterRefresh(Person... partners) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = CollateralBusinessMethodsTest.onAFinancialGuarantee("approved");
        // Partners may contain null, which gives a provider with no partner.
        for (Person partner : partners) {
            CollateralProvider provider = new CollateralProvider();
            provider.setPartner(partner);
            ContainerTestSupport.with(provider, "collateral", collateral);
            crud.save(provider, ContainerTestSupport.systemContext());
        }
        for (int i = 0; i < 2; i++) {
            ELNNV elnnv = new ELNNV();
            elnnv.setMainCollateral(collateral);
            elnnv.getCollaterals().add(collateral);
            // Both ELNNVs start as false, so any true afterwards comes from the save.
            elnnv.setDeliverElectronically(false);
            crud.save(elnnv, ContainerTestSupport.systemContext());
        }
        // The user is taken from the thread-local context, so the save runs as the signed-in user
        // rather than the system user.
        CollateralBusinessMethodsTest.saved(collateral, MethodExecutionContextTreadLocal.get().getUserId());
        // Reloaded so the caller sees the stored flag.
        return crud.find(Collateral.class, collateral.getId());
    }
}
