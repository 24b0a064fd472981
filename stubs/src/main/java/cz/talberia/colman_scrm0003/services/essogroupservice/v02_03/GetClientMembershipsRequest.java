package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientMembershipsRequest", propOrder = {"client"})
public class GetClientMembershipsRequest {

    @XmlElement(name = "client")
    protected GetMembershipsClient client;

    public GetMembershipsClient getClient() {
        return client;
    }

    public void setClient(GetMembershipsClient value) {
        this.client = value;
    }
}
