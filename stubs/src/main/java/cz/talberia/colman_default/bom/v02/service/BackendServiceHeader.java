package cz.talberia.colman_default.bom.v02.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendServiceHeader", propOrder = {"msguid", "trnUid", "trnsrc", "trnsrcname", "trnuid", "trnuser"})
@XmlRootElement(name = "backendServiceHeader")
public class BackendServiceHeader {

    @XmlElement(name = "msguid")
    protected String msguid;
    @XmlElement(name = "trnUid")
    protected Long trnUid;
    @XmlElement(name = "trnsrc")
    protected String trnsrc;
    @XmlElement(name = "trnsrcname")
    protected String trnsrcname;
    @XmlElement(name = "trnuid")
    protected String trnuid;
    @XmlElement(name = "trnuser")
    protected String trnuser;

    public String getMsguid() {
        return msguid;
    }

    public void setMsguid(String value) {
        this.msguid = value;
    }

    public Long getTrnUid() {
        return trnUid;
    }

    public void setTrnUid(Long value) {
        this.trnUid = value;
    }

    public String getTrnsrc() {
        return trnsrc;
    }

    public void setTrnsrc(String value) {
        this.trnsrc = value;
    }

    public String getTrnsrcname() {
        return trnsrcname;
    }

    public void setTrnsrcname(String value) {
        this.trnsrcname = value;
    }

    public String getTrnuid() {
        return trnuid;
    }

    public void setTrnuid(String value) {
        this.trnuid = value;
    }

    public String getTrnuser() {
        return trnuser;
    }

    public void setTrnuser(String value) {
        this.trnuser = value;
    }
}
