package cz.talberia.colman.model;

import java.util.HashMap;
import java.util.Map;
import javax.persistence.*;

/** Base of the module's entities: the WebDP dynamic entity plus the processing flags the batches set.
 * Its entities belong to the module "cscollateral": their descriptor ids are "cscollateral/&lt;class&gt;". */
@MappedSuperclass
@hu.appello.webdp.model.annotation.WebdpModule("cscollateral")
public abstract class CSDynamicBaseEntity extends hu.appello.webdp.model.common.DynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "PROCESSING_FLAGS", length = 4000)
    private String processingFlags;

    @Transient
    private Long transientId;

    @Transient
    private Map<String, Object> dynamicFieldMap = new HashMap<>();

    public String getProcessingFlags() {
        return processingFlags;
    }

    public void setProcessingFlags(String processingFlags) {
        this.processingFlags = processingFlags;
    }

    public Long getTransientId() {
        return transientId;
    }

    public void setTransientId(Long transientId) {
        this.transientId = transientId;
    }

    public Map<String, Object> getDynamicFieldMap() {
        return dynamicFieldMap;
    }

    public void setDynamicFieldMap(Map<String, Object> dynamicFieldMap) {
        this.dynamicFieldMap = dynamicFieldMap;
    }
}
