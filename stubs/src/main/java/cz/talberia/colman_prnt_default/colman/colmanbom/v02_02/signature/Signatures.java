package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Signatures", propOrder = {"bankRepresentatives", "futureOwnerRepresentedOnTheBasisOPowerOfAttorney", "futureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian", "nonSJMSpousesConsent", "numberOfRepresentativePersons", "numberOfRepresentatives", "pledgerFPRepresentedOnTheBasisOfaPowerOfAttorney", "pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP", "pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP", "pledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian", "pledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney", "segment", "signature", "specimenSignatureVerify"})
public class Signatures {

    @XmlElement(name = "bankRepresentatives")
    protected Integer bankRepresentatives;
    @XmlElement(name = "futureOwnerRepresentedOnTheBasisOPowerOfAttorney")
    protected Boolean futureOwnerRepresentedOnTheBasisOPowerOfAttorney;
    @XmlElement(name = "futureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian")
    protected Boolean futureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian;
    @XmlElement(name = "nonSJMSpousesConsent")
    protected Boolean nonSJMSpousesConsent;
    @XmlElement(name = "numberOfRepresentativePersons")
    protected Integer numberOfRepresentativePersons;
    @XmlElement(name = "numberOfRepresentatives")
    protected Integer numberOfRepresentatives;
    @XmlElement(name = "pledgerFPRepresentedOnTheBasisOfaPowerOfAttorney")
    protected Boolean pledgerFPRepresentedOnTheBasisOfaPowerOfAttorney;
    @XmlElement(name = "pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP")
    protected Boolean pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP;
    @XmlElement(name = "pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP")
    protected Boolean pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP;
    @XmlElement(name = "pledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian")
    protected Boolean pledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian;
    @XmlElement(name = "pledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney")
    protected Boolean pledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney;
    @XmlElement(name = "segment")
    protected String segment;
    @XmlElement(name = "signature")
    protected List<Signature> signature;
    @XmlElement(name = "specimenSignatureVerify")
    protected Boolean specimenSignatureVerify;

    public Integer getBankRepresentatives() {
        return bankRepresentatives;
    }

    public void setBankRepresentatives(Integer value) {
        this.bankRepresentatives = value;
    }

    public Boolean isFutureOwnerRepresentedOnTheBasisOPowerOfAttorney() {
        return futureOwnerRepresentedOnTheBasisOPowerOfAttorney;
    }

    public void setFutureOwnerRepresentedOnTheBasisOPowerOfAttorney(Boolean value) {
        this.futureOwnerRepresentedOnTheBasisOPowerOfAttorney = value;
    }

    public Boolean isFutureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian() {
        return futureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian;
    }

    public void setFutureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian(Boolean value) {
        this.futureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian = value;
    }

    public Boolean isNonSJMSpousesConsent() {
        return nonSJMSpousesConsent;
    }

    public void setNonSJMSpousesConsent(Boolean value) {
        this.nonSJMSpousesConsent = value;
    }

    public Integer getNumberOfRepresentativePersons() {
        return numberOfRepresentativePersons;
    }

    public void setNumberOfRepresentativePersons(Integer value) {
        this.numberOfRepresentativePersons = value;
    }

    public Integer getNumberOfRepresentatives() {
        return numberOfRepresentatives;
    }

    public void setNumberOfRepresentatives(Integer value) {
        this.numberOfRepresentatives = value;
    }

    public Boolean isPledgerFPRepresentedOnTheBasisOfaPowerOfAttorney() {
        return pledgerFPRepresentedOnTheBasisOfaPowerOfAttorney;
    }

    public void setPledgerFPRepresentedOnTheBasisOfaPowerOfAttorney(Boolean value) {
        this.pledgerFPRepresentedOnTheBasisOfaPowerOfAttorney = value;
    }

    public Boolean isPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP() {
        return pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP;
    }

    public void setPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP(Boolean value) {
        this.pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP = value;
    }

    public Boolean isPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP() {
        return pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP;
    }

    public void setPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP(Boolean value) {
        this.pledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP = value;
    }

    public Boolean isPledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian() {
        return pledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian;
    }

    public void setPledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian(Boolean value) {
        this.pledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian = value;
    }

    public Boolean isPledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney() {
        return pledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney;
    }

    public void setPledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney(Boolean value) {
        this.pledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney = value;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String value) {
        this.segment = value;
    }

    public List<Signature> getSignature() {
        if (signature == null) {
            signature = new ArrayList<>();
        }
        return this.signature;
    }

    public Boolean isSpecimenSignatureVerify() {
        return specimenSignatureVerify;
    }

    public void setSpecimenSignatureVerify(Boolean value) {
        this.specimenSignatureVerify = value;
    }
}
