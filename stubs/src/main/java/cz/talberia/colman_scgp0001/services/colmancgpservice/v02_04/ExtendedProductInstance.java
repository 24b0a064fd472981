package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedProductInstance", propOrder = {"agreement", "beProduct", "evidenceNumber", "master", "maturityDate", "product", "systemId"})
public class ExtendedProductInstance {

    @XmlElement(name = "agreement")
    protected FinancialProductAgreement agreement;
    @XmlElement(name = "beProduct")
    protected BeProduct beProduct;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "master")
    protected Master master;
    @XmlElement(name = "maturityDate")
    protected XMLGregorianCalendar maturityDate;
    @XmlElement(name = "product")
    protected Product product;
    @XmlElement(name = "systemId")
    protected String systemId;

    public FinancialProductAgreement getAgreement() {
        return agreement;
    }

    public void setAgreement(FinancialProductAgreement value) {
        this.agreement = value;
    }

    public BeProduct getBeProduct() {
        return beProduct;
    }

    public void setBeProduct(BeProduct value) {
        this.beProduct = value;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String value) {
        this.evidenceNumber = value;
    }

    public Master getMaster() {
        return master;
    }

    public void setMaster(Master value) {
        this.master = value;
    }

    public XMLGregorianCalendar getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(XMLGregorianCalendar value) {
        this.maturityDate = value;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product value) {
        this.product = value;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String value) {
        this.systemId = value;
    }
}
