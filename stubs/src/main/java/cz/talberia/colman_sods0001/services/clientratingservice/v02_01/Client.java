package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"clientRating", "cnbClassification"})
public class Client {

    @XmlElement(name = "clientRating")
    protected FscsClientRating clientRating;
    @XmlElement(name = "cnbClassification")
    protected CnbClientClassification cnbClassification;

    public FscsClientRating getClientRating() {
        return clientRating;
    }

    public void setClientRating(FscsClientRating value) {
        this.clientRating = value;
    }

    public CnbClientClassification getCnbClassification() {
        return cnbClassification;
    }

    public void setCnbClassification(CnbClientClassification value) {
        this.cnbClassification = value;
    }
}
