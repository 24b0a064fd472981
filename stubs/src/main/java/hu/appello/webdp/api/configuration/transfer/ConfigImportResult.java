/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.configuration.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import hu.appello.webdp.api.univ.UnivParameter;

/** What a configuration import did: its messages. */
public class ConfigImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<UnivParameter> messages = new ArrayList<>();

    public List<UnivParameter> getMessages() {
        return messages;
    }
}
