package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistrationRecordDossiers", propOrder = {"dossier"})
public class RegistrationRecordDossiers {

    @XmlElement(name = "dossier")
    protected List<RegistrationRecordDossier> dossier;

    public List<RegistrationRecordDossier> getDossier() {
        if (dossier == null) {
            dossier = new ArrayList<>();
        }
        return this.dossier;
    }
}
