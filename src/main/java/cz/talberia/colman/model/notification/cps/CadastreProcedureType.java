package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class CadastreProcedureType {

    private String cadastreProcedureInterId;

    private String cadastreProcedureNumber;

    public void setCadastreProcedureInterId(String cadastreProcedureInterId) {
        this.cadastreProcedureInterId = cadastreProcedureInterId;
    }

    public void setCadastreProcedureNumber(String cadastreProcedureNumber) {
        this.cadastreProcedureNumber = cadastreProcedureNumber;
    }
}
