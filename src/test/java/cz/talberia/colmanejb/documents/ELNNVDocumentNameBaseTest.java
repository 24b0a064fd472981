/*
 * Checks that ELNNVManagerBean.fetchEntity fills an ELNNV's documentNameBase from the code-list
 * name of its document type, with JNovak signed in. Each ELNNV is saved with a freshly saved
 * internal document carrying a printing template code, then fetched by id. The thread-local
 * context is cleared after the test.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

/** An opened ELNNV takes its document name base from the name of its document type in the code list. */
public class ELNNVDocumentNameBaseTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    private static Object nameBase(ELNNV elnnv) {
        // Read through the field helper, without a getter.
        return ContainerTestSupport.field(elnnv, "documentNameBase");
    }

    private static Long elnnv(String documentType) throws Exception {
        InternalDocument document = new InternalDocument();
        // Each ELNNV gets its own internal document carrying this template code.
        document.setPrintingTemplateCode("T23-TEMPLATE");
        ELNNV elnnv = new ELNNV();
        elnnv.setDocumentType(documentType);
        elnnv.setInternalDocument(ContainerTestSupport.crud().save(document, ContainerTestSupport.systemContext()));
        return ContainerTestSupport.crud().save(elnnv, ContainerTestSupport.systemContext()).getId();
    }

    @Test
    public void nameBaseIsTheDocumentTypesNameAndNoneForATypeTheCodeListLacks() throws Exception {
        ELNNVManager bean = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class);
        // Authentication runs after the bean lookup and before any fetch; here the user name is
        // given in lower case.
        new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);

        assertEquals("Pledge agreement", nameBase(bean.fetchEntity(elnnv("PLEDGE_AGREEMENT"))));
        assertEquals("Bill of exchange agreement", nameBase(bean.fetchEntity(elnnv("BOE_AGREEMENT"))));
        // A document type missing from the code list leaves the name base null rather than failing
        // the fetch.
        assertNull(nameBase(bean.fetchEntity(elnnv("T23-UNKNOWN"))));
    }
}
