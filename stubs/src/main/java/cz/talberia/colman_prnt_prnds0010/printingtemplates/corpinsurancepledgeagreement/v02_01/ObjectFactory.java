package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpInsurancePledgeAgreement_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0010/printingtemplates/corpinsurancepledgeagreement/v02_01", "CorpInsurancePledgeAgreement");

    public ObjectFactory() {
    }

    public Clients createClients() {
        return new Clients();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public CoOwners createCoOwners() {
        return new CoOwners();
    }

    public CollateralProviders createCollateralProviders() {
        return new CollateralProviders();
    }

    public CorpInsurancePledgeAgreement createCorpInsurancePledgeAgreement() {
        return new CorpInsurancePledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0010/printingtemplates/corpinsurancepledgeagreement/v02_01", name = "CorpInsurancePledgeAgreement")
    public JAXBElement<CorpInsurancePledgeAgreement> createCorpInsurancePledgeAgreement(CorpInsurancePledgeAgreement value) {
        return new JAXBElement<CorpInsurancePledgeAgreement>(_CorpInsurancePledgeAgreement_QNAME, CorpInsurancePledgeAgreement.class, null, value);
    }

    public CurrentContract createCurrentContract() {
        return new CurrentContract();
    }

    public InsuranceAgreement createInsuranceAgreement() {
        return new InsuranceAgreement();
    }

    public InsuranceCompanies createInsuranceCompanies() {
        return new InsuranceCompanies();
    }

    public PolicyHolders createPolicyHolders() {
        return new PolicyHolders();
    }

    public PreviousAgreement createPreviousAgreement() {
        return new PreviousAgreement();
    }
}
