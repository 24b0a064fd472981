/*
 * Local EJB contract for insurance batch steps: checking the monitoring date against a system date
 * and a periodicity code, terminating, and notifying before expiry; each step returns the
 * insurance.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.insurance.Insurance;

import hu.appello.webdp.model.CodeBase;

import java.util.Date;
import java.util.Map;

import javax.ejb.Local;

/**
 * Business interface of {@code InsuranceBatchManagerBean}.
 */
@Local
public interface InsuranceBatchManager {

    Insurance checkInsuranceMonitoringDate(Insurance insurance, Date systemDate, CodeBase periodicityCodeBase);

    Insurance terminateInsurance(Insurance insurance);

    Insurance notifyBeforeInsuranceExpire(Insurance insurance, Map<String, Object> customAttrs);
}
