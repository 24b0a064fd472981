package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpSecurityPledgeAgreement_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0006/printingtemplates/corpsecuritypledgeagreement/v02_01", "CorpSecurityPledgeAgreement");

    public ObjectFactory() {
    }

    public Administrators createAdministrators() {
        return new Administrators();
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

    public CorpSecurityPledgeAgreement createCorpSecurityPledgeAgreement() {
        return new CorpSecurityPledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0006/printingtemplates/corpsecuritypledgeagreement/v02_01", name = "CorpSecurityPledgeAgreement")
    public JAXBElement<CorpSecurityPledgeAgreement> createCorpSecurityPledgeAgreement(CorpSecurityPledgeAgreement value) {
        return new JAXBElement<CorpSecurityPledgeAgreement>(_CorpSecurityPledgeAgreement_QNAME, CorpSecurityPledgeAgreement.class, null, value);
    }

    public Custodians createCustodians() {
        return new Custodians();
    }

    public Emitters createEmitters() {
        return new Emitters();
    }
}
