/*
 * The main debtor of a CPS loan product. JAXB reads the four fields directly. Only cluid has a
 * getter, so it is the one value Java code can read back after the object is built. Any field left
 * null is left out of the XML.
 */
package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class MainDebtorType {

    private String clientCategory;

    private String cluid;

    private String partyType;

    private String primaryServiceUser;

    public void setClientCategory(String clientCategory) {
        this.clientCategory = clientCategory;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public void setPrimaryServiceUser(String primaryServiceUser) {
        this.primaryServiceUser = primaryServiceUser;
    }
}
