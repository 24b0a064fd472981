package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpBondPledgeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0013/printingtemplates/corpbondpledgeagreement/v02_01", "CorpBondPledgeAgreementRoot");

    public ObjectFactory() {
    }

    public Bond createBond() {
        return new Bond();
    }

    public BondPledgeShare createBondPledgeShare() {
        return new BondPledgeShare();
    }

    public BondPledgeShareBlock createBondPledgeShareBlock() {
        return new BondPledgeShareBlock();
    }

    public BondPledgeShares createBondPledgeShares() {
        return new BondPledgeShares();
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

    public CorpBondPledgeAgreement createCorpBondPledgeAgreement() {
        return new CorpBondPledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0013/printingtemplates/corpbondpledgeagreement/v02_01", name = "CorpBondPledgeAgreementRoot")
    public JAXBElement<CorpBondPledgeAgreement> createCorpBondPledgeAgreementRoot(CorpBondPledgeAgreement value) {
        return new JAXBElement<CorpBondPledgeAgreement>(_CorpBondPledgeAgreementRoot_QNAME, CorpBondPledgeAgreement.class, null, value);
    }

    public ThirdPartyPledge createThirdPartyPledge() {
        return new ThirdPartyPledge();
    }

    public ThirdPartyPledges createThirdPartyPledges() {
        return new ThirdPartyPledges();
    }
}
