package cz.talberia.colmanapi.modeling.update;

import cz.talberia.colman.model.modeling.ChangeItem;

import javax.ejb.Local;

/**
 * Business interface of {@code GraphUpdaterBean}.
 */
@Local
public interface GraphUpdater {

    <E extends ChangeItem> AbstractGraphUpdater getUpdater(String businessEntityDescriptorId);
}
