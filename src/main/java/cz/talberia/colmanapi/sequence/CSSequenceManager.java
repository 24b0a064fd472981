/*
 * Local EJB interface returning next sequence values, default or named, and a string interface
 * message value.
 */
package cz.talberia.colmanapi.sequence;

import javax.ejb.Local;

/**
 * Business interface of {@code CSSequenceManagerBean}.
 */
@Local
public interface CSSequenceManager {

    Long seqNextValue();

    Long seqNextValue(String sequenceName);

    String seqNextInterfaceMessageValue();
}
