package cz.talberia.colman.model.notification.cps;

public class CadastreProcedureType {

    private String cadastreProcedureInterId;

    private String cadastreProcedureNumber;

    public String getCadastreProcedureInterId() {
        return cadastreProcedureInterId;
    }

    public void setCadastreProcedureInterId(String cadastreProcedureInterId) {
        this.cadastreProcedureInterId = cadastreProcedureInterId;
    }

    public String getCadastreProcedureNumber() {
        return cadastreProcedureNumber;
    }

    public void setCadastreProcedureNumber(String cadastreProcedureNumber) {
        this.cadastreProcedureNumber = cadastreProcedureNumber;
    }
}
