/*
 * Checks how the KN proxy wrapper converts real estates found by registrar entry number. A
 * procedure's lot comes back as a LotREAI with its evidence type, cadastre territory and a
 * description. A lot in simplified evidence keeps its mapped origin. Entry numbers that yield no
 * result are collected in the set passed in.
 */
package cz.talberia.colmanejb.esbintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.esbintegration.converter.KNProxyServiceWrapper;

/** The cadastre (KN) proxy's real estates of a cadastre procedure, converted as the functional unit's synchronization asks for them. */
public class KNProxyRealEstatesConversionTest {

    @Test
    public void lotOfAProcedureKeepsItsMappedEvidenceTypeAndIsNamedByIt() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        // Collects entry numbers that yielded nothing; the first lookup must leave it empty, and
        // the same set is passed again to the second call.
        Set<String> noResult = new HashSet<>();

        Set<RealEstateAssetItem> items = new KNProxyServiceWrapper().getRealEstatesByRegistrarEntryNumber(
                Collections.singleton("V-1234/2024-702"), noResult);

        assertTrue(noResult.isEmpty());
        assertEquals(1, items.size());
        LotREAI lot = (LotREAI) items.iterator().next();
        assertEquals("PKN", lot.getCadastreLotEvidenceType());
        assertEquals("610186", lot.getCadastreTerritory());
        // The expected descriptions differ by evidence: the PKN lot's starts with Parcela, while
        // the simplified-evidence lot below starts with EN.
        assertEquals("Parcela č. 456/2", lot.getDescription());

        // a lot in simplified evidence keeps its mapped origin
        LotREAI evidence = (LotREAI) new KNProxyServiceWrapper().getRealEstatesByRegistrarEntryNumber(
                Collections.singleton("V-1300/2024-702"), noResult).iterator().next();
        // The origin is read from the lot's simplified-evidence part, which must be present for
        // this entry number.
        assertEquals("RER", evidence.getLotSimEvidenceReai().getCadastreLotOrigin());
        assertEquals("EN parcela č. 460", evidence.getDescription());
    }
}
