package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateLoans", propOrder = {"updateLoan"})
public class UpdateLoans {

    @XmlElement(name = "updateLoan")
    protected List<UpdateLoan> updateLoan;

    public List<UpdateLoan> getUpdateLoan() {
        if (updateLoan == null) {
            updateLoan = new ArrayList<>();
        }
        return this.updateLoan;
    }
}
