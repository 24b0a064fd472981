package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attachment", propOrder = {"description", "numberOfCopies"})
public class Attachment {

    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "numberOfCopies")
    protected Integer numberOfCopies;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Integer getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(Integer value) {
        this.numberOfCopies = value;
    }
}
