package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRight", propOrder = {"lotList", "ownershipCertificateId"})
public class ConstructionRight {

    @XmlElement(name = "lotList")
    protected LotList lotList;
    @XmlElement(name = "ownershipCertificateId")
    protected String ownershipCertificateId;

    public LotList getLotList() {
        return lotList;
    }

    public void setLotList(LotList value) {
        this.lotList = value;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String value) {
        this.ownershipCertificateId = value;
    }
}
