package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Applications", propOrder = {"applicationId"})
public class Applications {

    @XmlElement(name = "applicationId")
    protected List<ApplicationId> applicationId;

    public List<ApplicationId> getApplicationId() {
        if (applicationId == null) {
            applicationId = new ArrayList<>();
        }
        return this.applicationId;
    }
}
