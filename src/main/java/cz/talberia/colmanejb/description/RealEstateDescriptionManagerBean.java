/*
 * Builds Czech-language description strings for cadastral real estate records and their asset-item
 * counterparts, and stores each result through setDescription. Two public entry points resolve the
 * concrete implementation and dispatch by type to private builders for lots, buildings, building
 * units and construction rights. The builders compose text from lot-number fragments, code-list
 * display names, building numbers and related lots or buildings reached through relationship sets.
 * Before they read lazy associations, fetch helpers check Hibernate initialization. For persisted
 * entities they reload the association through the injected CRUD manager and copy it onto the
 * passed instance, so builders can run on partly loaded objects.
 */
package cz.talberia.colmanejb.description;

import static cz.talberia.colmanejb.description.DescriptionManagerHelperBean.getValue;
import static cz.talberia.colmanejb.description.DescriptionManagerHelperBean.getValueDefault;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanapi.description.RealEstateDescriptionManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;

/**
 * Stateless EJB that keeps no per-call state beyond its injected collaborators; every builder
 * writes only into a local StringBuilder and into the entity it was given.
 */
@Stateless
public class RealEstateDescriptionManagerBean extends AbstractManager implements RealEstateDescriptionManager {
	/**
	 * Runs the id-filtered reload queries issued by the fetch helpers.
	 */
	@EJB
	private CrudManager crudManager;
	/**
	 * Turns code-list values into Czech display names for the named code lists such as
	 * CBCOL_CadastreBuildingType.
	 */
	@EJB
	private DescriptionManagerHelper descriptionManagerHelper;
	/**
	 * Supplies the real estates registered under a property certificate, which
	 * getRealEstateFromREAI searches by realEstateID.
	 */
	@EJB
	private PropertyCertificateManager propertyCertificateManager;

	@Override
	public void calculateDescription(RealEstate realEstate) {
		// The argument is replaced by the resolved implementation so the instanceof checks below
		// see the concrete subtype; a type matching none of the four branches keeps its current
		// description.
		realEstate = CollateralAssetBatchHelper.getImplementation(realEstate);
		if (realEstate instanceof Lot) {
			calculateDescription((Lot) realEstate);
		} else if (realEstate instanceof Building) {
			calculateDescription((Building) realEstate);
		} else if (realEstate instanceof BuildingUnit) {
			// Building units are described inline: the usage display name, then " č. " with the
			// building number, then the unit number passed with "/" as its prefix.
			StringBuilder sb = new StringBuilder("");
			BuildingUnit buildingUnit = (BuildingUnit) realEstate;

			sb.append(descriptionManagerHelper.getDisplayNameCZ(
					"CBCOL_CadastreBuildingUnitUsage", buildingUnit.getCadastreBuildingUnitUsage()));
			sb.append(" č. ").append(getValue(buildingUnit.getCadastreBuildingNumber()))
					.append(getValue("/", buildingUnit.getCadastreBuildingUnitNumber()));
			realEstate.setDescription(sb.toString());
		} else if (realEstate instanceof ConstructionRight) {
			calculateDescription((ConstructionRight) realEstate);
		}

	}

