package cz.talberia.colmanejb.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a generated source tree into another folder and adds "nullable = false" to the column
 * annotations of attributes listed in mandatoryFields.txt.
 */
public class UpdateMandatory {
    private static final Logger logger = LoggerFactory.getLogger(UpdateMandatory.class);

    /**
     * Maps a trimmed class name to its mandatory attribute names. fillAttrs fills it and
     * processList reads it.
     */
    public static Map<String, List<String>> attrs = Maps.newHashMap();
    public static List<String> attrsList = Lists.newArrayList();

    private static int resultNumber = 0;

    public static void fillAttrs() {
        BufferedReader br = null;
        PrintWriter pw = null;

        try {
            // Open the file with buffered reader
            br = new BufferedReader(new FileReader("c:\\temp\\mandatoryFields.txt"));

            String line;
            // Each line is "className;attributeName"
            while ((line = br.readLine()) != null) {
                String[] split = line.split(";");
                // split drops trailing empty strings, so "Address;" gives length 1 and is printed
                // as a bad line, not stored.
                if (split.length == 2) {
                    // The list is created the first time a class is seen. A repeated line adds the
                    // attribute again, which is harmless because lookups use contains.
                    if (attrs.get(split[0].trim()) == null) {
                        attrs.put(split[0].trim(), new ArrayList<String>());
                    }
                    attrs.get(split[0].trim()).add(split[1].trim());
                } else {
                    System.out.println("Egy: " + line);
                }
            }

            // Close the buffered reader
            br.close();
        } catch (Exception e) {
            // A read failure is only logged, so the lines read before it stay in attrs.
            logger.error("Error filling attributes.", e);
        }

    }

    public static void main(String[] args) {
        fillAttrs();

        File srcFolder = new File("c:\\workspaces\\webdp-redesign\\cs_collateral\\cscollateral-model\\src\\gen\\java");
        File destFolder = new File("c:\\temp\\res");

        try {
            copyFolder(srcFolder, destFolder);
        } catch (IOException e) {
            logger.error("IO error copying folder.", e);
            System.exit(0);
        }

        System.out.println("resultNum: " + resultNumber);
    }

    private static void processList(String sourceFileName, List<String> fileStrList) {
        int lastSlash = sourceFileName.lastIndexOf("\\");
        int dotJava = sourceFileName.lastIndexOf("Gen.java");
        // "...\\AddressGen.java" gives "Address". The path must use backslashes. A file whose
        // name does not end in "Gen.java" names no class and is copied unchanged.
        if (dotJava < 0) {
            return;
        }
        String className = sourceFileName.substring(lastSlash + 1, dotJava);

        for (int i = 0; i < fileStrList.size(); i++) {
            // Lines that already say nullable are left as they are, so running this again does not
            // add the attribute twice.
            if (fileStrList.get(i).contains("nullable")) {
                // ignore, nullable already set
            } else if (fileStrList.get(i).contains("@Column") || fileStrList.get(i).contains("@JoinColumn")) {
                String attributumName = searchAttributumName(fileStrList,i);
                if (attrs.get(className) != null && attrs.get(className).contains(attributumName)) {
                    // Every ")" on the line gets the suffix, e.g. @Column(name = "X") becomes
                    // @Column(name = "X",nullable = false).
                    fileStrList.set(i,fileStrList.get(i).replace(")",",nullable = false)"));
                    resultNumber++;
                }
            } else {
                // ignore, not a column annotation
            }
        }

    }

    /**
     * Scans down from line i to the first "private " line and takes its third space-separated
     * token, e.g. "private String name;" gives "name". Throws if no such line follows.
     */
    private static String searchAttributumName(List<String> fileStrList, int i) {
        for (int j = i; j<fileStrList.size(); j++) {
            if (fileStrList.get(j).contains("private ")) {
                String ret = fileStrList.get(j).trim().split(" ")[2];
                if (ret.endsWith(";")) {
                    ret = ret.substring(0,ret.length()-1);
                }
                return ret;
            }
        }
        throw new RuntimeException();
    }

    public static void copyFolder(File src, File dest)
            throws IOException {

        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                // mkdir creates one level only. That is enough because the recursion creates
                // parents before their children.
                dest.mkdir();
                System.out.println("Directory copied from "
                        + src + "  to " + dest);
            }

            //list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy
                copyFolder(srcFile, destFile);
            }

        } else {
            //if file, then copy it
            if (!dest.exists()) {
                dest.createNewFile();
            }
            // Every file goes through processList, not only *Gen.java files.
            copyFile(src.getAbsolutePath(), dest.getAbsolutePath());

            System.out.println("File copied from " + src + " to " + dest);
        }
    }

    private static void copyFile(String sourceFileName, String destinationFileName) {
        BufferedReader br = null;
        PrintWriter pw = null;
        // This will hold the lines of the file
        List<String> fileStrList = Lists.newArrayList();

        try {
            // Open the file with buffered reader
            br = new BufferedReader(new FileReader(sourceFileName));

            String line;
            // Go through line by line and add them to the list
            while ((line = br.readLine()) != null) {
                fileStrList.add(line);
            }

            // Close the buffered reader
            br.close();
        } catch (Exception e) {
            logger.error("Error copying file.", e);
        }

        // Runs even if reading failed, on whatever lines were read. The output uses println's line
        // separator.
        processList(sourceFileName, fileStrList);

        try {
            // Open the destination file for writing
            pw = new PrintWriter(new FileWriter(destinationFileName));

            // Write the lines to the destination file
            for (String line: fileStrList) {
                pw.println(line);
            }

            // Close the writer
            pw.close();
        } catch (Exception e) {
            logger.error("Error writing file.", e);
        }
    }
}
