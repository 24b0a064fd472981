/*
 * Maps one row of CMS_BATCH_ITEMS_PROCESSING_LOG for one processed item: which job, which entity
 * and item, the item's content, and its status with an error code and error text. Rows stand
 * alone, because this class maps no association to another entity.
 */
package cz.talberia.colman.model.batchprocessing;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
@Table(name = "CMS_BATCH_ITEMS_PROCESSING_LOG")
public class CSBatchItemsProcessingLog extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * A plain number column rather than an association, so loading a row never loads another
     * entity and the mapping adds no foreign key.
     */
    @Column(name = "JOB_ID", precision = 38, scale = 10)
    private BigDecimal jobId;

    @Column(name = "ENTITY_NAME", length = 4000)
    private String entityName;

    /**
     * Stored as text, so item keys of any form fit, numeric or not, up to 4000 characters.
     */
    @Column(name = "ITEM_ID", length = 4000)
    private String itemId;

    /**
     * Mapped as a large object, so the content goes to a CLOB-type column rather than a bounded
     * VARCHAR, and the length serves only as a size hint.
     */
    @Lob
    @Column(name = "ITEM_CONTENT", length = 32767)
    private String itemContent;

    @Column(name = "STATUS", length = 4000)
    private String status;

    @Column(name = "ERROR_CODE", length = 4000)
    private String errorCode;

    @Column(name = "ERROR_DESCRIPTION", length = 4000)
    private String errorDescription;

    public BigDecimal getJobId() {
        return jobId;
    }

    public void setJobId(BigDecimal jobId) {
        this.jobId = jobId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemContent() {
        return itemContent;
    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
