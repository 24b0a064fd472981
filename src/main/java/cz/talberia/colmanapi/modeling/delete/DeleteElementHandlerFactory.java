package cz.talberia.colmanapi.modeling.delete;

import cz.talberia.colman.model.modeling.AttachableToModel;

import javax.ejb.Local;

/**
 * Business interface of {@code DeleteElementHandlerFactoryBean}.
 */
@Local
public interface DeleteElementHandlerFactory {

    <E extends AttachableToModel<?>> AbstractDeleteElementHandler getDeleteElementHandler(E entity);
}
