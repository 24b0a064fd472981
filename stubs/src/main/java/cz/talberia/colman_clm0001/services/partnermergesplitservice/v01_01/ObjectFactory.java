package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public PartnerMergeSplitResponse createPartnerMergeSplitResponse() {
        return new PartnerMergeSplitResponse();
    }
}
