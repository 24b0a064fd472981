/*
 * Checked exception with no message or data; ELNNVPartiallyPrefilledException extends it.
 */
package cz.talberia.colmanejb.documents;

public class ELNNVNotPrefilledException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public ELNNVNotPrefilledException(){}
	
}
