/*
 * Local EJB interface for third party pledges: loading one by id together with its certificate
 * entry, fetching and saving a pledge, and searching a pledger by registration number as an
 * organization or by birth number as a person.
 */
package cz.talberia.colmanapi.thirdpartypledge;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.partner.ThirdPartyPledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code ThirdPartyPledgeManagerBean}.
 */
@Local
public interface ThirdPartyPledgeManager {

    ThirdPartyPledge loadThirdPartyPledgeWithPCEntry(Long tppId);

    ThirdPartyPledge fetchThirdPartyPledge(ThirdPartyPledge thirdPartyPledge);

    void saveThirdPartyPledge(ThirdPartyPledge pledge, MethodExecutionContext context);

    ThirdPartyPledger searchThirdPartyPledgerOrganization(String registrationNumber, MethodExecutionContext executionContext);

    ThirdPartyPledger searchThirdPartyPledgerPerson(String birthNumber, MethodExecutionContext executionContext);
}
