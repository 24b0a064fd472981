/*
 * Checks two queries of the agreement document bean against saved data. The first returns the
 * state of a partner's newest general agreement; the test's documents differ by template code,
 * owner and creation time. The second gathers, for a person, the partners linked through roles to
 * its collaterals and their loans, each with its roles, and then checks the self-employer case on
 * that result.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class AgreementDocumentManagerBeanTest {

    /**
     * Saves one agreement of the owner with the given template code, state and creation time in
     * milliseconds; the tests then read it only through the bean.
     */
    private static void agreement(Partner owner, String templateCode, String state, long createdAt) throws Exception {
        AgreementDocument document = new AgreementDocument();
        document.setOwnerInDms(owner);
        ContainerTestSupport.with(document, "printingTemplateCode", templateCode);
        document.setState(state);
        document.setCreateTime(new Date(createdAt));
        ContainerTestSupport.crud().save(document, ContainerTestSupport.systemContext());
    }

    @Test
    public void theGeneralAgreementStateIsThatOfTheNewestGeneralAgreement() throws Exception {
        AgreementDocumentManager bean = ContainerTestSupport.lookup("AgreementDocumentManagerBean", AgreementDocumentManager.class);
        Partner partner = ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext());
        Partner other = ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext());
        // Of partner's two CLCD0112 documents, the one at 2_000_000 is newer than the one at
        // 1_000_000, so its state, generated, is expected. The CLCD0999 document at 3_000_000 and
        // the other partner's document at 4_000_000 are newer still but must be ignored.
        agreement(partner, "CLCD0112", "finalized", 1_000_000L);
        agreement(partner, "CLCD0112", "generated", 2_000_000L);
        agreement(partner, "CLCD0999", "cancelled", 3_000_000L);
        agreement(other, "CLCD0112", "cancelled", 4_000_000L);

        assertEquals("generated", bean.getActualGeneralAgreementState(partner));
        assertNull(bean.getActualGeneralAgreementState(ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext())));
    }

    /**
     * A person provides (role code COLPR, as the asset save stores it) a functional-unit collateral
     * securing a loan of its self-employer organization (main debtor, LOAMD as the loan search stores it).
     */
    @Test
    public void theProvidersRelatedPartnersAreItselfAndTheMainDebtorOfTheSecuredLoan() throws Exception {
        AgreementDocumentManager bean = ContainerTestSupport.lookup("AgreementDocumentManagerBean", AgreementDocumentManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Person person = crud.save(new Person(), ContainerTestSupport.systemContext());
        Organization organization = new Organization();
        // The organization points at the person; besides the loan and collateral links, this is
        // the only tie between the two partners.
        organization.setPerson(person);
        organization = crud.save(organization, ContainerTestSupport.systemContext());
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(organization);
        mainDebtor.setPartnerRoleType("LOAMD");
        mainDebtor.setState(PartnerRole.States.CREATED.getText());
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        // The main-debtor role is not saved on its own here; its id is later read from the loan
        // returned by the save.
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        CollateralFunctionalUnit collateral = crud.save(new CollateralFunctionalUnit(), ContainerTestSupport.systemContext());
        // The link joins the loan to the collateral, which is how the person's provider role
        // reaches the organization's loan.
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        crud.save(link, ContainerTestSupport.systemContext());
        CollateralProvider provider = new CollateralProvider();
        provider.setPartner(person);
        provider.setPartnerRoleType("COLPR");
        provider.setState(PartnerRole.States.CREATED.getText());
        ContainerTestSupport.with(provider, "collateral", collateral);
        provider = crud.save(provider, ContainerTestSupport.systemContext());

        // Expected: two keys, the person with only its provider role and the organization with
        // only its main-debtor role.
        Map<Partner, Set<PartnerRole>> related = bean.getDocumentRelatedPartners(person, false);

        assertEquals(2, related.size());
        assertEquals(Collections.singleton(provider.getId()), ids(related, person));
        assertEquals(Collections.singleton(loan.getMainDebtor().getId()), ids(related, organization));
        // organization is reassigned above, so it is not effectively final and cannot be used in
        // the lambda; its id is copied into a local first.
        Long organizationId = organization.getId();
        assertTrue(bean.isSelfEmployerSpecialGeneration(related, related.keySet().stream()
                .filter(partner -> partner.getId().equals(organizationId)).findAny().get()));
    }

    /**
     * Returns the role ids of the entry whose key has the partner's id. Matching by id keeps the
     * test independent of which instances the map holds as keys.
     */
    private static Set<Long> ids(Map<Partner, Set<PartnerRole>> related, Partner partner) {
        return related.entrySet().stream().filter(entry -> entry.getKey().getId().equals(partner.getId())).findAny().get()
                .getValue().stream().map(PartnerRole::getId).collect(Collectors.toSet());
    }
}
