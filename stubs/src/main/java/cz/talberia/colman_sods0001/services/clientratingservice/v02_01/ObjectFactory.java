package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Client createClient() {
        return new Client();
    }

    public CnbClientClassification createCnbClientClassification() {
        return new CnbClientClassification();
    }

    public CsClientId createCsClientId() {
        return new CsClientId();
    }

    public FscsClientRating createFscsClientRating() {
        return new FscsClientRating();
    }

    public GetClientRatingRequest createGetClientRatingRequest() {
        return new GetClientRatingRequest();
    }

    public GetClientRatingResponse createGetClientRatingResponse() {
        return new GetClientRatingResponse();
    }
}
