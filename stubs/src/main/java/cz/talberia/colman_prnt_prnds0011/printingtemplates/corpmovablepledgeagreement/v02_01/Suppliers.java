/*
 * Wraps a single supplier Partner with plain accessors.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Suppliers", propOrder = {"supplier"})
public class Suppliers {

    @XmlElement(name = "supplier")
    protected Partner supplier;

    public Partner getSupplier() {
        return supplier;
    }

    public void setSupplier(Partner value) {
        this.supplier = value;
    }
}
