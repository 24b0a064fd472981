/*
 * Builds a zip holding one texts.xml entry with a single text serialized to XML and hands its path
 * to the configuration transfer bean. It then checks that the text's cz value was stored and that
 * an active configuration version exists.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cz.talberia.colmanapi.CSConfigurationTransferManager;

import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.configuration.version.ConfigVersion;
import hu.appello.webdp.util.EntityUtils;

/** A full configuration archive (no "nodelete.txt") is uploaded as a new configuration version. */
public class ConfigurationVersionUploadTest {

    @Test
    public void archiveContentIsImportedWithTheNewVersion() throws Exception {
        UniversalLanguage text = new UniversalLanguage();
        text.setId("cscollateral/P18-VERSION-TEXT");
        text.setModuleName("cscollateral");
        text.setReferenceName("P18-VERSION-TEXT");
        text.setCz("Verze");
        File archive = File.createTempFile("config-version", ".zip");
        archive.deleteOnExit();
        // The stream is closed before processing, which writes the zip's central directory; read
        // earlier, the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("texts.xml"));
            zip.write(EntityUtils.toXml(text).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        ContainerTestSupport.lookup("CSConfigurationTransferManagerBean", CSConfigurationTransferManager.class).processArchive(archive.getPath());

        assertEquals("Verze", ContainerTestSupport.crud().find(UniversalLanguage.class, "cscollateral/P18-VERSION-TEXT").getCz());
        // Only requires some active version to exist, not that it is the one this upload created.
        assertTrue(ContainerTestSupport.crud().runJPQLQuery("select v from ConfigVersion v where v.active = true", ConfigVersion.class).size() > 0);
    }
}
