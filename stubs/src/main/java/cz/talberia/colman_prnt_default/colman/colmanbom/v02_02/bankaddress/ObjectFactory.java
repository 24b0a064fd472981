package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public BankAddress createBankAddress() {
        return new BankAddress();
    }
}
