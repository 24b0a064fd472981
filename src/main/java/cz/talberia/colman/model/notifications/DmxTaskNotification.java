/*
 * Adds to the base notification a text field named cidla, a completion date, a product
 * classification, a window name, and the label, URL and parameters of a link. Its columns share
 * CMS_TASK_NOTIFICATION with every other notification kind and stay null for rows of those kinds.
 * The completion date has a getter but no setter, so through this class it can be read but not
 * set.
 */
package cz.talberia.colman.model.notifications;

import java.util.Date;
import javax.persistence.*;

/** A corporate requirement notification. */
@Entity
public class DmxTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "CIDLA")
    private String cidla;

    /**
     * The completion date is stored with both date and time of day.
     */
    @Column(name = "COMPLETION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date completionDate;

    /**
     * The label, URL and parameters are three separate text columns, and nothing here joins them
     * into one address.
     */
    @Column(name = "LINK_LABEL")
    private String linkLabel;

    @Column(name = "LINK_PARAMS")
    private String linkParams;

    @Column(name = "LINK_URL")
    private String linkUrl;

    @Column(name = "PRODUCT_CLASSIFICATION")
    private String productClassification;

    @Column(name = "WINDOW_NAME")
    private String windowName;

    public String getCidla() {
        return cidla;
    }

    public void setCidla(String cidla) {
        this.cidla = cidla;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public String getLinkLabel() {
        return linkLabel;
    }

    public void setLinkLabel(String linkLabel) {
        this.linkLabel = linkLabel;
    }

    public String getLinkParams() {
        return linkParams;
    }

    public void setLinkParams(String linkParams) {
        this.linkParams = linkParams;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getProductClassification() {
        return productClassification;
    }

    public void setProductClassification(String productClassification) {
        this.productClassification = productClassification;
    }

    public String getWindowName() {
        return windowName;
    }

    public void setWindowName(String windowName) {
        this.windowName = windowName;
    }
}
