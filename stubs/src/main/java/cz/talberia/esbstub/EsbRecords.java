package cz.talberia.esbstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Part of the ESB stand-in (stubs/): the records the stand-in services answer from, kept in memory.
 * They are loaded from the plain data file {@code stubs/esb-standin-data.txt} (or the file named by
 * the system property {@code esb.standin.data}): a section {@code [kind id]} starts a record of the
 * contract class registered for the kind, each {@code path = value} line below it sets a property
 * of that record by its getter/setter names ({@code a.b[0].c}); an empty value on a property that
 * holds an element gives that element empty. Records of one kind are grouped by
 * id; several sections with the same kind and id give several records. Services add, change and
 * remove records while they run.
 */
public final class EsbRecords {

    private static final Map<String, Class<?>> KINDS = new LinkedHashMap<>();
    private final Map<String, Map<String, List<Object>>> records = new LinkedHashMap<>();

    static void kind(String kind, Class<?> type) {
        KINDS.put(kind, type);
    }

    static EsbRecords load() {
        EsbRecords r = new EsbRecords();
        String file = System.getProperty("esb.standin.data", "stubs/esb-standin-data.txt");
        Path path = Paths.get(file);
        try (InputStream in = Files.exists(path) ? Files.newInputStream(path)
                : EsbRecords.class.getClassLoader().getResourceAsStream("esb-standin-data.txt")) {
            if (in == null) {
                throw new IllegalStateException("ESB stand-in data file not found: " + path.toAbsolutePath());
            }
            r.read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the ESB stand-in data file " + file, e);
        }
        return r;
    }

    private void read(BufferedReader reader) throws IOException {
        Object current = null;
        String line;
        int no = 0;
        while ((line = reader.readLine()) != null) {
            no++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                Class<?> type = KINDS.get(head[0]);
                if (type == null || head.length < 2) {
                    throw new IllegalStateException("line " + no + ": unknown record kind or no id: " + line);
                }
                current = newInstance(type);
                add(head[0], head[1], current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq < 0) {
                throw new IllegalStateException("line " + no + ": expected [kind id] or path = value: " + line);
            }
            set(current, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    public synchronized void add(String kind, String id, Object record) {
        records.computeIfAbsent(kind, k -> new LinkedHashMap<>()).computeIfAbsent(id, k -> new ArrayList<>()).add(record);
    }

    public synchronized <T> List<T> all(String kind, String id, Class<T> type) {
        List<Object> list = records.getOrDefault(kind, Collections.emptyMap()).get(id);
        List<T> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    /** The first record of the kind with the id, or null. */
    public synchronized <T> T one(String kind, String id, Class<T> type) {
        List<T> list = all(kind, id, type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every record of the kind, by id. */
    public synchronized <T> Map<String, List<T>> byId(String kind, Class<T> type) {
        Map<String, List<T>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : records.getOrDefault(kind, Collections.emptyMap()).entrySet()) {
            List<T> list = new ArrayList<>();
            for (Object o : e.getValue()) {
                list.add(type.cast(o));
            }
            out.put(e.getKey(), list);
        }
        return out;
    }

    public synchronized void replace(String kind, String id, Object record) {
        List<Object> list = new ArrayList<>();
        list.add(record);
        records.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(id, list);
    }

    public synchronized boolean remove(String kind, String id) {
        Map<String, List<Object>> m = records.get(kind);
        return m != null && m.remove(id) != null;
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** Sets the property at path (segments {@code name} or {@code name[index]}) on root. */
    static void set(Object root, String path, String value) {
        String[] segments = path.split("\\.");
        Object target = root;
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            int index = -1;
            if (seg.endsWith("]")) {
                index = Integer.parseInt(seg.substring(seg.indexOf('[') + 1, seg.length() - 1));
                seg = seg.substring(0, seg.indexOf('['));
            }
            boolean last = i == segments.length - 1;
            Method getter = getter(target.getClass(), seg);
            if (index >= 0) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) invoke(getter, target);
                Class<?> element = elementType(getter.getGenericReturnType());
                while (list.size() <= index) {
                    list.add(last ? null : newInstance(element));
                }
                if (last) {
                    list.set(index, convert(value, element));
                    return;
                }
                target = list.get(index);
                continue;
            }
            Method setter = setter(target.getClass(), seg);
            if (last) {
                invoke(setter, target, convert(value, setter.getParameterTypes()[0]));
                return;
            }
            Object next = invoke(getter, target);
            if (next == null) {
                next = newInstance(setter.getParameterTypes()[0]);
                invoke(setter, target, next);
            }
            target = next;
        }
    }

    private static Class<?> elementType(Type t) {
        Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
        return (Class<?>) a;
    }

    private static Method getter(Class<?> c, String name) {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                return c.getMethod(prefix + cap);
            } catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        throw new IllegalStateException(c.getSimpleName() + " has no property " + name);
    }

    private static Method setter(Class<?> c, String name) {
        String n = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(n) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalStateException(c.getSimpleName() + " has no setter for " + name);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + m, e);
        }
    }

    static Object convert(String v, Class<?> type) {
        if (type == String.class) {
            return v;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(v);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(v);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(v);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(v);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v);
        }
        if (type == BigInteger.class) {
            return new BigInteger(v);
        }
        if (type == byte[].class) {
            return v.getBytes(StandardCharsets.UTF_8);
        }
        if (type == XMLGregorianCalendar.class) {
            return calendar(v);
        }
        if (type.isEnum()) {
            try {
                return type.getMethod("fromValue", String.class).invoke(null, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no constant " + v + " in " + type.getSimpleName(), e);
            }
        }
        if (v.isEmpty()) {
            return newInstance(type);
        }
        throw new IllegalStateException("cannot set a " + type.getName() + " from text");
    }

    public static XMLGregorianCalendar calendar(String lexical) {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(lexical);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
