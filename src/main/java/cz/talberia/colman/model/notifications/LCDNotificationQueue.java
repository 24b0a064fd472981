/*
 * Maps one row of CMS_LCD_NOTIFICATION_QUEUE. A row holds a request type, a main debtor client id,
 * the primary employee's user name, and text lists of collaterals and notifications. Only the two
 * lists can be read back through this class.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A row of the queue of notifications for LCD. */
@Entity
@Table(name = "CMS_LCD_NOTIFICATION_QUEUE")
public class LCDNotificationQueue extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists are single text columns, not relations, so loading a row makes no join.
     */
    @Column(name = "COLLATERAL_LIST")
    private String collateralList;

    @Column(name = "MAIN_DEPTOR_CLUID")
    private String mainDeptorCluid;

    @Column(name = "NOTIFICATION_LIST")
    private String notificationList;

    /**
     * The employee is stored as a user name string, not as a link to a user entity, so nothing
     * checks it against existing users.
     */
    @Column(name = "PRIMARY_EMPLOYEE_USER_NAME")
    private String primaryEmployeeUserName;

    @Column(name = "REQUEST_TYPE")
    private String requestType;

    public String getCollateralList() {
        return collateralList;
    }

    public void setCollateralList(String collateralList) {
        this.collateralList = collateralList;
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

    public void setPrimaryEmployeeUserName(String primaryEmployeeUserName) {
        this.primaryEmployeeUserName = primaryEmployeeUserName;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
