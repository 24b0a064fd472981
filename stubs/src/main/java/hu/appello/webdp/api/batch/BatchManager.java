/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.batch;

import javax.ejb.Local;

/** The batch framework of WebDP; the batch beans of the module run the batches. */
@Local
public interface BatchManager {

}
