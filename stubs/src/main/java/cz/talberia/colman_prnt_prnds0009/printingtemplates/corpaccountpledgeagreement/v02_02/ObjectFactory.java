package cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpAccountPledgeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0009/printingtemplates/corpaccountpledgeagreement/v02_02", "CorpAccountPledgeAgreementRoot");

    public ObjectFactory() {
    }

    public BankAccount createBankAccount() {
        return new BankAccount();
    }

    public BankAccounts createBankAccounts() {
        return new BankAccounts();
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

    public CorpAccountPledgeAgreement createCorpAccountPledgeAgreement() {
        return new CorpAccountPledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0009/printingtemplates/corpaccountpledgeagreement/v02_02", name = "CorpAccountPledgeAgreementRoot")
    public JAXBElement<CorpAccountPledgeAgreement> createCorpAccountPledgeAgreementRoot(CorpAccountPledgeAgreement value) {
        return new JAXBElement<CorpAccountPledgeAgreement>(_CorpAccountPledgeAgreementRoot_QNAME, CorpAccountPledgeAgreement.class, null, value);
    }
}
