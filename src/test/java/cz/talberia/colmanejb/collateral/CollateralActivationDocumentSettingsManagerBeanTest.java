/*
 * Tests areDocumentsFineForStartReleaseOfCollateralWorkflow using an internal document marked as
 * the collateral's actual primary document. The setting on that document lists the allowed record
 * places as "VAULT, BRANCH". The check passes only for a workflow setting with the document in a
 * listed place. It fails for a place outside the list, or for a setting not meant for the
 * workflow. Every case gets a fresh collateral, so documents from earlier cases cannot affect
 * later checks.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralActivationDocumentSettingsManagerBeanTest {

    /**
     * The collateral is stored on a financial guarantee asset before the document, because the
     * document refers to the stored collateral. The collateral, not the document, is returned for
     * the check.
     */
    private static Collateral collateralWithPrimaryDocument(CollateralActivationDocumentSettings setting, String recordPlace) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        InternalDocument document = new InternalDocument();
        document.setActualPrimaryOfCollateral(collateral);
        document.setCollateralActivationDocumentSetting(setting);
        document.setRecordPlace(recordPlace);
        crud.save(document, ContainerTestSupport.systemContext());
        return collateral;
    }

    private static CollateralActivationDocumentSettings setting(boolean forWorkflow) throws Exception {
        CollateralActivationDocumentSettings setting = new CollateralActivationDocumentSettings();
        setting.setIsDocumentForWF(forWorkflow);
        // The list is separated by a comma and a space, so "BRANCH" only matches if the entry
        // after the space is trimmed.
        setting.setAllowedRecordPlaceForWF("VAULT, BRANCH");
        return ContainerTestSupport.crud().save(setting, ContainerTestSupport.systemContext());
    }

    @Test
    public void releaseWorkflowNeedsAWorkflowPrimaryDocumentInAnAllowedPlace() throws Exception {
        CollateralActivationDocumentSettingsManager bean = ContainerTestSupport.lookup("CollateralActivationDocumentSettingsManagerBean",
                CollateralActivationDocumentSettingsManager.class);
        CollateralActivationDocumentSettings forWorkflow = setting(true);

        // BRANCH is listed and the setting is for the workflow, so the check passes.
        assertTrue(bean.areDocumentsFineForStartReleaseOfCollateralWorkflow(collateralWithPrimaryDocument(forWorkflow, "BRANCH")));
        // ARCHIVE is not in the list, so the check fails.
        assertFalse(bean.areDocumentsFineForStartReleaseOfCollateralWorkflow(collateralWithPrimaryDocument(forWorkflow, "ARCHIVE")));
        // The place is the same as in the passing case but the setting is not for the workflow, so
        // an allowed place alone is not enough.
        assertFalse(bean.areDocumentsFineForStartReleaseOfCollateralWorkflow(collateralWithPrimaryDocument(setting(false), "BRANCH")));
    }
}
