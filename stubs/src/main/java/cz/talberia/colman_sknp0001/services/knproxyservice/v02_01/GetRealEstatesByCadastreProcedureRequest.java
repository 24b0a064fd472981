package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetRealEstatesByCadastreProcedureRequest", propOrder = {"cadastreSiteCode", "createdYear", "orderNumber", "procedureType"})
public class GetRealEstatesByCadastreProcedureRequest {

    @XmlElement(name = "cadastreSiteCode")
    protected Integer cadastreSiteCode;
    @XmlElement(name = "createdYear")
    protected Integer createdYear;
    @XmlElement(name = "orderNumber")
    protected Long orderNumber;
    @XmlElement(name = "procedureType")
    protected String procedureType;

    public Integer getCadastreSiteCode() {
        return cadastreSiteCode;
    }

    public void setCadastreSiteCode(Integer value) {
        this.cadastreSiteCode = value;
    }

    public Integer getCreatedYear() {
        return createdYear;
    }

    public void setCreatedYear(Integer value) {
        this.createdYear = value;
    }

    public Long getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Long value) {
        this.orderNumber = value;
    }

    public String getProcedureType() {
        return procedureType;
    }

    public void setProcedureType(String value) {
        this.procedureType = value;
    }
}
