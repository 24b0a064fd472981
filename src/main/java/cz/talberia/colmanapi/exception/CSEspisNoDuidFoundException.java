package cz.talberia.colmanapi.exception;

import javax.ejb.ApplicationException;

/**
 * The document store (ESPIS) knows no document under the requested DUID.
 */
@ApplicationException
public class CSEspisNoDuidFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CSEspisNoDuidFoundException() {
        super("DUID not found in ESPIS");
    }
}
