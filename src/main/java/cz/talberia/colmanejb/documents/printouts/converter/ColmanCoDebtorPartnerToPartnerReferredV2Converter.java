/*
 * Turns a comma-separated list of partner ids into v02_02 PartnerReferred elements marked with
 * role CB, keeping the input order. The one-argument convert supplies a fresh list, and the
 * two-argument form appends one element per id to the list passed in.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.validation.ValidationException;

import java.util.List;

@ModelConverter(sourceClass = String.class, destinationClass = List.class)
public class ColmanCoDebtorPartnerToPartnerReferredV2Converter extends AbstractConverter implements InterfaceConverter<String, List<PartnerReferred>> {

    private ObjectFactory objectFactory = new ObjectFactory();

    @Override
    public List<PartnerReferred> convert(String colmanPartnerIds) {
        List<PartnerReferred> partners = Lists.newArrayList();
        convert(colmanPartnerIds, partners);
        return partners;
    }

    @Override
    public void convert(String colmanPartnerIds, List<PartnerReferred> partners) {
        // Trailing empty pieces vanish, so "4,9," gives ids 4 and 9, but an inner empty piece as
        // in "4,,9" remains. Whitespace around ids is kept and makes parsing fail.
        String[] ids = colmanPartnerIds.split(",");
        for (String colmanPartnerId : ids) {
            try {
                // A piece that Integer.parseInt rejects, such as an empty string, a space-padded
                // or a non-numeric id, ends the whole conversion with ValidationException key
                // cscollateral/invalidCoDebtor. An empty input fails the same way. Entries
                // appended before that point remain in a caller's list.
                int partnerId = Integer.parseInt(colmanPartnerId);
                PartnerReferred partner = objectFactory.createPartnerReferred();
                partner.setOrder(partnerId);
                // The role is always CB, and the order is the parsed id itself.
                partner.setRoleType("CB");
                partners.add(partner);
            } catch (NumberFormatException e) {
                throw new ValidationException("cscollateral/invalidCoDebtor", false);
            }
        }
    }

}
