package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubordinatedOrgUnits", propOrder = {"subordinatedOrgUnit"})
public class SubordinatedOrgUnits {

    @XmlElement(name = "subordinatedOrgUnit")
    protected List<NamedOrganizationUnit> subordinatedOrgUnit;

    public List<NamedOrganizationUnit> getSubordinatedOrgUnit() {
        if (subordinatedOrgUnit == null) {
            subordinatedOrgUnit = new ArrayList<>();
        }
        return this.subordinatedOrgUnit;
    }
}
