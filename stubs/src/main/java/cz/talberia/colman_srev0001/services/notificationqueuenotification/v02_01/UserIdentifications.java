package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserIdentifications", propOrder = {"user"})
public class UserIdentifications {

    @XmlElement(name = "user")
    protected List<UserIdentification> user;

    public List<UserIdentification> getUser() {
        if (user == null) {
            user = new ArrayList<>();
        }
        return this.user;
    }
}
