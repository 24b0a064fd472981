package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** The internal document's "generateDocumentService" operation, run in the UI's transaction after the sign-in. */
public class InternalDocumentBusinessMethodsTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void aGuaranteeAgreementWithoutCollateralProviderIsRefusedWithTheConvertersMessage() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CrudManager crud = ContainerTestSupport.crud();
        Organization owner = new Organization();
        owner.setCluid("2001");
        owner.setClientCategory("CORPORATE");
        Collateral collateral = new Collateral();
        collateral.setCurrency("CZK");
        collateral.setCollateralAsset(crud.save(new CollateralAsset(), ContainerTestSupport.systemContext()));
        InternalDocument document = new InternalDocument();
        document.setDocumentName("T25 guarantee agreement");
        document.setPrintingTemplateCode("CLCD0001");
        document.setOwnerInDms(crud.save(owner, ContainerTestSupport.systemContext()));
        document.setMainCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        document = crud.save(document, ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);

        tx.begin();
        try {
            BusinessMethods.find(InternalDocument.class, "generateDocumentService").execute(crud.find(InternalDocument.class, document.getId()), ctx);
            fail("an agreement without collateral provider was generated");
        } catch (ValidationException e) {
            assertEquals("cscollateral/missingCollateralProvider", e.getValidationResults().get(0).getValidationMessageUnivId());
        } finally {
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        assertNull(crud.find(InternalDocument.class, document.getId()).getDocumentId());
    }
}
