package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class PropertyCertificateManagerBeanTest {

    @Test
    public void regionNameFollowsTheCodeChainToTheDistrictsCzechName() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_CadastreTerritory", "T-PCM", "CBCOL_CadastreCity:C-PCM,C-OTHER", null);
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_CadastreCity", "C-PCM", "CBCOL_County:K-PCM", null);
        // a description without the next list's prefix carries the same code on
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_County", "K-PCM", "Some county", null);
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_CadastreDistrict", "K-PCM", "District", "Okres Zkušební");

        assertEquals("Okres Zkušební", bean.getRegionName("T-PCM"));
        assertNull(bean.getRegionName("T-UNKNOWN"));
    }

    @Test
    public void certificateEntriesComeSortedBySectionWithUnsectionedLast() throws Exception {
        PropertyCertificateManager bean = ContainerTestSupport.lookup("PropertyCertificateManagerBean", PropertyCertificateManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        PropertyCertificate certificate = crud.save(new PropertyCertificate(), ContainerTestSupport.systemContext());
        for (String section : new String[] {"C", null, "A", "B"}) {
            PropertyCertificateEntry entry = new PropertyCertificateEntry();
            entry.setSection(section);
            entry.setPropertyCertificate(certificate);
            crud.save(entry, ContainerTestSupport.systemContext());
        }

        assertEquals(Arrays.asList("A", "B", "C", null), bean.getPropertyCertificateEntries(certificate.getId()).stream()
                .map(PropertyCertificateEntry::getSection).collect(Collectors.toList()));
    }
}
