package cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpReceivablesPledgeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0004/printingtemplates/corpreceivablespledgeagreement/v02_02", "CorpReceivablesPledgeAgreementRoot");

    public ObjectFactory() {
    }

    public Account createAccount() {
        return new Account();
    }

    public Accounts createAccounts() {
        return new Accounts();
    }

    public Clients createClients() {
        return new Clients();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public CollatteralProviders createCollatteralProviders() {
        return new CollatteralProviders();
    }

    public CorpReceivablesPledgeAgreement createCorpReceivablesPledgeAgreement() {
        return new CorpReceivablesPledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0004/printingtemplates/corpreceivablespledgeagreement/v02_02", name = "CorpReceivablesPledgeAgreementRoot")
    public JAXBElement<CorpReceivablesPledgeAgreement> createCorpReceivablesPledgeAgreementRoot(CorpReceivablesPledgeAgreement value) {
        return new JAXBElement<CorpReceivablesPledgeAgreement>(_CorpReceivablesPledgeAgreementRoot_QNAME, CorpReceivablesPledgeAgreement.class, null, value);
    }

    public ThirdPartyPledge createThirdPartyPledge() {
        return new ThirdPartyPledge();
    }

    public ThirdPartyPledges createThirdPartyPledges() {
        return new ThirdPartyPledges();
    }
}
