/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Finds classes carrying an annotation on the class path of a class loader. */
public final class ScannerUtils {

    private ScannerUtils() {
    }

    private static final Map<String, List<Class<?>>> CACHE = new ConcurrentHashMap<>();

    /**
     * The classes in the class-path directories and jars of {@code loader} (and of the JVM) that
     * carry {@code annotation}. Class files are first searched for the annotation's name, only
     * those are loaded. Jars of the local Maven repository (third-party libraries) are not
     * searched. The result is kept per annotation and class loader.
     */
    public static List<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotation, ClassLoader loader) {
        String key = annotation.getName() + "@" + System.identityHashCode(loader);
        return new ArrayList<>(CACHE.computeIfAbsent(key, k -> scan(annotation, loader)));
    }

    private static List<Class<?>> scan(Class<? extends Annotation> annotation, ClassLoader loader) {
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        Set<String> names = new TreeSet<>();
        for (File root : roots(loader)) {
            try {
                if (root.isDirectory()) {
                    scanDirectory(root, root, marker, names);
                } else if (root.isFile() && root.getName().endsWith(".jar")
                        && !root.getPath().replace(File.separatorChar, '/').contains("/.m2/repository/")) {
                    scanJar(root, marker, names);
                }
            } catch (IOException e) {
                // an unreadable class-path entry holds nothing for us
            }
        }
        List<Class<?>> result = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(annotation)) {
                    result.add(c);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here
            }
        }
        return result;
    }

    private static Set<File> roots(ClassLoader loader) {
        Set<File> roots = new LinkedHashSet<>();
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) l).getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        try {
                            roots.add(new File(url.toURI()));
                        } catch (URISyntaxException | IllegalArgumentException e) {
                            // skip
                        }
                    }
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry));
            }
        }
        return roots;
    }

    private static void scanDirectory(File root, File dir, byte[] marker, Set<String> names) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scanDirectory(root, f, marker, names);
            } else if (f.getName().endsWith(".class") && contains(Files.readAllBytes(f.toPath()), marker)) {
                String rel = root.toPath().relativize(f.toPath()).toString();
                names.add(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'));
            }
        }
    }

    private static void scanJar(File jar, byte[] marker, Set<String> names) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (e.getName().endsWith(".class") && !e.getName().startsWith("META-INF")) {
                    try (InputStream in = jf.getInputStream(e)) {
                        if (contains(in.readAllBytes(), marker)) {
                            names.add(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        }
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
