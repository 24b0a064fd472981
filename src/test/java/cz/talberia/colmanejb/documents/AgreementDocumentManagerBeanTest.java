package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class AgreementDocumentManagerBeanTest {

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
        agreement(partner, "CLCD0112", "finalized", 1_000_000L);
        agreement(partner, "CLCD0112", "generated", 2_000_000L);
        agreement(partner, "CLCD0999", "cancelled", 3_000_000L);
        agreement(other, "CLCD0112", "cancelled", 4_000_000L);

        assertEquals("generated", bean.getActualGeneralAgreementState(partner));
        assertNull(bean.getActualGeneralAgreementState(ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext())));
    }
}
