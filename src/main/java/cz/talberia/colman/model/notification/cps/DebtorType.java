package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class DebtorType {

    private String cluid;

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }
}
