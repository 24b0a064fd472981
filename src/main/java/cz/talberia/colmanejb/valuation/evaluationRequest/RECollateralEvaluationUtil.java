/*
 * Builds error reports for the real-estate collateral evaluation service responses. ErrorCode
 * holds, for each failure kind, a message template with an "<id>" placeholder plus the domain,
 * severity, entity and entity field name. setMSG turns one code and an id into a BusinessError and
 * appends it to a Status. The setErrorMSG overloads for the two response types first give the
 * response a fresh Status, then mark it ERR and add the error, so any earlier status on that
 * response is replaced.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PushEvaluationStateResponse;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;

/**
 * The class cannot be instantiated; every member is static.
 */
public class RECollateralEvaluationUtil {

    /**
     * Each constant's arguments are, in order, message template, domain, severity, entity and
     * entity field name; the constructor takes severity third, before entity.
     */
    public enum ErrorCode {
        PUSH_SKP_EVALUATION_ERROR(
                "Push Evaluation on asset ID <id>: evaluation skip error.",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        PUSH_REM_EVALUATION_ERROR(
                "Push Evaluation on asset ID <id>: evaluation remove error.",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        PUSH_EVALUATION_ERROR(
                "Push Evaluation on asset ID <id>: evaluation request does not exist or wrong state.",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        PUSH_ERE_EVALUATION_ERROR(
                "Push Evaluation ID <id> error.",
                "Colman", CSBusinessErrorSeverity.E,
                "EvaluationRequest", "evaluationId"),
        ASSET_FINDING_ERROR(
                "Asset ID <id> finding error",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        NON_EXISTENT_ASSET_ID(
                "Asset ID <id> does not exist.",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        NON_EXISTENT_EVALUATION_ID(
                "Evaluation ID <id> does not exist or is in Invalid state.",
                "Colman", CSBusinessErrorSeverity.E,
                "EvaluationRequest", "evaluationId"),
        INVALID_DOCUMENT(
                "There is no valid document for asset ID <id>.",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        UNASSIGNED_PLEDGER(
                "There is no pledger assigned to the collateral for asset ID <id>",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId"),
        UNASSIGNED_PROVIDER(
                "There is no provider assigned to the collateral for asset ID <id>",
                "Colman", CSBusinessErrorSeverity.E,
                "FunctionalUnit", "assetId");

        String message;
        String domain;
        String entity;
        String entityFieldName;
        CSBusinessErrorSeverity severity;

        ErrorCode(String message, String domain, CSBusinessErrorSeverity severity, String entity, String entityFieldName) {
            this.message = message;
            this.domain = domain;
            this.severity = severity;
            this.entity = entity;
            this.entityFieldName = entityFieldName;
        }

        /**
         * Replaces every "<id>" in the template, and a null id becomes an empty string. For
         * example, NON_EXISTENT_ASSET_ID.getMessage("42") gives "Asset ID 42 does not exist.",
         * while getMessage(null) gives "Asset ID  does not exist." with a double space.
         */
        public String getMessage(String id) {
            return message.replace("<id>", id == null ? "" : id);
        }

        public String getDomain() {
            return domain;
        }

        public CSBusinessErrorSeverity getSeverity() {
            return severity;
        }

        public String getEntity() {
            return entity;
        }

        public String getEntityFieldName() {
            return entityFieldName;
        }
    }

    private RECollateralEvaluationUtil() {
        //private ctor
    }



    /**
     * A new Status is set on the response before the error is added, so any result and errors
     * already on the response are dropped and only this error remains.
     */
    public static void setErrorMSG(ErrorCode errorCode, String assetId, PushEvaluationStateResponse response) {
        Status status = new Status();
        response.setStatus(status);
        setErrorMSG(errorCode, assetId, response.getStatus());
    }

    /**
     * Same as the PushEvaluationStateResponse overload, for GetREAssetDataResponse.
     */
    public static void setErrorMSG(ErrorCode errorCode, String assetId, GetREAssetDataResponse response) {
        Status status = new Status();
        response.setStatus(status);
        setErrorMSG(errorCode, assetId, response.getStatus());
    }


    /**
     * The status must be non-null, because setResult is called on it before setMSG's null check is
     * reached. The error is added with the code's own severity.
     */
    public static void setErrorMSG(ErrorCode errorCode, String assetId, Status status) {
        status.setResult(CSServiceResult.ERR);
        setMSG(errorCode, errorCode.getSeverity(), assetId, status);
    }

    /**
     * Appends one BusinessError and leaves the result untouched. The severity argument takes the
     * place of the code's own severity. A null status makes the call a no-op. The same id fills
     * both the message placeholder and entityId, whatever kind of id the code's entity field
     * names.
     */
    public static void setMSG(ErrorCode errorCode, CSBusinessErrorSeverity sevrity, String assetId, Status status) {
        if (null == status) {
            return;
        }
        // Makes sure the errors container exists before the error is built.
        if (null == status.getErrors()) {
            status.setErrors(new BusinessErrors());
        }
        BusinessError error = new BusinessError();
        // The enum's toString yields the constant name, e.g. "INVALID_DOCUMENT", since ErrorCode
        // does not override it.
        error.setCode(errorCode.toString());
        error.setMessage(errorCode.getMessage(assetId));
        error.setDomain(errorCode.getDomain());
        error.setSeverity(sevrity);
        error.setEntity(errorCode.getEntity());
        error.setEntityId(assetId);
        error.setEntityFieldName(errorCode.getEntityFieldName());
        // Guards against a container whose error list is null, in which case the container is
        // replaced before the add.
        if (null == status.getErrors()
                || null == status.getErrors().getError()) {
            status.setErrors(new BusinessErrors());
        }
        status.getErrors().getError().add(error);
    }

}
