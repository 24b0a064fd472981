package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Category", propOrder = {"documentCategory"})
public class Category {

    @XmlElement(name = "documentCategory")
    protected String documentCategory;

    public String getDocumentCategory() {
        return documentCategory;
    }

    public void setDocumentCategory(String value) {
        this.documentCategory = value;
    }
}
