package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonMaritalAssets", propOrder = {"person1", "person2"})
public class CommonMaritalAssets {

    @XmlElement(name = "person1")
    protected Person person1;
    @XmlElement(name = "person2")
    protected Person person2;

    public Person getPerson1() {
        return person1;
    }

    public void setPerson1(Person value) {
        this.person1 = value;
    }

    public Person getPerson2() {
        return person2;
    }

    public void setPerson2(Person value) {
        this.person2 = value;
    }
}
