package cz.talberia.colmanapi.exception;

import hu.appello.webdp.api.exception.ValidationException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The cadastre returned no real estate for any of the requested pledge registry entry numbers.
 */
public class CSRefreshFromCadastreEmptyResponse extends ValidationException {

    private static final long serialVersionUID = 1L;

    private final Set<String> noResultNumbers;

    public CSRefreshFromCadastreEmptyResponse(Collection<String> noResultNumbers) {
        super();
        this.noResultNumbers = noResultNumbers == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(noResultNumbers);
    }

    public Set<String> getNoResultNumbers() {
        return noResultNumbers;
    }
}
