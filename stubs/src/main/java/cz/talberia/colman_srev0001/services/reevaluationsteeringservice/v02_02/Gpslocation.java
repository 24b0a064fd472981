package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Gpslocation", propOrder = {"latitude", "longtitude"})
public class Gpslocation {

    @XmlElement(name = "latitude")
    protected Long latitude;
    @XmlElement(name = "longtitude")
    protected Long longtitude;

    public Long getLatitude() {
        return latitude;
    }

    public void setLatitude(Long value) {
        this.latitude = value;
    }

    public Long getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(Long value) {
        this.longtitude = value;
    }
}
