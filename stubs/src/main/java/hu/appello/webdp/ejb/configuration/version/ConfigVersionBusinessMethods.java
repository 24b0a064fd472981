/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.version;

import java.io.IOException;
import java.io.InputStream;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import hu.appello.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.appello.webdp.api.configuration.version.ConfigVersionSaveType;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.configuration.version.ConfigVersion;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;

/**
 * The save of a configuration version. A version uploaded as a whole (custom parameter
 * {@link ConfigVersionSaveType#VERSION_UPLOAD}) brings its archive in the custom parameter
 * {@value #FILE_CONTENT}: the archive replaces the stored configuration before the version is saved.
 */
@BusinessMethodContainer(businessEntityClass = ConfigVersion.class)
public class ConfigVersionBusinessMethods {

    public static final String FILE_CONTENT = "ConfigVersionFileContent";

    @BusinessMethodDescriptor(methodKey = BusinessMethods.SAVE_METHOD, type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<ConfigVersion, ConfigVersion> save() {
        return new BaseSaveMethod<ConfigVersion, ConfigVersion>(BusinessMethods.SAVE_METHOD) {

            private static final long serialVersionUID = 1L;

            @Override
            protected ConfigVersion doSave(ConfigVersion version) {
                EntityInfo info = getExecutionContext().getEntityInfo();
                if (ConfigVersionSaveType.VERSION_UPLOAD == info.getCustomParameters().get(ConfigVersionSaveType.class.getSimpleName())) {
                    try (InputStream archive = RemoteInputStreamClient.wrap((RemoteInputStream) info.getCustomParameters().get(FILE_CONTENT))) {
                        EJBHelper.getInstance().getEjb(ConfigurationTransferManager.class).processArchive(archive.readAllBytes(), true, false, true);
                    } catch (IOException e) {
                        throw new BaseException(e);
                    }
                }
                return super.doSave(version);
            }
        };
    }
}
