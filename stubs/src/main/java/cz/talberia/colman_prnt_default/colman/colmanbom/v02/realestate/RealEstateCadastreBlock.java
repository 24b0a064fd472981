package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateCadastreBlock", propOrder = {"changeLog", "fileNumber", "futureDebtsChangeLog", "futureDebtsFileNumber", "futurePledge", "newCivilCode", "pledgeShareBlock", "pledgeShares"})
public class RealEstateCadastreBlock extends RealEstateCadastreBlockP {

    @XmlElement(name = "changeLog")
    protected String changeLog;
    @XmlElement(name = "fileNumber")
    protected String fileNumber;
    @XmlElement(name = "futureDebtsChangeLog")
    protected String futureDebtsChangeLog;
    @XmlElement(name = "futureDebtsFileNumber")
    protected String futureDebtsFileNumber;
    @XmlElement(name = "futurePledge")
    protected Boolean futurePledge;
    @XmlElement(name = "newCivilCode")
    protected Boolean newCivilCode;
    @XmlElement(name = "pledgeShareBlock")
    protected List<RealEstatePledgeShareBlock> pledgeShareBlock;
    @XmlElement(name = "pledgeShares")
    protected RealEstatePledgeShares pledgeShares;

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String value) {
        this.changeLog = value;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String value) {
        this.fileNumber = value;
    }

    public String getFutureDebtsChangeLog() {
        return futureDebtsChangeLog;
    }

    public void setFutureDebtsChangeLog(String value) {
        this.futureDebtsChangeLog = value;
    }

    public String getFutureDebtsFileNumber() {
        return futureDebtsFileNumber;
    }

    public void setFutureDebtsFileNumber(String value) {
        this.futureDebtsFileNumber = value;
    }

    public Boolean isFuturePledge() {
        return futurePledge;
    }

    public void setFuturePledge(Boolean value) {
        this.futurePledge = value;
    }

    public Boolean isNewCivilCode() {
        return newCivilCode;
    }

    public void setNewCivilCode(Boolean value) {
        this.newCivilCode = value;
    }

    public List<RealEstatePledgeShareBlock> getPledgeShareBlock() {
        if (pledgeShareBlock == null) {
            pledgeShareBlock = new ArrayList<>();
        }
        return this.pledgeShareBlock;
    }

    public RealEstatePledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(RealEstatePledgeShares value) {
        this.pledgeShares = value;
    }
}
