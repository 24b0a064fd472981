/*
 * Sends one RegisterCollateralsRequest through the CollateralManagingService SOAP port for a
 * stored owner and for application NF-APP-1 of CPS. The request carries one CPS loan and one loan
 * of the system id held in CMSManagerBean.STARBANK_ID. The expected outcome is a refusal naming
 * LN-0404, with no ModelingEntity and no BasicLoan written for either loan.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ApplicationID;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ModelOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SourceSystem;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The ESB's registration of an application with an SB loan the backend does not know. */
public class LoanNotFoundInBackendTest {

    /**
     * Builds a loan whose evidence number and source system sit under its loanid, with product
     * code LOAN01.
     */
    private static Loan loan(String number, String system) {
        Loan loan = new Loan();
        loan.setLoanid(new ProductInstanceId());
        loan.getLoanid().setEvidenceNumber(number);
        loan.getLoanid().setSourceSystem(new SourceSystem());
        loan.getLoanid().getSourceSystem().setSystemId(system);
        loan.setLogicalProductCode("LOAN01");
        return loan;
    }

    @Test
    public void anSBLoanTheBackendDoesNotKnowRefusesTheRegistrationAndNothingOfItIsStored() throws Exception {
        Person owner = new Person();
        owner.setCluid("NF-OWNER-1");
        // The owner is saved so that the cluid in the request refers to an existing Person.
        ContainerTestSupport.crud().save(owner, ContainerTestSupport.systemContext());
        RegisterCollateralsRequest request = new RegisterCollateralsRequest();
        request.setApplication(new ApplicationID());
        request.getApplication().setApplicationNumber("NF-APP-1");
        request.getApplication().setSourceSystem(new SourceSystem());
        request.getApplication().getSourceSystem().setSystemId("CPS");
        request.setModelOwner(new ModelOwner());
        request.getModelOwner().setCluid(owner.getCluid());
        request.setLoans(new Loans());
        // The CPS loan comes first and LN-0404 second; the expected refusal names only the second.
        request.getLoans().getLoan().addAll(Arrays.asList(loan("NF-1-L1", "CPS"), loan("LN-0404", CMSManagerBean.STARBANK_ID)));

        RegisterCollateralsResponse refused = ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class)
                .registerCollaterals(request);

        assertEquals(CSServiceResult.ERR, refused.getStatus().getResult());
        BusinessError error = refused.getStatus().getErrors().getError().get(0);
        // Code and message are joined into one string so that a mismatch in either shows in a
        // single failure; the message is compared verbatim, loan number included.
        assertEquals("LOAN_NOT_FOUND_IN_BACKEND: Úvěr LN-0404 nebyl v úvěrovém systému nalezen", error.getCode() + ": " + error.getMessage());
        // count() yields a Long, hence 0L in the expected list; zero models show that the refused
        // registration left no model for the application.
        assertEquals(Arrays.asList(0L), ContainerTestSupport.crud().runJPQLQuery("select count(m) from ModelingEntity m where m.applicationNumber = ?1", "NF-APP-1"));
        // The CPS loan is absent too, so the refusal keeps every loan of the request out of
        // storage, not only the unknown one.
        assertEquals(Arrays.asList(0L), ContainerTestSupport.crud().runJPQLQuery("select count(l) from BasicLoan l where l.loanNumber in ('LN-0404', 'NF-1-L1')"));
    }
}
