/*
 * Local EJB contract used by the account blockage batch: it loads a blockage by id and sends
 * notice that a blockage is expiring.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;

import javax.ejb.Local;

/**
 * Business interface of {@code AccountBlockageBatchManagerBean}.
 */
@Local
public interface AccountBlockageBatchManager {

    void notifyAboutAccountBlockageExpiration(AccountBlockage accountBlockage);

    AccountBlockage fetch(Long id);
}
