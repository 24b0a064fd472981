/*
 * Converts a service CollateralAsset into a GuaranteeAsset. The base converter maps the common
 * fields, then the guarantee part sets fixed limit defaults and builds the guarantee issuer role
 * from the guarantor's partner and spouse partner. An existing issuer is replaced only when the
 * partners differ.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Guarantee;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Guarantor;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import java.math.BigDecimal;

@ModelConverter(sourceClass = CollateralAsset.class, destinationClass = GuaranteeAsset.class)
public class CMSCollateralAssetToGuaranteeAssetConverter extends CMSCollateralAssetAbstractConverter {


    @Override
    public GuaranteeAsset convert(CollateralAsset source) {
        GuaranteeAsset target = new GuaranteeAsset();
        EntityUtil.setBaseFields(target);
        convert(source, target);
        return target;
    }

    @Override
    public void convert(CollateralAsset source, cz.talberia.colman.model.collateralsandassets.CollateralAsset target) {

        super.convert(source, target);

        // Without a guarantee the result carries only the common fields; with one, target must be
        // a GuaranteeAsset for the cast.
        if (source.getGuarantee() != null)
            convert(source.getGuarantee(), (GuaranteeAsset) target);

    }

    private void convert(Guarantee guarantee, GuaranteeAsset guaranteeAsset) {

        // guarantee.getGuarantor() is dereferenced directly, so a guarantee must always carry a
        // guarantor.
        Guarantor guarantorReq = guarantee.getGuarantor();

        // Neither lookup throws, so an unresolved spouse CLUID simply leaves the issuer's spouse
        // partner null.
        Partner partner = findPartner(guarantorReq.getCluid(), MethodExecutionContextTreadLocal.get(), false);
        Partner sjmPartner = findPartner(guarantorReq.getSjmSpouse2Cluid(), MethodExecutionContextTreadLocal.get(), false);

        guaranteeAsset.setLimitPercentage(BigDecimal.ONE);
        guaranteeAsset.setCeilingType("BS");


        // No issuer is created or removed when the guarantor cannot be resolved.
        if (partner != null) {
            GuaranteeIssuer issuer = new GuaranteeIssuer();
            EntityUtil.setBaseFields(issuer);
            issuer.setPartner(partner);
            issuer.setSjmPartner(sjmPartner);
            issuer.setGuaranteeAsset(guaranteeAsset);
            issuer.setPartnerRoleType("GUAIS");
            issuer.setConnectedEntiyDesc(guaranteeAsset.getDescription());
            issuer.setPartnerDescription(partner.getDescription());
            issuer.setGuaranteeAsset(guaranteeAsset);

            // A differing issuer replaces the stored one. The old issuer is deleted and flushed
            // first, so the delete reaches the database before the new issuer is attached.
            if (!issuer.isSamePartners(guaranteeAsset.getGuaranteeIssuer())) {
                if (guaranteeAsset.getGuaranteeIssuer() != null) {
                    crudManager.delete(guaranteeAsset.getGuaranteeIssuer(), MethodExecutionContextTreadLocal.get());
                    crudManager.getEntityManager().flush();
                }
                guaranteeAsset.setGuaranteeIssuer(issuer);
            }
        }
    }
}
