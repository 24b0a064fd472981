/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.transfer.walker;

public abstract class EntityRelationWalker<T> {

    public static class EntityModifiedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public EntityModifiedException() {
        }

        public EntityModifiedException(String message) {
            super(message);
        }
    }
}
