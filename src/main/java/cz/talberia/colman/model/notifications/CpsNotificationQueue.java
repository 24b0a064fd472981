/*
 * Maps one row of CMS_CPS_NOTIFICATION_QUEUE. A row carries insurance data (contract number,
 * insurer id, end of validity, asset list) together with a list of notifications and a full
 * notification XML body. Only the notification list and the XML can be read back through this
 * class; the other columns have setters only.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** A row of the queue of notifications for CPS. */
@Entity
@Table(name = "CMS_CPS_NOTIFICATION_QUEUE")
public class CpsNotificationQueue extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "EVENT_ID")
    private String eventId;

    @Column(name = "INSURANCE_ASSET_LIST")
    private String insuranceAssetList;

    /**
     * The insurer id is a boxed Long, so a missing insurer is stored as NULL rather than 0.
     */
    @Column(name = "INSURANCE_COMPANY_ID")
    private Long insuranceCompanyId;

    @Column(name = "INSURANCE_CONTRACT_NUMBER")
    private String insuranceContractNumber;

    @Column(name = "INSURANCE_VALID_TO")
    @Temporal(TemporalType.TIMESTAMP)
    private Date insuranceValidTo;

    @Column(name = "MAIN_DEPTOR_CLUID")
    private String mainDeptorCluid;

    /**
     * The whole list is one string column, not a relation, so loading a row makes no join to the
     * notifications it names.
     */
    @Column(name = "NOTIFICATION_LIST")
    private String notificationList;

    @Lob
    @Column(name = "NOTIFICATION_XML", length = 1000000)
    private String notificationXML;

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setInsuranceAssetList(String insuranceAssetList) {
        this.insuranceAssetList = insuranceAssetList;
    }

    public void setInsuranceCompanyId(Long insuranceCompanyId) {
        this.insuranceCompanyId = insuranceCompanyId;
    }

    public void setInsuranceContractNumber(String insuranceContractNumber) {
        this.insuranceContractNumber = insuranceContractNumber;
    }

    public void setInsuranceValidTo(Date insuranceValidTo) {
        this.insuranceValidTo = insuranceValidTo;
    }

    public void setMainDeptorCluid(String mainDeptorCluid) {
        this.mainDeptorCluid = mainDeptorCluid;
    }

    public String getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(String notificationList) {
        this.notificationList = notificationList;
    }

    public String getNotificationXML() {
        return notificationXML;
    }

    public void setNotificationXML(String notificationXML) {
        this.notificationXML = notificationXML;
    }
}
