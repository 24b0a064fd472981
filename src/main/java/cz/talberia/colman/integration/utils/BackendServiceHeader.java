package cz.talberia.colman.integration.utils;

import java.io.Serializable;

/**
 * The ESB's technical message header (backend service header): message id, source system, the
 * transaction id and the user on whose behalf the call is made.
 */
public class BackendServiceHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String msguid;
	private String trnsrc;
	private String trnsrcname;
	private String trnuid;
	private String trnuser;
	private String trndate;

	public String getMsguid() {
		return msguid;
	}

	public void setMsguid(String msguid) {
		this.msguid = msguid;
	}

	public String getTrnsrc() {
		return trnsrc;
	}

	public void setTrnsrc(String trnsrc) {
		this.trnsrc = trnsrc;
	}

	public String getTrnsrcname() {
		return trnsrcname;
	}

	public void setTrnsrcname(String trnsrcname) {
		this.trnsrcname = trnsrcname;
	}

	public String getTrnuid() {
		return trnuid;
	}

	public void setTrnuid(String trnuid) {
		this.trnuid = trnuid;
	}

	public String getTrnuser() {
		return trnuser;
	}

	public void setTrnuser(String trnuser) {
		this.trnuser = trnuser;
	}

	public String getTrndate() {
		return trndate;
	}

	public void setTrndate(String trndate) {
		this.trndate = trndate;
	}

	@Override
	public String toString() {
		return "BackendServiceHeader[msguid=" + msguid + ", trnsrc=" + trnsrc + ", trnsrcname=" + trnsrcname + ", trnuid=" + trnuid
				+ ", trnuser=" + trnuser + ", trndate=" + trndate + "]";
	}
}
