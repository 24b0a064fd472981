package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientRating", propOrder = {"clientRating", "ratingDate", "ratingMethod", "ratingSegment"})
public class ClientRating {

    @XmlElement(name = "clientRating")
    protected String clientRating;
    @XmlElement(name = "ratingDate")
    protected XMLGregorianCalendar ratingDate;
    @XmlElement(name = "ratingMethod")
    protected String ratingMethod;
    @XmlElement(name = "ratingSegment")
    protected String ratingSegment;

    public String getClientRating() {
        return clientRating;
    }

    public void setClientRating(String value) {
        this.clientRating = value;
    }

    public XMLGregorianCalendar getRatingDate() {
        return ratingDate;
    }

    public void setRatingDate(XMLGregorianCalendar value) {
        this.ratingDate = value;
    }

    public String getRatingMethod() {
        return ratingMethod;
    }

    public void setRatingMethod(String value) {
        this.ratingMethod = value;
    }

    public String getRatingSegment() {
        return ratingSegment;
    }

    public void setRatingSegment(String value) {
        this.ratingSegment = value;
    }
}
