package cz.talberia.colman_scrm0007.services.personservicingservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientServicing", propOrder = {"homeBranch", "servicingCategoryManual", "servicingSubsegment"})
public class ClientServicing {

    @XmlElement(name = "homeBranch")
    protected HomeBranch homeBranch;
    @XmlElement(name = "servicingCategoryManual")
    protected String servicingCategoryManual;
    @XmlElement(name = "servicingSubsegment")
    protected String servicingSubsegment;

    public HomeBranch getHomeBranch() {
        return homeBranch;
    }

    public void setHomeBranch(HomeBranch value) {
        this.homeBranch = value;
    }

    public String getServicingCategoryManual() {
        return servicingCategoryManual;
    }

    public void setServicingCategoryManual(String value) {
        this.servicingCategoryManual = value;
    }

    public String getServicingSubsegment() {
        return servicingSubsegment;
    }

    public void setServicingSubsegment(String value) {
        this.servicingSubsegment = value;
    }
}
