/*
 * Flattens an ESSO group-members service response into a list of Colman EssoEssoGroupMemberData
 * records, one per non-null member. The single-argument convert makes an empty list and hands it
 * to the two-argument convert. That method appends to whatever list it receives, so entries
 * already in a supplied list are kept. Membership type and party type are mapped through the
 * inherited code-value lookup against CDM, and the cluid comes from the organization or person
 * element depending on party type.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.partner.EssoEssoGroupMemberData;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembers;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.MemberIdentification;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;

/**
 * Converter for {@link GetEssoGroupMembers} to {@link List<EssoEssoGroupMemberData>}.
 */
@ModelConverter(sourceClass = GetEssoGroupMembers.class, destinationClass = List.class)
public class EssoGroupMembersToEssoEssoGroupMemberDataConverter extends AbstractConverter implements
        InterfaceConverter<GetEssoGroupMembers, List<EssoEssoGroupMemberData>> {

    @Override
    public List<EssoEssoGroupMemberData> convert(final GetEssoGroupMembers source) {
        List<EssoEssoGroupMemberData> result = Lists.newArrayList();
        convert(source, result);
        return result;
    }

    @Override
    public void convert(final GetEssoGroupMembers source, final List<EssoEssoGroupMemberData> result) {
        // A null response or member list adds nothing, so the single-argument convert then returns
        // an empty list rather than null.
        if (source == null || source.getMember() == null) {
            return;
        }

        // One empty Partner is created before the loop and shared by every lookup as the
        // BusinessEntityHolder context. It is never filled from the source.
        Partner partner = new Partner();
        for (MemberIdentification member : source.getMember()) { // for each member from getEsoGroupMembers
            if (member == null) {
                continue;
            }
            EssoEssoGroupMemberData essoEssoGroupMemberData = new EssoEssoGroupMemberData();
            // The start date is copied only together with a present membership type, so a
            // membership without a type leaves both fields unset.
            if (member.getMembership() != null && member.getMembership().getEssoMembershipType() != null) {
                essoEssoGroupMemberData.setEssoMembershipType(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) partner, "essoMembershipType", member.getMembership()
                    .getEssoMembershipType().value()));
                essoEssoGroupMemberData.setMembershipStartDate(ConverterUtil.toDate(member.getMembership().getMembershipStartDate())); // Value "membership startDate"
            }
            essoEssoGroupMemberData.setPartyType(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) partner, "partyType", member.getPartyType()));
            // Party type "P" takes the organization cluid and "F" the person cluid. Any other
            // type, or a missing matching element, leaves cluid unset, but the record is still
            // added.
            if ("P".equals(member.getPartyType()) && member.getOrganization() != null) { // if Organization and nonnull element Organization
                essoEssoGroupMemberData.setCluid(member.getOrganization().getCluid()); // Value: "Organization cluid"
            } else if ("F".equals(member.getPartyType()) && member.getPerson() != null) { // if Person and nonnull element Person
                essoEssoGroupMemberData.setCluid(member.getPerson().getCluid()); // Value: "Person cluid"
            }
            result.add(essoEssoGroupMemberData);
        }
    }

}
