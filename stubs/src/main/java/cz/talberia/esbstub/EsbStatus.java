package cz.talberia.esbstub;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Part of the ESB stand-in (stubs/): builds the {@code Status} block of a contract's answer (any of
 * the shared BOM versions: result OK, or ERR with one business error).
 */
final class EsbStatus {

    static final String DOMAIN = "ESB";

    private EsbStatus() {
    }

    static <T> T ok(Class<T> statusType) {
        return status(statusType, "OK", null, null, null);
    }

    /** ERR result with one error (severity E) naming the entity and id that was not found. */
    static <T> T notFound(Class<T> statusType, String entity, String id) {
        return status(statusType, "ERR", "NOT_FOUND", entity + " " + id + " not found", new String[] {entity, id});
    }

    static <T> T error(Class<T> statusType, String code, String message) {
        return status(statusType, "ERR", code, message, null);
    }

    private static <T> T status(Class<T> statusType, String result, String code, String message, String[] entity) {
        try {
            T status = statusType.getDeclaredConstructor().newInstance();
            Method setResult = setter(statusType, "setResult");
            Class<?> resultType = setResult.getParameterTypes()[0];
            setResult.invoke(status, resultType == String.class ? result : resultType.getMethod("fromValue", String.class).invoke(null, result));
            if (code != null) {
                Method setErrors = setter(statusType, "setErrors");
                Class<?> errorsType = setErrors.getParameterTypes()[0];
                Object errors = errorsType.getDeclaredConstructor().newInstance();
                Class<?> errorType = Class.forName(errorsType.getPackage().getName() + ".BusinessError");
                Object error = errorType.getDeclaredConstructor().newInstance();
                errorType.getMethod("setCode", String.class).invoke(error, code);
                errorType.getMethod("setMessage", String.class).invoke(error, message);
                errorType.getMethod("setDomain", String.class).invoke(error, DOMAIN);
                Method setSeverity = setter(errorType, "setSeverity");
                setSeverity.invoke(error, setSeverity.getParameterTypes()[0].getMethod("fromValue", String.class).invoke(null, "E"));
                if (entity != null) {
                    errorType.getMethod("setEntity", String.class).invoke(error, entity[0]);
                    errorType.getMethod("setEntityId", String.class).invoke(error, entity[1]);
                }
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) errorsType.getMethod("getError").invoke(errors);
                list.add(error);
                setErrors.invoke(status, errors);
            }
            return status;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build a status of " + statusType.getName(), e);
        }
    }

    private static Method setter(Class<?> c, String name) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalStateException(c.getName() + "." + name);
    }
}
