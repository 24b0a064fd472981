/*
 * JPA entity for CMS_ALLOCATE_COLLATERALS_PENDIG_REQUEST holding a request's UUID together with a
 * response and an error description, both stored as large text. It has plain accessors only, so
 * any of the three may be null.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An asynchronous allocate-collaterals request and its answer. */
@Entity
@Table(name = "CMS_ALLOCATE_COLLATERALS_PENDIG_REQUEST")
public class AllocateCollateralsPendigRequest extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Lob
    @Column(name = "ERROR_DESCRIPTION", length = 1048576)
    private String errorDescription;

    /**
     * Stored as plain text with the default length. Nothing here checks that it is a well-formed
     * UUID or that it is unique.
     */
    @Column(name = "REQUEST_UUID")
    private String requestUUID;

    /**
     * Also a large text column, filled independently of errorDescription.
     */
    @Lob
    @Column(name = "RESPONSE", length = 1048576)
    private String response;

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setRequestUUID(String requestUUID) {
        this.requestUUID = requestUUID;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
