package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpCompanySharePledgeAgreement_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0008/printingtemplates/corpcompanysharepledgeagreement/v02_02", "CorpCompanySharePledgeAgreement");

    public ObjectFactory() {
    }

    public Clients createClients() {
        return new Clients();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public CollateralProviders createCollateralProviders() {
        return new CollateralProviders();
    }

    public Company createCompany() {
        return new Company();
    }

    public CompanyShare createCompanyShare() {
        return new CompanyShare();
    }

    public CompanyShares createCompanyShares() {
        return new CompanyShares();
    }

    public CorpCompanySharePledgeAgreement createCorpCompanySharePledgeAgreement() {
        return new CorpCompanySharePledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0008/printingtemplates/corpcompanysharepledgeagreement/v02_02", name = "CorpCompanySharePledgeAgreement")
    public JAXBElement<CorpCompanySharePledgeAgreement> createCorpCompanySharePledgeAgreement(CorpCompanySharePledgeAgreement value) {
        return new JAXBElement<CorpCompanySharePledgeAgreement>(_CorpCompanySharePledgeAgreement_QNAME, CorpCompanySharePledgeAgreement.class, null, value);
    }

    public PledgeShare createPledgeShare() {
        return new PledgeShare();
    }

    public PledgeShares createPledgeShares() {
        return new PledgeShares();
    }
}
