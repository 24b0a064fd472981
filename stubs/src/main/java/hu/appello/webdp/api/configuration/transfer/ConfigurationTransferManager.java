/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.configuration.transfer;

import javax.ejb.Local;

/** Imports configuration archives. */
@Local
public interface ConfigurationTransferManager {

    /**
     * Loads a configuration archive: a zip of XML files, each an entity or a collection of
     * entities. {@code deleteBeforeLoad} deletes the stored configuration of the loaded types first
     * (through the modules' {@link ConfigLoadWithDelete}s).
     */
    ConfigImportResult processArchive(byte[] archive, boolean deleteBeforeLoad, boolean validateOnly, boolean clearCaches);
}
