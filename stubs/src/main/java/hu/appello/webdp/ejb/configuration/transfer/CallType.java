/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.transfer;

/** Why a configuration walker runs. */
public enum CallType {

    EXPORT, IMPORT
}
