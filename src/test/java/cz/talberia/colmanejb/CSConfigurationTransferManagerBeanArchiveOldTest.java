/*
 * Checks the old archive upload through the bean looked up from the container. Two zip archives
 * are built in temp files, each with an empty nodelete.txt entry and a texts.xml holding
 * serialized UniversalLanguage rows. They are processed one after the other. The second load must
 * overwrite the Czech text of the key that is already there and insert the key that appears only
 * in it.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cz.talberia.colmanapi.CSConfigurationTransferManager;

import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.util.EntityUtils;

/** The old configuration upload: an archive without deletion (nodelete.txt) loads over the rows that are there. */
public class CSConfigurationTransferManagerBeanArchiveOldTest {

    /**
     * The id is the module and the reference name joined by a slash, the same key the assertions
     * pass to crud().find to read the row back.
     */
    private static UniversalLanguage text(String referenceName, String cz) {
        UniversalLanguage text = new UniversalLanguage();
        text.setId("cscollateral/" + referenceName);
        text.setModuleName("cscollateral");
        text.setReferenceName(referenceName);
        text.setCz(cz);
        return text;
    }

    /**
     * Returns the file path, which is what processArchiveOld takes. deleteOnExit removes the file
     * when the JVM ends.
     */
    private static String archive(UniversalLanguage... texts) throws Exception {
        File archive = File.createTempFile("config", ".zip");
        archive.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // The nodelete.txt entry is written with no content, so only its presence in the
            // archive matters.
            zip.putNextEntry(new ZipEntry("nodelete.txt"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("texts.xml"));
            zip.write(EntityUtils.toXml(new ArrayList<>(Arrays.asList(texts))).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return archive.getPath();
    }

    @Test
    public void reloadedTextIsUpdatedAndANewOneIsAdded() throws Exception {
        CSConfigurationTransferManager bean = ContainerTestSupport.lookup("CSConfigurationTransferManagerBean", CSConfigurationTransferManager.class);
        bean.processArchiveOld(archive(text("T17-CONFIG-1", "Zástava")));

        // On the second load T17-CONFIG-1 changes from "Zástava" to "Zástavní právo", and
        // T17-CONFIG-2 exists only in this archive.
        bean.processArchiveOld(archive(text("T17-CONFIG-1", "Zástavní právo"), text("T17-CONFIG-2", "Ručení")));

        assertEquals("Zástavní právo", ContainerTestSupport.crud().find(UniversalLanguage.class, "cscollateral/T17-CONFIG-1").getCz());
        assertEquals("Ručení", ContainerTestSupport.crud().find(UniversalLanguage.class, "cscollateral/T17-CONFIG-2").getCz());
    }
}
