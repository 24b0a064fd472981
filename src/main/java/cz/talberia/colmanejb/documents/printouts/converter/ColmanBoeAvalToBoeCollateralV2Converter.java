/*
 * Builds the v02_02 BoeCollateral template element from a bill-of-exchange aval. The aval amount
 * is passed through and the currency is mapped via the CBCOL_Currency table. The aval party is
 * turned into a reference by the injected V2 partner converter. convert(aval) creates the element
 * from the factory and delegates filling to convert(aval, target).
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.BoeCollateral;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

@ModelConverter(sourceClass = BoeAval.class, destinationClass = BoeCollateral.class)
public class ColmanBoeAvalToBoeCollateralV2Converter extends AbstractConverter implements InterfaceConverter<BoeAval, BoeCollateral> {

    private final ObjectFactory objectFactory = new ObjectFactory();
    /**
     * This is the V2 partner converter, matching the v02_02 reference type this element expects.
     * It is called on every conversion, so it must be non-null.
     */
    private final ColmanPartnerRoleToPartnerV2Converter partnerConverter;

    public ColmanBoeAvalToBoeCollateralV2Converter(ColmanPartnerRoleToPartnerV2Converter partnerConverter) {
        this.partnerConverter = partnerConverter;
    }

    @Override
    public BoeCollateral convert(BoeAval colmanAval) {
        BoeCollateral boeCollateral = objectFactory.createBoeCollateral();
        convert(colmanAval, boeCollateral);
        return boeCollateral;
    }

    @Override
    public void convert(BoeAval colmanAval, BoeCollateral boeCollateral) {
        // The aval amount is set directly, without any rounding or scaling.
        boeCollateral.setAvalAmount(colmanAval.getAvalAmount());
        // The currency code goes through TemplateConverter's CBCOL_Currency mapping, not copied
        // verbatim.
        boeCollateral.setCurrency(TemplateConverter.getCdmMappedValue("CBCOL_Currency", colmanAval.getCurrency()));
        // The whole aval is passed so the partner converter can build the referred-partner
        // element.
        boeCollateral.setAvalReferred(partnerConverter.convertToReferred(colmanAval));
    }

}
