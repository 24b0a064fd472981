/*
 * Drives new loans through the loan manager with a signed-in user and checks the resulting loan
 * class, product code, risk value and description. saved builds a populated new loan with a
 * persisted debtor and saves it through the bean, which then chooses the stored class. The model
 * test goes through createLoan with a stored modeling entity. The backend test fetches a loan by
 * evidence number, saves it by running its save business method inside a container transaction,
 * and reads the stored row back.
 */
package cz.talberia.colmanejb.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.loan.UpdateLoanDTO;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.api.exception.ValidationException;

/**
 * New loans through the seeded rules CreateBasicLoanByLogicalProductCodeRule (save of a new loan), CreateBasicLoanRule,
 * ComputeLogicalProductCodeRule and refreshLoan (searchLoanInBackend).
 */
public class CreateLoanTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    private static BasicLoanManager bean() throws Exception {
        return ContainerTestSupport.lookup("BasicLoanManagerBean", BasicLoanManager.class);
    }

    /**
     * Every call creates a fresh debtor whose cluid is made unique with System.nanoTime(). The
     * loan itself is active, with a limit of 700 CZK.
     */
    private static BasicLoan saved(String logicalProductCode) throws Exception {
        Loan loan = new Loan();
        loan.setLogicalProductCode(logicalProductCode);
        loan.setCurrency("CZK");
        loan.setCurrentLimit(new BigDecimal("700"));
        loan.setState("active");
        Person debtor = new Person();
        debtor.setCluid("R20-CL-" + System.nanoTime());
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(ContainerTestSupport.crud().save(debtor, ContainerTestSupport.systemContext()));
        loan.setMainDebtor(ContainerTestSupport.crud().save(role, ContainerTestSupport.systemContext()));
        return bean().save(loan, null, ContainerTestSupport.systemContext());
    }

    @Test
    public void aNewLoanTakesTheClassOfItsLogicalProduct() throws Exception {
        // The objects returned by save are inspected, not the new Loan instances passed in.
        // OVERDRAFT must come back as an Overdraft and BG01 as a BankGuaranteeLoan.
        BasicLoan overdraft = saved("OVERDRAFT");
        BasicLoan guarantee = saved("BG01");

        assertTrue(overdraft.getClass().getName(), overdraft instanceof Overdraft);
        assertEquals("OVERDRAFT", overdraft.getLogicalProductCode());
        assertTrue(guarantee instanceof BankGuaranteeLoan);
        // The guarantee's risk value is reloaded from the database and must equal the 700 limit.
        // compareTo is used so that scale is ignored.
        assertEquals(0, new BigDecimal("700").compareTo(ContainerTestSupport.crud().find(BasicLoan.class, guarantee.getId()).getRiskValue()));
    }

    @Test
    public void aLoanCreatedInAModelIsAModelledProduct() throws Exception {
        Person client = new Person();
        client.setCluid("T39-CL-" + System.nanoTime());
        // The model gets a persisted partner and the CREATED state before it is saved and passed
        // to createLoan.
        ModelingEntity model = new ModelingEntity();
        model.setPartner(ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext()));
        model.setState("CREATED");
        model = ContainerTestSupport.crud().save(model, ContainerTestSupport.systemContext());
        UpdateLoanDTO newLoan = new UpdateLoanDTO();
        newLoan.setLogicalProductCode("LOAN01");
        newLoan.setEvidenceNumber("T39-LOAN-1");
        newLoan.setLoanCurrency("CZK");
        newLoan.setRiskValue(new BigDecimal("250000"));

        // The same model is passed both as the second and as the last argument.
        BasicLoan loan = bean().createLoan(newLoan, model, ContainerTestSupport.systemContext(), model);

        // A loan created inside a model must be a virtual Loan, and its description must start
        // with the fixed prefix.
        assertTrue(loan instanceof Loan && loan.isVirtual());
        assertTrue(loan.getDescription(), loan.getDescription().startsWith("Modelovaný produkt "));
    }

    @Test
    public void aLoanFoundInTheBackendAndSavedIsStoredBookedWithItsProductCodeAndRiskAndAnUnknownNumberFindsNothing() throws Exception {
        // Partner 2001 is loaded beforehand, with the last flag false. The found loan is later
        // expected to resolve to this partner's cluid.
        ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).getPartner("2001", ContainerTestSupport.systemContext(), false);

        // Searches by evidence number LN-0001, with the other two arguments null.
        BasicLoan found = bean().searchLoanInBackend("LN-0001", null, null, ContainerTestSupport.systemContext());
        // saved as the UI saves it, in the host's transaction
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        // The save business method runs in a transaction begun on the container's
        // TransactionManager. The commit is reached only if execute returns normally.
        tx.begin();
        try {
            // The method is looked up by name on the found object's runtime class. It runs with
            // the method execution context on the current thread.
            BusinessMethods.find(found.getClass(), "saveBusinessEntityMethod").execute(found, MethodExecutionContextTreadLocal.get());
            tx.commit();
        } finally {
            // After a successful commit no transaction remains, so nothing is rolled back. If
            // execute or commit threw and the transaction is still there, it is rolled back before
            // the exception propagates.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        assertTrue(found.getClass().getName(), found instanceof Loan);
        assertEquals("LOAN01", found.getLogicalProductCode());
        BasicLoan stored = ContainerTestSupport.crud().find(BasicLoan.class, found.getId());
        // The stored row must not be virtual, unlike a modelled loan, and its description is built
        // from the evidence number.
        assertFalse(stored.isVirtual());
        assertEquals("Úvěr LN-0001", stored.getDescription());
        assertEquals("2001", bean().getPartnerCluidByLoan(stored));
        // Only a positive risk value is required, not a particular amount.
        assertTrue(stored.getRiskValue() != null && stored.getRiskValue().signum() > 0);
        try {
            // An evidence number the backend lacks must raise a ValidationException with the
            // not-found message id, rather than return a result.
            bean().searchLoanInBackend("R20-NO-SUCH-LOAN", null, null, ContainerTestSupport.systemContext());
            fail("a loan the backend does not know was found");
        } catch (ValidationException e) {
            assertEquals("cscollateral/searchLoanInBackendNotFound", e.getValidationMessages().get(0).getMessageUnivId());
        }
    }
}
