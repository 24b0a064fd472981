package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentOverviews", propOrder = {"document"})
public class DocumentOverviews {

    @XmlElement(name = "document")
    protected List<DocumentOverview> document;

    public List<DocumentOverview> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return this.document;
    }
}
