package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Loans", propOrder = {"loan"})
public class Loans {

    @XmlElement(name = "loan")
    protected List<Loan> loan;

    public List<Loan> getLoan() {
        if (loan == null) {
            loan = new ArrayList<>();
        }
        return this.loan;
    }
}
