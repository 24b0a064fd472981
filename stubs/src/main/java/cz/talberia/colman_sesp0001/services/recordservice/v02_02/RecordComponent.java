package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordComponent", propOrder = {"componentCategory", "content", "generatedBy"})
public class RecordComponent {

    @XmlElement(name = "componentCategory")
    protected String componentCategory;
    @XmlElement(name = "content")
    protected SecuredDocumentContent content;
    @XmlElement(name = "generatedBy")
    protected DocumentTemplate generatedBy;

    public String getComponentCategory() {
        return componentCategory;
    }

    public void setComponentCategory(String value) {
        this.componentCategory = value;
    }

    public SecuredDocumentContent getContent() {
        return content;
    }

    public void setContent(SecuredDocumentContent value) {
        this.content = value;
    }

    public DocumentTemplate getGeneratedBy() {
        return generatedBy;
    }

    public void setGeneratedBy(DocumentTemplate value) {
        this.generatedBy = value;
    }
}
