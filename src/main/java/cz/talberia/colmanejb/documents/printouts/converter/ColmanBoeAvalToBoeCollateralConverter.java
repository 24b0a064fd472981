/*
 * Maps a bill-of-exchange aval onto the BoeCollateral element of the v02_01 corporate blank
 * bill-of-exchange agreement template. The amount is copied across and the currency is translated
 * through the CBCOL_Currency mapping. The aval party becomes a partner reference through the
 * injected partner converter. convert(aval) creates a fresh element and fills it through
 * convert(aval, target).
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.BoeCollateral;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

/**
 * Convert from {@link BoeAval} to {@link BoeCollateral}
 *
 */
@ModelConverter(sourceClass = BoeAval.class, destinationClass = BoeCollateral.class)
public class ColmanBoeAvalToBoeCollateralConverter extends AbstractConverter implements InterfaceConverter<BoeAval, BoeCollateral> {

    private final ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Supplies the avalReferred reference. It is used on every two-argument convert, so it must
     * not be null.
     */
    private final ColmanPartnerRoleToPartnerConverter partnerConverter;

    public ColmanBoeAvalToBoeCollateralConverter(ColmanPartnerRoleToPartnerConverter partnerConverter) {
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
        // The amount is set as the getter returns it, with no rounding or scaling here.
        boeCollateral.setAvalAmount(colmanAval.getAvalAmount());
        // The raw currency code is not printed; it is replaced by its CBCOL_Currency mapped value.
        boeCollateral.setCurrency(TemplateConverter.getCdmMappedValue("CBCOL_Currency", colmanAval.getCurrency()));
        // The aval itself is handed to the partner converter, which derives the reference from it.
        boeCollateral.setAvalReferred(partnerConverter.convertToReferred(colmanAval));
    }

}
