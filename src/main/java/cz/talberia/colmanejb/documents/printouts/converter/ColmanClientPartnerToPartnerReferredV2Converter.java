/*
 * Creates a v02_02 PartnerReferred for the client out of a BigDecimal partner id, setting the
 * order from the id and the role type to CL. The one-argument convert makes the element and the
 * two-argument one fills it.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import java.math.BigDecimal;

/**
 * Converter from {@link BigDecimal} to {@link cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred}
 *
 */
@ModelConverter(sourceClass = BigDecimal.class, destinationClass = PartnerReferred.class)
public class ColmanClientPartnerToPartnerReferredV2Converter extends AbstractConverter implements InterfaceConverter<BigDecimal, PartnerReferred> {

    private ObjectFactory objectFactory = new ObjectFactory();

    @Override
    public PartnerReferred convert(BigDecimal colmanPartnerId) {
        PartnerReferred partner = objectFactory.createPartnerReferred();
        convert(colmanPartnerId, partner);
        return partner;
    }

    @Override
    public void convert(BigDecimal colmanPartnerId, PartnerReferred partner) {
        // The id is truncated by intValue, so 7.9 becomes order 7, and values outside int range
        // wrap. A null id fails with NullPointerException.
        partner.setOrder(colmanPartnerId.intValue());
        // The role code is fixed at CL for all ids.
        partner.setRoleType("CL");
    }

}
