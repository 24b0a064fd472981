package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationSystemModuleIds", propOrder = {"applicationModule"})
public class ApplicationSystemModuleIds {

    @XmlElement(name = "applicationModule")
    protected List<ApplicationSystemModuleId> applicationModule;

    public List<ApplicationSystemModuleId> getApplicationModule() {
        if (applicationModule == null) {
            applicationModule = new ArrayList<>();
        }
        return this.applicationModule;
    }
}
