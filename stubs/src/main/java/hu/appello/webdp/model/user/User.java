/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;

import java.util.HashSet;
import java.util.Set;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BaseEntity;

/** A user of the application: login name, name, language, password (internal users) and role names. */
@Entity
@Table(name = "WDP_USER")
@WebdpModule("wdp")
public class User extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /** The id of the system user that batches and services act as. */
    public static final Long SYSTEM_USER = 1L;

    public enum UserType {
        INTERNAL, EXTERNAL
    }

    @Column(name = "LOGIN_NAME", unique = true)
    private String loginName;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "PASSWORD2")
    private String password2;

    @Column(name = "LANGUAGE_CODE")
    private String languageCode;

    @Column(name = "ACTIVE")
    private boolean active = true;

    @Enumerated(EnumType.STRING)
    @Column(name = "USER_TYPE")
    private UserType type = UserType.EXTERNAL;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "WDP_USER_ROLE_NAME", joinColumns = @JoinColumn(name = "USER_ID"))
    @Column(name = "ROLE_NAME")
    private Set<String> userRoles = new HashSet<>();

    public User() {
    }

    public User(String loginName, String password, String name, String languageCode) {
        this.loginName = loginName;
        this.password = password;
        this.name = name;
        this.languageCode = languageCode;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public Set<String> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(Set<String> userRoles) {
        this.userRoles = userRoles;
    }
}
