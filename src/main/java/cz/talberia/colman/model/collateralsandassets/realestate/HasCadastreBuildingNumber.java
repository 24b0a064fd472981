/*
 * Declares one getter for a cadastre building number, for types that expose one.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

public interface HasCadastreBuildingNumber {

    String getCadastreBuildingNumber();
}
