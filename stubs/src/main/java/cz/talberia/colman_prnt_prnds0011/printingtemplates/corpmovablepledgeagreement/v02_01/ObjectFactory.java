/*
 * Creates the bound types with no-argument constructors. It also wraps an agreement as the
 * CorpMovablePledgeAgreementRoot element of this namespace, where the null scope makes it a global
 * element.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpMovablePledgeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0011/printingtemplates/corpmovablepledgeagreement/v02_01", "CorpMovablePledgeAgreementRoot");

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

    public CorpMovablePledgeAgreement createCorpMovablePledgeAgreement() {
        return new CorpMovablePledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0011/printingtemplates/corpmovablepledgeagreement/v02_01", name = "CorpMovablePledgeAgreementRoot")
    public JAXBElement<CorpMovablePledgeAgreement> createCorpMovablePledgeAgreementRoot(CorpMovablePledgeAgreement value) {
        return new JAXBElement<CorpMovablePledgeAgreement>(_CorpMovablePledgeAgreementRoot_QNAME, CorpMovablePledgeAgreement.class, null, value);
    }

    public MovableItem createMovableItem() {
        return new MovableItem();
    }

    public MovableItems createMovableItems() {
        return new MovableItems();
    }

    public Suppliers createSuppliers() {
        return new Suppliers();
    }

    public ThirdPartyPledge createThirdPartyPledge() {
        return new ThirdPartyPledge();
    }

    public ThirdPartyPledges createThirdPartyPledges() {
        return new ThirdPartyPledges();
    }
}
