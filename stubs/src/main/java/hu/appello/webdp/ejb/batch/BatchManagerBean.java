/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.batch;

import javax.ejb.Stateless;

import hu.appello.webdp.api.batch.BatchManager;

/** The {@link BatchManager} bean. */
@Stateless
public class BatchManagerBean implements BatchManager {

}
