package cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01;

import cz.talberia.colman_siam0002.bom.v02.service.steering.party.UserId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUserRoleAssignmentsRequest", propOrder = {"applicationModules", "roleAssignmentDomain", "user"})
public class GetUserRoleAssignmentsRequest {

    @XmlElement(name = "applicationModules")
    protected ApplicationSystemModuleIds applicationModules;
    @XmlElement(name = "roleAssignmentDomain")
    protected UserRoleAssignmentDomainId roleAssignmentDomain;
    @XmlElement(name = "user")
    protected UserId user;

    public ApplicationSystemModuleIds getApplicationModules() {
        return applicationModules;
    }

    public void setApplicationModules(ApplicationSystemModuleIds value) {
        this.applicationModules = value;
    }

    public UserRoleAssignmentDomainId getRoleAssignmentDomain() {
        return roleAssignmentDomain;
    }

    public void setRoleAssignmentDomain(UserRoleAssignmentDomainId value) {
        this.roleAssignmentDomain = value;
    }

    public UserId getUser() {
        return user;
    }

    public void setUser(UserId value) {
        this.user = value;
    }
}
