package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompanyShares", propOrder = {"companyShare"})
public class CompanyShares {

    @XmlElement(name = "companyShare")
    protected List<CompanyShare> companyShare;

    public List<CompanyShare> getCompanyShare() {
        if (companyShare == null) {
            companyShare = new ArrayList<>();
        }
        return this.companyShare;
    }
}
