/*
 * Checks that processArchive loads a texts.xml from a temp zip that also carries an empty
 * nodelete.txt entry. The stored text is read back by its id to show the row was written. The load
 * must also leave exactly one ConfigLoadHistoryEntity whose packageName is the archive path, with
 * a description filled in.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cz.talberia.colmanapi.CSConfigurationTransferManager;

import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.configuration.transfer.ConfigLoadHistoryEntity;
import hu.appello.webdp.util.EntityUtils;

public class CSConfigurationTransferManagerBeanTest {

    @Test
    public void partialArchiveIsImportedAndItsLoadIsRecordedInTheHistory() throws Exception {
        CSConfigurationTransferManager bean = ContainerTestSupport.lookup("CSConfigurationTransferManagerBean", CSConfigurationTransferManager.class);
        UniversalLanguage text = new UniversalLanguage();
        text.setId("cscollateral/T5-CONFIG-TEXT");
        text.setModuleName("cscollateral");
        text.setReferenceName("T5-CONFIG-TEXT");
        text.setCz("Zkouška");
        File archive = File.createTempFile("config", ".zip");
        archive.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("nodelete.txt"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("texts.xml"));
            // Here a single entity is serialized, not a list of them.
            zip.write(EntityUtils.toXml(text).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        bean.processArchive(archive.getPath());

        assertEquals("Zkouška", ContainerTestSupport.crud().find(UniversalLanguage.class, "cscollateral/T5-CONFIG-TEXT").getCz());
        // The history is queried by the archive path, and temp file names differ per run, so only
        // the entry of this load can match. The size of 1 expects one history row per processed
        // archive.
        List<ConfigLoadHistoryEntity> history = ContainerTestSupport.crud().runJPQLQuery(
                "select h from ConfigLoadHistoryEntity h where h.packageName = ?1", ConfigLoadHistoryEntity.class, archive.getPath());
        assertEquals(1, history.size());
        assertNotNull(history.get(0).getDescription());
    }
}
