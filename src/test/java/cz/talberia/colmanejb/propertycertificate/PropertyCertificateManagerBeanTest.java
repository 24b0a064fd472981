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

        // territory 611484 -> city 582786 -> county 3702, whose description carries the same code to the district
        assertEquals("Okres Brno-město", bean.getRegionName("611484"));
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
