package cz.talberia.colman.model;

/** Constants of the collateral module. */
public class CSCollateralModuleConstant {

    /** Module prefix of the business entity descriptor ids. */
    public static final String MODULE_NAME = "cscollateral";

    /** The password an SSO sign-in hands over in place of a user's own. */
    public static final String SSO_PASSWORD = "#SSO#";

    private CSCollateralModuleConstant() {
    }

    /** Business entity descriptor id of an entity class: {@code cscollateral/<SimpleName>} (proxy classes are unwrapped). */
    public static String getDescriptorId(Class<?> clazz) {
        Class<?> c = clazz;
        while (c != null && c.getName().contains("$")) {
            c = c.getSuperclass();
        }
        return MODULE_NAME + "/" + (c == null ? clazz : c).getSimpleName();
    }
}
