/*
 * Makes fresh, unsaved copies of a collateral's printout containers and their child entities, and
 * swaps a copy in as the collateral's container through the CrudManager. It also checks and splits
 * pledge registry entry numbers and strips a printout prefix from agreement numbers.
 * copyContainerAndAttachToCollateral picks a copy method by the container's runtime type. Each
 * copy method copies bean properties, calls EntityUtil.setBaseFields and then rebuilds child
 * objects so they point at the new parent. The attach step needs a CrudManager from EJBHelper and
 * an execution context already stored in MethodExecutionContextTreadLocal for the current thread.
 * For the number checks, arePledgeRegistryEntryNumbersValid collects the bad entries, which a
 * caller can pass to throwInvalidPledgeNumberException.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpCompSharePledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpMovablePledgeAgrContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpRecPledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateContractsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import cz.talberia.colman.model.partner.Supplier;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colmanapi.exception.CSInvalidPledgeRegistryEntryNumberException;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for collateral processing.
 *
 */
public class CSCollateralUtils {

    /**
     * Every copy method writes its bean-copy failures here instead of rethrowing them.
     */
    private static final Logger logger = LoggerFactory.getLogger(CSCollateralUtils.class);

    /**
     * Copies container and attaches to collateral.
     *
     * @param originalContainer container to copy
     * @param collateral        collateral to which be copied container attached
     */
    public static void copyContainerAndAttachToCollateral(AbstractCollateralContainer originalContainer, Collateral collateral) {
        // A null original leaves the collateral untouched. Otherwise the collateral must be
        // non-null, because each branch reads its current container first.
        if (originalContainer == null) {
            return;
        }

        // Looked up once and shared by every save and flush in whichever branch runs.
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // Read from the current thread, so the caller must have stored the context there. Every
        // save below passes this context.
        MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();

        // Only six container types have a branch. Any other subtype matches none, and the call
        // does nothing. Each branch copies first, then unlinks the old container, then links and
        // saves the new one.
        if (originalContainer instanceof PrnSecuredLoansContainer) {
            // The copy is taken from the original before the collateral's current container is
            // detached, so unlinking cannot change what gets copied.
            PrnSecuredLoansContainer newContainer = copyPrnSecuredLoansContainer((PrnSecuredLoansContainer) originalContainer);
            // Unlinks the old container from both sides. It clears the old container's collateral
            // pointer and each item, sum and co-debtor's container pointer, then empties those
            // sets. It saves and flushes so the database sees the old container released before
            // the new one is linked.
            if (collateral.getPrnSecLoansContainer() != null) {
                collateral.getPrnSecLoansContainer().setCollateral(null);
                for (PrnSecuredLoanItem victim : collateral.getPrnSecLoansContainer().getItems()) {
                    victim.setContainer(null);
                }
                collateral.getPrnSecLoansContainer().getItems().clear();
                for (PrnSecuredLoanSum victim : collateral.getPrnSecLoansContainer().getSums()) {
                    victim.setContainer(null);
                }
                collateral.getPrnSecLoansContainer().getSums().clear();
                for (PartnerLoanRole victim : collateral.getPrnSecLoansContainer().getCodebtors()) {
                    victim.setContainer(null);
                }
                collateral.getPrnSecLoansContainer().getCodebtors().clear();
                // save returns the instance to keep using, so the parameter is reassigned. The
                // caller's own reference is not replaced.
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            // Both sides of the link are set before saving, so the new container and the
            // collateral point at each other.
            newContainer.setCollateral(collateral);
            collateral.setPrnSecLoansContainer(newContainer);
            // The new container is saved before the collateral that refers to it. The final flush
            // writes both in this call.
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        } else if (originalContainer instanceof PrnCorpRecPledgeAgrmContainer) {
            PrnCorpRecPledgeAgrmContainer newContainer = copyPrnCorpRecPledgeAgrmContainer(
                    (PrnCorpRecPledgeAgrmContainer) originalContainer);
            // Only the subdebtors set is emptied here. The copy leaves subdebtors out and never
            // rebuilds them, so the new container does not carry them over.
            if (collateral.getPrnRecPAgContainer() != null) {
                collateral.getPrnRecPAgContainer().setCollateral(null);
                collateral.getPrnRecPAgContainer().getSubdebtors().clear();
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            newContainer.setCollateral(collateral);
            collateral.setPrnRecPAgContainer(newContainer);
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        } else if (originalContainer instanceof PrnSubordinateDetailsContainer) {
            PrnSubordinateDetailsContainer newContainer = copyPrnSubordinateDetailsContainer(
                    (PrnSubordinateDetailsContainer) originalContainer);
            // Each contract container's parent pointer is cleared before the set is emptied,
            // matching the unlinking order used for secured loans.
            if (collateral.getPrnSubordinateDetailsContainer() != null) {
                collateral.getPrnSubordinateDetailsContainer().setCollateral(null);
                for (PrnSubordinateContractsContainer victim : collateral.getPrnSubordinateDetailsContainer().
                        getPrnSubordinateContractsContainers()) {
                    victim.setPrnSubordinatedContainer(null);
                }
                collateral.getPrnSubordinateDetailsContainer().getPrnSubordinateContractsContainers().clear();
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            newContainer.setCollateral(collateral);
            collateral.setPrnSubordinateDetailsContainer(newContainer);
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        } else if (originalContainer instanceof PrnCorpMovablePledgeAgrContainer) {
            PrnCorpMovablePledgeAgrContainer newContainer = copyPrnCorpMovablePledgeAgrContainer(
                    (PrnCorpMovablePledgeAgrContainer) originalContainer);
            // This container's supplier is not detached. Only the container's collateral pointer
            // is cleared before the save.
            if (collateral.getPrnCorpMovablePledgeAgrContainer() != null) {
                collateral.getPrnCorpMovablePledgeAgrContainer().setCollateral(null);
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            newContainer.setCollateral(collateral);
            collateral.setPrnCorpMovablePledgeAgrContainer(newContainer);
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        } else if (originalContainer instanceof PrnCorpCompSharePledgeAgrmContainer) {
            PrnCorpCompSharePledgeAgrmContainer newContainer = copyPrnCorpCompSharePledgeAgrmContainer(
                    (PrnCorpCompSharePledgeAgrmContainer) originalContainer);
            // Same steps as the movable pledge branch: clear the back pointer, save, flush, then
            // link the copy.
            if (collateral.getPrnCorpCompSharePledgeAgrmContainer() != null) {
                collateral.getPrnCorpCompSharePledgeAgrmContainer().setCollateral(null);
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            newContainer.setCollateral(collateral);
            collateral.setPrnCorpCompSharePledgeAgrmContainer(newContainer);
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        } else if (originalContainer instanceof PrnSecurityPledgeContainer) {
            PrnSecurityPledgeContainer newContainer = copyPrnSecurityPledgeContainer(
                    (PrnSecurityPledgeContainer) originalContainer);
            // The old security administrator stays attached to the old container. Only the
            // collateral pointer is cleared.
            if (collateral.getPrnSecurityPledgeContainer() != null) {
                collateral.getPrnSecurityPledgeContainer().setCollateral(null);
                collateral = crudManager.save(collateral, executionContext);
                crudManager.getEntityManager().flush();
            }
            newContainer.setCollateral(collateral);
            collateral.setPrnSecurityPledgeContainer(newContainer);
            crudManager.save(newContainer, executionContext);
            collateral = crudManager.save(collateral, executionContext);
            crudManager.getEntityManager().flush();
        }
    }

    /**
     * Copies PrnSecuredLoansContainer.
     *
     * @param originalContainer PrnSecuredLoansContainer to copy
     * @return copied PrnSecuredLoansContainer object
     */
    public static PrnSecuredLoansContainer copyPrnSecuredLoansContainer(PrnSecuredLoansContainer originalContainer) {
        // Null in gives null out. The attach method always passes a non-null original here.
        if (originalContainer == null) {
            return null;
        }
        PrnSecuredLoansContainer result = new PrnSecuredLoansContainer();
        try {
            // The id and the three child sets are named here and rebuilt below with the new
            // container as parent. The collateral link is named and left for the attach method to
            // set.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "items", "sums", "codebtors", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // A reflection failure is only logged. The method goes on and returns a copy that may
            // have some properties unset.
            logger.error(e.getMessage(), e);
        }
        // Runs after the property copy, so whatever it sets replaces any value copied from the
        // original.
        EntityUtil.setBaseFields(result);
        // Each child set is rebuilt with this new container as parent, so no copied child points
        // back at the original container.
        result.setItems(copyPrnSecuredLoanItems(originalContainer.getItems(), result));
        result.setSums(copyPrnSecuredLoansums(originalContainer.getSums(), result));
        result.setCodebtors(copyCodebtors(originalContainer.getCodebtors(), result));
        return result;
    }

    /**
     * A null set stays null rather than becoming empty. A null element becomes a null entry,
     * because copyPrnSecuredLoanItem returns null for it.
     */
    private static Set<PrnSecuredLoanItem> copyPrnSecuredLoanItems(Set<PrnSecuredLoanItem> originalItems,
                                                                   PrnSecuredLoansContainer parentContainer) {
        if (originalItems == null) {
            return null;
        }
        // A new HashSet, so the copy never shares the original's set instance.
        Set<PrnSecuredLoanItem> result = new HashSet<>();
        for (PrnSecuredLoanItem originalItem : originalItems) {
            result.add(copyPrnSecuredLoanItem(originalItem, parentContainer));
        }
        return result;
    }

    /**
     * Copies single PrnSecuredLoanItem to new PrnSecuredLoanItem with parametrized container.
     *
     * @param originalItem    PrnSecuredLoanItem to copy.
     * @param parentContainer container to set into new PrnSecuredLoanItem object
     * @return new PrnSecuredLoanItem object
     */
    public static PrnSecuredLoanItem copyPrnSecuredLoanItem(PrnSecuredLoanItem originalItem, PrnSecuredLoansContainer parentContainer) {
        if (originalItem == null) {
            return null;
        }
        PrnSecuredLoanItem result = new PrnSecuredLoanItem();
        try {
            // The id and the container link are named so the copy neither keeps the original's id
            // nor points at the original's container. The container is set right after.
            BeanUtils.copyProperties(result, originalItem, new String[]{"id", "container"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        // Sets the parent given by the caller, which copyPrnSecuredLoansContainer supplies as its
        // new container.
        result.setContainer(parentContainer);
        return result;
    }

    /**
     * Same shape as the item-set copy: null set to null, one copied sum per original, each with
     * the new parent.
     */
    private static Set<PrnSecuredLoanSum> copyPrnSecuredLoansums(Set<PrnSecuredLoanSum> originalSums,
                                                                 PrnSecuredLoansContainer parentContainer) {
        if (originalSums == null) {
            return null;
        }
        Set<PrnSecuredLoanSum> result = new HashSet<>();
        for (PrnSecuredLoanSum originalSum : originalSums) {
            result.add(copyPrnSecuredLoanSum(originalSum, parentContainer));
        }
        return result;
    }

    /**
     * Copies single PrnSecuredLoanSum to new PrnSecuredLoanSum with parametrized container.
     *
     * @param originalSum     PrnSecuredLoanSum to copy.
     * @param parentContainer container to set into new PrnSecuredLoanSum object
     * @return new PrnSecuredLoanSum object
     */
    public static PrnSecuredLoanSum copyPrnSecuredLoanSum(PrnSecuredLoanSum originalSum, PrnSecuredLoansContainer parentContainer) {
        if (originalSum == null) {
            return null;
        }
        PrnSecuredLoanSum result = new PrnSecuredLoanSum();
        try {
            // The id and container are named as in the item copy, and the container is assigned
            // below.
            BeanUtils.copyProperties(result, originalSum, new String[]{"id", "container"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setContainer(parentContainer);
        return result;
    }

    /**
     * Copies co-debtors set to new set with parametrized container.
     *
     * @param originalCodebtors original set of co-debtors to copy.
     * @param parentContainer   container to set into new co-debtors objects
     * @return new set of co-debtors
     */
    public static Set<PartnerLoanRole> copyCodebtors(Set<PartnerLoanRole> originalCodebtors,
                                                     PrnSecuredLoansContainer parentContainer) {
        // Null stays null. Every element is copied through copyCodebtor with the same parent.
        if (originalCodebtors == null) {
            return null;
        }
        Set<PartnerLoanRole> result = new HashSet<>();
        for (PartnerLoanRole originalCodebtor : originalCodebtors) {
            result.add(copyCodebtor(originalCodebtor, parentContainer));
        }
        return result;
    }

    /**
     * Copies single co-debtor object to new co-debtor object with parametrized container.
     *
     * @param originalCodebtor original co-debtor object to copy
     * @param parentContainer  container to set into new co-debtor object
     * @return new co-debtor object
     */
    public static PartnerLoanRole copyCodebtor(PartnerLoanRole originalCodebtor, PrnSecuredLoansContainer parentContainer) {
        if (originalCodebtor == null) {
            return null;
        }
        PartnerLoanRole result = new PartnerLoanRole();
        try {
            // The partnerRole and prnSignatureSections sets are named so they are set below as new
            // sets instead of the original's instances.
            BeanUtils.copyProperties(result, originalCodebtor, new String[]{"id", "container", "partnerRole", "prnSignatureSections"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setContainer(parentContainer);
        // The new set holds the same element objects as the original's set. The originals' getters
        // must not return null, because the HashSet copy constructor throws on null.
        result.setPartnerRole(new HashSet<>(originalCodebtor.getPartnerRole()));
        result.setPrnSignatureSections(new HashSet<>(originalCodebtor.getPrnSignatureSections()));
        return result;
    }

    /**
     * Copies PrnCorpMovablePledgeAgrContainer.
     *
     * @param originalContainer PrnCorpMovablePledgeAgrContainer to copy
     * @return new PrnCorpMovablePledgeAgrContainer
     */
    public static PrnCorpMovablePledgeAgrContainer copyPrnCorpMovablePledgeAgrContainer(PrnCorpMovablePledgeAgrContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnCorpMovablePledgeAgrContainer result = new PrnCorpMovablePledgeAgrContainer();
        try {
            // The supplier is named here and deep-copied below with the new container as its
            // parent. The collateral is set by the attach method.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "supplier", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        // A null supplier on the original gives a null supplier on the copy.
        result.setSupplier(copySupplier(originalContainer.getSupplier(), result));
        return result;
    }

    /**
     * Copies Supplier object.
     *
     * @param originalSupplier Supplier to copy
     * @param parentContainer  container to set new Supplier object
     * @return new Supplier object
     */
    public static Supplier copySupplier(Supplier originalSupplier, PrnCorpMovablePledgeAgrContainer parentContainer) {
        if (originalSupplier == null) {
            return null;
        }
        Supplier result = new Supplier();
        try {
            // Same named properties as for co-debtors, with the same reason: the container and
            // both role sets are set below.
            BeanUtils.copyProperties(result, originalSupplier, new String[]{"id", "container", "partnerRole", "prnSignatureSections"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setContainer(parentContainer);
        // New sets holding the original's elements. A null set on the original throws
        // NullPointerException here.
        result.setPartnerRole(new HashSet<>(originalSupplier.getPartnerRole()));
        result.setPrnSignatureSections(new HashSet<>(originalSupplier.getPrnSignatureSections()));
        return result;
    }

    /**
     * Copies PrnCorpCompSharePledgeAgrmContainer.
     *
     * @param originalContainer PrnCorpCompSharePledgeAgrmContainer to copy
     * @return new PrnCorpCompSharePledgeAgrmContainer
     */
    public static PrnCorpCompSharePledgeAgrmContainer copyPrnCorpCompSharePledgeAgrmContainer(PrnCorpCompSharePledgeAgrmContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnCorpCompSharePledgeAgrmContainer result = new PrnCorpCompSharePledgeAgrmContainer();
        try {
            // Only the id and the collateral link are named. This container has no children
            // rebuilt here.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        return result;
    }

    /**
     * Copies PrnCorpRecPledgeAgrmContainer.
     *
     * @param originalContainer PrnCorpRecPledgeAgrmContainer to copy
     * @return new PrnCorpRecPledgeAgrmContainer
     */
    public static PrnCorpRecPledgeAgrmContainer copyPrnCorpRecPledgeAgrmContainer(PrnCorpRecPledgeAgrmContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnCorpRecPledgeAgrmContainer result = new PrnCorpRecPledgeAgrmContainer();
        try {
            // Subdebtors are named and not rebuilt, so the copy keeps no subdebtors from the
            // original.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "subdebtors", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        return result;
    }

    /**
     * Copies PrnREItemPledgeShareContainer.
     *
     * @param originalContainer PrnREItemPledgeShareContainer to copy
     * @return new PrnREItemPledgeShareContainer
     */
    public static PrnREItemPledgeShareContainer copyPrnREItemPledgeShareContainer(PrnREItemPledgeShareContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnREItemPledgeShareContainer result = new PrnREItemPledgeShareContainer();
        try {
            // This container type has no branch in copyContainerAndAttachToCollateral, so only
            // direct callers use this copy.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        return result;
    }

    /**
     * Copies PrnSubordinateDetailsContainer.
     *
     * @param originalContainer PrnSubordinateDetailsContainer to copy
     * @return new PrnSubordinateDetailsContainer
     */
    public static PrnSubordinateDetailsContainer copyPrnSubordinateDetailsContainer(PrnSubordinateDetailsContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnSubordinateDetailsContainer result = new PrnSubordinateDetailsContainer();
        try {
            // The contract containers are named so that, below, each is copied with this new
            // container as its parent.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "prnSubordinateContractsContainers", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setPrnSubordinateContractsContainers(
                copyPrnSubordinateContractsContainers(originalContainer.getPrnSubordinateContractsContainers(), result));
        return result;
    }

    /**
     * Copies set of PrnSubordinateContractsContainer objects.
     *
     * @param originalContainers original set of PrnSubordinateContractsContainer objects to copy.
     * @param parentContainer    container to set into new PrnSubordinateContractsContainer objects.
     * @return new set of PrnSubordinateContractsContainer objects.
     */
    public static Set<PrnSubordinateContractsContainer> copyPrnSubordinateContractsContainers(Set<PrnSubordinateContractsContainer> originalContainers,
                                                                                              PrnSubordinateDetailsContainer parentContainer) {
        // Null stays null. Each element goes through copyPrnSubordinateContractsContainer with the
        // same new parent.
        if (originalContainers == null) {
            return null;
        }
        Set<PrnSubordinateContractsContainer> result = new HashSet<>();
        for (PrnSubordinateContractsContainer originalContainer : originalContainers) {
            result.add(copyPrnSubordinateContractsContainer(originalContainer, parentContainer));
        }
        return result;
    }

    /**
     * Copies PrnSubordinateContractsContainer.
     *
     * @param originalContainer original PrnSubordinateContractsContainer to copy.
     * @param parentContainer   container to set into new PrnSubordinateContractsContainer objects.
     * @return new PrnSubordinateContractsContainer.
     */
    public static PrnSubordinateContractsContainer copyPrnSubordinateContractsContainer(PrnSubordinateContractsContainer originalContainer,
                                                                                        PrnSubordinateDetailsContainer parentContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnSubordinateContractsContainer result = new PrnSubordinateContractsContainer();
        try {
            // The parent link here is called prnSubordinatedContainer. It is named and then set to
            // the given parent.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "prnSubordinatedContainer"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setPrnSubordinatedContainer(parentContainer);
        return result;
    }

    /**
     * Copies PrnSecurityPledgeContainer.
     *
     * @param originalContainer PrnSecurityPledgeContainer to copy.
     * @return new PrnSecurityPledgeContainer.
     */
    public static PrnSecurityPledgeContainer copyPrnSecurityPledgeContainer(PrnSecurityPledgeContainer originalContainer) {
        if (originalContainer == null) {
            return null;
        }
        PrnSecurityPledgeContainer result = new PrnSecurityPledgeContainer();
        try {
            // The security administrator is named and copied below with this container as its
            // parent.
            BeanUtils.copyProperties(result, originalContainer, new String[]{"id", "securityAdministrator", "collateral"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setSecurityAdministrator(copySecurityAdministrator(originalContainer.getSecurityAdministrator(), result));
        return result;
    }

    /**
     * Copies SecurityAdministrator object.
     *
     * @param originalAdministrator SecurityAdministrator object to copy.
     * @param parentContainer       container to set into new SecurityAdministrator object
     * @return copied SecurityAdministrator object.
     */
    public static SecurityAdministrator copySecurityAdministrator(SecurityAdministrator originalAdministrator,
                                                                  PrnSecurityPledgeContainer parentContainer) {
        if (originalAdministrator == null) {
            return null;
        }
        SecurityAdministrator result = new SecurityAdministrator();
        try {
            // Same pattern as the supplier and co-debtor copies: the id, container and both role
            // sets are named.
            BeanUtils.copyProperties(result, originalAdministrator, new String[]{"id", "container", "partnerRole", "prnSignatureSections"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        result.setContainer(parentContainer);
        // The copied role sets hold the original's elements. The original's sets must be non-null.
        result.setPartnerRole(new HashSet<>(originalAdministrator.getPartnerRole()));
        result.setPrnSignatureSections(new HashSet<>(originalAdministrator.getPrnSignatureSections()));
        return result;
    }

    /**
     * Copies syndication partner object.
     *
     * @param originalPartner syndication partner object to copy
     * @return new syndication partner object
     */
    public static SyndicationPartner copySyndicationPartner(SyndicationPartner originalPartner) {
        if (originalPartner == null) {
            return null;
        }
        SyndicationPartner result = new SyndicationPartner();
        try {
            // Both collateral links are named and never set, so the copy starts attached to no
            // collateral.
            BeanUtils.copyProperties(result, originalPartner,
                    new String[]{"id", "agentCollateral", "collateral", "partnerRole", "prnSignatureSections"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields(result);
        // Unlike the other partner copies, the role and signature sets start empty instead of
        // taking the original's elements.
        result.setPartnerRole(new HashSet<>());
        result.setPrnSignatureSections(new HashSet<>());
        return result;
    }

    /**
     * Splits pledge registry entry number by the first pledge registrar entry number pattern.
     *
     * @param pledgeRegistryEntryNumber string with pledge registry entry number
     * @return matched groups (0 index stands for whole string), empty when the number is empty or does not match
     */
    public static List<String> splitPledgeRegistryEntryNumber(String pledgeRegistryEntryNumber) {
        // A list is returned in every case, never null. It is empty for a null or empty number and
        // for a number that does not match.
        List<String> result = new ArrayList<>();
        if (StringUtils.isEmpty(pledgeRegistryEntryNumber)) {
            return result;
        }
        // Only the first accepted form is used for splitting, even if more forms are added to the
        // array.
        Pattern pattern = Pattern.compile(PLEDGE_REGISTRAR_ENTRY_NO_REGEXS[0]);
        Matcher matcher = pattern.matcher(pledgeRegistryEntryNumber);
        // matches() needs the whole string to fit. With extra text before or after a valid number,
        // such as " V-1/2015-101", nothing matches and the list stays empty.
        if (matcher.matches()) {
            // Starts at group 0, the whole match. For "Z-7/2020-001" the list is ["Z-7/2020-001",
            // "Z", "7", "2020", "001"], five entries for four groups.
            for (int i = 0; i <= matcher.groupCount(); i++) {
                result.add(matcher.group(i));
            }
        }
        return result;
    }


    /**
     * Accepted forms of a pledge registry entry number (cadastre proceeding number), e.g.
     * "V-1234/2015-101": kind, number, year and workplace code. The groups of the first form are
     * what {@link #splitPledgeRegistryEntryNumber(String)} returns.
     */
    public static final String[] PLEDGE_REGISTRAR_ENTRY_NO_REGEXS = {
            "([VZ])-(\\d+)/(\\d{4})-(\\d{3})"
    };

    /** True when the whole number has one of the accepted forms; null and empty are not valid. */
    public static boolean isPledgeRegistryEntryNumberValid(String pledgeRegistryEntryNumber) {
        // Covers null and empty, so the regex check below never sees null.
        if (StringUtils.isEmpty(pledgeRegistryEntryNumber)) {
            return false;
        }
        for (String regex : PLEDGE_REGISTRAR_ENTRY_NO_REGEXS) {
            // Pattern.matches needs the whole string to fit one form. The first form that fits
            // ends the loop with true.
            if (Pattern.matches(regex, pledgeRegistryEntryNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every value of the map; the entries with an invalid value are put into
     * {@code invalidNumbers}. True when all are valid.
     */
    public static boolean arePledgeRegistryEntryNumbersValid(Map<String, String> pledgeRegistryEntryNumbers, Map<String, String> invalidNumbers) {
        // Both maps must be non-null. A null value counts as invalid and is put into
        // invalidNumbers with its key.
        for (Map.Entry<String, String> entry : pledgeRegistryEntryNumbers.entrySet()) {
            if (!isPledgeRegistryEntryNumberValid(entry.getValue())) {
                invalidNumbers.put(entry.getKey(), entry.getValue());
            }
        }
        // The result reflects the whole invalidNumbers map. If the caller passes one that already
        // has entries, the answer is false even when every value checks out.
        return invalidNumbers.isEmpty();
    }

    /** Throws for the invalid numbers, named in the message. */
    public static void throwInvalidPledgeNumberException(Map<String, String> invalidNumbers) {
        // Always throws, even for an empty map, which gives an empty message. Values are joined in
        // the map's iteration order, so {a="X-1", b="V-12"} gives "X-1, V-12", and a null value
        // appears as "null".
        throw new CSInvalidPledgeRegistryEntryNumberException(String.join(", ", invalidNumbers.values()));
    }

    /**
     * The collateral's agreement number without its printout prefix: when it starts with the
     * prefix, the part after the first "/"; otherwise the whole number.
     */
    public static String calculateChoppedAgreementNumber(Collateral collateral, String prnPrintoutNumberPrefix) {
        // The collateral must be non-null. A null agreement number is returned as null.
        String agreementNumber = collateral.getAgreementNumber();
        // If the prefix is null or does not begin the number, the number is returned unchanged.
        // For example, "ABC/7" with prefix "PRN" stays "ABC/7".
        if (agreementNumber == null || prnPrintoutNumberPrefix == null || !agreementNumber.startsWith(prnPrintoutNumberPrefix)) {
            return agreementNumber;
        }
        // Only the first slash counts. "PRN-2/ABC/7" with prefix "PRN" has its slash at index 5,
        // so the result is "ABC/7".
        int slash = agreementNumber.indexOf('/');
        // A prefixed number with no slash is returned whole rather than cut.
        return slash < 0 ? agreementNumber : agreementNumber.substring(slash + 1);
    }

}
