/*
 * Maps a staged client into CMS_DC_CLIENT_STAGE as four text columns and declares the client type
 * texts. clientType is a plain String rather than an enum mapping, so any text is accepted.
 */
package cz.talberia.colman.model.daughtercompanies;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import javax.persistence.*;

/** Staging row of a daughter company's client. */
@Entity
@Table(name = "CMS_DC_CLIENT_STAGE")
public class DCClientStage extends CSDynamicBaseEntity implements StageCommon {

    private static final long serialVersionUID = 1L;

    /**
     * Every column here has length 4000, which sizes the VARCHAR when the schema is generated or
     * validated; longer values fail at the database, not in this class.
     */
    @Column(name = "CLUID", length = 4000)
    private String cluid;

    @Column(name = "CLIENT_CODE", length = 4000)
    private String clientCode;

    @Column(name = "CLIENT_TYPE", length = 4000)
    private String clientType;

    @Column(name = "SUB_NAME", length = 4000)
    private String subName;

    /**
     * Each constant's text equals its name, e.g. PERSON.getText() and PERSON.name() both give
     * "PERSON".
     */
    public enum ClientTypes {
        PERSON("PERSON"), ORGANIZATION("ORGANIZATION");

        private final String text;

        ClientTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }
}