	/**
	 * Produces the lot label only for evidence type PKN. A null numbering type is treated like
	 * LANDLOT, and any other numbering type or evidence type yields an empty string.
	 */
	private String getPKNLotDescription(Lot lot) {
		StringBuilder sb = new StringBuilder("");
		if ("PKN".equals(lot.getCadastreLotEvidenceType())) {
			boolean usedLot = false;
			if ("BUILDLOT".equals(lot.getCadastreLotNumberingType())) { // st.
																		// parcela
				sb.append("Parcela St. č. ");
				usedLot = true;
			} else if (lot.getCadastreLotNumberingType() == null
					|| "LANDLOT".equals(lot.getCadastreLotNumberingType())) {
				sb.append("Parcela č. ");
				usedLot = true;
			}
			// usedLot keeps the lot number from being appended on its own when neither numbering
			// branch matched.
			if (usedLot) {
				sb.append(getValue(lot.getCadastreLotNumberMain())).append(
						getValue("/", lot.getCadastreLotNumberAdditional()));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same rules as the Lot overload, read from the asset item's fields.
	 */
	private String getPKNLotDescription(LotREAI lot) {
		StringBuilder sb = new StringBuilder("");
		if ("PKN".equals(lot.getCadastreLotEvidenceType())) {
			boolean usedLot = false;
			if ("BUILDLOT".equals(lot.getCadastreLotNumberingType())) { // st.
																		// parcela
				sb.append("Parcela St. č. ");
				usedLot = true;
			} else if (lot.getCadastreLotNumberingType() == null
					|| "LANDLOT".equals(lot.getCadastreLotNumberingType())) {
				sb.append("Parcela č. ");
				usedLot = true;
			}
			if (usedLot) {
				sb.append(getValue(lot.getCadastreLotNumberMain()))
						.append(getValue("/",
								lot.getCadastreLotNumberAdditional()));
			}
		}
		return sb.toString();
	}

	/**
	 * Produces text only for PZE lots that have simplified evidence, with the prefix chosen by its
	 * origin code (RER, LC or RP, otherwise no prefix). The evidence is fetched first so the null
	 * check does not act on an unloaded association.
	 */
	private String getPZELotDescription(Lot lot) {
		StringBuilder sb = new StringBuilder("");
		fetchLotSimplifiedEvidence(lot);
		if (lot.getLotSimplifiedEvidence() != null
				&& "PZE".equals(lot.getCadastreLotEvidenceType())) { // PZE mel
																		// evidenci
																		// PKN a
																		// ma i
																		// cislo
																		// parcely
			if ("RER".equals(lot.getLotSimplifiedEvidence().getCadastreLotOrigin())) {
				sb.append("EN ");
			} else if ("LC".equals(lot.getLotSimplifiedEvidence().getCadastreLotOrigin())) {
				sb.append("PK ");
			} else if ("RP".equals(lot.getLotSimplifiedEvidence().getCadastreLotOrigin())) {
				sb.append("GP ");
			}
			sb.append("parcela č. ").append(getValue(lot.getCadastreLotNumberMain()))
					.append(getValue("/", lot.getCadastreLotNumberAdditional()));
		}
		return sb.toString();
	}
	
	/**
	 * Mirror of the Lot overload, using the asset item's lotSimEvidenceReai association and its
	 * own fetch helper.
	 */
	private String getPZELotDescription(LotREAI lot) {
		StringBuilder sb = new StringBuilder("");
		fetchLotSimplifiedEvidence(lot);
		if (lot.getLotSimEvidenceReai() != null
				&& "PZE".equals(lot.getCadastreLotEvidenceType())) { // PZE mel
																		// evidenci
																		// PKN a
																		// ma i
																		// cislo
																		// parcely
			if ("RER".equals(lot.getLotSimEvidenceReai().getCadastreLotOrigin())) {
				sb.append("EN ");
			} else if ("LC".equals(lot.getLotSimEvidenceReai().getCadastreLotOrigin())) {
				sb.append("PK ");
			} else if ("RP".equals(lot.getLotSimEvidenceReai().getCadastreLotOrigin())) {
				sb.append("GP ");
			}
			sb.append("parcela č. ").append(getValue(lot.getCadastreLotNumberMain()))
					.append(getValue("/", lot.getCadastreLotNumberAdditional()));
		}
		return sb.toString();
	}

	/**
	 * Covers PGP lots and PZE lots without simplified evidence, so with the PKN and PZE builders
	 * at most one of the three yields text for a lot. It does not fetch the evidence itself and
	 * relies on getPZELotDescription having loaded it just before.
	 */
	private String getPGPLotDescription(Lot lot) {
		StringBuilder sb = new StringBuilder("");
		if ("PGP".equals(lot.getCadastreLotEvidenceType())
				|| (lot.getLotSimplifiedEvidence() == null && "PZE"
						.equals(lot.getCadastreLotEvidenceType()))) { // evidence
																		// PGP
																		// nebo
																		// PZE i
																		// bez
																		// zjednodusene
																		// evidence
			sb.append("Parcela č. ").append(getValue(lot.getCadastreLotNumberMain()))
					.append(getValue("/", lot.getCadastreLotNumberAdditional()));
		}
		return sb.toString();
	}
	
	/**
	 * Asset-item mirror of the Lot overload, checking lotSimEvidenceReai instead.
	 */
	private String getPGPLotDescription(LotREAI lot) {
		StringBuilder sb = new StringBuilder("");
		if ("PGP".equals(lot.getCadastreLotEvidenceType())
				|| (lot.getLotSimEvidenceReai() == null && "PZE"
						.equals(lot.getCadastreLotEvidenceType()))) { // evidence
																		// PGP
																		// nebo
																		// PZE i
																		// bez
																		// zjednodusene
																		// evidence
			sb.append("Parcela č. ").append(getValue(lot.getCadastreLotNumberMain()))
					.append(getValue("/", lot.getCadastreLotNumberAdditional()));
		}
		return sb.toString();
	}

	private void calculateDescription(Lot lot) {
		// Ensures the outgoing relationships, their targets and the targets' building numbers are
		// loaded before the loop over getRealEstateRelFrom below.
		fetchRealEstateFrom(lot);
		StringBuilder sb = new StringBuilder("");
		// The concatenation is evaluated left to right, so the PZE builder's fetch of simplified
		// evidence happens before the PGP builder tests it for null.
		sb.append(getPKNLotDescription(lot) + getPZELotDescription(lot) + getPGPLotDescription(lot));
		// Example: an area of 850 appends ", výměra 850 m2".
		if (lot.getCadastreLotArea() != null) {
			sb.append(", výměra " + lot.getCadastreLotArea() + " m2");
		}
		if (lot.getCadastreLotUsage() != null) {
			sb.append(getValue(", ", descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreLotUsage",
					lot.getCadastreLotUsage(), true)));
		}

		// Buildings reached through outgoing relationships are reported only when the
		// relationship's partOf flag is true. getBuildingNumbers returns null for a building
		// without numbers, and that null goes to getValueDefault together with the fallback text.
		if (CollectionUtils.isNotEmpty(lot.getRealEstateRelFrom())) {
			for (RealEstateRelationship rer : lot.getRealEstateRelFrom()) {
				if (rer.getRealEstateTo() instanceof Building) {
					String buildingType = getValue(descriptionManagerHelper.getDisplayNameCZ(
							"CBCOL_CadastreBuildingType",
							((Building) rer.getRealEstateTo()).getCadastreBuildingType(), true));
					if (BooleanUtils.isTrue(rer.getPartOf())) {
						sb.append(", Součástí je stavba " + buildingType
								+ " "
								+ getValueDefault(" bez čp/če",
										getBuildingNumbers(rer.getRealEstateTo())));
					}
				}
			}
		}
		// Incoming relationships from buildings are reported only when partOf is null or false,
		// which BooleanUtils.isTrue treats alike.
		if (CollectionUtils.isNotEmpty(lot.getRealEstateRelTo())) {
			for (RealEstateRelationship rer : lot.getRealEstateRelTo()) {
				if (rer.getRealEstateFrom() instanceof Building) {
					String buildingType = getValue(descriptionManagerHelper.getDisplayNameCZ(
							"CBCOL_CadastreBuildingType",
							((Building) rer.getRealEstateFrom()).getCadastreBuildingType(), true));
					if (!BooleanUtils.isTrue(rer.getPartOf())) {
						sb.append(", Na pozemku stojí stavba "
								+ buildingType
								+ " "
								+ getValueDefault(" bez čp/če",
										getBuildingNumbers(rer.getRealEstateFrom())));
						// The building's certificate number is used only when it differs from the
						// lot's own, so a building on the same certificate adds no LV segment. The
						// building's own number takes precedence over the number on its property
						// certificate.
						String lotCertificateNumber = lot.getPropertyCertificate() == null ? null
								: lot.getPropertyCertificate().getOwnershipCertificateNumber();
						String newOwnershipCertificateNumber = rer.getRealEstateFrom()
								.getOwnershipCertificateNumber();
						if (newOwnershipCertificateNumber == null) {
							if (rer.getRealEstateFrom().getPropertyCertificate() != null) {
								newOwnershipCertificateNumber = rer.getRealEstateFrom()
										.getPropertyCertificate()
										.getOwnershipCertificateNumber();
							}
						}
						if (newOwnershipCertificateNumber != null
								&& !StringUtils.isEqual(newOwnershipCertificateNumber,
										lotCertificateNumber)) {
							sb.append(", LV " + newOwnershipCertificateNumber);
						}
						// The purpose display name is requested with false as the third argument,
						// unlike the type lookups above, which pass true.
						if (rer.getRealEstateFrom().getBuildingPurpose() != null) {
							sb.append(", "
									+ descriptionManagerHelper.getDisplayNameCZ(
											"CBCOL_BuildingPurpose",
											rer.getRealEstateFrom().getBuildingPurpose(), false));
						}
					}
				}
			}
		}
		lot.setDescription(sb.toString());
	}

	/**
	 * Joins every building number with ", " and drops the final separator. If the numbers render
	 * as 12 and 14, the builder holds "12, 14, " and "12, 14" is returned. A null or empty set
	 * returns null.
	 */
	private String getBuildingNumbers(RealEstate realEstate) {
		String result = null;
		if (CollectionUtils.isNotEmpty(realEstate.getCadastreBuildingNumbers())) {
			StringBuilder sb = new StringBuilder("");
			for (RealEstateBuildingNumber realEstateBuildingNumber : realEstate
					.getCadastreBuildingNumbers()) {
				sb.append(getValue(realEstateBuildingNumber.getCadastreBuildingNumber())).append(
						", ");
			}
			if (sb.toString().endsWith(", ")) {
				result = sb.toString().substring(0, sb.toString().length() - 2);
			}
		}
		return result;
	}

	/**
	 * Starts with "Budova ", then the type display name, then the cadastre number or the fallback
	 * text when it is null, then the city part when it is set, and finally the related lots.
	 */
	private void calculateDescription(Building building) {
		StringBuilder sb = new StringBuilder("Budova ");
		sb.append(getValue(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingType",
				building.getCadastreBuildingType(), true)));
		sb.append(building.getCadastreBuildingNumber() != null ? " "
				+ building.getCadastreBuildingNumber() : " bez čp/če");
		if (building.getCadastreCityPart() != null) {
			sb.append(" část obce "
					+ descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreCityPart",
							building.getCadastreCityPart()));
		}
		appendRelToLots(building, sb);
		building.setDescription(sb.toString());
	}

