package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecuredLoans", propOrder = {"securedLoan"})
public class SecuredLoans {

    @XmlElement(name = "securedLoan")
    protected List<SecuredLoan> securedLoan;

    public List<SecuredLoan> getSecuredLoan() {
        if (securedLoan == null) {
            securedLoan = new ArrayList<>();
        }
        return this.securedLoan;
    }
}
