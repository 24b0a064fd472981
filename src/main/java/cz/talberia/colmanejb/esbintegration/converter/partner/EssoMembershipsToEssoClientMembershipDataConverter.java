/*
 * Turns an ESSO memberships service response into a list of Colman EssoClientMembershipData
 * records describing the groups a client belongs to. The single-argument convert creates an empty
 * list and delegates to the two-argument convert. That method appends one record per usable
 * membership to the supplied list without clearing it. Each record takes the group's cluid and
 * name, plus the primary gestor's username when available.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.partner.EssoClientMembershipData;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoMembership;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoMemberships;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import java.util.List;

/**
 * Converter for {@link GetEssoMemberships} to {@link List<EssoClientMembershipData>}.
 */
@ModelConverter(sourceClass = GetEssoMemberships.class, destinationClass = List.class)
public class EssoMembershipsToEssoClientMembershipDataConverter extends AbstractConverter implements
        InterfaceConverter<GetEssoMemberships, List<EssoClientMembershipData>> {

    @Override
    public List<EssoClientMembershipData> convert(final GetEssoMemberships source) {
        List<EssoClientMembershipData> result = Lists.newArrayList();
        convert(source, result);
        return result;
    }

    @Override
    public void convert(final GetEssoMemberships source, final List<EssoClientMembershipData> result) {
        // A null response or membership list leaves the result untouched, giving an empty list
        // from the single-argument form.
        if (source == null || source.getEssoMembership() == null) {
            return;
        }
        for (GetEssoMembership essoMembership : source.getEssoMembership()) { // for each esoMembership from GetEssoMemberships
            // Null entries and memberships without a group are skipped, since every copied field
            // is read from the group.
            if (essoMembership == null || essoMembership.getEssoGroup() == null) {
                continue;
            }
            EssoClientMembershipData essoClientMembershipData = new EssoClientMembershipData();
            essoClientMembershipData.setEssoGroupCluid(essoMembership.getEssoGroup().getCluid()); // Value: "Group cluid"
            essoClientMembershipData.setEssoGroupName(essoMembership.getEssoGroup().getName()); // Value: "Group Name"
            // Both the primary gestor and its user must be present; otherwise the record is still
            // added, just with no gestor username.
            if (essoMembership.getEssoGroup().getPrimaryGestor() != null && essoMembership.getEssoGroup().getPrimaryGestor().getUser() != null) { // if nonnull PrimaryGestor and User
                essoClientMembershipData.setEssoGestorUserName(essoMembership.getEssoGroup().getPrimaryGestor().getUser().getUsername()); // Value: "PrimaryGestor, User, username"
            }
            result.add(essoClientMembershipData); // new element is added to the result list
        }
    }
}
