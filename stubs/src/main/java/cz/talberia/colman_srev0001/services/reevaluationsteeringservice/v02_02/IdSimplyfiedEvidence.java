package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdSimplyfiedEvidence", propOrder = {"cadastreLotOrigin"})
public class IdSimplyfiedEvidence {

    @XmlElement(name = "cadastreLotOrigin")
    protected String cadastreLotOrigin;

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String value) {
        this.cadastreLotOrigin = value;
    }
}
