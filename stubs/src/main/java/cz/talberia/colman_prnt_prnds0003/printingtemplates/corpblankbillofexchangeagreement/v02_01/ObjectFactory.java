package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpBlankBillOfExchangeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0003/printingtemplates/corpblankbillofexchangeagreement/v02_01", "CorpBlankBillOfExchangeAgreementRoot");

    public ObjectFactory() {
    }

    public Avalists createAvalists() {
        return new Avalists();
    }

    public BoeCollateral createBoeCollateral() {
        return new BoeCollateral();
    }

    public BoeCollaterals createBoeCollaterals() {
        return new BoeCollaterals();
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

    public CorpBlankBillOfExchangeAgreement createCorpBlankBillOfExchangeAgreement() {
        return new CorpBlankBillOfExchangeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0003/printingtemplates/corpblankbillofexchangeagreement/v02_01", name = "CorpBlankBillOfExchangeAgreementRoot")
    public JAXBElement<CorpBlankBillOfExchangeAgreement> createCorpBlankBillOfExchangeAgreementRoot(CorpBlankBillOfExchangeAgreement value) {
        return new JAXBElement<CorpBlankBillOfExchangeAgreement>(_CorpBlankBillOfExchangeAgreementRoot_QNAME, CorpBlankBillOfExchangeAgreement.class, null, value);
    }

    public CurrentContract createCurrentContract() {
        return new CurrentContract();
    }
}
