package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseClients", propOrder = {"responseClient"})
public class ResponseClients {

    @XmlElement(name = "responseClient")
    protected List<ResponseClient> responseClient;

    public List<ResponseClient> getResponseClient() {
        if (responseClient == null) {
            responseClient = new ArrayList<>();
        }
        return this.responseClient;
    }
}
