package cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.BusinessError;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Errors", propOrder = {"error"})
public class Errors {

    @XmlElement(name = "error")
    protected List<BusinessError> error;

    public List<BusinessError> getError() {
        if (error == null) {
            error = new ArrayList<>();
        }
        return this.error;
    }
}
