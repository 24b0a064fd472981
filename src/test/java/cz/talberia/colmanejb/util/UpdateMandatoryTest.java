/*
 * Checks the static UpdateMandatory.copyFolder on a temporary tree that holds a Java source and a
 * plain text file; both must reach the destination line for line.
 */
package cz.talberia.colmanejb.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The developers' copy of a generated source tree (no bean calls it): every file of the tree is copied. */
public class UpdateMandatoryTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTreeWithAFileThatIsNoGeneratedClassIsCopiedWhole() throws Exception {
        File src = folder.newFolder("gen");
        // The source includes an annotation line so the check covers content beyond a bare class
        // declaration.
        List<String> generated = Arrays.asList("public class AddressGen {", "    @Column(name = \"CITY\")", "    private String city;", "}");
        List<String> readme = Arrays.asList("Generated classes of the model.");
        Files.write(new File(src, "AddressGen.java").toPath(), generated, StandardCharsets.UTF_8);
        Files.write(new File(src, "README.txt").toPath(), readme, StandardCharsets.UTF_8);
        // The destination is not created beforehand, so copyFolder must create it.
        File dest = new File(folder.getRoot(), "res");

        UpdateMandatory.copyFolder(src, dest);

        // Both files are read back as UTF-8 lines and compared with what was written.
        assertEquals(generated, Files.readAllLines(new File(dest, "AddressGen.java").toPath(), StandardCharsets.UTF_8));
        assertEquals(readme, Files.readAllLines(new File(dest, "README.txt").toPath(), StandardCharsets.UTF_8));
    }
}
