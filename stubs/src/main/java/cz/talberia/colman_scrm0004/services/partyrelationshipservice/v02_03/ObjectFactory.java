package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSClientType createCSClientType() {
        return new CSClientType();
    }

    public GetRelationshipsRequest createGetRelationshipsRequest() {
        return new GetRelationshipsRequest();
    }

    public GetRelationshipsResponse createGetRelationshipsResponse() {
        return new GetRelationshipsResponse();
    }

    public PartyRelationshipGet createPartyRelationshipGet() {
        return new PartyRelationshipGet();
    }

    public PartyRelationshipGetResponse createPartyRelationshipGetResponse() {
        return new PartyRelationshipGetResponse();
    }

    public RelatedClient createRelatedClient() {
        return new RelatedClient();
    }

    public Relationships createRelationships() {
        return new Relationships();
    }
}