	/**
	 * Prefers incoming relationships and falls back to outgoing ones only when the incoming set is
	 * null or empty. The singular or plural wording follows the size of the whole set, while the
	 * listed text comes only from relationships whose other end is a Lot.
	 */
	private void appendRelToLots(RealEstate realEstate, StringBuilder sb) {
		// Loads the incoming set for a persisted entity before its size is read.
		fetchRealEstateTo(realEstate);
		if (CollectionUtils.isNotEmpty(realEstate.getRealEstateRelTo())) {
			if (realEstate.getRealEstateRelTo().size() == 1) {
				sb.append(" na pozemku ");
			} else {
				sb.append(" na pozemcích ");
			}
			sb.append(getValue(getRealEstateToLots(realEstate)));
		} else {
			appendRelFromLots(realEstate, sb);
		}
	}

	/**
	 * Concatenates the label of each Lot source, each followed by ", ", and trims the last
	 * separator. Returns null when no source is a Lot, because the builder then never ends with
	 * the separator.
	 */
	private String getRealEstateToLots(RealEstate realEstate) {
		String result = null;
		StringBuilder sb = new StringBuilder("");
		for (RealEstateRelationship rer : realEstate.getRealEstateRelTo()) {
			if (rer.getRealEstateFrom() instanceof Lot) {
				Lot lot = (Lot) rer.getRealEstateFrom();
				sb.append(getPKNLotDescription(lot)
						+ getPZELotDescription(lot)
						+ getPGPLotDescription(lot)).append(", ");
			}
		}
		if (sb.toString().endsWith(", ")) {
			result = sb.toString().substring(0, sb.toString().length() - 2);
		}
		return result;
	}

