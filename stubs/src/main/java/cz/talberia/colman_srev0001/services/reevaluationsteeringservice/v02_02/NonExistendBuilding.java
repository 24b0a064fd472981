/*
 * Holds a usage string plus a lazily created, live list of parent real-estate references, so
 * repeated elements accumulate in it.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonExistendBuilding", propOrder = {"nonExistentBuildingUsage", "parentRealEstateRef"})
public class NonExistendBuilding {

    @XmlElement(name = "nonExistentBuildingUsage")
    protected String nonExistentBuildingUsage;
    @XmlElement(name = "parentRealEstateRef")
    protected List<ParentRealEstateRef> parentRealEstateRef;

    public String getNonExistentBuildingUsage() {
        return nonExistentBuildingUsage;
    }

    public void setNonExistentBuildingUsage(String value) {
        this.nonExistentBuildingUsage = value;
    }

    public List<ParentRealEstateRef> getParentRealEstateRef() {
        if (parentRealEstateRef == null) {
            parentRealEstateRef = new ArrayList<>();
        }
        return this.parentRealEstateRef;
    }
}
