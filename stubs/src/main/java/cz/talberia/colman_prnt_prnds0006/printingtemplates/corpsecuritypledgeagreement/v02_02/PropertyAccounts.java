package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyAccounts", propOrder = {"propertyAccount"})
public class PropertyAccounts {

    @XmlElement(name = "propertyAccount")
    protected List<PropertyAccount> propertyAccount;

    public List<PropertyAccount> getPropertyAccount() {
        if (propertyAccount == null) {
            propertyAccount = new ArrayList<>();
        }
        return this.propertyAccount;
    }
}