	/**
	 * Outgoing counterpart of the incoming path; it appends nothing when this set is also null or
	 * empty.
	 */
	private void appendRelFromLots(RealEstate realEstate, StringBuilder sb) {
		fetchRealEstateFrom(realEstate);
		if (CollectionUtils.isNotEmpty(realEstate.getRealEstateRelFrom())) {
			if (realEstate.getRealEstateRelFrom().size() == 1) {
				sb.append(" na pozemku ");
			} else {
				sb.append(" na pozemcích ");
			}
			sb.append(getValue(getRealEstateFromLots(realEstate)));
		}
	}

	/**
	 * Outgoing counterpart of getRealEstateToLots, listing the labels of Lot targets instead of
	 * Lot sources.
	 */
	private String getRealEstateFromLots(RealEstate realEstate) {
		String result = null;
		StringBuilder sb = new StringBuilder("");
		for (RealEstateRelationship rer : realEstate.getRealEstateRelFrom()) {
			if (rer.getRealEstateTo() instanceof Lot) {
				Lot lot = (Lot) rer.getRealEstateTo();
				sb.append(getPKNLotDescription(lot)
						+ getPZELotDescription(lot)
						+ getPGPLotDescription(lot)).append(", ");
			}
		}
		if (sb.toString().endsWith(", ")) {
			result = sb.toString().substring(0, sb.toString().length() - 2);
		}
		return result;
	}

