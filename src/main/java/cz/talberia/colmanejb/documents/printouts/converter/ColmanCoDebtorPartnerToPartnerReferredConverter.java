/*
 * Parses a comma-separated string of partner ids into v02 PartnerReferred elements with role CB,
 * in input order. convert(ids) starts a new list and fills it through convert(ids, list), which
 * appends to whatever list it is given.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.validation.ValidationException;

import java.util.List;

@ModelConverter(sourceClass = String.class, destinationClass = List.class)
public class ColmanCoDebtorPartnerToPartnerReferredConverter extends AbstractConverter implements InterfaceConverter<String, List<PartnerReferred>> {

    private ObjectFactory objectFactory = new ObjectFactory();

    @Override
    public List<PartnerReferred> convert(String colmanPartnerIds) {
        List<PartnerReferred> partners = Lists.newArrayList();
        convert(colmanPartnerIds, partners);
        return partners;
    }

    @Override
    public void convert(String colmanPartnerIds, List<PartnerReferred> partners) {
        // split drops trailing empty pieces, so "3,5," yields two ids, while "3,,5" keeps an empty
        // middle piece. Pieces are not trimmed, so "3, 5" keeps " 5".
        String[] ids = colmanPartnerIds.split(",");
        for (String colmanPartnerId : ids) {
            try {
                // Any piece that is not a plain int, such as "" or " 5", raises a
                // ValidationException keyed cscollateral/invalidCoDebtor. An empty input string
                // also fails here, because split gives one empty piece. Elements added before the
                // failing piece stay in a caller-supplied list.
                int partnerId = Integer.parseInt(colmanPartnerId);
                PartnerReferred partner = objectFactory.createPartnerReferred();
                partner.setOrder(partnerId);
                // Each entry is tagged CB, with its order equal to the parsed id.
                partner.setRoleType("CB");
                partners.add(partner);
            } catch (NumberFormatException e) {
                throw new ValidationException("cscollateral/invalidCoDebtor", false);
            }
        }
    }

}
