package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUserRequest", propOrder = {"user"})
public class GetUserRequest {

    @XmlElement(name = "user")
    protected UserId user;

    public UserId getUser() {
        return user;
    }

    public void setUser(UserId value) {
        this.user = value;
    }
}
