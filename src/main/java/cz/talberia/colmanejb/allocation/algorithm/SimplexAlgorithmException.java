/*
 * Unchecked exception built from either a message or a wrapped cause.
 */
package cz.talberia.colmanejb.allocation.algorithm;

public class SimplexAlgorithmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SimplexAlgorithmException(String msg) {
        super(msg);
    }
    
    public SimplexAlgorithmException(Exception ex) {
        super(ex);
    }
}
