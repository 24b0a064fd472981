package cz.talberia.integration;

/**
 * An object exchanged with another system that carries its own identifier, used to name the item
 * in batch processing logs.
 */
public interface IdentifiableIntegrationObject {

	/**
	 * @return the identifier of the object in the integration, never null
	 */
	Object getIntegrationObjectId();
}
