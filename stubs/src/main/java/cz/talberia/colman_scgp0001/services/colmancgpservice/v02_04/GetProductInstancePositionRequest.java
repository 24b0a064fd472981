package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetProductInstancePositionRequest", propOrder = {"productInstance", "slaveProductInstances"})
public class GetProductInstancePositionRequest {

    @XmlElement(name = "productInstance")
    protected ProductInstanceRequest productInstance;
    @XmlElement(name = "slaveProductInstances")
    protected Boolean slaveProductInstances;

    public ProductInstanceRequest getProductInstance() {
        return productInstance;
    }

    public void setProductInstance(ProductInstanceRequest value) {
        this.productInstance = value;
    }

    public Boolean isSlaveProductInstances() {
        return slaveProductInstances;
    }

    public void setSlaveProductInstances(Boolean value) {
        this.slaveProductInstances = value;
    }
}
