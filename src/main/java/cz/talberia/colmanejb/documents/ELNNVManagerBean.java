/*
 * Persists an ELNNV together with the entity graph around it: secured loan containers, pledge
 * containers and their pledgers, signatures, future owners, deeds, attachments, and participants
 * with their deputies and contact details. It also offers JPQL fetch methods that load chosen
 * associations with fetch joins, and helpers that group the pledgers of collaterals into pledge
 * containers. The grouping works through a map keyed by PREN plus BLOCK_KEY_SEPARATOR plus
 * cadastre territory, whose values pair a pledger set with a set of effectiveness dates.
 * getRealEstatePledgers builds that map, and updateRealEstatePledgeContainers turns it into
 * containers, numbers them by latest date and merges duplicate pledger instances. Throughout,
 * Hibernate.isInitialized guards keep code from reading unloaded associations, and such
 * associations are re-fetched by id instead.
 */
package cz.talberia.colmanejb.documents;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.Attachment;
import cz.talberia.colman.model.documents.Deed;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantOrg;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFuturePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.functionalunit.CadastreSynchronizationManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import cz.talberia.colmanapi.util.CadastreUtils;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.rules.ELNNVRules;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RealEstatePledgerUtils;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
public class ELNNVManagerBean extends AbstractManager implements ELNNVManager {

	private static final Logger logger = LoggerFactory.getLogger(ELNNVManager.class);
	/**
	 * Joins a PREN and a cadastre territory into one group key, and calculateAndSetFileNumber
	 * splits the key again at its first occurrence. For example PREN "P1" and territory "T1" give
	 * "P1" + separator + "T1", which yields file number "P1" and territory "T1".
	 */
	private static final String BLOCK_KEY_SEPARATOR = "###separator###";

	/**
	 * These collaborating managers are looked up once per bean instance through EJBHelper when the
	 * field initialisers run, not injected by the container.
	 */
	private final CollateralAssetItemManager collateralAssetItemManager = EJBHelper
			.getInstance().getEjb(CollateralAssetItemManager.class);
	private final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance()
			.getEjb(CollateralAssetManager.class);
	private final CollateralManager collateralManager = EJBHelper.getInstance()
			.getEjb(CollateralManager.class);
	private final CSDocumentManager documentManager = EJBHelper.getInstance()
			.getEjb(CSDocumentManager.class);
	private final SystemPropertyManager systemPropertyManager = EJBHelper.getInstance()
			.getEjb(SystemPropertyManager.class);
	private final FunctionalUnitManager functionalUnitManager = EJBHelper.getInstance()
			.getEjb(FunctionalUnitManager.class);

	/**
	 * REQUIRES_NEW makes the container suspend any caller transaction and run saveEntity in a
	 * transaction of its own, which ends when this method returns.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveEntityInNewTransaction(ELNNV elnnv, MethodExecutionContext executionContext) {
		saveEntity(elnnv, executionContext);
	}

	@SuppressWarnings("unchecked")
	public void saveEntity(ELNNV elnnv, MethodExecutionContext executionContext) {
		elnnv.getBackupFunctionalUnits().clear();
		// Only a persisted ELNNV can be compared with its stored row, and the copy is used only
		// when both timestamps are present and the stored one is strictly later.
		if (elnnv.getId() != null) {
			ELNNV elnnvInDB = find(ELNNV.class, elnnv.getId());
			if (elnnvInDB != null && elnnvInDB.getLastTime() != null && elnnv.getLastTime() != null
					&& elnnvInDB.getLastTime().after(elnnv.getLastTime())) {
				// The stored version is newer: keep its document references.
				elnnv.setDocumentRepository(elnnvInDB.getDocumentRepository());
				elnnv.setFilename(elnnvInDB.getFilename());
				elnnv.setDocumentId(elnnvInDB.getDocumentId());
				// The stored row is taken to also have an internal document whenever the incoming
				// one has one, because its getInternalDocument() result is dereferenced without a
				// null check.
				if (elnnv.getInternalDocument() != null) {
					elnnv.getInternalDocument().setDocumentId(elnnvInDB.getInternalDocument().getDocumentId());
					elnnv.getInternalDocument().setFilename(elnnvInDB.getInternalDocument().getFilename());
				}
			}
		}
		if (elnnv.getNewMainCollateral() != null) {
			// the main collateral was changed
			documentManager.changeMainCollateral(elnnv, elnnv.getNewMainCollateral().getId(), true);
			// Clearing the pending main collateral after changeMainCollateral keeps a later save
			// from applying the same switch again.
			elnnv.setNewMainCollateral(null);
		}
		// Null printout sums are stored as zero, so both fields are non-null after every save.
		if (elnnv.getPrnSumOfSecuredFutureLoans() == null) {
			elnnv.setPrnSumOfSecuredFutureLoans(0);
		}
		if (elnnv.getPrnSumOfSecuredLoans() == null) {
			elnnv.setPrnSumOfSecuredLoans(0);
		}
		if (elnnv.getMainCollateral() != null) {
			if (elnnv.getMainCollateral().getPrnSecLoansContainer() != null) {
				PrnSecuredLoansContainer securedLoansContainer = elnnv.getMainCollateral()
						.getPrnSecLoansContainer();
				securedLoansContainer.setLastTime(new Date());
				// The container and its sums and items are written only when the container is
				// loaded. An unloaded proxy is left alone rather than being loaded just to be
				// saved.
				if (Hibernate.isInitialized(securedLoansContainer)) {
					securedLoansContainer = save(securedLoansContainer, executionContext);
					if (Hibernate.isInitialized(securedLoansContainer.getSums())) {
						// The first pass saves every sum not flagged deleted. The second pass
						// deletes and unlinks persisted sums flagged deleted, and uses the
						// iterator's remove so the set is not changed under a for-each loop. A sum
						// flagged deleted with no id is neither saved nor deleted here.
						for (PrnSecuredLoanSum sums : securedLoansContainer.getSums()) {
							if (sums.getDeleted() == null || !sums.getDeleted()) {
								save(sums, executionContext);
							}
						}
						Iterator<PrnSecuredLoanSum> itSums = securedLoansContainer.getSums().iterator();
						while (itSums.hasNext()) {
							PrnSecuredLoanSum sums = itSums.next();
							if (sums.getDeleted() != null && sums.getDeleted() && sums.getId() != null) {
								delete(sums, executionContext);
								itSums.remove();
							}
						}
					}
					if (Hibernate.isInitialized(securedLoansContainer.getItems())) {
						// Items get the same two-pass treatment as the sums above: save the kept
						// ones, then delete and unlink the persisted ones flagged deleted.
						for (PrnSecuredLoanItem item : securedLoansContainer.getItems()) {
							if (item.getDeleted() == null || !item.getDeleted()) {
								save(item, executionContext);
							}
						}
						Iterator<PrnSecuredLoanItem> itItems = securedLoansContainer.getItems().iterator();
						while (itItems.hasNext()) {
							PrnSecuredLoanItem item = itItems.next();
							if (item.getDeleted() != null && item.getDeleted() && item.getId() != null) {
								delete(item, executionContext);
								itItems.remove();
							}
						}
					}
					// The instance returned by save is put back on the collateral, so later steps
					// work on that instance and not on the one passed in.
					elnnv.getMainCollateral().setPrnSecLoansContainer(securedLoansContainer);
				}
			}

			// A future pledge container without an id is replaced by one already stored for the
			// same collateral, if any, so that a second container is not created for that
			// collateral. The one that remains is saved either way.
			if (elnnv.getMainCollateral().getPrnFuturePledgeContainer() != null
					&& elnnv.getMainCollateral().getPrnFuturePledgeContainer().getId() == null) {
				PrnFuturePledgeContainer container = collateralManager
						.findFuturePledgeContainerByCollateral(elnnv.getMainCollateral());
				if (container != null) {
					elnnv.getMainCollateral().setPrnFuturePledgeContainer(container);
				}
				save(elnnv.getMainCollateral().getPrnFuturePledgeContainer(), executionContext);
			}
			// This guarantees a share container exists, because the code above and below dereferences it.
			if (elnnv.getMainCollateral().getPrnREItemPledgeShareContainer() == null) {
				PrnREItemPledgeShareContainer container = new PrnREItemPledgeShareContainer();
				container.setCollateral(elnnv.getMainCollateral());
				elnnv.getMainCollateral().setPrnREItemPledgeShareContainer(container);
				save(container, executionContext);
			}

			// A share container that still has no id gets the same treatment: an existing stored
			// container for the collateral takes its place before saving.
			if (elnnv.getMainCollateral().getPrnREItemPledgeShareContainer().getId() == null) {
				PrnREItemPledgeShareContainer container = collateralManager
						.findREItemPledgeShareContainerByCollateral(elnnv.getMainCollateral());
				if (container != null) {
					elnnv.getMainCollateral().setPrnREItemPledgeShareContainer(container);
				}
				save(elnnv.getMainCollateral().getPrnREItemPledgeShareContainer(), executionContext);
			}
			// An unloaded proxy is replaced by an eagerly fetched container before it is written
			// below.
			if (!Hibernate.isInitialized(elnnv.getMainCollateral().getPrnREItemPledgeShareContainer())) {
				elnnv.getMainCollateral().setPrnREItemPledgeShareContainer(collateralManager
						.findREItemPledgeShareContainerByCollateral(elnnv.getMainCollateral()));
			}

			// Pledge containers of a persisted ELNNV are re-fetched with their pledger links when
			// unloaded, because the loop below reads every container.
			if (!Hibernate.isInitialized(elnnv.getPrnRealEstatePledgeContainers()) && elnnv.getId() != null) {
				elnnv.setPrnRealEstatePledgeContainers(fetchPrnRealEstatePledgeContainers(elnnv.getId()));
			}

			// The non-deleted container with the smallest seqOfContainer decides the share
			// container's bansPledge and cadastreBanInscription flags. Containers with no sequence
			// number are skipped. For example, sequence numbers 2, 1 and 3 select the container
			// numbered 1, and its prohibitionOfAlienation and negativePledge values are copied.
			if (CollectionUtils.isNotEmpty(elnnv.getPrnRealEstatePledgeContainers())) {
				PrnRealEstatePledgeContainer minSeqContainer = null;
				for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
					if (container == null || Boolean.TRUE.equals(container.isDeleted())
							|| container.getSeqOfContainer() == null) {
						continue;
					}
					if (minSeqContainer == null) {
						minSeqContainer = container;
					} else if (container.getSeqOfContainer()
							.compareTo(minSeqContainer.getSeqOfContainer()) < 0) {
						minSeqContainer = container;
					}
				}
				if (minSeqContainer != null) {
					elnnv.getMainCollateral().getPrnREItemPledgeShareContainer()
							.setBansPledge(minSeqContainer.getProhibitionOfAlienation());
					elnnv.getMainCollateral().getPrnREItemPledgeShareContainer()
							.setCadastreBanInscription(minSeqContainer.getNegativePledge());
					save(elnnv.getMainCollateral().getPrnREItemPledgeShareContainer(), executionContext);
				}
			}

			// The main collateral is saved after all of its printout containers so it refers to
			// their saved state.
			save(elnnv.getMainCollateral(), executionContext);
		}

		// Additional description containers flagged deleted and already persisted are first
		// gathered into a list and then removed and deleted. This avoids changing the set while it
		// is being iterated. Unloaded description sets are skipped.
		if (elnnv.getInternalDocument() != null
				&& CollectionUtils.isNotEmpty(elnnv.getInternalDocument().getPrnRealEstatePledgeContainers())) {
			for (PrnRealEstatePledgeContainer container : elnnv.getInternalDocument()
					.getPrnRealEstatePledgeContainers()) {
				List<PrnRealEstateAdditionalDescContainer> descContainersToRemove = new ArrayList<PrnRealEstateAdditionalDescContainer>();
				if (Hibernate.isInitialized(container.getPrnRealEstateAdditionalDescContainers())) {
					for (PrnRealEstateAdditionalDescContainer descContainer : container
							.getPrnRealEstateAdditionalDescContainers()) {
						if (Boolean.TRUE.equals(descContainer.getDeleted()) && descContainer.getId() != null) {
							descContainersToRemove.add(descContainer);
						}
					}
					for (PrnRealEstateAdditionalDescContainer descContainer : descContainersToRemove) {
						container.getPrnRealEstateAdditionalDescContainers().remove(descContainer);
						delete(descContainer, executionContext);
					}
				}
			}
		}

		// The main collateral is removed and added again, and each collateral with an allocation
		// cluster gets an eagerly fetched cluster. This runs only when the collaterals set is
		// loaded.
		if (Hibernate.isInitialized(elnnv.getCollaterals())) {
			// move the main collateral to the end of the collaterals
			elnnv.getCollaterals().remove(elnnv.getMainCollateral());
			elnnv.getCollaterals().add(elnnv.getMainCollateral());
			for (Collateral coll : elnnv.getCollaterals()) {
				if (coll.getAllocationCluster() != null) {
					AllocationCluster cluster = EJBHelper.getInstance()
							.getEjb(AllocationClusterManager.class)
									.findAllocationClusterEagerForCollateral(coll);
					coll.setAllocationCluster(cluster);
				}
			}
		}

		// The collaterals are held here because a new ELNNV is saved below with its collaterals
		// set to null. They are put back just before the final save.
		Set<Collateral> collaterals = elnnv.getCollaterals();
		List<PrnRealEstatePledgeContainer> containersToRemove = new ArrayList<PrnRealEstatePledgeContainer>();
		// The ELNNV's back-reference on the internal document is cleared while the document is
		// saved and restored afterwards. The document takes over the ELNNV's pledge containers and
		// has them refreshed by the document manager before it is saved.
		if (elnnv.getInternalDocument() != null) {
			elnnv.getInternalDocument().setElnnv(null);
			elnnv.getInternalDocument().setPrnRealEstatePledgeContainers(elnnv.getPrnRealEstatePledgeContainers());
			InternalDocument document = elnnv.getInternalDocument();
			documentManager.refreshPrnRealEstatePledgeContainer(document);
			document = save(document, executionContext);
			// Signatures follow the same two passes: save the kept ones, then remove the flagged
			// ones. A flagged signature is deleted only if it has an id, but it is always removed
			// from the document, and also from its partner role's signature set when that role and
			// set are loaded.
			if (Hibernate.isInitialized(document.getPrnSignatureSections())) {
				for (PrnSignature signature : document.getPrnSignatureSections()) {
					if (!Boolean.TRUE.equals(signature.getDeleted())) {
						save(signature, executionContext);
					}
				}
				Iterator<PrnSignature> itSignatures = document.getPrnSignatureSections().iterator();
				while (itSignatures.hasNext()) {
					PrnSignature signature = itSignatures.next();
					if (Boolean.TRUE.equals(signature.getDeleted())) {
						if (signature.getId() != null) {
							delete(signature, executionContext);
						}
						PartnerRole partnerRole = signature.getPartnerRole();
						if (Hibernate.isInitialized(partnerRole)) {
							Set<PrnSignature> signatureSections = partnerRole.getPrnSignatureSections();
							if (Hibernate.isInitialized(signatureSections)) {
								signatureSections.remove(signature);
							}
						}
						itSignatures.remove();
					}
				}
			}

			// Here I make sure I don't save 2 instances of the same pledger into the same internalDocument.
			removeDuplicatePledgerInstances(document);

			// A new ELNNV is saved without collaterals at this point so it has an id before its
			// pledge containers are saved with a reference to it.
			if (elnnv.getId() == null) {
				elnnv.setCollaterals(null);
				elnnv = getCrudManager().save(elnnv, executionContext, false, false);
			}

			// saveContainers fills containersToRemove with the containers flagged deleted. They
			// leave the document's set here and the ELNNV's set near the end of saveEntity.
			saveContainers(elnnv, document.getPrnRealEstatePledgeContainers(), containersToRemove,
					executionContext);
			if (!CollectionUtils.isEmpty(containersToRemove)) {
				elnnv.getInternalDocument().getPrnRealEstatePledgeContainers().removeAll(containersToRemove);
			}

			document.setMainCollateral(elnnv.getMainCollateral());

			// The saved document is reattached to the ELNNV in both directions, which restores the
			// link cleared at the start of this branch.
			elnnv.setInternalDocument(document);
			elnnv.getInternalDocument().setElnnv(elnnv);

			// Future owners are handled only when both the container and its owner set are loaded.
			// Flagged owners are removed from the set, detached and deleted before the container
			// itself is saved.
			if (document.getPrnFutureOwnerContainer() != null
					&& Hibernate.isInitialized(document.getPrnFutureOwnerContainer())
					&& document.getPrnFutureOwnerContainer().getFutureOwners() != null && Hibernate
							.isInitialized(document.getPrnFutureOwnerContainer().getFutureOwners())) {
				PrnFutureOwnerContainer container = document.getPrnFutureOwnerContainer();
				Iterator<FutureOwner> iterator = container.getFutureOwners().iterator();
				while (iterator.hasNext()) {
					FutureOwner futureOwner = iterator.next();
					if (Boolean.TRUE.equals(futureOwner.isDeleted())) {
						iterator.remove();
						futureOwner.setFutureOwnerContainer(null);
						delete(futureOwner, executionContext);
					}
				}
				save(container, executionContext);
			}
		} else {
			// Without an internal document the ELNNV only needs an id before its own pledge
			// containers are saved with a reference to it.
			if (elnnv.getId() == null) {
				elnnv = save(elnnv, executionContext);
			}
			saveContainers(elnnv, elnnv.getPrnRealEstatePledgeContainers(), containersToRemove,
					executionContext);
		}
		// Makes sure an id exists before deeds and attachments are pointed at this ELNNV.
		if (elnnv.getId() == null) {
			elnnv = save(elnnv, executionContext);
		}
		// Deleted deeds are collected and removed from the set after the loop, so the set is not
		// changed while it is being iterated. Kept deeds are relinked to the current ELNNV
		// instance, which may be the one returned by an earlier save, and then saved.
		Set<Deed> removedDeeds = new HashSet<>();
		for (Deed deed : elnnv.getDeeds()) {
			if (Boolean.TRUE.equals(deed.isDeleted())) {
				deed.setElnnv(null);
				removedDeeds.add(deed);
				if (deed.getId() != null) {
					delete(deed, executionContext);
				}
			} else {
				deed.setElnnv(elnnv);
				getCrudManager().save(deed, executionContext, false, false);
			}
		}
		elnnv.getDeeds().removeAll(removedDeeds);
		// Attachments follow the deed pattern. A deleted attachment is also detached from its
		// participant before it is deleted.
		Set<Attachment> removedAttachments = new HashSet<>();
		for (Attachment attachment : elnnv.getAttachment()) {
			if (Boolean.TRUE.equals(attachment.isDeleted())) {
				attachment.setElnnv(null);
				if (attachment.getElnnvParticipant() != null) {
					attachment.setElnnvParticipant(null);
				}
				removedAttachments.add(attachment);
				if (attachment.getId() != null) {
					delete(attachment, executionContext);
				}
			} else {
				attachment.setElnnv(elnnv);
				save(attachment, executionContext);
			}
		}
		elnnv.getAttachment().removeAll(removedAttachments);
		// Participants are processed only when the set is loaded. For a deleted participant, its
		// deputy is removed first, then each loaded postal address, phone number and email is
		// unlinked on both sides and deleted if persisted. A linked attachment is only unlinked,
		// never deleted here.
		if (Hibernate.isInitialized(elnnv.getElnnvParticipants())) {
			Set<ELNNVParticipant> removedParticipants = new HashSet<>();
			for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
				if (Boolean.TRUE.equals(participant.isDeleted())) {
					deleteDeputy(participant, executionContext);
					if (participant.getPermanentPostalAddress() != null
							&& Hibernate.isInitialized(participant.getPermanentPostalAddress())) {
						PostalAddress postalAddress = participant.getPermanentPostalAddress();
						postalAddress.setContactElnnvParticipant(null);
						postalAddress.setPermanentElnnvParticipant(null);
						participant.setPermanentPostalAddress(null);
						if (postalAddress.getId() != null) {
							delete(postalAddress, executionContext);
						}
					}
					if (participant.getContactPostalAddress() != null
							&& Hibernate.isInitialized(participant.getContactPostalAddress())) {
						PostalAddress postalAddress = participant.getContactPostalAddress();
						postalAddress.setContactElnnvParticipant(null);
						postalAddress.setPermanentElnnvParticipant(null);
						participant.setContactPostalAddress(null);
						if (postalAddress.getId() != null) {
							delete(postalAddress, executionContext);
						}
					}
					if (participant.getPhoneNumber() != null
							&& Hibernate.isInitialized(participant.getPhoneNumber())) {
						PhoneNumber phoneNumber = participant.getPhoneNumber();
						phoneNumber.setElnnvParticipant(null);
						participant.setPhoneNumber(null);
						if (phoneNumber.getId() != null) {
							delete(phoneNumber, executionContext);
						}
					}
					if (participant.getEmail() != null
							&& Hibernate.isInitialized(participant.getEmail())) {
						Email email = participant.getEmail();
						email.setElnnvParticipant(null);
						participant.setEmail(null);
						if (email.getId() != null) {
							delete(email, executionContext);
						}
					}
					if (participant.getAttachment() != null
							&& Hibernate.isInitialized(participant.getAttachment())) {
						Attachment attachment = participant.getAttachment();
						attachment.setElnnvParticipant(null);
						participant.setAttachment(null);
					}
					participant.setElnnv(null);
					removedParticipants.add(participant);
				} else {
					// For a kept participant the deputy is saved first, so the returned instance
					// can be linked to the participant before the participant is saved. The
					// back-reference field on each loaded contact detail is set to null before
					// that detail is saved.
					ELNNVParticipant deputy = saveDeputy(participant, executionContext);
					if (participant.getPermanentPostalAddress() != null
							&& Hibernate.isInitialized(participant.getPermanentPostalAddress())) {
						participant.getPermanentPostalAddress().setPermanentElnnvParticipant(null);
						save(participant.getPermanentPostalAddress(), executionContext);
					}
					if (participant.getContactPostalAddress() != null
							&& Hibernate.isInitialized(participant.getContactPostalAddress())) {
						participant.getContactPostalAddress().setContactElnnvParticipant(null);
						save(participant.getContactPostalAddress(), executionContext);
					}
					if (participant.getPhoneNumber() != null
							&& Hibernate.isInitialized(participant.getPhoneNumber())) {
						participant.getPhoneNumber().setElnnvParticipant(null);
						save(participant.getPhoneNumber(), executionContext);
					}
					if (participant.getEmail() != null
							&& Hibernate.isInitialized(participant.getEmail())) {
						participant.getEmail().setElnnvParticipant(null);
						save(participant.getEmail(), executionContext);
					}
					if (participant.getAttachment() != null
							&& Hibernate.isInitialized(participant.getAttachment())) {
						save(participant.getAttachment(), executionContext);
					}
					if (deputy != null) {
						deputy.setElnnvParticipant(participant);
						participant.setElnnvParticipantDeputy(deputy);
					}
					participant.setElnnv(elnnv);
					save(participant, executionContext);
				}
			}
			elnnv.getElnnvParticipants().removeAll(removedParticipants);
		}
		// Containers flagged deleted by saveContainers also leave the ELNNV's own set. In the
		// internal-document branch they already left the document's set.
		if (CollectionUtils.isNotEmpty(containersToRemove)) {
			elnnv.getPrnRealEstatePledgeContainers().removeAll(containersToRemove);
		}
		// The collaterals captured before the container saves are restored, so the final save
		// writes them back.
		if (elnnv.getId() != null) {
			elnnv.setCollaterals(collaterals);
			elnnv = save(elnnv, executionContext);
		}

		// Runs before the flush, so the asset item saves it makes are flushed together with the
		// rest.
		refreshItemsProposedForRelease(elnnv, executionContext);

		// After the flush, clear detaches every managed entity. Callers must not rely on lazy
		// loading through the instances they passed in once this returns.
		getEntityManager().flush();
		getEntityManager().clear();
	}

	/**
	 * Replaces pledger instances that share an id with an already seen pledger by that first instance.
	 * 
	 * @param document
	 */
	private void removeDuplicatePledgerInstances(InternalDocument document) {
		// The pledger set of each container is copied with FluentIterable.toSet before the loop,
		// so removing and adding inside the loop does not disturb iteration. For example, if
		// container A holds instance x with id 7 and container B holds a different instance y with
		// id 7, then y in B is replaced by x. Pledgers without an id are never merged.
		Map<Long, RealEstatePledger> allPledgers = new HashMap<>();
		for (PrnRealEstatePledgeContainer container : document.getPrnRealEstatePledgeContainers()) {
			for (RealEstatePledger pledger : FluentIterable.from(container.getPrnRealEstatePledgerLinks())
					.toSet()) {
				if (pledger.getId() == null) {
					continue;
				}
				if (allPledgers.containsKey(pledger.getId())) {
					RealEstatePledger savedPledger = allPledgers.get(pledger.getId());
					if (savedPledger != pledger) {
						container.getPrnRealEstatePledgerLinks().remove(pledger);
						container.getPrnRealEstatePledgerLinks().add(savedPledger);
					}
				} else {
					allPledgers.put(pledger.getId(), pledger);
				}
			}
		}
	}

