/*
 * Local EJB interface with two void operations, each taking an archive file name.
 */
package cz.talberia.colmanapi;

import javax.ejb.Local;

/**
 * Business interface of {@code CSConfigurationTransferManagerBean}.
 */
@Local
public interface CSConfigurationTransferManager {

    void processArchive(String fileName);

    void processArchiveOld(String fileName);
}
