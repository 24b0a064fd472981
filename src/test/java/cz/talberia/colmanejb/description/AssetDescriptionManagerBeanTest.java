/*
 * Checks calculateDescription for a guarantee asset that has descriptions in two languages and two
 * collaterals in different states. The expected format is the description, " - Id:", the asset id,
 * then the agreement numbers in parentheses and a trailing space. When the boolean is true, only
 * the activated collateral's ZS-1 appears. When it is false, the "cs" text contains both ZS-1 and
 * ZS-2, in an order the test does not fix.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class AssetDescriptionManagerBeanTest {

    @Test
    public void descriptionNamesTheKindTheAssetIdAndTheLiveAgreements() throws Exception {
        AssetDescriptionManager bean = ContainerTestSupport.lookup("AssetDescriptionManagerBean", AssetDescriptionManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        // The plain description serves "cs" and the EN field serves "EN", as the two assertions
        // show.
        ContainerTestSupport.with(settings, "codeFormDescription", "Bankovni zaruka");
        ContainerTestSupport.with(settings, "codeFormDescriptionEN", "Bank guarantee");
        GuaranteeAsset asset = new GuaranteeAsset();
        ContainerTestSupport.with(asset, "assetId", "T1-A-1");
        ContainerTestSupport.with(asset, "collateralTypeSettings", crud.save(settings, ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // The activated collateral carries ZS-1 and the modeled one carries ZS-2, and neither is
        // marked for termination.
        for (String[] stateAndAgreement : new String[][] {{"activated", "ZS-1"}, {"modeled", "ZS-2"}}) {
            Collateral collateral = new Collateral();
            collateral.setState(stateAndAgreement[0]);
            ContainerTestSupport.with(collateral, "agreementNumber", stateAndAgreement[1]);
            ContainerTestSupport.with(collateral, "markedForTermination", Boolean.FALSE);
            ContainerTestSupport.with(collateral, "collateralAsset", asset);
            crud.save(collateral, ContainerTestSupport.systemContext());
        }

        // Read back from the database, so the description is computed from the stored asset.
        CollateralAsset stored = crud.find(GuaranteeAsset.class, asset.getId());

        // The exact match includes the trailing space after the closing parenthesis.
        assertEquals("Bank guarantee - Id:T1-A-1 (ZS-1) ", bean.calculateDescription(stored, "EN", true));
        String withAllAgreements = bean.calculateDescription(crud.find(GuaranteeAsset.class, asset.getId()), "cs", false);
        // The check uses startsWith and contains because the order of the agreements is not fixed;
        // the actual string is given as the failure message.
        assertTrue(withAllAgreements, withAllAgreements.startsWith("Bankovni zaruka - Id:T1-A-1 (")
                && withAllAgreements.contains("ZS-1") && withAllAgreements.contains("ZS-2"));
    }
}
