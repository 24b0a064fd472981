/*
 * Turns a party-relationship service response into a Colman PartnerRelationship, either as a new
 * entity or by updating one the caller passes. Both public convert methods call a private builder.
 * When no target is given, the builder creates one and marks it CREATED. It then copies the
 * relationship id and the related client's cluid, and maps the relationship type through the
 * inherited code-value lookup against CDM.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.partner.PartnerRelationship;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipGetResponse;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;

/**
 * Converter for {@link PartyRelationshipGetResponse} to {@link PartnerRelationship}.
 */
@ModelConverter(sourceClass = PartyRelationshipGetResponse.class, destinationClass = PartnerRelationship.class)
public class PartyRelationshipColmanPartnerRelationshipConverter extends AbstractConverter implements
        InterfaceConverter<PartyRelationshipGetResponse, PartnerRelationship> {

    @Override
    public PartnerRelationship convert(final PartyRelationshipGetResponse source) {
        return createPartnerRelationship(source, null);
    }

    @Override
    public void convert(final PartyRelationshipGetResponse source, final PartnerRelationship result) {
        createPartnerRelationship(source, result);
    }

    /**
     * Creates or/and fills {@link PartnerRelationship} based on values from {@link PartyRelationshipGetResponse}
     */
    private PartnerRelationship createPartnerRelationship(final PartyRelationshipGetResponse oneWayPartyRelationship,
            final PartnerRelationship parmPartnerRelationship) {
        PartnerRelationship partnerRelationship;
        if (parmPartnerRelationship == null) {
            partnerRelationship = new PartnerRelationship();
            partnerRelationship.setState(DefaultStateMachine.Status.CREATED.name());
        } else {
            partnerRelationship = parmPartnerRelationship;
        }
        partnerRelationship.setRelationshipId(oneWayPartyRelationship.getRelationshipId()); // Value: "PartyRelationship relationshipId"
        // The cluid is written only when a related client is present. An updated entity therefore
        // keeps its previous cluid if the response has none, while the relationship id and type
        // are always overwritten.
        if (oneWayPartyRelationship.getRelatedClient() != null) {
            partnerRelationship.setCluid(oneWayPartyRelationship.getRelatedClient().getCluid());// Value: "RelatedClient cluid"
        }
        // Unlike the group-member converter, which uses a fresh empty Partner, this lookup uses
        // the entity being built as its own BusinessEntityHolder context.
        partnerRelationship.setPartyRelationshipType(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) partnerRelationship, "partyRelationshipType",
                oneWayPartyRelationship.getPartyRelationshipType()));
        return partnerRelationship;
    }

}
