/*
 * The main loan product of a CPS requirement: its evidence number, source system and nested main
 * debtor. JAXB reads the fields directly, so the getters and setters serve only Java code that
 * builds or reads the object.
 */
package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class LoanProductType {

    private String evidenceNumber;

    /**
     * Nested element; when left null, JAXB writes no mainDebtor element.
     */
    private MainDebtorType mainDebtor;

    private String sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public MainDebtorType getMainDebtor() {
        return mainDebtor;
    }

    public void setMainDebtor(MainDebtorType mainDebtor) {
        this.mainDebtor = mainDebtor;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
