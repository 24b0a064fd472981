package cz.talberia.colmanapi.exception;

import javax.ejb.ApplicationException;

/**
 * A pledge registry entry number that does not have one of the accepted forms.
 */
@ApplicationException(rollback = true)
public class CSInvalidPledgeRegistryEntryNumberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String pledgeRegistryEntryNumber;

    public CSInvalidPledgeRegistryEntryNumberException(String pledgeRegistryEntryNumber) {
        super("Invalid pledge registry entry number: " + pledgeRegistryEntryNumber);
        this.pledgeRegistryEntryNumber = pledgeRegistryEntryNumber;
    }

    public String getPledgeRegistryEntryNumber() {
        return pledgeRegistryEntryNumber;
    }
}
