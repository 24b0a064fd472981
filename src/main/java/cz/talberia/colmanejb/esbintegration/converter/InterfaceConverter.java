/*
 * Contract for turning a source object either into a supplied destination or into a new result.
 */
package cz.talberia.colmanejb.esbintegration.converter;

public interface InterfaceConverter<SOURCE, RESULT> {

    void convert(SOURCE source, RESULT destination);

    RESULT convert(SOURCE source);

}
