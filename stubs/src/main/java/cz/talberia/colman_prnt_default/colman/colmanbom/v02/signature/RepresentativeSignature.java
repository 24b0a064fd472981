package cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepresentativeSignature", propOrder = {"birthNumberOrDate", "idNumberAndType", "permanentAddress"})
public class RepresentativeSignature extends PersonSignature {

    @XmlElement(name = "birthNumberOrDate")
    protected String birthNumberOrDate;
    @XmlElement(name = "idNumberAndType")
    protected String idNumberAndType;
    @XmlElement(name = "permanentAddress")
    protected String permanentAddress;

    public String getBirthNumberOrDate() {
        return birthNumberOrDate;
    }

    public void setBirthNumberOrDate(String value) {
        this.birthNumberOrDate = value;
    }

    public String getIdNumberAndType() {
        return idNumberAndType;
    }

    public void setIdNumberAndType(String value) {
        this.idNumberAndType = value;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(String value) {
        this.permanentAddress = value;
    }
}
