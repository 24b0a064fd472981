package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetLVRequest", propOrder = {"client", "format", "getCriteria", "maxPrice", "oldestDownloadDate"})
public class GetLVRequest {

    @XmlElement(name = "client")
    protected CSClient client;
    @XmlElement(name = "format")
    protected ENReportType format;
    @XmlElement(name = "getCriteria")
    protected OwnershipCertificateSearch getCriteria;
    @XmlElement(name = "maxPrice")
    protected BigDecimal maxPrice;
    @XmlElement(name = "oldestDownloadDate")
    protected XMLGregorianCalendar oldestDownloadDate;

    public CSClient getClient() {
        return client;
    }

    public void setClient(CSClient value) {
        this.client = value;
    }

    public ENReportType getFormat() {
        return format;
    }

    public void setFormat(ENReportType value) {
        this.format = value;
    }

    public OwnershipCertificateSearch getGetCriteria() {
        return getCriteria;
    }

    public void setGetCriteria(OwnershipCertificateSearch value) {
        this.getCriteria = value;
    }

    public BigDecimal getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(BigDecimal value) {
        this.maxPrice = value;
    }

    public XMLGregorianCalendar getOldestDownloadDate() {
        return oldestDownloadDate;
    }

    public void setOldestDownloadDate(XMLGregorianCalendar value) {
        this.oldestDownloadDate = value;
    }
}
