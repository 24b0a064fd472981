/*
 * Persists one row of CMS_CNQ_NOTIFICATION_QUEUE: an event id and description, insurance contract
 * data, a primary employee user name and two list columns. Code fills it mostly through setters;
 * only the insurance list and notification list can be read back through this class. Each list is
 * kept as one string column, so joining and splitting its entries happens outside this class.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** A row of the common notification queue. */
@Entity
@Table(name = "CMS_CNQ_NOTIFICATION_QUEUE")
public class CNQNotificationQueue extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "EVENT_ID")
    private String eventId;

    /**
     * The list columns are single strings with no length set here, so they take the JPA default
     * length of 255. Any separator format is up to the code that writes them.
     */
    @Column(name = "INSURANCE_ASSET_LIST")
    private String insuranceAssetList;

    /**
     * Boxed Long, so the company id may be left null.
     */
    @Column(name = "INSURANCE_COMPANY_ID")
    private Long insuranceCompanyId;

    @Column(name = "INSURANCE_CONTRACT_NUMBER")
    private String insuranceContractNumber;

    @Column(name = "INSURANCE_LIST")
    private String insuranceList;

    /**
     * Stored with both date and time, not only the date.
     */
    @Column(name = "INSURANCE_VALID_TO")
    @Temporal(TemporalType.TIMESTAMP)
    private Date insuranceValidTo;

    @Column(name = "NOTIFICATION_LIST")
    private String notificationList;

    @Column(name = "PRIMARY_EMPLOYEE_USER_NAME")
    private String primaryEmployeeUserName;

    public void setDescription(String description) {
        this.description = description;
    }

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

    public String getInsuranceList() {
        return insuranceList;
    }

    public void setInsuranceList(String insuranceList) {
        this.insuranceList = insuranceList;
    }

    public void setInsuranceValidTo(Date insuranceValidTo) {
        this.insuranceValidTo = insuranceValidTo;
    }

    public String getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(String notificationList) {
        this.notificationList = notificationList;
    }

    public void setPrimaryEmployeeUserName(String primaryEmployeeUserName) {
        this.primaryEmployeeUserName = primaryEmployeeUserName;
    }
}
