package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationLinks", propOrder = {"applicationLink"})
public class ApplicationLinks {

    @XmlElement(name = "applicationLink")
    protected List<ApplicationLink> applicationLink;

    public List<ApplicationLink> getApplicationLink() {
        if (applicationLink == null) {
            applicationLink = new ArrayList<>();
        }
        return this.applicationLink;
    }
}
