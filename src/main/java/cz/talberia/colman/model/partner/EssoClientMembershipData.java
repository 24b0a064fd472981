/*
 * Carries a client's group membership data: the group's cluid, the group name and the gestor's
 * user name. It has no JPA annotations, so it is not stored by itself; it only holds values and
 * can be serialized.
 */
package cz.talberia.colman.model.partner;

public class EssoClientMembershipData implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String essoGroupCluid;

    private String essoGroupName;

    private String essoGestorUserName;

    public String getEssoGroupCluid() {
        return essoGroupCluid;
    }

    public void setEssoGroupCluid(String essoGroupCluid) {
        this.essoGroupCluid = essoGroupCluid;
    }

    public String getEssoGroupName() {
        return essoGroupName;
    }

    public void setEssoGroupName(String essoGroupName) {
        this.essoGroupName = essoGroupName;
    }

    public String getEssoGestorUserName() {
        return essoGestorUserName;
    }

    public void setEssoGestorUserName(String essoGestorUserName) {
        this.essoGestorUserName = essoGestorUserName;
    }
}
