package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationSystemModuleId", propOrder = {"moduleId"})
public class ApplicationSystemModuleId {

    @XmlElement(name = "moduleId")
    protected String moduleId;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String value) {
        this.moduleId = value;
    }
}
