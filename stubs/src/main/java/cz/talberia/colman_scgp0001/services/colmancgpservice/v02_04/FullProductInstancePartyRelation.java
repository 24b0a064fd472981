package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullProductInstancePartyRelation", propOrder = {"client", "productInstance"})
public class FullProductInstancePartyRelation {

    @XmlElement(name = "client")
    protected Client client;
    @XmlElement(name = "productInstance")
    protected ExtendedProductInstance productInstance;

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }

    public ExtendedProductInstance getProductInstance() {
        return productInstance;
    }

    public void setProductInstance(ExtendedProductInstance value) {
        this.productInstance = value;
    }
}
