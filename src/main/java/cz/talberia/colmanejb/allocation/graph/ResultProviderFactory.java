/*
 * Chooses the allocation result provider. A null modeling entity or null set yields a legal
 * provider; anything else yields a modeling provider.
 */
package cz.talberia.colmanejb.allocation.graph;

import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.LegalResultProvider;
import cz.talberia.colmanapi.allocation.ModelingResultProvider;

import java.util.Set;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * Allocation result provider factory
 *
 */
@Stateless
@LocalBean
public class ResultProviderFactory {

	public AllocationResultProvider getResultProvider(ModelingEntity modelingEntity) {
		if (modelingEntity == null) {
			return new LegalResultProvider();
		} else {
			return new ModelingResultProvider(modelingEntity);
		}
	}

	public AllocationResultProvider getResultProvider(Set<ModelingEntity> modelingEntitySet) {
		if (modelingEntitySet == null) {
			return new LegalResultProvider();
		} else {
			// The set's contents are not passed on, so any non-null set, even an empty one, yields
			// a provider built without arguments.
			return new ModelingResultProvider();
		}
	}

}