	/**
	 * Every container is saved, including those flagged deleted. Flagged ones first lose their
	 * ELNNV and document links and are reported through containersToRemove for the caller to drop
	 * from its sets. A null newCivilCode is stored as false. Pledgers are saved only when the
	 * container's links are loaded.
	 */
	private void saveContainers(ELNNV elnnv, Collection<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers,
			Collection<PrnRealEstatePledgeContainer> containersToRemove, MethodExecutionContext executionContext) {
		for (PrnRealEstatePledgeContainer container : prnRealEstatePledgeContainers) {
			if (Boolean.TRUE.equals(container.isDeleted())) {
				containersToRemove.add(container);
				container.setElnnv(null);
				container.setDocument(null);
			}
			if (elnnv.getInternalDocument() == null) {
				container.setDocument(null);
			}
			if (container.getNewCivilCode() == null) {
				container.setNewCivilCode(false);
			}
			getCrudManager().save(container, executionContext, false, false);

			if (Hibernate.isInitialized(container.getPrnRealEstatePledgerLinks())) {
				for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
					getCrudManager().save(pledger, executionContext, false, false);
				}
			}
		}
	}

	/**
	 * Returns null when the participant has no deputy; otherwise it returns the deputy instance
	 * from the last save. The deputy's loaded contact details are saved before the deputy. Audit
	 * fields are set to now, the MODIFY transition and the user name from the SLF4J MDC. The
	 * deputy's link to its participant is cleared before saving, and the caller re-establishes it.
	 */
	private ELNNVParticipant saveDeputy(ELNNVParticipant participant, MethodExecutionContext executionContext) {
		if (participant.getElnnvParticipantDeputy() == null) {
			return null;
		}
		ELNNVParticipant deputy = participant.getElnnvParticipantDeputy();
		if (deputy.getPermanentPostalAddress() != null
				&& Hibernate.isInitialized(deputy.getPermanentPostalAddress())) {
			deputy.getPermanentPostalAddress().setPermanentElnnvParticipant(null);
			save(deputy.getPermanentPostalAddress(), executionContext);
		}
		if (deputy.getContactPostalAddress() != null
				&& Hibernate.isInitialized(deputy.getContactPostalAddress())) {
			deputy.getContactPostalAddress().setContactElnnvParticipant(null);
			save(deputy.getContactPostalAddress(), executionContext);
		}
		if (deputy.getPhoneNumber() != null && Hibernate.isInitialized(deputy.getPhoneNumber())) {
			deputy.getPhoneNumber().setElnnvParticipant(null);
			save(deputy.getPhoneNumber(), executionContext);
		}
		if (deputy.getEmail() != null && Hibernate.isInitialized(deputy.getEmail())) {
			deputy.getEmail().setElnnvParticipant(null);
			save(deputy.getEmail(), executionContext);
		}
		if (deputy.getAttachment() != null && Hibernate.isInitialized(deputy.getAttachment())) {
			save(deputy.getAttachment(), executionContext);
		}
		deputy.setLastTime(new Date());
		deputy.setLastTransition(ELNNVParticipant.TransitionIds.MODIFY.getText());
		deputy.setLastUser(MDC.get("userName"));
		deputy.setElnnvParticipant(null);
		deputy = save(deputy, executionContext);
		deputy = save(deputy, executionContext);

		return deputy;
	}

	/**
	 * Mirrors the participant deletion in saveEntity for the deputy. Each loaded contact detail is
	 * unlinked on both sides and deleted if persisted, and the attachment is only unlinked. The
	 * deputy is detached from its participant and the ELNNV before it is deleted, and it is
	 * deleted only if it has an id.
	 */
	private void deleteDeputy(ELNNVParticipant participant, MethodExecutionContext executionContext) {
		if (participant.getElnnvParticipantDeputy() == null) {
			return;
		}
		ELNNVParticipant deputy = participant.getElnnvParticipantDeputy();
		if (deputy.getPermanentPostalAddress() != null
				&& Hibernate.isInitialized(deputy.getPermanentPostalAddress())) {
			PostalAddress postalAddress = deputy.getPermanentPostalAddress();
			postalAddress.setPermanentElnnvParticipant(null);
			postalAddress.setContactElnnvParticipant(null);
			deputy.setPermanentPostalAddress(null);
			if (postalAddress.getId() != null) {
				delete(postalAddress, executionContext);
			}
		}
		if (deputy.getContactPostalAddress() != null
				&& Hibernate.isInitialized(deputy.getContactPostalAddress())) {
			PostalAddress postalAddress = deputy.getContactPostalAddress();
			postalAddress.setPermanentElnnvParticipant(null);
			postalAddress.setContactElnnvParticipant(null);
			deputy.setContactPostalAddress(null);
			if (postalAddress.getId() != null) {
				delete(postalAddress, executionContext);
			}
		}
		if (deputy.getPhoneNumber() != null && Hibernate.isInitialized(deputy.getPhoneNumber())) {
			PhoneNumber phoneNumber = deputy.getPhoneNumber();
			phoneNumber.setElnnvParticipant(null);
			deputy.setPhoneNumber(null);
			if (phoneNumber.getId() != null) {
				delete(phoneNumber, executionContext);
			}
		}
		if (deputy.getEmail() != null && Hibernate.isInitialized(deputy.getEmail())) {
			Email email = deputy.getEmail();
			email.setElnnvParticipant(null);
			deputy.setEmail(null);
			if (email.getId() != null) {
				delete(email, executionContext);
			}
		}
		if (deputy.getAttachment() != null && Hibernate.isInitialized(deputy.getAttachment())) {
			Attachment attachment = deputy.getAttachment();
			attachment.setElnnvParticipant(null);
			deputy.setAttachment(null);
		}
		deputy.setElnnvParticipant(null);
		deputy.setElnnv(null);
		participant.setElnnvParticipantDeputy(null);
		if (deputy.getId() != null) {
			delete(deputy, executionContext);
		}
	}

	/**
	 * Does nothing when either argument is null. Unlike saveEntity, the contact details are saved
	 * without their back-reference fields being changed, and the attachment is not saved. The
	 * participant gets MDC-based audit fields and is linked to the given ELNNV before it is saved.
	 */
	public void saveParticipant(ELNNV elnnv, ELNNVParticipant participant, MethodExecutionContext executionContext) {

		if (elnnv == null || participant == null) {
			return;
		}
		saveDeputy(participant, executionContext);
		participant.setLastTime(new Date());
		participant.setLastTransition(ELNNVParticipant.TransitionIds.MODIFY.getText());
		participant.setLastUser(MDC.get("userName"));

		if (participant.getPermanentPostalAddress() != null
				&& Hibernate.isInitialized(participant.getPermanentPostalAddress())) {
			save(participant.getPermanentPostalAddress(), executionContext);
		}
		if (participant.getContactPostalAddress() != null
				&& Hibernate.isInitialized(participant.getContactPostalAddress())) {
			save(participant.getContactPostalAddress(), executionContext);
		}
		if (participant.getPhoneNumber() != null && Hibernate.isInitialized(participant.getPhoneNumber())) {
			save(participant.getPhoneNumber(), executionContext);
		}
		if (participant.getEmail() != null && Hibernate.isInitialized(participant.getEmail())) {
			save(participant.getEmail(), executionContext);
		}
		participant.setElnnv(elnnv);
		save(participant, executionContext);
	}

	public ELNNV fetchEntity(Long elnnvId) {
		// Fetch-joins the owner, main collateral, pledge containers and submissions. The numbering
		// fields shown on the ELNNV are then copied from the internal document, which holds them
		// when one exists.
		ELNNV elnnv = runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
				+ "left join fetch elnnv.ownerInDms " + "left join fetch elnnv.mainCollateral "
				+ "left join fetch elnnv.prnRealEstatePledgeContainers " + "left join fetch elnnv.submissions "
				+ "where elnnv.id = ? ", elnnvId);

		if (elnnv.getInternalDocument() != null) {
			InternalDocument internalDocument = elnnv.getInternalDocument();
			elnnv.setPrnPrintoutNumberPrefix(internalDocument.getPrnPrintoutNumberPrefix());
			elnnv.setAgreementNumber(internalDocument.getAgreementNumber());
			elnnv.setEvidenceNumber(internalDocument.getEvidenceNumber());
			elnnv.setDocumentNameBase(getDefaultDocumentNameBase(elnnv));

			// Collaterals with their assets are loaded only for printing template CLCD0116.
			if (("CLCD0116").equals(internalDocument.getPrintingTemplateCode())) {
				elnnv.setCollaterals(fetchCollaterals(elnnv.getId()));
			}
		}

		// A freshly fetched ELNNV never carries a pending main collateral switch, so saveEntity
		// will not call changeMainCollateral for it.
		elnnv.setNewMainCollateral(null);
		return elnnv;
	}

	/**
	 * @return elnnv.collaterals with their assets fetched
	 */
	public Set<Collateral> fetchCollaterals(Long elnnvId) {
		ELNNV elnnv = runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
				+ "left join fetch elnnv.collaterals coll " + "left join fetch coll.collateralAsset asset "
				+ "left join fetch asset.collateralTypeSettings " + "where elnnv.id = ? ", elnnvId);
		return elnnv.getCollaterals();
	}

	@Override
	public Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainers(Long elnnvId) {
		// Loads each container with its pledger links, which is the minimum saveEntity needs when
		// it re-fetches containers.
		ELNNV elnnv = runJPQLQueryWithSingleResult(
				"select elnnv from ELNNV elnnv " + "left join fetch elnnv.prnRealEstatePledgeContainers c "
						+ "left join fetch c.prnRealEstatePledgerLinks l " + "where elnnv.id = ? ",
				elnnvId);
		return elnnv.getPrnRealEstatePledgeContainers();
	}

	@Override
	public Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainersWithLinks(Long elnnvId) {
		// Goes deeper than the method above: each pledger's asset item with its lot evidence, its
		// partners, and its cadastre share with both share owners.
		ELNNV elnnv = runJPQLQueryWithSingleResult(
				"select elnnv from ELNNV elnnv " + "left join fetch elnnv.prnRealEstatePledgeContainers c "
						+ "left join fetch c.prnRealEstatePledgerLinks l " + "LEFT JOIN FETCH l.realEstateAssetItem reai "
						+ "LEFT JOIN FETCH reai.lotSimEvidenceReai evidence " + "LEFT JOIN FETCH l.partner partner "
						+ "LEFT JOIN FETCH l.sjmPartner sjmPartner " + "LEFT JOIN FETCH l.cadastreREShare cadastreREShare "
						+ "LEFT JOIN FETCH cadastreREShare.shareOwner1 " + "LEFT JOIN FETCH cadastreREShare.shareOwner2 "
						+ "where elnnv.id = ? ",
				elnnvId);
		return elnnv.getPrnRealEstatePledgeContainers();
	}

	public List<Object[]> getREAIAndPropertyCertificateAssigments(Long elnnvId) {
		// Returns null for a null id. Because of the left joins, a container without pledgers, or
		// a pledger without an asset item or certificate, still yields a row with null columns.
		// Each row holds the asset item id, certificate id, cadastre territory and ownership
		// certificate number, in that order.
		if (elnnvId == null) {
			return null;
		}
		return runJPQLQuery("select reai.id, pc.id, pc.cadastreTerritory, pc.ownershipCertificateNumber "
				+ "from PrnRealEstatePledgeContainer c " + "left join c.prnRealEstatePledgerLinks l "
				+ "LEFT JOIN l.realEstateAssetItem reai " + "LEFT JOIN reai.propertyCertificate pc "
				+ "where c.elnnv.id = ? ", elnnvId);
	}

	public List<String> getCadastreTerritoriesForContainer(Long containerId) {
		// Distinct territories of the certificates reached through the container's pledgers. A
		// null territory from a missing certificate can appear in the list.
		return runJPQLQuery("select distinct pc.cadastreTerritory " + "from PrnRealEstatePledgeContainer c "
				+ "left join c.prnRealEstatePledgerLinks l " + "LEFT JOIN l.realEstateAssetItem reai "
				+ "LEFT JOIN reai.propertyCertificate pc " + "where c.id = ? ", containerId);
	}

	public List<String> getCadastreTerritoriesForPledger(Long pledgerId) {
		// The entity name in the query comes from the class's simple name, so it follows a rename
		// of RealEstatePledger.
		return runJPQLQuery("select distinct pc.cadastreTerritory " + "from "
				+ RealEstatePledger.class.getSimpleName() + " pledger " + "LEFT JOIN pledger.realEstateAssetItem reai "
				+ "LEFT JOIN reai.propertyCertificate pc " + "where pledger.id = ? ", pledgerId);
	}

	public Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainersWithLinksForInternalDocument(
			Long docId) {
		InternalDocument doc = runJPQLQueryWithSingleResult(
				"select doc from InternalDocument doc " + "left join fetch doc.prnRealEstatePledgeContainers c "
						+ "left join fetch c.prnRealEstatePledgerLinks l " + "LEFT JOIN FETCH l.realEstateAssetItem reai "
						+ "LEFT JOIN FETCH reai.propertyCertificate pc " + "LEFT JOIN FETCH l.partner partner "
						+ "LEFT JOIN FETCH l.sjmPartner sjmPartner " + "LEFT JOIN FETCH l.cadastreREShare cadastreREShare "
						+ "LEFT JOIN FETCH cadastreREShare.shareOwner1 " + "LEFT JOIN FETCH cadastreREShare.shareOwner2 "
						+ "where doc.id = ? ",
				docId);
		return doc.getPrnRealEstatePledgeContainers();
	}

	public Set<PrnSignature> fetchPrnSignatures(Long docId) {
		InternalDocument doc = runJPQLQueryWithSingleResult(
				"select doc from InternalDocument doc " + "left join fetch doc.prnSignatureSections s "
						+ "left join fetch s.partner " + "left join fetch s.partnerRole " + "left join fetch s.companyRepresentatives "
						+ "where doc.id = ? ",
				docId);
		return doc.getPrnSignatureSections();
	}

	public PrnSignature fetchPrnSignature(Long signatureId) {
		return runJPQLQueryWithSingleResult("select s from PrnSignature s "
				+ "left join fetch s.partner " + "left join fetch s.partnerRole " + "left join fetch s.companyRepresentatives "
				+ "where s.id = ? ", signatureId);
	}

	public Partner fetchPrnSignaturePartner(Long signatureId) {
		// Any exception thrown by the query is caught and turned into a null result, as is a
		// missing signature. Callers only see a partner or null.
		PrnSignature signature = null;

		try {
			signature = runJPQLQueryWithSingleResult("select s from PrnSignature s "
					+ "left join fetch s.partner " + "left join fetch s.partnerRole " + "left join fetch s.companyRepresentatives "
					+ "where s.id = ? ", signatureId);
		} catch (Exception e) {
		}

		if (signature == null) {
			return null;
		} else {
			return signature.getPartner();
		}
	}

	@Override
	public PrnRealEstatePledgeContainer fetchPrnRealEstatePledgeContainer(Long containerId) {
		// Loads a container with its pledgers, each pledger's functional unit and that unit's
		// collaterals, partners, and asset item with lot evidence. findMatchingContainer's callers
		// and getContainerCadasatreTerritory rely on these links being loaded.
		return runJPQLQueryWithSingleResult(
				"select container from PrnRealEstatePledgeContainer container " + "LEFT JOIN FETCH container.prnRealEstatePledgerLinks links "
						+ "LEFT JOIN FETCH links.functionalUnit fu " + "LEFT JOIN FETCH links.partner p "
						+ "LEFT JOIN FETCH links.sjmPartner sp " + "LEFT JOIN FETCH links.realEstateAssetItem reai "
					+ "LEFT JOIN FETCH reai.lotSimEvidenceReai evidence "
            + "LEFT JOIN FETCH fu.collaterals coll " + "where container.id = ? ",
				containerId);
	}

	@Override
	public Collateral fetchMainCollateral(Long documentId) {
		Document document = runJPQLQueryWithSingleResult("select document from Document document "
				+ "left join fetch document.mainCollateral " + "where document.id = ? ", documentId);
		return document.getMainCollateral();
	}

	public ELNNV fetchWithInternalDocument(Long elnnvId) {
		// Loads what recalculateELNNVFilename and the numbering defaults read: the internal
		// document with its template definition, the main collateral and the owner.
		return runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
				+ "left join fetch elnnv.internalDocument intDoc left join fetch intDoc.printingTemplateDefinition "
				+ "left join fetch elnnv.mainCollateral " + "left join fetch elnnv.ownerInDms "
				+ "where elnnv.id = ? ", elnnvId);
	}

	public PrintingTemplateDefinition fetchPrintingTemplateDefinition(Long documentId) {
		Document document = runJPQLQueryWithSingleResult(
				"select document from Document document " + "left join fetch document.printingTemplateDefinition ptd "
						+ "where document.id = ? ",
				documentId);
		return document.getPrintingTemplateDefinition();
	}

	public Set<ELNNVParticipant> fetchElnnvParticipants(Long elnnvId) {
		// Fetch-joins each participant's partners and contact details together with the deputy's
		// contact details, so save and validation code can walk them without lazy loads.
		ELNNV elnnv = runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
				+ "left join fetch elnnv.elnnvParticipants participant " + "left join fetch participant.partner "
				+ "left join fetch participant.sjmPartner " + "left join fetch participant.permanentPostalAddress "
				+ "left join fetch participant.phoneNumber " + "left join fetch participant.email "
				+ "left join fetch participant.contactPostalAddress "
				+ "left join fetch participant.elnnvParticipantDeputy deputy "
				+ "left join fetch deputy.permanentPostalAddress " + "left join fetch deputy.phoneNumber "
				+ "left join fetch deputy.email " + "left join fetch deputy.contactPostalAddress "
				+ "where elnnv.id = ? ", elnnvId);
		return elnnv.getElnnvParticipants();
	}

	@Override
	public ELNNVParticipant fetchElnnvParticipant(Long elnnvParticipantId) {
		// The single-participant variant also fetches the ELNNV and the participant it deputises
		// for, in addition to the details loaded by fetchElnnvParticipants.
		return runJPQLQueryWithSingleResult("select participant from ELNNVParticipant participant "
				+ "left join fetch participant.partner " + "left join fetch participant.sjmPartner "
				+ "left join fetch participant.elnnv " + "left join fetch participant.permanentPostalAddress "
				+ "left join fetch participant.phoneNumber " + "left join fetch participant.elnnvParticipant "
				+ "left join fetch participant.email " + "left join fetch participant.contactPostalAddress "
				+ "left join fetch participant.elnnvParticipantDeputy deputy "
				+ "left join fetch deputy.permanentPostalAddress " + "left join fetch deputy.phoneNumber "
				+ "left join fetch deputy.email " + "left join fetch deputy.contactPostalAddress "
				+ "where participant.id = ? ", elnnvParticipantId);
	}

	@Override
	public ELNNVParticipant fetchElnnvParticipantWithPartnerOnly(Long elnnvParticipantId) {
		return runJPQLQueryWithSingleResult("select participant from ELNNVParticipant participant "
				+ "left join fetch participant.partner "
				+ "where participant.id = ? ", elnnvParticipantId);
	}

	public Set<Deed> fetchDeeds(Long elnnvId) {
		ELNNV elnnv = runJPQLQueryWithSingleResult(
				"select elnnv from ELNNV elnnv " + "left join fetch elnnv.deeds " + "where elnnv.id = ? ",
				elnnvId);
		return elnnv.getDeeds();
	}

	public Set<Attachment> fetchAttachment(Long elnnvId) {
		ELNNV elnnv = runJPQLQueryWithSingleResult(
				"select elnnv from ELNNV elnnv " + "left join fetch elnnv.attachment " + "where elnnv.id = ? ",
				elnnvId);
		return elnnv.getAttachment();
	}

	public PrnSecuredLoansContainer fetchPrnSecuredLoansContainer(Long containerId) {
		// Loads a secured loans container with both its sums and its items. The two methods below
		// each load only one of these collections.
		return runJPQLQueryWithSingleResult(
				"select container from PrnSecuredLoansContainer container " + "left join fetch container.sums "
						+ "left join fetch container.items " + "where container.id = ? ",
				containerId);
	}

	public Set<PrnSecuredLoanItem> fetchPrnSecuredLoansContainerItems(Long containerId) {
		PrnSecuredLoansContainer container = runJPQLQueryWithSingleResult(
				"select container from PrnSecuredLoansContainer container " + "left join fetch container.items "
						+ "where container.id = ? ",
				containerId);
		return container.getItems();
	}

	public Set<PrnSecuredLoanSum> fetchPrnSecuredLoansContainerSums(Long containerId) {
		PrnSecuredLoansContainer container = runJPQLQueryWithSingleResult(
				"select container from PrnSecuredLoansContainer container " + "left join fetch container.sums "
						+ "where container.id = ? ",
				containerId);
		return container.getSums();
	}

	public RealEstatePledger fetchPledger(Long pledgerId) {
		// The widest pledger fetch: functional unit with its collaterals, containers, both
		// partners, asset item, and cadastre share with both owners.
		return runJPQLQueryWithSingleResult(
				"select pledger from RealEstatePledger pledger " + "LEFT JOIN FETCH pledger.functionalUnit fu "
						+ "LEFT JOIN FETCH pledger.containers container " + "LEFT JOIN FETCH pledger.partner partner "
						+ "LEFT JOIN FETCH pledger.sjmPartner partner " + "LEFT JOIN FETCH pledger.realEstateAssetItem reai "
						+ "LEFT JOIN FETCH fu.collaterals coll " + "LEFT JOIN FETCH pledger.cadastreREShare cadastreREShare "
			        + "LEFT JOIN FETCH cadastreREShare.shareOwner1 "
			        + "LEFT JOIN FETCH cadastreREShare.shareOwner2 "
            + "where pledger.id = ? ",
				pledgerId);
	}

	public RealEstatePledger fetchPledgerWithContainerOnly(Long pledgerId) {
		return runJPQLQueryWithSingleResult(
				"select pledger from RealEstatePledger pledger "
						+ "LEFT JOIN FETCH pledger.containers container " + "where pledger.id = ? ",
				pledgerId);
	}

	public RealEstatePledger fetchPledgerWithREAIAndPartner(Long pledgerId) {
		return runJPQLQueryWithSingleResult("select pledger from RealEstatePledger pledger "
				+ "LEFT JOIN FETCH pledger.partner partner " + "LEFT JOIN FETCH pledger.sjmPartner partner "
				+ "LEFT JOIN FETCH pledger.realEstateAssetItem reai " + "LEFT JOIN FETCH pledger.cadastreREShare cadastreREShare "
				+ "LEFT JOIN FETCH cadastreREShare.shareOwner1 " + "LEFT JOIN FETCH cadastreREShare.shareOwner2 "
				+ "where pledger.id = ? ",
				pledgerId);
	}

	public RealEstatePledger fetchPledgerOnlyWithREAI(Long pledgerId) {
		return runJPQLQueryWithSingleResult("select pledger from RealEstatePledger pledger "
				+ "LEFT JOIN FETCH pledger.realEstateAssetItem reai "
				+ "LEFT JOIN FETCH reai.lotSimEvidenceReai evidence "
				+ "where pledger.id = ? ", pledgerId);
	}

  /**
   * Loads only what getContainerCadasatreTerritory needs to read a pledger's cadastre territory:
   * the asset item and its property certificate.
   */
  public RealEstatePledger fetchPledgerOnlyWithREAIandPC(Long pledgerId) {
    return runJPQLQueryWithSingleResult(
        "select pledger from RealEstatePledger pledger "
            + "LEFT JOIN FETCH pledger.realEstateAssetItem reai "
            + "LEFT JOIN FETCH reai.propertyCertificate pc "
            + "where pledger.id = ? ",
        pledgerId);
  }

	@Override
	public void setApplicantsOnParticipants(ELNNV elnnv) {
		if (elnnv == null || elnnv.getElnnvParticipants() == null) {
			return;
		}
		if (elnnv.getId() != null && !Hibernate.isInitialized(elnnv.getElnnvParticipants())) {
			elnnv.setElnnvParticipants(fetchElnnvParticipants(elnnv.getId()));
		}
		boolean deliverElectronically = Boolean.TRUE.equals(elnnv.getDeliverElectronically());
		String csCluid = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV",
				"defaultCLUIDforCS");
		Partner csPartner = (csCluid == null ? null
				: EJBHelper.getInstance().getEjb(PartnerManager.class).getPartner(csCluid));
		for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
			if (participant == null || Boolean.TRUE.equals(participant.isDeleted())) {
				continue;
			}
			if (ELNNV.CreationTypes.ENTRY.getText().equals(elnnv.getType())) {
				participant.setApplicant(isCS(participant, csPartner) || !deliverElectronically);
			} else if (ELNNV.CreationTypes.ERASURE.getText().equals(elnnv.getType())) {
				if (isCS(participant, csPartner)) {
					participant.setApplicant(deliverElectronically);
				} else {
					participant.setApplicant(!deliverElectronically);
				}
			}
		}
	}

	private boolean isCS(ELNNVParticipant participant, Partner csPartner) {
		// Two participants match only when both partners and both CLUIDs are present and the
		// CLUIDs compare equal through StringUtils.isEqual.
		return csPartner != null && participant.getPartner() != null
				&& participant.getPartner().getCluid() != null
				&& StringUtils.isEqual(participant.getPartner().getCluid(), csPartner.getCluid());
	}

	public Deed getMainDeed(ELNNV elnnv) {
		// Loads the deeds if needed and returns the first one flagged main in set iteration order,
		// or null when none is flagged.
		if (elnnv == null) {
			return null;
		}
		if (elnnv.getId() != null && !Hibernate.isInitialized(elnnv.getDeeds())) {
			elnnv.setDeeds(fetchDeeds(elnnv.getId()));
		}
		for (Deed deed : elnnv.getDeeds()) {
			if (deed == null || !Boolean.TRUE.equals(deed.getMain())) {
				continue;
			}
			return deed;
		}
		return null;
	}

	public void createAndAddParticipants(ELNNV elnnv) {
		ELNNVRules.createAndAddParticipants(elnnv);
	}

	/**
	 * The default full agreement number of the ELNNV.
	 * 
	 * @param elnnv
	 */
	public String getDefaultFullAgreementNumber(ELNNV elnnv) {
		// Fallback order: the internal document's agreement number, then the ELNNV's own, then the
		// main collateral's. Null is returned when the main collateral is missing.
		if (elnnv == null) {
			return null;
		}
		if (elnnv.getInternalDocument() != null && elnnv.getInternalDocument().getAgreementNumber() != null) {
			return elnnv.getInternalDocument().getAgreementNumber();
		}
		if (elnnv.getAgreementNumber() != null) {
			return elnnv.getAgreementNumber();
		}
		if (elnnv.getMainCollateral() == null) {
			return null;
		}
		return elnnv.getMainCollateral().getAgreementNumber();
	}

	/**
	 * The default evidence number of the ELNNV.
	 * 
	 * @param elnnv
	 */
	public String getDefaultEvidenceNumber(ELNNV elnnv) {
		// Same fallback order as the agreement number, but the last step takes the first loan
		// found for the main collateral and strips leading zeros from its loan number, so "000123"
		// becomes "123". Null is returned when the collateral has no loans.
		if (elnnv == null) {
			return null;
		}
		if (elnnv.getInternalDocument() != null && elnnv.getInternalDocument().getEvidenceNumber() != null) {
			return elnnv.getInternalDocument().getEvidenceNumber();
		}
		if (elnnv.getEvidenceNumber() != null) {
			return elnnv.getEvidenceNumber();
		}
		if (elnnv.getMainCollateral() == null) {
			return null;
		}
		List<BasicLoan> loanList = collateralManager.findAllLoansForCollateral(elnnv.getMainCollateral());
		if (loanList.size() > 0) {
			BasicLoan loan = loanList.iterator().next();
			return loan.getLoanNumber().replaceAll("^0+", "");
		}
		return null;
	}

	/**
	 * The default documentNameBase of the ELNNV: the display name of its document type.
	 * 
	 * @param elnnv
	 */
	public String getDefaultDocumentNameBase(ELNNV elnnv) {
		// Resolves the ELNNV's document type against the CBCOL_DocumentType code base. The
		// element's display name is returned in the system default language, or null if the type
		// has no element.
		if (elnnv == null) {
			return null;
		}
		String documentType = elnnv.getDocumentType();
		CodeElement documentTypeElement = EJBHelper.getInstance()
				.getEjb(CodeListManager.class)
						.getCodeElementByCodeBaseIdAndCodeElementCode(
								"cscollateral/CBCOL_DocumentType", documentType);
		if (documentTypeElement == null) {
			return null;
		}
		UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance()
				.getEjb(UniversalLanguageManager.class);
		return universalLanguageManager.getValue(documentTypeElement.getDisplayNameUniv(),
				universalLanguageManager.getSystemDefaultLanguage());
	}

	/**
	 * @param preventPersisting
	 *            if true, the id of the elnnv is cleared while the rule runs
	 */
	public void recalculateELNNVFilename(ELNNV elnnv, boolean preventPersisting) {
		// With preventPersisting the ELNNV's id is cleared only for the duration of the rule and
		// restored in the finally block, even when the rule throws. A null rule result leaves
		// everything unchanged. Otherwise the new file name is copied and then propagated to
		// participants, and the internal document receives the ELNNV's numbering fields and an
		// initialised owner.
		if (elnnv == null) {
			return;
		}
		RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		Long originalId = elnnv.getId();
		if (preventPersisting) {
			elnnv.setId(null);
		}
		ELNNV result;
		try {
			result = (ELNNV) ruleExecutor.fireRule("CalculateELNNVFilenameRule", elnnv,
					ruleFiringContext);
		} finally {
			if (preventPersisting) {
				elnnv.setId(originalId);
			}
		}
		if (result == null) {
			return;
		}
		elnnv.setElnnvFileName(result.getElnnvFileName());

		updateParticipantsConnectedEntityDescription(elnnv);

		InternalDocument document = elnnv.getInternalDocument();
		if (document != null) {
			initializeOwner(document);
			document.setPrnPrintoutNumberPrefix(elnnv.getPrnPrintoutNumberPrefix());
			document.setAgreementNumber(elnnv.getAgreementNumber());
			document.setEvidenceNumber(elnnv.getEvidenceNumber());
		}
	}

	private void updateParticipantsConnectedEntityDescription(ELNNV elnnv) {
		// Participants of a persisted ELNNV are re-fetched if unloaded, and each one gets the
		// ELNNV's current file name as its connected entity description.
		if (elnnv == null) {
			return;
		}
		if (!Hibernate.isInitialized(elnnv.getElnnvParticipants()) && elnnv.getId() != null) {
			elnnv.setElnnvParticipants(fetchElnnvParticipants(elnnv.getId()));
		}
		for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
			participant.setConnectedEntiyDesc(elnnv.getElnnvFileName());
		}
	}

	private void initializeOwner(InternalDocument document) {
		// Only an owner that is an unloaded proxy is replaced, with the owner the document manager
		// returns. A null owner stays null.
		Partner owner = document.getOwnerInDms();
		if (owner != null && !Hibernate.isInitialized(owner)) {
			owner = documentManager.getDocumentOwner(document);
			document.setOwnerInDms(owner);
		}
	}

	/**
	 * @param preventPersisting
	 *            if true, the id of the elnnv is cleared while the rule runs
	 */
	public void recalculateELNNVFileNumber(ELNNV elnnv, boolean preventPersisting) {
		// Follows the same id-clearing pattern as recalculateELNNVFilename, but only copies the
		// file number from the rule's result.
		if (elnnv == null) {
			return;
		}
		RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		Long originalId = elnnv.getId();
		if (preventPersisting) {
			elnnv.setId(null);
		}
		ELNNV result;
		try {
			result = (ELNNV) ruleExecutor.fireRule("CalculateELNNVFileNumberRule", elnnv,
					ruleFiringContext);
		} finally {
			if (preventPersisting) {
				elnnv.setId(originalId);
			}
		}
		if (result == null) {
			return;
		}
		elnnv.setFileNumber(result.getFileNumber());
	}

	/**
	 * @param preventPersisting
	 *            if true, the id of the main deed is cleared while the rule runs
	 */
	public void recalculateMainDeedName(ELNNV elnnv, String loanContractNumber, boolean preventPersisting) {
		// Does nothing when the ELNNV has no main deed. The deed first receives the ELNNV's
		// numbering fields and the given loan contract number, so the rule computes the name from
		// current values. Only the deed's id is cleared while the rule runs.
		if (elnnv == null) {
			return;
		}
		Deed mainDeed = getMainDeed(elnnv);
		if (mainDeed == null) {
			return;
		}
		mainDeed.setAgreementNumber(elnnv.getAgreementNumber());
		mainDeed.setEvidenceNumber(elnnv.getEvidenceNumber());
		mainDeed.setPrnPrintoutNumberPrefix(elnnv.getPrnPrintoutNumberPrefix());
		mainDeed.setLoanContractNumber(loanContractNumber);

		RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		Long originalId = mainDeed.getId();
		if (preventPersisting) {
			mainDeed.setId(null);
		}
		Deed result;
		try {
			result = (Deed) ruleExecutor.fireRule("CalculateDeedNameRule", mainDeed,
					ruleFiringContext);
		} finally {
			if (preventPersisting) {
				mainDeed.setId(originalId);
			}
		}
		if (result == null) {
			return;
		}
		mainDeed.setName(result.getName());
		mainDeed.setFileNumber(result.getFileNumber());
	}

	/**
	 * @param preventPersisting
	 *            if true, the id of the internal document is cleared while the rule runs
	 */
	public void generateFileMimeTypeRuleForInternalDocument(ELNNV elnnv, boolean preventPersisting) {
		// Requires an internal document. Its id is cleared around the rule when preventPersisting
		// is set, and only the mime type is taken from the result.
		if (elnnv == null || elnnv.getInternalDocument() == null) {
			return;
		}
		InternalDocument internalDocument = elnnv.getInternalDocument();
		RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
		RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
		Long originalId = internalDocument.getId();
		if (preventPersisting) {
			internalDocument.setId(null);
		}
		InternalDocument result;
		try {
			result = (InternalDocument) ruleExecutor.fireRule("FileMimeTypeRule", internalDocument,
					ruleFiringContext);
		} finally {
			if (preventPersisting) {
				internalDocument.setId(originalId);
			}
		}
		if (result == null) {
			return;
		}
		internalDocument.setMimeType(result.getMimeType());
	}

	public BasicLoan getFirstLoan(ELNNV elnnv) {
		// Sorts the returned loan list in place by ascending id and returns the loan with the
		// lowest id. For example, ids 12, 5 and 9 give the loan with id 5. Returns null when there
		// is no main collateral or no loan, and each loan id must be non-null for the comparator.
		if (elnnv == null || elnnv.getMainCollateral() == null) {
			return null;
		}

		BasicLoan result = null;
		List<BasicLoan> loanList = collateralManager.getAllLoansForCollateral(elnnv.getMainCollateral());
		if (CollectionUtils.isNotEmpty(loanList)) {
			Collections.sort(loanList, new Comparator<BasicLoan>() {
				@Override
				public int compare(BasicLoan loan1, BasicLoan loan2) {
					return loan1.getId().compareTo(loan2.getId());
				}
			});
			result = loanList.get(0);
		}
		return result;
	}

	/**
	 * just a facade method so I don't have to get the manager myself every time
	 */
	@Override
	public <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id) {
		return getCrudManager().find(clazz, id);
	}

	public boolean hasApprovedSubmission(ELNNV elnnv) {
		// A null or unsaved ELNNV has no approved submission. When the loaded set is empty or
		// unloaded, the submissions are read again from the database, so an empty in-memory set
		// does not hide stored ones.
		if (elnnv == null || elnnv.getId() == null) {
			return false;
		}
		Set<Submission> submissions = elnnv.getSubmissions();
		if (!Hibernate.isInitialized(elnnv.getSubmissions()) || CollectionUtils.isEmpty(elnnv.getSubmissions())) {
			ELNNV elnnvInDB = runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
					+ "left join fetch elnnv.submissions " + "where elnnv.id = ? ", elnnv.getId());
			submissions = elnnvInDB.getSubmissions();
		}
		for (Submission submission : submissions) {
			if (submission == null || !Submission.States.APPROVED.getText().equals(submission.getState())) {
				continue;
			}
			return true;
		}
		return false;
	}

	public Submission fetchActualSubmission(Long elnnvId) {
		// Also fetches the actual submission's errors, so they can be read after the persistence
		// context closes.
		ELNNV elnnv = runJPQLQueryWithSingleResult("select elnnv from ELNNV elnnv "
				+ "left join fetch elnnv.actualSubmission act left join fetch act.errors " + "where elnnv.id = ? ",
				elnnvId);
		return elnnv.getActualSubmission();
	}

	public Set<String> getAllCadastreTerritoriesOfReais(ELNNV elnnv) {
		// Collects the asset items of every persisted collateral, then looks up each item's
		// property certificate. Territories land in a set, so each one appears once, and items
		// without a certificate add nothing.
		if (elnnv == null || elnnv.getCollaterals() == null) {
			return null;
		}
		Set<String> result = new HashSet<String>();
		// real estate assets
		Set<RealEstateAssetItem> realEstateAssetItems = new HashSet<RealEstateAssetItem>();
		Set<Collateral> collaterals = elnnv.getCollaterals();
		if (!Hibernate.isInitialized(collaterals)) {
			collaterals = fetchCollaterals(elnnv.getId());
		}
		for (Collateral collateral : collaterals) {
			if (collateral == null || collateral.getId() == null) {
				continue;
			}
			realEstateAssetItems.addAll(collateralManager.fetchREAIs(collateral));
		}
		CollateralAssetItemManager collateralAssetItemManager = EJBHelper
				.getInstance().getEjb(CollateralAssetItemManager.class);
		for (RealEstateAssetItem realEstateAssetItem : realEstateAssetItems) {
			PropertyCertificate pc = collateralAssetItemManager.fetchPropertyCertificate(realEstateAssetItem);
			if (pc == null) {
				continue;
			}
			result.add(pc.getCadastreTerritory());
		}
		return result;
	}

	public Set<String> getAllCadastreSiteCodes(Set<String> cadastreTerritories) {
		// A null input gives an empty set, but an empty input means all territories. Every active
		// element of the CBCOL_CadastreTerritory code base is then mapped to its
		// CBCOL_CadastreSite code through its description, and elements with no such code are
		// skipped.
		Set<String> result = new HashSet<String>();
		if (cadastreTerritories == null) {
			return result;
		}
		CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
		if (cadastreTerritories.isEmpty()) {
			CodeBase territories = codeListManager
					.getCodeBaseById("cscollateral/CBCOL_CadastreTerritory");
			if (territories != null) {
				for (CodeElement codeElement : territories.getCodeElements()) {
					if (codeElement == null || !Boolean.TRUE.equals(codeElement.getActive())) {
						continue;
					}
					String cadastreSiteCode = CodeBaseUtils.getCodeElementCodeFromDescription(codeElement,
							"CBCOL_CadastreSite");
					if (cadastreSiteCode == null) {
						continue;
					}
					result.add(cadastreSiteCode);
				}
			}
		} else {
			for (String cadastreTerritoryCode : cadastreTerritories) {
				if (cadastreTerritoryCode == null) {
					continue;
				}
				String cadastreSiteCode = CadastreUtils.getCadastreSiteCode(cadastreTerritoryCode);
				if (cadastreSiteCode == null) {
					continue;
				}
				result.add(cadastreSiteCode);
			}
		}
		return result;
	}

	public Set<String> getAllCadastreDistrictCodes(Set<String> cadastreSites) {
		// Maps each site code to its district code through CadastreUtils. Nulls and unmapped codes
		// are dropped, and a null input gives an empty set.
		Set<String> result = new HashSet<>();
		if (cadastreSites == null) {
			return result;
		}
		for (String cadastreSiteCode : cadastreSites) {
			if (cadastreSiteCode == null) {
				continue;
			}
			String cadastreDistrictCode = CadastreUtils.getCadastreDistrictCode(cadastreSiteCode);
			if (cadastreDistrictCode == null) {
				continue;
			}
			result.add(cadastreDistrictCode);
		}
		return result;
	}

	public Set<String> getAllCadastreSiteCodesOfDistricts(Set<String> cadastreDistricts) {
		// The reverse of the method above: each district contributes all of its site codes, and
		// nulls are skipped.
		Set<String> result = new HashSet<>();
		if (cadastreDistricts == null) {
			return result;
		}
		for (String cadastreDistrictCode : cadastreDistricts) {
			if (cadastreDistrictCode == null) {
				continue;
			}
			Set<String> cadastreSiteCodes = CadastreUtils.getCadastreSiteCodes(cadastreDistrictCode);
			if (cadastreSiteCodes == null) {
				continue;
			}
			result.addAll(cadastreSiteCodes);
		}
		return result;
	}

	public String getCadastreDistrictCode(String cadastreSiteCode) {
		return CadastreUtils.getCadastreDistrictCode(cadastreSiteCode);
	}

	public void validateParticipants(ELNNV elnnv) {
		// Returns normally as soon as one non-deleted participant has applicant set to TRUE. In
		// every other case, including a null ELNNV or a null participant set, it throws EMSG410.
		if (elnnv != null && elnnv.getElnnvParticipants() != null) {
			Set<ELNNVParticipant> participants;
			if (Hibernate.isInitialized(elnnv.getElnnvParticipants())) {
				participants = elnnv.getElnnvParticipants();
			} else {
				participants = fetchElnnvParticipants(elnnv.getId());
			}
			for (ELNNVParticipant participant : participants) {
				if (participant == null || Boolean.TRUE.equals(participant.isDeleted())
						|| !Boolean.TRUE.equals(participant.getApplicant())) {
					continue;
				}
				return;
			}
		}
		throw new ValidationException(new ValidationResult("cscollateral/EMSG410"));
	}

	public String validateParticipants2(ELNNV elnnv) {
		// Lists only participants whose hasAllData is explicitly FALSE, so a null value is not
		// reported. Entries are separated by ", " and use the partner description when present.
		// Otherwise organisations give "name - registration number" and persons give "surname
		// forename - personal id". The result is an empty string when nothing is missing.
		StringBuilder wrongParticipants = new StringBuilder();
		if (elnnv != null && elnnv.getElnnvParticipants() != null) {
			Set<ELNNVParticipant> participants;
			if (Hibernate.isInitialized(elnnv.getElnnvParticipants())) {
				participants = elnnv.getElnnvParticipants();
			} else {
				participants = fetchElnnvParticipants(elnnv.getId());
			}
			for (ELNNVParticipant participant : participants) {
				if (participant == null || Boolean.TRUE.equals(participant.isDeleted())
						|| !Boolean.FALSE.equals(participant.getHasAllData())) {
					continue;
				}
				if (wrongParticipants.length() > 0) {
					wrongParticipants.append(", ");
				}
				if (participant.getPartnerDescription() != null) {
					wrongParticipants.append(participant.getPartnerDescription());
				} else if (participant instanceof ELNNVParticipantOrg) {
					wrongParticipants.append(((ELNNVParticipantOrg) participant).getName()).append(" - ")
							.append(((ELNNVParticipantOrg) participant).getRegistrationNumber());
				} else if (participant instanceof ELNNVParticipantPers) {
					wrongParticipants.append(((ELNNVParticipantPers) participant).getSurname()).append(' ')
							.append(((ELNNVParticipantPers) participant).getForename()).append(" - ")
							.append(((ELNNVParticipantPers) participant).getPersonalId());
				}
			}
		}
		return wrongParticipants.toString();
	}

	public List<ELNNV> getAllELNNV(Collateral collateral) {
		// Reloads the collateral by id and keeps only those of its documents that are ELNNV
		// instances. Returns null for a null or unsaved collateral.
		if (collateral == null || collateral.getId() == null) {
			return null;
		}
		collateral = find(Collateral.class, collateral.getId());
		List<ELNNV> result = Lists.newArrayList();
		for (Document document : collateral.getDocuments()) {
			if (document == null || !(document instanceof ELNNV)) {
				continue;
			}
			result.add((ELNNV) document);
		}
		return result;
	}

	/**
	 * If I find a same Pledger on the elnnv, then I remove the new Pledger from the newContainer, and I insert the
	 * saved one from the old container.
	 */
	public void mergeSamePledgers(InternalDocument internalDocument,
			Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers,
			PrnRealEstatePledgeContainer newContainer) {
		// Only pledgers that have an id are matched, and deleted containers and newContainer
		// itself are not searched. The labelled continue stops at the first match for each new
		// pledger. Replacements are applied after the search so the link set is not changed while
		// it is being iterated. The given container set is then assigned to the document whether
		// or not anything was replaced.
		if (newContainer == null || internalDocument == null || prnRealEstatePledgeContainers == null) {
			return;
		}
		Map<RealEstatePledger, RealEstatePledger> samePledgers = new HashMap<RealEstatePledger, RealEstatePledger>();
		l1: for (RealEstatePledger newPledger : newContainer.getPrnRealEstatePledgerLinks()) {
			if (newPledger.getId() == null) {
				continue;
			}
			for (PrnRealEstatePledgeContainer container : prnRealEstatePledgeContainers) {
				if (container.getPrnRealEstatePledgerLinks() == null
						|| Boolean.TRUE.equals(container.getDeleted()) || container.equals(newContainer)) {
					continue;
				}
				for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
					if (newPledger == pledger || pledger.getId() == null) {
						continue;
					}
					if (newPledger.getId().equals(pledger.getId())) {
						samePledgers.put(newPledger, pledger);
						continue l1;
					}
				}
			}
		}
		for (Map.Entry<RealEstatePledger, RealEstatePledger> entry : samePledgers.entrySet()) {
			newContainer.getPrnRealEstatePledgerLinks().remove(entry.getKey());
			newContainer.getPrnRealEstatePledgerLinks().add(entry.getValue());
		}

		internalDocument.setPrnRealEstatePledgeContainers(prnRealEstatePledgeContainers);
	}

	/**
	 * Calculates the default value for Container.newCivilCode: true if the effectiveness date of the main collateral
	 * is not before the effectiveness limit date.
	 */
	public boolean calculateNewCivilCodeValueFromMainCollateral(Document document) {
		// Returns false without a main collateral or an effectiveness date. An effectiveness date
		// equal to the limit date counts as true, because only dates strictly before the limit
		// give false. An unloaded collateral of a persisted document is fetched through the
		// ELNNVManager EJB.
		if (document == null || document.getMainCollateral() == null) {
			return false;
		}
		ELNNVManager elnnvManager = EJBHelper.getInstance().getEjb(ELNNVManager.class);
		Collateral collateral = document.getMainCollateral();
		if (!Hibernate.isInitialized(document.getMainCollateral()) && document.getId() != null) {
			collateral = elnnvManager.fetchMainCollateral(document.getId());
		}
		return collateral.getEffectivenessDate() != null && !collateral.getEffectivenessDate()
				.before(Collateral.getEffectivenessLimitDate());
	}

	/**
	 * Updates the pledge containers of the elnnv from the grouped pledgers.
	 */
	public Set<PrnRealEstatePledgeContainer> updateRealEstatePledgeContainers(ELNNV elnnv,
			Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups) {
		// Works on the ELNNV's own containers and also registers new containers on its internal
		// document, if it has one.
		if (elnnv == null || pledgerGroups == null) {
			return null;
		}
		return updateRealEstatePledgeContainers(elnnv, elnnv.getInternalDocument(),
				elnnv.getPrnRealEstatePledgeContainers(), pledgerGroups);
	}

	/**
	 * Updates the pledge containers of the internal document from the grouped pledgers.
	 */
	public Set<PrnRealEstatePledgeContainer> updateRealEstatePledgeContainers(InternalDocument internalDocument,
			Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups) {
		// Works without an ELNNV, so nothing about newly added pledgers or inconsistent civil code
		// file numbers is recorded.
		if (internalDocument == null || pledgerGroups == null) {
			return null;
		}
		return updateRealEstatePledgeContainers(null, internalDocument,
				internalDocument.getPrnRealEstatePledgeContainers(), pledgerGroups);
	}

	private Set<PrnRealEstatePledgeContainer> updateRealEstatePledgeContainers(ELNNV elnnv,
			InternalDocument internalDocument,
			Set<PrnRealEstatePledgeContainer> originalPrnRealEstatePledgeContainers,
			Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups) {
		if (pledgerGroups == null) {
			return null;
		}
		Set<PrnRealEstatePledgeContainer> result = new HashSet<PrnRealEstatePledgeContainer>();
		Set<PrnRealEstatePledgeContainer> touchedContainers = new HashSet<PrnRealEstatePledgeContainer>();
		if (elnnv != null) {
			elnnv.getNewlyAddedPledgers().clear();
		}
		// With no groups at all, a single fresh container numbered 1 is created, with its civil
		// code flag computed from the main collateral.
		if (CollectionUtils.isEmpty(pledgerGroups.keySet())) {
			result.add(
					createNewPrnRealEstatePledgeContainer(elnnv, internalDocument, null, BigDecimal.ONE, true));
			return result;
		}
		SortedMap<Date, Set<PrnRealEstatePledgeContainer>> sequenceMap = new TreeMap<Date, Set<PrnRealEstatePledgeContainer>>(
				Collections.reverseOrder());
		for (String key : pledgerGroups.keySet()) {
			if (pledgerGroups.get(key) == null || pledgerGroups.get(key).getFirst() == null) {
				continue;
			}
			PrnRealEstatePledgeContainer container = findMatchingContainer(originalPrnRealEstatePledgeContainers,
					key);
			// An existing container with no file number and no pledgers is reused instead of
			// creating another one. Either way, the container gets base fields, links and
			// defaults, keeps its current sequence number (null for a new one), and takes its file
			// number and territory from the group key.
			boolean recycleContainer = container != null && container.getFileNumber() == null
					&& CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks());
			if (container == null || recycleContainer) {
				if (!recycleContainer) {
					container = new PrnRealEstatePledgeContainer();
				}
				createNewPrnRealEstatePledgeContainer(elnnv, internalDocument, container,
						container.getSeqOfContainer(), false);
				calculateAndSetFileNumber(container, key);
				result.add(container);
			}
			// A persisted container whose links are unloaded is swapped for a fully fetched copy
			// before pledgers are added to it.
			if (container.getId() != null && !Hibernate.isInitialized(container.getPrnRealEstatePledgerLinks())) {
				container = fetchPrnRealEstatePledgeContainer(container.getId());
			}
			// Only containers that received at least one pledger are later passed to
			// mergeSamePledgers.
			if (!pledgerGroups.get(key).getFirst().isEmpty()) {
				touchedContainers.add(container);
			}
			// the civil code calculation is skipped for the CHYP0008 and CHYP0015 templates
			boolean presetNewCivilCode = false;
			if (elnnv != null && elnnv.getInternalDocument() != null && Arrays.asList(
					"CHYP0008", "CHYP0015")
					.contains(elnnv.getInternalDocument().getPrintingTemplateCode())) {
				presetNewCivilCode = true;
			}
			// Pledgers whose containers collection is null are not added. After each added
			// pledger, newCivilCode is recomputed from the group's dates, starting from the
			// container's current value. A null result means the dates fall on both sides of the
			// limit, and the container's file number is then recorded as inconsistent on the
			// ELNNV.
			for (RealEstatePledger pledger : pledgerGroups.get(key).getFirst()) {
				if (pledger != null && pledger.getContainers() != null) {
					container.getPrnRealEstatePledgerLinks().add(pledger);
					if (!presetNewCivilCode) {
						Boolean newCivilCodeState = calculateNewCivilCode(pledgerGroups.get(key).getSecond(),
								container.getNewCivilCode());
						if (newCivilCodeState == null && StringUtils.isNotEmpty(container.getFileNumber())
								&& elnnv != null) {
							elnnv.getInconsistentNewCivilCodeFileNumbers().add(container.getFileNumber());
						}
						container.setNewCivilCode(newCivilCodeState);
						calculateDefaultValues(internalDocument, elnnv, container);
					}
				}
			}
			if (elnnv != null) {
				elnnv.getNewlyAddedPledgers().addAll(pledgerGroups.get(key).getFirst());
			}
			// Null dates are dropped from the group's date set, which changes the map passed in. A
			// group with no remaining date is filed under the smallest representable Date, so it
			// sorts after all dated groups in the reverse-ordered map.
			Set<Date> dates = pledgerGroups.get(key).getSecond();
			if (dates != null) {
				dates.remove(null);
			}
			Date latestDate = (CollectionUtils.isEmpty(dates) ? null : Collections.max(dates));
			if (latestDate == null) {
				latestDate = new Date(Long.MIN_VALUE);
			}
			if (sequenceMap.get(latestDate) == null) {
				sequenceMap.put(latestDate, new HashSet<PrnRealEstatePledgeContainer>());
			}
			// Groups whose latest dates are equal share one bucket and later get consecutive
			// sequence numbers in set iteration order.
			sequenceMap.get(latestDate).add(container);
		}

		// Go through the sequenceMap and set the SeqOfContainer number.
		setSeqOfContainers(sequenceMap);

		// Merging runs after all groups are linked, so a pledger instance added to one container
		// can be matched against instances already held by the other containers.
		for (PrnRealEstatePledgeContainer container : touchedContainers) {
			mergeSamePledgers(internalDocument, originalPrnRealEstatePledgeContainers, container);
		}
		return result;
	}

	private void refreshPledgeRegistryEntryNumbersOnReais(ELNNV elnnv, MethodExecutionContext ctx) {
		// All entry numbers on the involved asset items are cleared first and then rebuilt. Each
		// item ends up with exactly the file numbers of the non-deleted containers that link it,
		// and an item linked from two containers gets both numbers.
		if (elnnv == null) {
			return;
		}
		clearPledgeRegistryEntryNumbersOnReais(elnnv, ctx);
		for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
			if (container == null || container.getPrnRealEstatePledgerLinks() == null
					|| Boolean.TRUE.equals(container.isDeleted())) {
				continue;
			}
			String pren = container.getFileNumber();
			for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				if (pledger == null || pledger.getRealEstateAssetItem() == null) {
					continue;
				}
				// The pledger is reloaded by id so the asset item that is changed and saved is the
				// one from the persistence context.
				pledger = find(RealEstatePledger.class, pledger.getId());
				RealEstateAssetItem reai = pledger.getRealEstateAssetItem();
				reai.addPledgeRegistryEntryNumber(pren);
				save(reai, ctx);
			}
		}
	}

	private void clearPledgeRegistryEntryNumbersOnReais(ELNNV elnnv, MethodExecutionContext ctx) {
		if (elnnv == null) {
			return;
		}
		for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
			if (container == null || container.getPrnRealEstatePledgerLinks() == null
					|| Boolean.TRUE.equals(container.isDeleted())) {
				continue;
			}
			for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				if (pledger == null || pledger.getRealEstateAssetItem() == null) {
					continue;
				}
				pledger = find(RealEstatePledger.class, pledger.getId());
				RealEstateAssetItem reai = pledger.getRealEstateAssetItem();
				reai.setPledgeRegistryEntryNumbers(null);
				save(reai, ctx);
			}
		}
	}

	private void setSeqOfContainers(SortedMap<Date, Set<PrnRealEstatePledgeContainer>> sequenceMap) {
		// Numbers containers from 1 in the map's key order, which is newest date first for the
		// reverse-ordered map. For example, buckets {D2: [A], D1: [B, C]} with D2 later than D1
		// give A = 1, and B and C get 2 and 3.
		BigDecimal sequenceNumber = BigDecimal.ONE;
		for (Date date : sequenceMap.keySet()) {
			if (sequenceMap.get(date) == null) {
				continue;
			}
			for (PrnRealEstatePledgeContainer container : sequenceMap.get(date)) {
				container.setSeqOfContainer(sequenceNumber);
				sequenceNumber = sequenceNumber.add(BigDecimal.ONE);
			}
		}
	}

	private PrnRealEstatePledgeContainer findMatchingContainer(
			Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers, String key) {
		if (prnRealEstatePledgeContainers == null) {
			return null;
		}
		for (PrnRealEstatePledgeContainer container : prnRealEstatePledgeContainers) {
			if (container == null || Boolean.TRUE.equals(container.isDeleted())) {
				continue;
			}
			// The proxy is unwrapped first, so the refresh and the later territory write operate
			// on the real implementation.
			container = unproxy(container);
			if (!Hibernate.isInitialized(container.getPrnRealEstatePledgerLinks())) {
				collateralAssetManager.refreshPrnRealEstatePledgeContainer(container);
			}
			if (container.getFileNumber() == null
					&& CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks())) {
				return container;
			}
			if (key == null && container.getFileNumber() == null) {
				return container;
			}
			String existingContainerCadastreTerritory = getContainerCadasatreTerritory(container);
			String existingContainerGroupKey = container.getFileNumber() + BLOCK_KEY_SEPARATOR
					+ existingContainerCadastreTerritory;
			if (StringUtils.isEqual(key, existingContainerGroupKey)) {
				return container;
			}
		}
		return null;
	}

	private String getContainerCadasatreTerritory(PrnRealEstatePledgeContainer container) {
		// A stored territory is returned as is. Otherwise it is derived from the first pledger in
		// iteration order and written back to the container. An empty string is returned and
		// stored when there are no pledgers or the first one has no certificate.
		if (container == null) {
			return null;
		}
		if (!StringUtils.isEmpty(container.getCadastreTerritory())) {
			return container.getCadastreTerritory();
		} else {
			// Derive the territory from the first pledger's property certificate and store it on the container.
			if (!Hibernate.isInitialized(container.getPrnRealEstatePledgerLinks())) {
				container = fetchPrnRealEstatePledgeContainer(container.getId());
			}
			String result = "";
			if (CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks())) {
				return result;
			}
			RealEstatePledger existingContainerPledger = container.getPrnRealEstatePledgerLinks().iterator()
					.next();

			// The pledger is re-fetched with its asset item and certificate only when it has an id
			// and one of those two is an unloaded proxy.
			if (existingContainerPledger.getId() != null && (existingContainerPledger.getRealEstateAssetItem() != null)
					&& (!Hibernate.isInitialized(existingContainerPledger.getRealEstateAssetItem()) || !Hibernate.isInitialized(existingContainerPledger.getRealEstateAssetItem().getPropertyCertificate()))) {
				existingContainerPledger = fetchPledgerOnlyWithREAIandPC(existingContainerPledger.getId());
			}

			if (existingContainerPledger.getRealEstateAssetItem() != null
					&& existingContainerPledger.getRealEstateAssetItem().getPropertyCertificate() != null) {
				result = existingContainerPledger.getRealEstateAssetItem().getPropertyCertificate()
						.getCadastreTerritory();
			}
			container.setCadastreTerritory(result);
			return result;
		}
	}

	private void calculateAndSetFileNumber(PrnRealEstatePledgeContainer container, String key) {
		// A key without the separator becomes the file number unchanged and the territory is left
		// as it was. A null key gives a null file number.
		String fileNumber = key;
		if (!StringUtils.isEmpty(key) && key.contains(BLOCK_KEY_SEPARATOR)) {
			fileNumber = key.substring(0, key.indexOf(BLOCK_KEY_SEPARATOR));
			container.setCadastreTerritory(
					key.substring(key.indexOf(BLOCK_KEY_SEPARATOR) + BLOCK_KEY_SEPARATOR.length()));
		}
		container.setFileNumber(fileNumber);
	}

	/**
	 * Creates a new prnRealEstatePledgeContainer and sets up its properties.
	 * 
	 * @param elnnv
	 * @param internalDocument
	 */
	public PrnRealEstatePledgeContainer createNewPrnRealEstatePledgeContainer(ELNNV elnnv,
			InternalDocument internalDocument, PrnRealEstatePledgeContainer container, BigDecimal seq,
			boolean calculateCivilCode) {
		if (container == null) {
			container = new PrnRealEstatePledgeContainer();
		}
		EntityUtil.setBaseFields(container);
		container.setElnnv(elnnv);
		if (elnnv != null) {
			elnnv.getPrnRealEstatePledgeContainers().add(container);
		}

		container.setDocument(internalDocument);
		if (internalDocument != null && internalDocument.getPrnRealEstatePledgeContainers() != null) {
			internalDocument.getPrnRealEstatePledgeContainers().add(container);
		}

		if (calculateCivilCode) {
			if (elnnv != null) {
				container.setNewCivilCode(calculateNewCivilCodeValueFromMainCollateral(elnnv));
			} else {
				container.setNewCivilCode(calculateNewCivilCodeValueFromMainCollateral(internalDocument));
			}
		}
		container.setChangeLog(null);
		// For templates CHYP0008 and CHYP0015 the flag is forced to true, overriding the
		// calculated value above.
		if (elnnv != null && elnnv.getInternalDocument() != null && Arrays.asList(
				"CHYP0008", "CHYP0015")
				.contains(elnnv.getInternalDocument().getPrintingTemplateCode())) {
			container.setNewCivilCode(true);
		}

		calculateDefaultValues(internalDocument, elnnv, container);

		// Only containers that belong to an ELNNV are marked as pledges.
		if (elnnv != null) {
			container.setPledge(true);
		}

		container.setSeqOfContainer(seq);

		return container;
	}

	private void calculateDefaultValues(InternalDocument internalDocument, ELNNV elnnv,
			PrnRealEstatePledgeContainer container) {
		InternalDocument document = null;
		if (internalDocument != null && internalDocument.getId() != null) {
			document = find(InternalDocument.class, internalDocument.getId());
		}
		if (document == null) {
			document = internalDocument;
		}
		Partner.ClientCategories clientCategory = ((document == null) || (document.getOwnerInDms() == null)
				|| (document.getOwnerInDms().getClientCategory() == null))
						? (elnnv == null ? null : Partner.ClientCategories.fromStr(elnnv.getClientCategory()))
						: Partner.ClientCategories.fromStr(document.getOwnerInDms().getClientCategory());
		if (clientCategory == null) {
			return;
		}
		String printingTemplateCode = (internalDocument == null ? null
				: internalDocument.getPrintingTemplateCode());
		// A null newCivilCode counts as false. RETAIL requires asset insurance, sets negative
		// pledge to false and prohibition to the flag. MSE sets both to the flag. CORPORATE sets
		// both true for CLCD0114, both to the flag for CLCD0116 and CLCD0117, and leaves them
		// unchanged for other templates.
		boolean newCivilCode = Boolean.TRUE.equals(container.getNewCivilCode());
		switch (clientCategory) {
			case RETAIL:
				container.setPrnAssetInsuranceRequired(true);
				container.setNegativePledge(false);
				container.setProhibitionOfAlienation(newCivilCode);
				break;
			case MSE:
				container.setPrnAssetInsuranceRequired(false);
				container.setNegativePledge(newCivilCode);
				container.setProhibitionOfAlienation(newCivilCode);
				break;
			case CORPORATE:
				container.setPrnAssetInsuranceRequired(false);
				if ("CLCD0114".equals(printingTemplateCode)) {
					container.setNegativePledge(true);
					container.setProhibitionOfAlienation(true);
				} else if (Arrays.asList("CLCD0116", "CLCD0117").contains(printingTemplateCode)) {
					container.setNegativePledge(newCivilCode);
					container.setProhibitionOfAlienation(newCivilCode);
				}
				break;
			default:
				break;
		}
	}

	private Boolean calculateNewCivilCode(Set<Date> dates, Boolean initialValue) {
		// Null dates give false and an empty set gives the initial value. Each non-null date votes
		// true when it is not before the limit and false when it is before, and the first vote
		// that contradicts the current value returns null. For example, an initial value of false
		// with one date after the limit gives null, and an initial value of null with dates L+1
		// and L+2 gives true.
		if (dates == null) {
			return false;
		}
		Boolean result = initialValue;
		Date limit = Collateral.getEffectivenessLimitDate();
		for (Date date : dates) {
			if (date == null) {
				continue;
			}
			if (!date.before(limit)) {
				if (result == null) {
					result = true;
				} else if (!result) {
					return null;
				}
			} else {
				if (result == null) {
					result = false;
				} else if (result) {
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * Collects the file numbers of the containers whose newCivilCode flag cannot be determined consistently.
	 * 
	 * @param internalDocument
	 */
	public Set<String> collectInconsistentNewCivilCodeFileNumbers(InternalDocument internalDocument) {
		// Recomputes the groups with other agreements included. Only groups that match an existing
		// container are checked, using that container's current flag as the starting value, so
		// this method changes nothing and only reports.
		if (!Hibernate.isInitialized(internalDocument.getMainCollateral())) {
			Collateral mainCollateral = EJBHelper.getInstance()
					.getEjb(CSDocumentManager.class).fetchMainCollateral(internalDocument.getId());
			internalDocument.setMainCollateral(mainCollateral);
		}

		Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result = getRealEstatePledgers(internalDocument,
				internalDocument.getMainCollateral(), true);
		Set<String> inconsistentNewCivilCodeFileNumbers = new HashSet<String>();
		for (String key : result.keySet()) {
			if (result.get(key) == null || result.get(key).getFirst() == null) {
				continue;
			}
			PrnRealEstatePledgeContainer container = findMatchingContainer(
					internalDocument.getPrnRealEstatePledgeContainers(), key);
			if (container == null) {
				continue;
			}

			Boolean newCivilCodeState = calculateNewCivilCode(result.get(key).getSecond(),
					container.getNewCivilCode());
			if (newCivilCodeState == null && StringUtils.isNotEmpty(container.getFileNumber())) {
				inconsistentNewCivilCodeFileNumbers.add(container.getFileNumber());
			}
		}
		return inconsistentNewCivilCodeFileNumbers;
	}

	/**
	 * Returns the pledgers of the collateral grouped by PREN and cadastre territory.
	 */
	public Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(ELNNV elnnv,
			Collateral collateral, boolean includeOtherAgreements) {
		if (elnnv == null) {
			return null;
		}
		Set<Collateral> set = new HashSet<Collateral>();
		set.add(unproxy(collateral));
		try {
			return getRealEstatePledgers(elnnv.getType(),
					documentManager.fetchDocumentOwnerInDms(elnnv).getOwnerInDms(),
					elnnv.getInternalDocument() == null ? null : elnnv.getInternalDocument().getPrintingTemplateCode(),
					set, includeOtherAgreements, true);
		} catch (ELNNVPartiallyPrefilledException exception) {
			elnnv.setFastModeWarning(
					new Pair<>(true, collateral.getPledgeRegistrarEntryNo()));
			return exception.getPartialResult();
		} catch (ELNNVNotPrefilledException exception) {
			elnnv.setFastModeWarning(new Pair<>(true, null));
			return new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
		}
	}

	/**
	 * Just as the method above but we have the doc in another form.
	 */
	public Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(
			InternalDocument internalDocument, Collateral collateral, boolean includeOtherAgreements) {
		if (internalDocument == null) {
			return null;
		}
		Set<Collateral> set = new HashSet<Collateral>();
		if (!Hibernate.isInitialized(collateral)) {
			collateral = find(Collateral.class, collateral.getId());
		}
		set.add(collateral);

		try {
			return getRealEstatePledgers(null,
					documentManager.fetchDocumentOwnerInDms(internalDocument).getOwnerInDms(),
					internalDocument.getPrintingTemplateCode(), set, includeOtherAgreements, false);
		} catch (ELNNVNotPrefilledException exception) {
			return new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
		}
	}

	/**
	 * Finds the pledgers of all collaterals of the elnnv whose REAI has the given pledgeRegistryEntryNumber, grouped
	 * by cadastre territory.
	 * 
	 * @param elnnv
	 */
	public Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(ELNNV elnnv,
			String pledgeRegistryEntryNumber, String cadastreTerritory) {
		if (elnnv == null || StringUtils.isEmpty(pledgeRegistryEntryNumber)) {
			return null;
		}
		// A missing maxPledgeSharesforCadastre property means no limit. The count check applies
		// only to the collaterals whose PREN equals the requested one. If there are none, no check
		// is made.
		Integer systemProperty = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "ELNNV",
				"maxPledgeSharesforCadastre");
		Long maxPledgeSharesforCadastre = (systemProperty != null ? (long) systemProperty : Long.MAX_VALUE);
		Set<Collateral> collaterals = elnnv.getCollaterals().stream()
				.filter(c -> pledgeRegistryEntryNumber.equals(c.getPledgeRegistrarEntryNo()))
				.collect(Collectors.toSet());
		if (!CollectionUtils.isEmpty(collaterals)) {
			Long numberOfPledgers = collateralManager.countRealEstatePledgersForCollaterals(collaterals);
			if (numberOfPledgers == null || numberOfPledgers > maxPledgeSharesforCadastre) {
				elnnv.setFastModeWarning(new Pair<>(true, null));
				return new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
			}
		}

		boolean allCadastreTerritories = StringUtils.isEmpty(cadastreTerritory);
		Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result = new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
		Date effectivenessDate = null;
		Set<RealEstatePledger> realEstatePledgers = getRealEstatePledgers(elnnv.getCollaterals());
		// Pledgers of all collaterals are considered, but only those whose asset item carries the
		// requested PREN. When a territory is given, the item's certificate territory must also
		// equal it. Each group key is the PREN plus separator plus the certificate territory, or
		// an empty string without a certificate.
		for (RealEstatePledger pledger : realEstatePledgers) {
			if ((pledger == null) || (pledger.getRealEstateAssetItem() == null)
					|| !pledger.getRealEstateAssetItem().hasPledgeRegistryEntryNumber(pledgeRegistryEntryNumber)
					|| !(allCadastreTerritories
							|| ((pledger.getRealEstateAssetItem().getPropertyCertificate() != null)
									&& (pledger.getRealEstateAssetItem().getPropertyCertificate()
											.getCadastreTerritory() != null)
									&& (pledger.getRealEstateAssetItem().getPropertyCertificate()
											.getCadastreTerritory().equals(cadastreTerritory))))) {
				continue;
			}
			String territory = "";
			if (pledger.getRealEstateAssetItem().getPropertyCertificate() != null) {
				territory = pledger.getRealEstateAssetItem().getPropertyCertificate().getCadastreTerritory();
			}
			String groupKey = pledgeRegistryEntryNumber + BLOCK_KEY_SEPARATOR + territory;
			// effectivenessDate is null here, so every group's date set ends up holding only null.
			// updateRealEstatePledgeContainers later removes that entry.
			savePledgerInResult(result, pledger, groupKey, effectivenessDate);
		}

		// An empty result is returned as null. This differs from the empty map returned when the
		// limit is exceeded.
		if (CollectionUtils.isEmpty(result.keySet())) {
			return null;
		}

		return removeDuplicatePledgersByPledgeRegistryNumber(result);
	}

	/**
	 * The container cannot contain pledgers with similar or same REAIs
	 */
	public boolean hasDuplicateREAIInContainers(ELNNV elnnv) {
		// Pledgers are compared only within the same non-deleted container. Each pledger is
		// checked against the first earlier pledger that isSamePledger accepts. true is returned
		// as soon as such a pair also has the same asset item according to the cadastre
		// synchronization manager.
		if (elnnv == null || CollectionUtils.isEmpty(elnnv.getPrnRealEstatePledgeContainers())) {
			return false;
		}
		CadastreSynchronizationManager cadastreSyncManager = EJBHelper
				.getInstance().getEjb(CadastreSynchronizationManager.class);

		for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
			Set<RealEstatePledger> allPledgers = new HashSet<RealEstatePledger>();
			if (Boolean.TRUE.equals(container.isDeleted())
					|| CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks())) {
				continue;
			}
			for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				RealEstatePledger samePledger = allPledgers.stream()
						.filter(p -> (RealEstatePledgerUtils.isSamePledger(p, pledger))).findAny().orElse(null);
				if (samePledger == null) {
					allPledgers.add(pledger);
					continue;
				}
				if (cadastreSyncManager.isSameREAI(pledger.getRealEstateAssetItem(),
						samePledger.getRealEstateAssetItem(), false)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Removes from each group the pledgers that are the same pledger with the same REAI as another pledger of the
	 * group, keeping the one whose functional unit has the higher id.
	 */
	private Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> removeDuplicatePledgersByPledgeRegistryNumber(
			Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups) {
		// The asset of every pledger's asset item must be a FunctionalUnit with a non-null id,
		// because of the cast and the id sort. The pledger sets of the input are shrunk in place
		// and reused in the result map, and groups with null or empty sets are dropped.
		if (CollectionUtils.isEmpty(pledgerGroups.keySet())) {
			return pledgerGroups;
		}

		CadastreSynchronizationManager cadastreSyncManager = EJBHelper
				.getInstance().getEjb(CadastreSynchronizationManager.class);

		Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result = new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
		for (String groupKey : pledgerGroups.keySet()) {
			if (pledgerGroups.get(groupKey) == null
					|| CollectionUtils.isEmpty(pledgerGroups.get(groupKey).getFirst())) {
				continue;
			}
			Set<RealEstatePledger> pledgers = pledgerGroups.get(groupKey).getFirst();

			Set<FunctionalUnit> functionalUnits = new HashSet<FunctionalUnit>();
			for (RealEstatePledger pledger : pledgers) {
				functionalUnits.add((FunctionalUnit) pledger.getRealEstateAssetItem().getAsset());
			}
			List<FunctionalUnit> sortedFunctionalUnits = new ArrayList<FunctionalUnit>(functionalUnits);
			sortedFunctionalUnits.sort(Comparator.comparingLong(AbstractBaseEntity::getId));

			Set<RealEstatePledger> removeablePledgers = new HashSet<RealEstatePledger>();
			for (RealEstatePledger pledger : pledgers) {
				if (removeablePledgers.contains(pledger)) {
					continue;
				}
				for (RealEstatePledger iteratedPledger : pledgers) {
					if (iteratedPledger.equals(pledger) || removeablePledgers.contains(iteratedPledger)) {
						continue;
					}
					if (!RealEstatePledgerUtils.isSamePledger(pledger, iteratedPledger)) {
						continue;
					}
					// For a duplicate pair, the pledger whose functional unit sorts earlier by id
					// is marked removable. For example, with FU ids 10 and 20 the pledger on FU 10
					// goes and the one on FU 20 stays. A pair on the same unit drops the outer
					// pledger. The break ends the inner scan once the outer pledger is marked
					// removable.
					if (cadastreSyncManager.isSameREAI(pledger.getRealEstateAssetItem(),
							iteratedPledger.getRealEstateAssetItem(), false)) {
						int i = sortedFunctionalUnits.indexOf(pledger.getRealEstateAssetItem().getAsset());
						int j = sortedFunctionalUnits.indexOf(iteratedPledger.getRealEstateAssetItem().getAsset());
						if (i > j) {
							removeablePledgers.add(iteratedPledger);
						} else {
							removeablePledgers.add(pledger);
							break;
						}
					}
				}
			}
			pledgers.removeAll(removeablePledgers);
			result.put(groupKey,
					new Pair<Set<RealEstatePledger>, Set<Date>>(pledgers, pledgerGroups.get(groupKey).getSecond()));
		}
		return result;
	}

	private Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(String elnnvType,
			Partner ownerInDms, String printingTemplateCode, Set<Collateral> collaterals,
			boolean includeOtherAgreements, boolean fastMode)
			throws ELNNVNotPrefilledException {
		if ((ownerInDms == null) || (StringUtils.isEmpty(ownerInDms.getClientCategory()))
				|| (collaterals == null)) {
			return null;
		}
		Integer systemProperty = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "ELNNV",
				"maxPledgeSharesforCadastre");
		Long maxPledgeSharesforCadastre = (systemProperty != null ? (long) systemProperty : Long.MAX_VALUE);
		Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result = new HashMap<String, Pair<Set<RealEstatePledger>, Set<Date>>>();
		Boolean isAlgorithmTypeAll = isProcessingAlgorithmTypeAll(ownerInDms.getClientCategory(), elnnvType,
				printingTemplateCode);
		if (Boolean.TRUE.equals(isAlgorithmTypeAll)) {
			if (fastMode) {
				Long numberOfPledgers = collateralManager.countIdentifiedRealEstatePledgersForCollaterals(collaterals);
				if (numberOfPledgers == null || numberOfPledgers > maxPledgeSharesforCadastre) {
					throw new ELNNVNotPrefilledException();
				}
			}

			// In the all-pledgers case every identified pledger goes into a single group under a
			// null key with no dates. findMatchingContainer maps that key to a container without a
			// file number.
			result.put(null, new Pair<Set<RealEstatePledger>, Set<Date>>(getIdentifiedRealEstatePledgers(collaterals),
					new HashSet<Date>()));
		} else if (Boolean.FALSE.equals(isAlgorithmTypeAll)) {
			Long numberOfPledgers = null;
			if (fastMode) {
				numberOfPledgers = collateralManager.countRealEstatePledgersForCollaterals(collaterals);
				if (numberOfPledgers == null || numberOfPledgers > maxPledgeSharesforCadastre) {
					throw new ELNNVNotPrefilledException();
				}
			}

			for (Collateral collateral : collaterals) {
				if (collateral == null) {
					continue;
				}
				// The collateral's own groups are added to result before the per-collateral
				// estimate below. A partial result therefore already contains this collateral's
				// pledgers.
				Set<RealEstatePledger> realEstatePledgers = processCollateralPledgersByTerritory(result,
						collateral);

				if (fastMode) {
					Long numberofEntryNumbers = collateralManager.countOtherAgreementsPledgeRegistrarEntryNos(collateral);
					// Fast-mode size estimate: the number of other-agreement PRENs plus one,
					// multiplied by the pledger count. Example: 2 other agreements and 30 pledgers
					// give 3 × 30 = 90. Above the limit, the groups built so far are thrown as a
					// partial result. numberOfPledgers is non-null here because the fast-mode count
					// above already threw on null.
					numberofEntryNumbers = (numberofEntryNumbers != null ? numberofEntryNumbers + 1 : 1l);
					if (numberofEntryNumbers * numberOfPledgers > maxPledgeSharesforCadastre) {
						throw new ELNNVPartiallyPrefilledException(result);
					}
				}

				if (!(includeOtherAgreements) || (collateral.getOtherAgreements() == null)) {
					continue;
				}
				// The collateral is reloaded before its other agreements are read, but the pledger
				// set computed from the unreloaded collateral is reused.
				if (collateral.getId() != null) {
					collateral = find(Collateral.class, collateral.getId());
				}
				processOtherAgreements(result, collateral, realEstatePledgers);
			}
		}
		return result;
	}

	private void processOtherAgreements(Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result,
			Collateral collateral, Set<RealEstatePledger> realEstatePledgers) {
		for (OtherAgreement otherAgreement : collateral.getOtherAgreements()) {
			if (otherAgreement == null) {
				continue;
			}
			processPledgersByTerritory(result, realEstatePledgers, otherAgreement.getPledgeRegistrarEntryNo(),
					otherAgreement.getValidFrom());
		}
	}

	private Set<RealEstatePledger> processCollateralPledgersByTerritory(
			Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result, Collateral collateral) {
		Set<RealEstatePledger> realEstatePledgers = getRealEstatePledgers(Sets.newHashSet(collateral));
		processPledgersByTerritory(result, realEstatePledgers, collateral.getPledgeRegistrarEntryNo(),
				collateral.getEffectivenessDate());
		return realEstatePledgers;
	}

	private void processPledgersByTerritory(Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result,
			Set<RealEstatePledger> realEstatePledgers, String pledgeRegistrarEntryNo, Date effectivenessDate) {
		if (realEstatePledgers == null) {
			return;
		}
		for (RealEstatePledger realEstatePledger : realEstatePledgers) {
			String cadastreTerritory = "";
			if (realEstatePledger.getRealEstateAssetItem().getPropertyCertificate() != null) {
				cadastreTerritory = realEstatePledger.getRealEstateAssetItem().getPropertyCertificate()
						.getCadastreTerritory();
			}
			String groupKey = (pledgeRegistrarEntryNo != null ? pledgeRegistrarEntryNo : "")
					+ BLOCK_KEY_SEPARATOR + cadastreTerritory;
			savePledgerInResult(result, realEstatePledger, groupKey, effectivenessDate);
		}
	}

	private void savePledgerInResult(Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> result,
			RealEstatePledger realEstatePledger, String groupKey, Date effectivenessDate) {
		Pair<Set<RealEstatePledger>, Set<Date>> pledgerGroup = result.get(groupKey);
		if (pledgerGroup == null) {
			pledgerGroup = new Pair<Set<RealEstatePledger>, Set<Date>>(new HashSet<RealEstatePledger>(),
					new HashSet<Date>());
			result.put(groupKey, pledgerGroup);
		}
		pledgerGroup.getFirst().add(realEstatePledger);
		pledgerGroup.getSecond().add(effectivenessDate);
	}

	private Set<RealEstatePledger> getRealEstatePledgers(Set<Collateral> collaterals) {
		// The manager's list is copied into a HashSet so entries that are equal collapse into one.
		// A null list stays null.
		if (collaterals == null) {
			return null;
		}
		List<RealEstatePledger> result;
		result = collateralManager.getRealEstatePledgersForCollaterals(collaterals);
		return (result == null ? null : new HashSet<RealEstatePledger>(result));
	}

	private Set<RealEstatePledger> getIdentifiedRealEstatePledgers(Set<Collateral> collaterals) {
		if (collaterals == null) {
			return null;
		}
		List<RealEstatePledger> result;
		result = collateralManager.getIdentifiedRealEstatePledgersForCollaterals(collaterals);
		return (result == null ? null : new HashSet<RealEstatePledger>(result));
	}

	private Boolean isProcessingAlgorithmTypeAll(String clientCategory, String elnnvType, String printingTemplateCode) {
		// TRUE for ENTRY in all three categories. For ERASURE, FALSE for CLCD0116 and null
		// otherwise. For other types, RETAIL gives TRUE for CHYP0008 and CHYP0015, CORPORATE gives
		// TRUE for CLCD0114, and all three give FALSE for CLCD0116. Every remaining case,
		// including an unknown category, gives null.
		final String CLCD0114 = "CLCD0114";
		final String CLCD0116 = "CLCD0116";
		final String CLCD0117 = "CLCD0117";
		final String CHYP0008 = "CHYP0008";
		final String CHYP0015 = "CHYP0015";

		// null means the processing is left to the rules
		if (Partner.ClientCategories.RETAIL.getText().equals(clientCategory)) {
			if (ELNNV.CreationTypes.ENTRY.getText().equals(elnnvType)) {
				return true;

			} else if (ELNNV.CreationTypes.ERASURE.getText().equals(elnnvType)) {
				if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else if (CLCD0117.equals(printingTemplateCode)) {
					return null;
				} else {
					return null;
				}
			} else {
				if (Arrays.asList(
						CHYP0008, CHYP0015)
						.contains(printingTemplateCode)) {
					return true;
				} else if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else {
					return null;
				}
			}
		} else if (Partner.ClientCategories.MSE.getText().equals(clientCategory)) {
			if (ELNNV.CreationTypes.ENTRY.getText().equals(elnnvType)) {
				return true;

			} else if (ELNNV.CreationTypes.ERASURE.getText().equals(elnnvType)) {
				if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else if (CLCD0117.equals(printingTemplateCode)) {
					return null;
				} else {
					return null;
				}
			} else {
				if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else {
					return null;
				}
			}
		} else if (Partner.ClientCategories.CORPORATE.getText().equals(clientCategory)) {
			if (ELNNV.CreationTypes.ENTRY.getText().equals(elnnvType)) {
				return true;

			} else if (ELNNV.CreationTypes.ERASURE.getText().equals(elnnvType)) {
				if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else if (CLCD0117.equals(printingTemplateCode)) {
					return null;
				} else {
					return null;
				}
			} else {
				if (CLCD0114.equals(printingTemplateCode)) {
					return true;
				} else if (CLCD0116.equals(printingTemplateCode)) {
					return false;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public ELNNV preselectCadastreValues(ELNNV elnnv) {
		// The warning is reset and then recomputed while site codes are counted. The most frequent
		// site becomes the preselected site, and its district is derived from it.
		if (elnnv == null) {
			return null;
		}
		elnnv.setCadastreDistrictWarning(false);
		elnnv.setCadastreSite(getMostFrequentCadastreSiteCode(getAllCadastreSiteCodes(elnnv)));
		elnnv.setCadastreDistrict(CadastreUtils.getCadastreDistrictCode(elnnv.getCadastreSite()));
		return elnnv;
	}

	/**
	 * Counts the cadastre site codes of the container territories and sets the district warning.
	 */
	private Map<String, Integer> getAllCadastreSiteCodes(ELNNV elnnv) {
		// Territories are mapped to site codes and counted in a TreeMap, so the keys are sorted.
		// For example, territories mapping to sites A, A and B give {A=2, B=1}. The district
		// warning is raised at the first site whose district differs from the first district seen,
		// and it is not checked again afterwards.
		if (elnnv == null) {
			return null;
		}
		List<String> cadastreTerritories = getAllCadastreTerritories(elnnv);
		if (cadastreTerritories == null) {
			return null;
		}
		String firstCadastreDistrict = null;
		Map<String, Integer> result = new TreeMap<String, Integer>();
		for (String cadastreTerritoryCode : cadastreTerritories) {
			if (cadastreTerritoryCode == null) {
				continue;
			}
			String cadastreSiteCode = CadastreUtils.getCadastreSiteCode(cadastreTerritoryCode);
			if (cadastreSiteCode == null) {
				continue;
			}
			if (!elnnv.isCadastreDistrictWarning()) {
				// check district
				if (firstCadastreDistrict != null) {
					if (!firstCadastreDistrict
							.equals(CadastreUtils.getCadastreDistrictCode(cadastreSiteCode))) {
						elnnv.setCadastreDistrictWarning(true);
					}
				} else {
					firstCadastreDistrict = CadastreUtils.getCadastreDistrictCode(cadastreSiteCode);
				}
			}
			if (result.containsKey(cadastreSiteCode)) {
				Integer counter = result.get(cadastreSiteCode);
				result.put(cadastreSiteCode, ++counter);
			} else {
				result.put(cadastreSiteCode, 1);
			}
		}
		return result;
	}

	public List<String> getAllCadastreTerritories(ELNNV elnnv) {
		// Territories are returned as a list, so repeats are kept, and getAllCadastreSiteCodes
		// relies on that to count frequencies. Deleted containers are skipped, and containers are
		// re-fetched if unloaded.
		if (elnnv == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		Set<PrnRealEstatePledgeContainer> containers = elnnv.getPrnRealEstatePledgeContainers();
		if (elnnv.getId() != null && !Hibernate.isInitialized(containers)) {
			containers = fetchPrnRealEstatePledgeContainers(elnnv.getId());
		}
		for (PrnRealEstatePledgeContainer realEstatePledgeContainer : containers) {
			if (realEstatePledgeContainer == null
					|| Boolean.TRUE.equals(realEstatePledgeContainer.isDeleted())) {
				continue;
			}
			result.addAll(getCadastreTerritories(realEstatePledgeContainer));
		}
		return result;
	}

	/**
	 * Whether no container has pledgers from more than one cadastre territory.
	 */
	@Override
	public boolean isOnlyOneCadastreTerritoryPerPledgeContainer(ELNNV elnnv) {
		// A null ELNNV counts as valid. Territories of each non-deleted container are put into a
		// set, and more than one distinct value, null included, fails the check.
		if (elnnv == null) {
			return true;
		}
		Set<PrnRealEstatePledgeContainer> containers = elnnv.getPrnRealEstatePledgeContainers();
		if (elnnv.getId() != null && !Hibernate.isInitialized(containers)) {
			containers = fetchPrnRealEstatePledgeContainers(elnnv.getId());
		}
		for (PrnRealEstatePledgeContainer realEstatePledgeContainer : containers) {
			if (realEstatePledgeContainer == null
					|| Boolean.TRUE.equals(realEstatePledgeContainer.isDeleted())) {
				continue;
			}
			Set<String> containerTerritories = new HashSet<String>();
			containerTerritories.addAll(getCadastreTerritories(realEstatePledgeContainer));
			if (containerTerritories.size() > 1) {
				return false;
			}
		}
		return true;
	}

	private List<String> getCadastreTerritories(PrnRealEstatePledgeContainer realEstatePledgeContainer) {
		// Unloaded links are resolved with one query per container. Loaded links are resolved per
		// pledger: from the loaded asset item and certificate directly, or otherwise with one
		// query per pledger. Pledgers without an id are skipped.
		List<String> result = new ArrayList<String>();
		if (realEstatePledgeContainer.getId() != null
				&& !Hibernate.isInitialized(realEstatePledgeContainer.getPrnRealEstatePledgerLinks())) {
			List<String> territories = getCadastreTerritoriesForContainer(realEstatePledgeContainer.getId());
			if (CollectionUtils.isNotEmpty(territories)) {
				result.addAll(territories);
			}
		} else {
			for (RealEstatePledger realEstatePledger : realEstatePledgeContainer
					.getPrnRealEstatePledgerLinks()) {
				if (realEstatePledger == null || realEstatePledger.getId() == null) {
					continue;
				}
				List<String> territories = new ArrayList<String>();
				if ((Hibernate.isInitialized(realEstatePledger.getRealEstateAssetItem()))
						&& (realEstatePledger.getRealEstateAssetItem() != null)
						&& Hibernate.isInitialized(
								realEstatePledger.getRealEstateAssetItem().getPropertyCertificate())
						&& realEstatePledger.getRealEstateAssetItem().getPropertyCertificate() != null) {
					territories.add(realEstatePledger.getRealEstateAssetItem().getPropertyCertificate()
							.getCadastreTerritory());
				} else {
					territories = getCadastreTerritoriesForPledger(realEstatePledger.getId());
				}
				if (CollectionUtils.isNotEmpty(territories)) {
					result.addAll(territories);
				}
			}
		}
		return result;
	}

	private String getMostFrequentCadastreSiteCode(Map<String, Integer> cadastreSites) {
		// Ties go to the later key because of the >= comparison. With the sorted keys from
		// getAllCadastreSiteCodes this means the greatest code among equally frequent ones wins,
		// so {A=2, B=2} yields B. An empty map yields null.
		if (cadastreSites == null) {
			return null;
		}
		String result = null;
		Integer maxValue = 0;
		for (String key : cadastreSites.keySet()) {
			if (key == null) {
				continue;
			}
			Integer value = cadastreSites.get(key);
			if (value >= maxValue) {
				maxValue = value;
				result = key;
			}
		}
		return result;
	}

	public void updateCadastreDistrictWarning(ELNNV elnnv, List<String> cadastreTerritories) {
		// The warning is always reset first, so a null list leaves it false rather than keeping an
		// older value.
		if (elnnv == null) {
			return;
		}
		elnnv.setCadastreDistrictWarning(false);
		if (cadastreTerritories == null) {
			return;
		}
		elnnv.setCadastreDistrictWarning(hasDifferentCadastreDistrict(cadastreTerritories));
	}

	/**
	 * Checks whether the territories belong to different cadastre districts.
	 * 
	 * @param cadastreTerritories
	 */
	public boolean hasDifferentCadastreDistrict(List<String> cadastreTerritories) {
		// Returns true at the first site whose district differs from the district of the first
		// mappable territory. Null territories and territories with no site code are skipped.
		if (CollectionUtils.isEmpty(cadastreTerritories)) {
			return false;
		}
		String firstCadastreDistrict = null;
		for (String cadastreTerritoryCode : cadastreTerritories) {
			if (cadastreTerritoryCode == null) {
				continue;
			}
			String cadastreSiteCode = CadastreUtils.getCadastreSiteCode(cadastreTerritoryCode);
			if (cadastreSiteCode == null) {
				continue;
			}

			if (firstCadastreDistrict != null) {
				if (!firstCadastreDistrict.equals(CadastreUtils.getCadastreDistrictCode(cadastreSiteCode))) {
					return true;
				}
			} else {
				// check district
				firstCadastreDistrict = CadastreUtils.getCadastreDistrictCode(cadastreSiteCode);
			}
		}
		return false;
	}

	/**
	 * It checks if there is a problem with the internal consistency of any of containers. So I am not interested about
	 * the lots that are assigned to different containers
	 * 
	 * @return null if there was no problem, and contains the errorMessage if there was a problem.
	 */
	public String areCommonLotsValid(ELNNV elnnv) {
		if (elnnv == null) {
			// Lot items are keyed by real estate id, or by technical key when they have no
			// certificate but have a territory. For a building unit item, only the first related
			// building is used. A building or lot without a certificate number or territory
			// returns EMSG429 at once. Lots that differ from their building in certificate number
			// or territory are collected in stupidLots for the EMSG430 check.
			return null;
		}
		Set<PrnRealEstatePledgeContainer> containers = elnnv.getPrnRealEstatePledgeContainers();
		if (!Hibernate.isInitialized(containers) && elnnv.getId() != null) {
			containers = fetchPrnRealEstatePledgeContainersWithLinks(elnnv.getId());
		}
		boolean is430 = false;
		for (PrnRealEstatePledgeContainer container : containers) {
			Set<RealEstatePledger> pledgers = container.getPrnRealEstatePledgerLinks();
			if (!Hibernate.isInitialized(pledgers) && container.getId() != null) {
				pledgers = fetchRealEstatePledgersWithReaiAndPc(container.getId());
			}
			Set<RealEstate> stupidLots = new HashSet<RealEstate>();
			Set<String> lotsInContainer = new HashSet<String>();
			for (RealEstatePledger pledger : pledgers) {
				RealEstateAssetItem reai = pledger.getRealEstateAssetItem();
				if (!Hibernate.isInitialized(reai) && pledger.getId() != null) {
					reai = fetchPledgerOnlyWithREAI(pledger.getId()).getRealEstateAssetItem();
				}
				if (reai instanceof LotREAI) {
					String id = reai.getRealEstateID();
					if (reai.getPropertyCertificate() == null
							&& StringUtils.isNotEmpty(reai.getCadastreTerritory())) {
						id = reai.getTechnicalKey();
					}
					lotsInContainer.add(id);
				} else if (reai instanceof BuildingUnitREAI) {
					Set<Building> buildings = collateralAssetItemManager.getRelatedBuildings(reai);
					if (CollectionUtils.isEmpty(buildings)) {
						continue;
					}
					Building building = buildings.iterator().next();
					if (isErrorMessage429(building)) {
						return "EMSG429";
					}
					Set<Lot> lots = collateralAssetManager.getRelatedLots(building);
					if (CollectionUtils.isEmpty(lots)) {
						continue;
					}
					for (RealEstate lot : lots) {
						if (isErrorMessage429(lot)) {
							return "EMSG429";
						}
						if (isErrorMessage430Suspect(building, lot)) {
							stupidLots.add(lot);
						}
					}
				}
			}

			// Once EMSG430 is found, later containers are still scanned for EMSG429, which takes
			// precedence, but their lots are no longer checked.
			if (is430) {
				continue;
			}

			// A suspect lot counts only if the same container has no lot item with its id, so a
			// suspect lot also pledged in this container does not trigger EMSG430.
			for (RealEstate lot : stupidLots) {
				String id = lot.getRealEstateID();
				if (lot.getPropertyCertificate() == null && StringUtils.isNotEmpty(lot.getCadastreTerritory())) {
					id = lot.getTechnicalKey();
				}
				if (!lotsInContainer.contains(id)) {
					is430 = true;
					// If I am here then the loop can end
					break;
				}
			}
		}
		return (is430 ? "EMSG430" : null);
	}

	private boolean isErrorMessage429(RealEstate realEstate) {
		// Both a missing ownership certificate number and a missing territory qualify.
		return StringUtils.isEmpty(realEstate.getOwnershipCertificateNumber())
				|| StringUtils.isEmpty(realEstate.getCadastreTerritory());
	}

	private boolean isErrorMessage430Suspect(RealEstate building, RealEstate lot) {
		// The two real estates are suspect when either their certificate numbers or their
		// territories differ.
		return !StringUtils.isEqual(building.getOwnershipCertificateNumber(),
				lot.getOwnershipCertificateNumber())
				|| !StringUtils.isEqual(building.getCadastreTerritory(), lot.getCadastreTerritory());
	}

	private Set<RealEstatePledger> fetchRealEstatePledgersWithReaiAndPc(Long containerId) {
		// Loads the pledgers with their asset items, which areCommonLotsValid uses when a
		// container's links are unloaded.
		PrnRealEstatePledgeContainer container = runJPQLQueryWithSingleResult(
				"select container from PrnRealEstatePledgeContainer container "
						+ "LEFT JOIN FETCH container.prnRealEstatePledgerLinks links "
						+ "LEFT JOIN FETCH links.realEstateAssetItem reai "
            + "where container.id = ? ",
				containerId);
		return container.getPrnRealEstatePledgerLinks();
	}

	public void setBaseFields(BusinessEntityHolder entity) {
		// The holder is cast to AuditedEntity, so any other holder type fails with a
		// ClassCastException.
		EntityUtil.setBaseFields((AuditedEntity) entity);
	}

	private <T> T unproxy(T entity) {
		// For a Hibernate proxy, getImplementation loads the target and returns it. Any other
		// object is returned unchanged.
		if (entity == null) {
			return null;
		}
		if (entity instanceof HibernateProxy) {
			entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
		}
		return entity;
	}

	public ELNNVParticipant fetchElnnvParticipantPermanentPostalAddress(Long elnnvParticipantId) {
		return runJPQLQueryWithSingleResult("select participant from ELNNVParticipant participant "
				+ "left join fetch participant.permanentPostalAddress "
				+ "where participant.id = ? ", elnnvParticipantId);
	}

	/**
	 * Saves the REAIs of all pledgers of the containers unless automatic erasure of items is switched on.
	 * 
	 * @param elnnv
	 * @param executionContext
	 */
	private void refreshItemsProposedForRelease(ELNNV elnnv, MethodExecutionContext executionContext) {
		// Does nothing when automatic erasure of items is switched on. Otherwise every pledger's
		// asset item in every container of the ELNNV, deleted containers included, is saved again.
		if ((elnnv == null) || (Boolean.TRUE.equals(elnnv.getAutomaticErasureOfItems()))) {
			return;
		}

		for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
			for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
				if (pledger.getRealEstateAssetItem() == null) {
					continue;
				}
				save(pledger.getRealEstateAssetItem(), executionContext);
			}
		}
	}

	public Set<ELNNV> getELNNVBySubmission(String cfr_nnv, Boolean isAutomaticErasureOfItems) {
		// A null flag means no filter on automatic erasure.
		return getELNNVBySubmission(cfr_nnv, isAutomaticErasureOfItems, null);
	}

	@Override
	public Set<ELNNV> getELNNVBySubmission(String cfr_nnv, Boolean isAutomaticErasureOfItems, String printingTemplateCode) {
		// A null CFR_NNV gives an empty set. The template condition is added only for a non-empty
		// code. The flag adds an "= 1" or "= 0" condition, and null adds none. Parameters are
		// positional, so their order must follow the order in which the conditions are appended.
		Set<ELNNV> result = new HashSet<>();
		if (cfr_nnv == null) {
			return result;
		}
		List<Object> parameters = new ArrayList<>();
		parameters.add(cfr_nnv);
		String jpql = "select elnnv from " + ELNNV.class.getSimpleName() + " elnnv "
				+ "left join elnnv.actualSubmission s "
				+ "left join fetch elnnv.prnRealEstatePledgeContainers c "
				+ "where s.CFR_NNV = ? ";
		if (!StringUtils.isEmpty(printingTemplateCode)) {
			jpql += "and elnnv.internalDocument.printingTemplateCode = ? ";
			parameters.add(printingTemplateCode);
		}
		if (Boolean.TRUE.equals(isAutomaticErasureOfItems)) {
			jpql += "and elnnv.automaticErasureOfItems = 1 ";
		} else if (Boolean.FALSE.equals(isAutomaticErasureOfItems)) {
			jpql += "and elnnv.automaticErasureOfItems = 0 ";
		}

		List<ELNNV> elnnvs = runJPQLQuery(jpql, ELNNV.class, parameters.toArray());
		if (CollectionUtils.isEmpty(elnnvs)) {
			return result;
		}

		// Each size() call and getter call here forces a lazy association to load while the
		// persistence context is still open, so callers can read containers, pledgers, partners,
		// shares and share owners afterwards. Every pledger is expected to have an asset item,
		// since it is dereferenced directly.
		for (ELNNV elnnv : elnnvs) {
			elnnv.getPrnRealEstatePledgeContainers().size();
			for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
				container.getPrnRealEstatePledgerLinks().size();
				for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
					pledger.getRealEstateAssetItem().getRealEstateID();
					if (pledger.getPartner() != null) {
						pledger.getPartner().getCluid();
					}
					// cadastreREShare can be null
					if (pledger.getCadastreREShare() != null) {
						pledger.getCadastreREShare().getOwnershipShare();
						if (pledger.getCadastreREShare().getShareOwner1() != null) {
							pledger.getCadastreREShare().getShareOwner1().getPartyType();
						}
						if (pledger.getCadastreREShare().getShareOwner2() != null) {
							pledger.getCadastreREShare().getShareOwner2().getPartyType();
						}
					}
					pledger.getPrnRealEstatePledgeShareContainers().size();
					if (pledger.getSjmPartner() != null) {
						pledger.getSjmPartner().getCluid();
					}
				}
			}
		}

		// Collecting into a set means an ELNNV that appears several times in the query result is
		// returned once.
		result.addAll(elnnvs);
		return result;
	}

	public Set<FunctionalUnit> getAllFromCadastre(ELNNV elnnv) {
		// Old cadastre sync data is cleared first. Every functional unit backing a collateral is
		// mapped to its valid PRENs, and EMSG454C is thrown when there are none. Each unit then
		// gets a fresh synchronization result for its PRENs before the asset item entry numbers
		// are rebuilt from the containers.
		if (elnnv == null) {
			return new HashSet<FunctionalUnit>();
		}
		elnnv.getCadastreSyncData().clear();
		Map<FunctionalUnit, Set<String>> functionalUnits = getFunctionalUnitsWithPledgeRegistryNumbers(
				elnnv.getCollaterals());
		elnnv.setFunctionalUnits(functionalUnits);

		if (CollectionUtils.isEmpty(functionalUnits.keySet())) {
			throw new ValidationException("cscollateral/EMSG454C", false);
		}
		for (FunctionalUnit fu : elnnv.getFunctionalUnits().keySet()) {
			logger.info(String.format("ELNNV - getting data from cadastre for: %s", elnnv.getFunctionalUnits().get(fu)));
			fu.setCurrentCadastreSynchronization(functionalUnitManager.callGetREByRegistrarEntryNumber(fu,
					elnnv.getFunctionalUnits().get(fu)));
		}

		refreshPledgeRegistryEntryNumbersOnReais(elnnv, MethodExecutionContextTreadLocal.get());

		// Returns only the units that share a PREN with another unit, out of all mapped units.
		return getSamePledgeRegistryNumberedFUs(elnnv.getFunctionalUnits());
	}

	public Set<FunctionalUnit> getOneFromCadastre(ELNNV elnnv, PrnRealEstatePledgeContainer container) {
		// Returns an empty set when the container has no file number. Only units whose PRENs
		// include the container's file number are queried, each with just that one PREN. Each
		// synchronization result gets the container's territory.
		if (elnnv == null || container == null || StringUtils.isEmpty(container.getFileNumber())) {
			return new HashSet<FunctionalUnit>();
		}
		elnnv.getCadastreSyncData().clear();

		String pledgeRegistryEntryNumber = container.getFileNumber();
		String cadastreTerritory = getContainerCadasatreTerritory(container);

		Map<FunctionalUnit, Set<String>> functionalUnits = new HashMap<FunctionalUnit, Set<String>>();
		Map<FunctionalUnit, Set<String>> allFunctionalUnits = getFunctionalUnitsWithPledgeRegistryNumbers(
				elnnv.getCollaterals());
		for (FunctionalUnit functionalUnit : allFunctionalUnits.keySet()) {
			if (CollectionUtils.isEmpty(allFunctionalUnits.get(functionalUnit))
					|| !allFunctionalUnits.get(functionalUnit).contains(pledgeRegistryEntryNumber)) {
				continue;
			}
			if (!functionalUnits.containsKey(functionalUnit)) {
				functionalUnits.put(functionalUnit, new HashSet<String>());
			}
			functionalUnits.get(functionalUnit).add(pledgeRegistryEntryNumber);
		}
		elnnv.setFunctionalUnits(functionalUnits);

		if (CollectionUtils.isEmpty(functionalUnits.keySet())) {
			throw new ValidationException("cscollateral/EMSG454C", false);
		}
		for (FunctionalUnit fu : elnnv.getFunctionalUnits().keySet()) {
			logger.info(String.format("ELNNV - getting data from cadastre for: %s", elnnv.getFunctionalUnits().get(fu)));
			fu.setCurrentCadastreSynchronization(functionalUnitManager.callGetREByRegistrarEntryNumber(fu,
					elnnv.getFunctionalUnits().get(fu)));
			fu.getCurrentCadastreSynchronization().setCadastreTerritory(cadastreTerritory);
		}

		refreshPledgeRegistryEntryNumbersOnReais(elnnv, MethodExecutionContextTreadLocal.get());

		// Shared PRENs are computed over every unit's full PREN set, and the result is then cut
		// down to the units queried above.
		Set<FunctionalUnit> samePrenFUs = getSamePledgeRegistryNumberedFUs(allFunctionalUnits);
		samePrenFUs.removeIf(fu -> (!elnnv.getFunctionalUnits().keySet().contains(fu)));

		return samePrenFUs;
	}

	/**
	 * Returns a map from all collaterals with FUs. All PRNs belonging to the particular FU belongs to the map.
	 * 
	 * @return contains all current and OtherAgreements PRENs for particular FUs
	 */
	private Map<FunctionalUnit, Set<String>> getFunctionalUnitsWithPledgeRegistryNumbers(
			Set<Collateral> collaterals) {
		Map<FunctionalUnit, Set<String>> result = new HashMap<FunctionalUnit, Set<String>>();
		for (Collateral collateral : collaterals) {
			if (collateral == null || collateral.getId() == null) {
				continue;
			}
			collateral = find(Collateral.class, collateral.getId());
			if (!(EntityUtil.unproxy(collateral.getCollateralAsset()) instanceof FunctionalUnit)) {
				continue;
			}
			FunctionalUnit collFu = (FunctionalUnit) EntityUtil.unproxy(collateral.getCollateralAsset());
			// Collect the valid PRENs of the collateral and of its other agreements on the list of its FU.
			if (CSCollateralUtils.isPledgeRegistryEntryNumberValid(collateral.getPledgeRegistrarEntryNo())) {
				if (!result.containsKey(collateral.getCollateralAsset())) {
					result.put(collFu, new HashSet<String>());
				}
				result.get(collFu).add(collateral.getPledgeRegistrarEntryNo());
			}
			for (OtherAgreement oa : collateral.getOtherAgreements()) {
				if (!CSCollateralUtils.isPledgeRegistryEntryNumberValid(oa.getPledgeRegistrarEntryNo())) {
					continue;
				}
				if (!result.containsKey(collateral.getCollateralAsset())) {
					result.put(collFu, new HashSet<String>());
				}
				result.get(collFu).add(oa.getPledgeRegistrarEntryNo());
			}
		}
		return result;
	}

	/**
	 * Returns the functional units that share a non-empty PREN with another functional unit of the map.
	 * 
	 * @param functionalUnits
	 */
	private Set<FunctionalUnit> getSamePledgeRegistryNumberedFUs(
			Map<FunctionalUnit, Set<String>> functionalUnits) {
		Set<FunctionalUnit> result = new HashSet<FunctionalUnit>();
		for (FunctionalUnit functionalUnit : functionalUnits.keySet()) {
			if (result.contains(functionalUnit)) {
				continue;
			}
			Set<String> prens = functionalUnits.get(functionalUnit);
			for (FunctionalUnit iteratedfunctionalUnit : functionalUnits.keySet()) {
				if (iteratedfunctionalUnit.getId().equals(functionalUnit.getId())) {
					continue;
				}
				if (functionalUnits.get(iteratedfunctionalUnit).stream()
						.anyMatch(pren -> (!StringUtils.isEmpty(pren) && prens.contains(pren)))) {
					result.add(iteratedfunctionalUnit);
					result.add(functionalUnit);
				}
			}
		}
		return result;
	}

	public Map<String, String> getPledgeRegistryEntryNumbers(ELNNV elnnv) {
		// Only collaterals backed by a functional unit are included. The collateral ID maps to its
		// PREN, and each other agreement adds "collateralID.agreementNumber", so collateral C1
		// with agreement A2 yields keys "C1" and "C1.A2". Null PRENs are stored as values too.
		Map<String, String> result = new HashMap<String, String>();
		if (elnnv == null) {
			return result;
		}
		for (Collateral collateral : elnnv.getCollaterals()) {
			if (collateral == null || collateral.getId() == null) {
				continue;
			}
			collateral = find(Collateral.class, collateral.getId());
			if (!(EntityUtil.unproxy(collateral.getCollateralAsset()) instanceof FunctionalUnit)) {
				continue;
			}
			result.put(collateral.getCollateralID(), collateral.getPledgeRegistrarEntryNo());
			for (OtherAgreement oa : collateral.getOtherAgreements()) {
				result.put(collateral.getCollateralID() + "." + oa.getAgreementNumber(),
						oa.getPledgeRegistrarEntryNo());
			}
		}
		return result;
	}
}