	/**
	 * Lists the usage display names after the prefix, trims the last separator, appends the
	 * validity date and then the related lots through appendRelToLots.
	 */
	private void calculateDescription(ConstructionRight constructionRight) {
		StringBuilder sb = new StringBuilder("Právo stavby ");
		// Loads the usages of a persisted right before they are iterated.
		fetchConstructionRight(constructionRight);
		if (CollectionUtils.isNotEmpty(constructionRight.getConstructionRightUsages())) {
			for (ConstructionRightUsage cru : constructionRight.getConstructionRightUsages()) {
				sb.append(
						descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreConstrRightUsage",
								cru.getConstructionRightUsage())).append(", ");
			}
			if (sb.toString().endsWith(", ")) {
				// The trailing separator is removed before ", platné do:" is appended, so the date
				// text does not follow a doubled comma.
				sb = new StringBuilder(sb.toString().substring(0, sb.toString().length() - 2));
			}
		}
		sb.append(", platné do:").append(getValue(constructionRight.getValidTo()));
		appendRelToLots(constructionRight, sb);
		constructionRight.setDescription(sb.toString());
	}

	/**
	 * Reloads the lot by id with a join on lotSimplifiedEvidence when that association is not
	 * initialized, and copies the loaded value onto the passed lot. Lots with a null id and
	 * already loaded associations are left alone, an empty result changes nothing, and the
	 * argument itself is returned in every case.
	 */
	private RealEstate fetchLotSimplifiedEvidence(Lot lot) {
		if (lot.getId() != null && !Hibernate.isInitialized(lot.getLotSimplifiedEvidence())) {
			Expression filter = new OperationExpression(new FieldExpression("id"),
					new ParameterExpression("entityId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", lot.getId());

			List<Join> joins = Lists.newArrayList(new Join("lotSimplifiedEvidence"));

			List<Lot> entities = crudManager.findByExpression(Lot.class, filter, null, params,
					joins, null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				lot.setLotSimplifiedEvidence(entities.get(0).getLotSimplifiedEvidence());
			}
			return lot;
		} else {
			return lot;
		}
	}
	
	/**
	 * Same reload pattern for the asset item's lotSimEvidenceReai association.
	 */
	private RealEstateAssetItem fetchLotSimplifiedEvidence(LotREAI lot) {
		if (lot.getId() != null && !Hibernate.isInitialized(lot.getLotSimEvidenceReai())) {
			Expression filter = new OperationExpression(new FieldExpression("id"),
					new ParameterExpression("entityId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", lot.getId());

			List<Join> joins = Lists.newArrayList(new Join("lotSimEvidenceReai"));

			List<LotREAI> entities = crudManager.findByExpression(LotREAI.class, filter, null, params,
					joins, null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				lot.setLotSimEvidenceReai(entities.get(0).getLotSimEvidenceReai());
			}
			return lot;
		} else {
			return lot;
		}
	}
	
	/**
	 * Decides which of three levels need loading: the outgoing set, its targets, and the targets'
	 * building numbers. If the set is initialized, the loop marks targets as loaded at the first
	 * initialized target, and building numbers as loaded at the first non-null target with
	 * initialized numbers, then stops. A single such relationship stands for the whole set.
	 */
	private RealEstate fetchRealEstateFrom(RealEstate realEstate) {
		boolean fromOk = Hibernate.isInitialized(realEstate.getRealEstateRelFrom());
		boolean toOk = true;
		boolean toBuildingOk = true;

		// An initialized but empty set leaves both flags false, so a persisted entity with no
		// outgoing relationships is still reloaded.
		if (fromOk && realEstate.getRealEstateRelFrom() != null) {
			toOk = false;
			toBuildingOk = false;

			for (RealEstateRelationship rer : realEstate.getRealEstateRelFrom()) {
				if (Hibernate.isInitialized(rer.getRealEstateTo())) {
					toOk = true;

					if ((rer.getRealEstateTo() != null)
							&&
							Hibernate.isInitialized(rer.getRealEstateTo()
									.getCadastreBuildingNumbers())) {
						toBuildingOk = true;

						break;
					}
				}
			}
		}

		// Only the missing levels are added as joins, and the reloaded entity's outgoing set
		// replaces the one on the passed instance; an empty query result leaves the instance
		// unchanged.
		if (realEstate.getId() != null && ((!fromOk) || (!toOk) || (!toBuildingOk))) {
			Expression filter = new OperationExpression(new FieldExpression("id"),
					new ParameterExpression("entityId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", realEstate.getId());

			List<Join> joins = Lists.newArrayList();

			if (!fromOk) {
				joins.add(new Join("realEstateRelFrom"));
			}

			if (!toOk) {
				joins.add(new Join("realEstateRelFrom.realEstateTo"));
			}

			if (!toBuildingOk) {
				joins.add(new Join("realEstateRelFrom.realEstateTo.cadastreBuildingNumbers"));
			}

			List<RealEstate> entities = crudManager.findByExpression(RealEstate.class, filter,
					null, params, joins, null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				realEstate.setRealEstateRelFrom(entities.get(0).getRealEstateRelFrom());
			}
			return realEstate;
		} else {
			return realEstate;
		}

	}
	
	/**
	 * Asset-item twin of the method above, with identical flag logic and joins.
	 */
	private RealEstateAssetItem fetchRealEstateFrom(RealEstateAssetItem realEstate) {
		boolean fromOk = Hibernate.isInitialized(realEstate.getRealEstateRelFrom());
		boolean toOk = true;
		boolean toBuildingOk = true;

		if (fromOk && realEstate.getRealEstateRelFrom() != null) {
			toOk = false;
			toBuildingOk = false;

			for (RealEstateRelationshipREAI rer : realEstate.getRealEstateRelFrom()) {
				if (Hibernate.isInitialized(rer.getRealEstateTo())) {
					toOk = true;

					if ((rer.getRealEstateTo() != null)
							&&
							Hibernate.isInitialized(rer.getRealEstateTo()
									.getCadastreBuildingNumbers())) {
						toBuildingOk = true;

						break;
					}
				}
			}
		}

		if (realEstate.getId() != null && ((!fromOk) || (!toOk) || (!toBuildingOk))) {
			Expression filter = new OperationExpression(new FieldExpression("id"),
					new ParameterExpression("entityId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", realEstate.getId());

			List<Join> joins = Lists.newArrayList();

			if (!fromOk) {
				joins.add(new Join("realEstateRelFrom"));
			}

			if (!toOk) {
				joins.add(new Join("realEstateRelFrom.realEstateTo"));
			}

			if (!toBuildingOk) {
				joins.add(new Join("realEstateRelFrom.realEstateTo.cadastreBuildingNumbers"));
			}
			// The entity manager is switched to COMMIT flush mode around the query so the query
			// does not first flush pending changes; the finally block restores the previous mode
			// even if the query throws.
			FlushModeType prevFlushType = getCrudManager().getEntityManager().getFlushMode();
			try {
				getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
				List<RealEstateAssetItem> entities = crudManager.findByExpression(RealEstateAssetItem.class, filter,
						null, params, joins, null, null, false);
				if (CollectionUtils.isNotEmpty(entities)) {
					realEstate.setRealEstateRelFrom(entities.get(0).getRealEstateRelFrom());
				}
				return realEstate;
			} finally {
				getCrudManager().getEntityManager().setFlushMode(prevFlushType);
			}
		} else {
			return realEstate;
		}

	}

	/**
	 * Same reload pattern for the incoming relationship set. Only that set is joined, not the
	 * associations of its sources.
	 */
	private RealEstate fetchRealEstateTo(RealEstate realEstate) {
		if (realEstate.getId() != null && !Hibernate.isInitialized(realEstate.getRealEstateRelTo())) {
			Expression filter = new OperationExpression(new FieldExpression("id"),
					new ParameterExpression("entityId"), Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", realEstate.getId());

			List<Join> joins = Lists.newArrayList(new Join("realEstateRelTo"));

			List<RealEstate> entities = crudManager.findByExpression(RealEstate.class, filter,
					null, params, joins, null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				realEstate.setRealEstateRelTo(entities.get(0).getRealEstateRelTo());
			}
			return realEstate;
		} else {
			return realEstate;
		}

	}
	/**
	 * Loads constructionRightUsages for a persisted right when they are uninitialized and copies
	 * them onto the argument, which is returned either way.
	 */
	private ConstructionRight fetchConstructionRight(
			ConstructionRight constructionRight) {
		if (constructionRight.getId() != null
				&& !Hibernate.isInitialized(constructionRight
						.getConstructionRightUsages())) {
			Expression filter = new OperationExpression(new FieldExpression(
					"id"), new ParameterExpression("entityId"),
					Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", constructionRight.getId());

			List<Join> joins = Lists.newArrayList(new Join(
					"constructionRightUsages"));

			List<ConstructionRight> entities = crudManager.findByExpression(
					ConstructionRight.class, filter, null, params, joins,
					null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				constructionRight.setConstructionRightUsages(entities.get(0)
						.getConstructionRightUsages());
			}
			return constructionRight;
		} else {
			return constructionRight;
		}

	}
	
	/**
	 * Asset-item counterpart, joining consRightUsagesReai instead.
	 */
	private ConstructionRightREAI fetchConstructionRight(
			ConstructionRightREAI constructionRight) {
		if (constructionRight.getId() != null
				&& !Hibernate.isInitialized(constructionRight
						.getConsRightUsagesReai())) {
			Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"),
					Operator.EQUAL);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityId", constructionRight.getId());

			List<Join> joins = Lists.newArrayList(new Join(
					"consRightUsagesReai"));

			List<ConstructionRightREAI> entities = crudManager.findByExpression(
					ConstructionRightREAI.class, filter, null, params, joins,
					null, null, false);
			if (CollectionUtils.isNotEmpty(entities)) {
				constructionRight.setConsRightUsagesReai(entities.get(0)
						.getConsRightUsagesReai());
			}
			return constructionRight;
		} else {
			return constructionRight;
		}

	}

	/**
	 * Calculate REAI description.
	 * 
	 * @param realEstateAssetItem
	 *            Real estate asset item.(LotREAI,BuildingREAI,BuildingUnitREAI,ConstructionRightREAI)
	 */
	@Override
	public void calculateREAIDescription(RealEstateAssetItem realEstateAssetItem) {
		// Resolved to the concrete implementation before dispatch; a type matching none of the
		// four branches keeps its current description.
		realEstateAssetItem = CollateralAssetBatchHelper.getImplementation(realEstateAssetItem);
		if (realEstateAssetItem instanceof LotREAI) {
			calculateREAIDescription((LotREAI) realEstateAssetItem);
		} else if (realEstateAssetItem instanceof BuildingREAI) {
			calculateREAIDescription((BuildingREAI) realEstateAssetItem);
		} else if (realEstateAssetItem instanceof BuildingUnitREAI) {
			calculateREAIDescription((BuildingUnitREAI) realEstateAssetItem);
		} else if (realEstateAssetItem instanceof ConstructionRightREAI) {
			calculateREAIDescription((ConstructionRightREAI) realEstateAssetItem);
		}
	}

	/**
	 * Uses the lowercase prefix "budova: " and adds the city part through getValue with a ", "
	 * prefix, unlike the real estate builder. The trailing ", " that appendREAIRelToLots leaves
	 * after the last lot is stripped before storing.
	 */
	private void calculateREAIDescription(BuildingREAI collateralAssetItem) {
		BuildingREAI building = collateralAssetItem;
		StringBuilder sb = new StringBuilder("budova: ");
		sb.append(
				descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingType",
						building.getCadastreBuildingType()));
		sb.append(building.getCadastreBuildingNumber() != null ? " "
				+ building.getCadastreBuildingNumber() : " bez čp/če")
				.append(getValue(", část obce ", descriptionManagerHelper
						.getDisplayNameCZ("CBCOL_CadastreCityPart",
								building.getCadastreCityPart(), true)));

		appendREAIRelToLots(collateralAssetItem, sb);
		String result = sb.toString();
		if (sb.toString().endsWith(", ")) {
			result = sb.toString().substring(0, sb.toString().length() - 2);
		}
		collateralAssetItem.setDescription(result);

	}

	/**
	 * Builds the usage display name, then " č. " with the unit number, then the building number
	 * passed with "/" as its prefix.
	 */
	private void calculateREAIDescription(BuildingUnitREAI collateralAssetItem) {
		StringBuilder sb = new StringBuilder("");
		BuildingUnitREAI buildingUnit = collateralAssetItem;
		sb.append(
				descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingUnitUsage",
						buildingUnit.getCadastreBuildingUnitUsage()));
		sb.append(" č. ").append(getValue(buildingUnit.getCadastreBuildingUnitNumber()))
				.append(getValue("/", buildingUnit.getCadastreBuildingNumber()));
		collateralAssetItem.setDescription(sb.toString());
	}

	/**
	 * Follows calculateDescription(Lot) for the label, area, usage and the partOf buildings taken
	 * from outgoing relationships.
	 */
	private void calculateREAIDescription(LotREAI collateralAssetItem) {
		LotREAI lot = collateralAssetItem;
		fetchRealEstateFrom(lot);
		StringBuilder sb = new StringBuilder("");
		sb.append(getPKNLotDescription(lot) + getPZELotDescription(lot)
				+ getPGPLotDescription(lot));
		if (lot.getCadastreLotArea() != null) {
			sb.append(", výměra " + lot.getCadastreLotArea() + " m2");
		}
		if (lot.getCadastreLotUsage() != null) {
			sb.append(getValue(", ",
					descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreLotUsage",
							lot.getCadastreLotUsage(), true)));
		}

		if (CollectionUtils.isNotEmpty(lot.getRealEstateRelFrom())) {
			for (RealEstateRelationshipREAI rer : lot.getRealEstateRelFrom()) {
				// The target is checked against the real estate Building type, not BuildingREAI,
				// and cast to it.
				if (rer.getRealEstateTo() instanceof Building) {
					String buildingType = getValue(descriptionManagerHelper.getDisplayNameCZ(
							"CBCOL_CadastreBuildingType",
							((Building) rer.getRealEstateTo()).getCadastreBuildingType(), true));
					if (BooleanUtils.isTrue(rer.getPartOf())) {
						sb.append(", Součástí je stavba " + buildingType
								+ " "
								+ getValueDefault(" bez čp/če",
										getBuildingNumbers(rer.getRealEstateTo())));
					}
				}
			}
		}
		// Incoming relationships are read from the matching real estate found by
		// getRealEstateFromREAI, not from the asset item. When no match exists, the
		// standing-building segments are skipped.
		RealEstate lotRE = getRealEstateFromREAI(lot);
		if (lotRE != null && CollectionUtils.isNotEmpty(lotRE.getRealEstateRelTo())) {
			for (RealEstateRelationship rer : lotRE.getRealEstateRelTo()) {
				if (rer.getRealEstateFrom() instanceof Building) {
					String buildingType = getValue(descriptionManagerHelper.getDisplayNameCZ(
							"CBCOL_CadastreBuildingType",
							((Building) rer.getRealEstateFrom()).getCadastreBuildingType(), true));
					if (!BooleanUtils.isTrue(rer.getPartOf())) {
						sb.append(", Na pozemku stojí stavba "
								+ buildingType
								+ " "
								+ getValueDefault(" bez čp/če",
										getBuildingNumbers(rer.getRealEstateFrom())));
						// Compared with the asset item's certificate number, so a building on the
						// same certificate adds no LV segment.
						String lotCertificateNumber = lot.getPropertyCertificate() == null ? null
								: lot.getPropertyCertificate().getOwnershipCertificateNumber();
						String newOwnershipCertificateNumber = rer.getRealEstateFrom()
								.getOwnershipCertificateNumber();
						if (newOwnershipCertificateNumber == null) {
							if (rer.getRealEstateFrom().getPropertyCertificate() != null) {
								newOwnershipCertificateNumber = rer.getRealEstateFrom()
										.getPropertyCertificate()
										.getOwnershipCertificateNumber();
							}
						}
						if (newOwnershipCertificateNumber != null
								&& !StringUtils.isEqual(newOwnershipCertificateNumber,
										lotCertificateNumber)) {
							sb.append(", LV " + newOwnershipCertificateNumber);
						}
						if (rer.getRealEstateFrom().getBuildingPurpose() != null) {
							sb.append(", "
									+ descriptionManagerHelper.getDisplayNameCZ(
											"CBCOL_BuildingPurpose",
											rer.getRealEstateFrom().getBuildingPurpose(), false));
						}
					}
				}
			}
		}
		lot.setDescription(sb.toString());
	}

	/**
	 * Searches the real estates of the item's property certificate, one by one, for an equal
	 * realEstateID. Returns null when the ID or the certificate is missing or when nothing
	 * matches. The cast to T is unchecked, so the type is checked only where the caller stores the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	private <T extends RealEstate, S extends RealEstateAssetItem> T getRealEstateFromREAI(S realEstateAssetItem) {
		T realEstate = null;
		String reid = realEstateAssetItem.getRealEstateID();
		PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
		if (reid != null && pc != null) {
			for (RealEstate re : this.propertyCertificateManager.getRealEstates(pc.getId())) {
				if (reid.equals(re.getRealEstateID())) {
					realEstate = (T) re;
					break;
				}
			}
		}
		return realEstate;
	}
	/**
	 * Same structure as the real estate version, but the lots come from appendREAIRelToLots, and
	 * the trailing separator it leaves is stripped before storing.
	 */
	private void calculateREAIDescription(ConstructionRightREAI collateralAssetItem) {
		StringBuilder sb = new StringBuilder("Právo stavby ");
		fetchConstructionRight(collateralAssetItem);
		if (CollectionUtils.isNotEmpty(collateralAssetItem.getConsRightUsagesReai())) {
			for (ConstructionRightUsageREAI cru : collateralAssetItem.getConsRightUsagesReai()) {
				sb.append(
						descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreConstrRightUsage",
								cru.getConstructionRightUsage())).append(", ");
			}
			if (sb.toString().endsWith(", ")) {
				sb = new StringBuilder(sb.toString().substring(0, sb.toString().length() - 2));
			}
		}
		sb.append(", platné do:").append(getValue(collateralAssetItem.getValidTo()));
		appendREAIRelToLots(collateralAssetItem, sb);
		String result = sb.toString();
		if (result.endsWith(", ")) {
			result = result.substring(0, result.length() - 2);
		}
		collateralAssetItem.setDescription(result);
	}

	/**
	 * Counts outgoing relationships with a non-null target. Exactly one gives the singular
	 * wording, while zero or several give the plural, so the phrase is appended even when there
	 * are no lots. Each target is resolved to its implementation and, if it is a Lot, its label
	 * plus ", " is appended, leaving a trailing separator that the callers remove.
	 */
	private void appendREAIRelToLots(RealEstateAssetItem realEstateAssetItem, StringBuilder sb) {
		// Loads the outgoing set, its targets and their building numbers when needed, before
		// counting.
		fetchRealEstateFrom(realEstateAssetItem);
		long relationShipCount = 0;
		Set<RealEstateRelationshipREAI> relationShips = realEstateAssetItem.getRealEstateRelFrom();
		if (CollectionUtils.isNotEmpty(relationShips)) {			
			for (RealEstateRelationshipREAI rer : relationShips) {
				if (rer.getRealEstateTo() != null) {
					relationShipCount++;
				}
			}
		}
		if (relationShipCount == 1) {
			sb.append(" na pozemku ");
		} else {
			sb.append(" na pozemcích ");
		}
		// This second pass checks only for null; an empty set simply adds nothing.
		if (relationShips != null) {
			for (RealEstateRelationshipREAI rer : relationShips) {
				if (rer.getRealEstateTo() != null) {
					RealEstate realEstate = CollateralAssetBatchHelper.getImplementation(rer.getRealEstateTo());
					if (realEstate instanceof Lot) {
						Lot lot = (Lot) realEstate;
						sb.append(getPKNLotDescription(lot) + getPZELotDescription(lot)
								+ getPGPLotDescription(lot)).append(", ");
					}
				}
			}
		}
	}
	
}
