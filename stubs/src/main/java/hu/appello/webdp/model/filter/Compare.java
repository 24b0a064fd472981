/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.filter;

/** Comparison of a property with a value. */
public abstract class Compare implements Filter {

    private static final long serialVersionUID = 1L;

    private final String propertyId;
    private final Object value;

    protected Compare(String propertyId, Object value) {
        this.propertyId = propertyId;
        this.value = value;
    }

    @Override
    public String getPropertyId() {
        return propertyId;
    }

    public Object getValue() {
        return value;
    }

    /** {@code property = value}. */
    public static class Equal extends Compare {

        private static final long serialVersionUID = 1L;

        public Equal(String propertyId, Object value) {
            super(propertyId, value);
        }
    }
}
