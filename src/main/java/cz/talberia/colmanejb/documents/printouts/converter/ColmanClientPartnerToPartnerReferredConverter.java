/*
 * Builds a v02 PartnerReferred for the client from a numeric partner id, storing the id as the
 * order and CL as the role type. convert(id) makes a new element from the factory and fills it
 * through convert(id, target).
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import java.math.BigDecimal;

/**
 * Converter from {@link BigDecimal} to {@link cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred}
 *
 */
@ModelConverter(sourceClass = BigDecimal.class, destinationClass = PartnerReferred.class)
public class ColmanClientPartnerToPartnerReferredConverter extends AbstractConverter implements InterfaceConverter<BigDecimal, PartnerReferred> {

    private ObjectFactory objectFactory = new ObjectFactory();

    @Override
    public PartnerReferred convert(BigDecimal colmanPartnerId) {
        PartnerReferred partner = objectFactory.createPartnerReferred();
        convert(colmanPartnerId, partner);
        return partner;
    }

    @Override
    public void convert(BigDecimal colmanPartnerId, PartnerReferred partner) {
        // intValue drops any fraction, so 12.7 gives order 12, and ids beyond int range keep only
        // their low 32 bits. A null id throws NullPointerException.
        partner.setOrder(colmanPartnerId.intValue());
        // Every element made here carries the fixed role CL, whatever the id.
        partner.setRoleType("CL");
    }

}
