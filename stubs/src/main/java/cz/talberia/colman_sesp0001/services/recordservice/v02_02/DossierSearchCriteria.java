package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DossierSearchCriteria", propOrder = {"dossiers", "includeOneOffCollection"})
public class DossierSearchCriteria {

    @XmlElement(name = "dossiers")
    protected List<RecordDossier> dossiers;
    @XmlElement(name = "includeOneOffCollection")
    protected Boolean includeOneOffCollection;

    public List<RecordDossier> getDossiers() {
        if (dossiers == null) {
            dossiers = new ArrayList<>();
        }
        return this.dossiers;
    }

    public Boolean isIncludeOneOffCollection() {
        return includeOneOffCollection;
    }

    public void setIncludeOneOffCollection(Boolean value) {
        this.includeOneOffCollection = value;
    }
}
