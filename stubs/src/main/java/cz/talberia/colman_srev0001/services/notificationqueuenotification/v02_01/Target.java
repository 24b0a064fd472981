package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Target", propOrder = {"users"})
public class Target {

    @XmlElement(name = "users")
    protected UserIdentifications users;

    public UserIdentifications getUsers() {
        return users;
    }

    public void setUsers(UserIdentifications value) {
        this.users = value;
    }
}
