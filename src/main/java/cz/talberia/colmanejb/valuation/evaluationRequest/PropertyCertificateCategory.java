/*
 * Maps each category to its lowercase text and back; fromString does a linear, case-sensitive scan
 * and returns null for null or unknown text.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest;

public enum PropertyCertificateCategory {

    NEW("new"),

    YOUNGER("younger"),

    SAME("same"),

    OLDER("older");

    private final String text;

    private PropertyCertificateCategory(
            String text ) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * @param string
     * @return the category with the given text, or null if there is none
     */
    public static PropertyCertificateCategory fromString(
            String string ) {
        if (string == null) {
            return null;
        }

        for (PropertyCertificateCategory e : PropertyCertificateCategory.values()) {
            if (e.text.equals(string)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument is
     * statically a String; a null argument yields false.
     */
    public boolean equals( String string ) {
        return text.equals( string );
    }

}
