/*
 * A secondary loan product of a CPS requirement, listed inside OtherLoanProductsType. It mirrors
 * LoanProductType, but its debtor is a DebtorType holding only a cluid. Only evidenceNumber can be
 * read back.
 */
package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class OtherLoanProductType {

    private String evidenceNumber;

    /**
     * Named mainDebtor, so JAXB writes it under the same element name as in LoanProductType, but
     * with the smaller DebtorType content.
     */
    private DebtorType mainDebtor;

    private String sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public void setMainDebtor(DebtorType mainDebtor) {
        this.mainDebtor = mainDebtor;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
