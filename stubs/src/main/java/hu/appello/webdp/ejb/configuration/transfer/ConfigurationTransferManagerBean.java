/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.configuration.transfer;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.EJB;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.configuration.transfer.ConfigImportResult;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactory;
import hu.appello.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactorySupport;
import hu.appello.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.appello.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.appello.webdp.api.univ.UnivParameter;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EntityUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.ScannerUtils;

/** {@link ConfigurationTransferManager}: the archive entities are merged type by type, in load order. */
@Stateless
public class ConfigurationTransferManagerBean implements ConfigurationTransferManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @EJB
    private WebdpCacheManager cacheManager;

    @Override
    @SuppressWarnings("unchecked")
    public ConfigImportResult processArchive(byte[] archive, boolean deleteBeforeLoad, boolean validateOnly, boolean clearCaches) {
        Map<Class<?>, Collection<Object>> entities = new TreeMap<>(new ConfigurationTypeLoadOrderComparator());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".xml")) {
                    continue;
                }
                Object read = EntityUtils.fromXml(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                for (Object e : read instanceof Collection ? (Collection<Object>) read : Collections.singletonList(read)) {
                    entities.computeIfAbsent(e.getClass(), k -> new ArrayList<>()).add(e);
                }
            }
        } catch (IOException e) {
            throw new BaseException(e);
        }
        ConfigImportResult result = new ConfigImportResult();
        if (validateOnly) {
            result.getMessages().add(new UnivParameter("wdp/configValidated", entities.size()));
            return result;
        }
        MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);
        if (deleteBeforeLoad) {
            ConfigurationLoadContext loadContext = new ConfigurationLoadContext(true);
            for (Pair<Class<?>, ConfigLoadWithDelete> p : deleters()) {
                if (entities.containsKey(p.getFirst())) {
                    p.getSecond().deleteBeforeLoad(entities, loadContext, ctx);
                }
            }
        }
        int count = 0;
        for (Collection<Object> typeEntities : entities.values()) {
            for (Object e : typeEntities) {
                em.merge(e);
                count++;
            }
        }
        em.flush();
        if (clearCaches) {
            cacheManager.clearAllCache();
        }
        result.getMessages().add(new UnivParameter("wdp/configLoaded", count));
        return result;
    }

    private List<Pair<Class<?>, ConfigLoadWithDelete>> deleters() {
        List<Pair<Class<?>, ConfigLoadWithDelete>> result = new ArrayList<>();
        for (Class<?> f : ScannerUtils.getClassesWithAnnotation(ConfigLoadWithDeleteFactorySupport.class, getClass().getClassLoader())) {
            result.addAll(((ConfigLoadWithDeleteFactory) BeanUtils.instantiate(f)).getConfigLoadWithDeleteInstances());
        }
        return result;
    }
}
