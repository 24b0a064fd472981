/*
 * JAXB-mapped record. The list getter creates an empty list when the field is null, and callers
 * add to that list because there is no setter.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "REAINonExistentBuilding", propOrder = {"nonExistentBuildingUsage", "objectUUID", "parentRealEstateRef"})
public class REAINonExistentBuilding {

    @XmlElement(name = "nonExistentBuildingUsage")
    protected String nonExistentBuildingUsage;
    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "parentRealEstateRef")
    protected List<ParentRealEstateRef> parentRealEstateRef;

    public String getNonExistentBuildingUsage() {
        return nonExistentBuildingUsage;
    }

    public void setNonExistentBuildingUsage(String value) {
        this.nonExistentBuildingUsage = value;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }

    public List<ParentRealEstateRef> getParentRealEstateRef() {
        if (parentRealEstateRef == null) {
            parentRealEstateRef = new ArrayList<>();
        }
        return this.parentRealEstateRef;
    }
}
