/*
 * Builds Czech text descriptions for collateral asset items of several kinds: real estate, movable
 * items, other items and securities. Most entry points store the text on the item with
 * setDescription; calculateRealEstateDescription returns it instead. Each path branches on the
 * concrete subtype with instanceof and joins labelled fragments through the static getValue
 * helpers. Code values are turned into Czech display names through getDisplayNameCZ. Before
 * reading lazy associations, the private fetch helpers check Hibernate.isInitialized. Only when
 * something is missing and the item has an id do they reload the entity with joins or a JPQL fetch
 * query, then copy the loaded associations back onto the passed object.
 */
package cz.talberia.colmanejb.description;

import static cz.talberia.colmanejb.description.DescriptionManagerHelperBean.getFormatedValue;
import static cz.talberia.colmanejb.description.DescriptionManagerHelperBean.getValue;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.PledgedCompanyShareOAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.Bonds;
import cz.talberia.colman.model.collateralsandassets.security.ConsignmentAndStockWarrants;
import cz.talberia.colman.model.collateralsandassets.security.Derivates;
import cz.talberia.colman.model.collateralsandassets.security.FarmStockWarrants;
import cz.talberia.colman.model.collateralsandassets.security.InterimCertificates;
import cz.talberia.colman.model.collateralsandassets.security.MutualShares;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.Shares;
import cz.talberia.colman.model.collateralsandassets.security.VouchersForShares;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colmanapi.description.AssetItemDescriptionManager;
import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanapi.description.RealEstateDescriptionManager;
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

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

/**
 * Stateless session bean whose only fields are injected managers, so nothing carries over between
 * calls.
 */
@Stateless
public class AssetItemDescriptionManagerBean extends AbstractManager implements AssetItemDescriptionManager {

    /**
     * Used by the fetch helpers to reload entities, through findByExpression and single-result
     * JPQL queries.
     */
    @EJB
    private CrudManager crudManager;

    /**
     * Fallback for registered real estate items when no matching RealEstate is found on the
     * property certificate.
     */
    @EJB
    private RealEstateDescriptionManager realEstateDescription;

    @EJB
    private DescriptionManagerHelper descriptionManagerHelper;


    /**
     * {@inheritDoc}
     */
    @Override
    public void calculateDescription(RealEstateAssetItem assetItem) {
        // Every instanceof branch below tests the object returned here, not the argument as passed
        // in.
        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
        // These four cadastre-registered kinds share one path: their text comes from the
        // RealEstate record on the property certificate whose ID matches the item, plus the
        // pledger shares.
        if (assetItem instanceof BuildingREAI || assetItem instanceof BuildingUnitREAI
                || assetItem instanceof LotREAI || assetItem instanceof ConstructionRightREAI) {

            // Must run before fetchRealEstate and getRealEstatePledgers, because both read
            // realEstatePledgers and propertyCertificate.realEstates. The return value is ignored
            // because the helper fills in the passed item itself.
            fetchRealEstatePledgers(assetItem);
            RealEstate realEstate = fetchRealEstate(assetItem);

            // A null result means there is no certificate, the certificate has no real estates, or
            // none has this item's realEstateID, so the text is computed elsewhere.
            if (realEstate == null) {
                realEstateDescription.calculateREAIDescription(assetItem);
            } else {
                // Real estate description followed by the pledger share list, with a single space
                // passed to getValue as the prefix of that list.
                assetItem.setDescription(DescriptionManagerHelperBean.getValue(realEstate.getDescription())
                        + DescriptionManagerHelperBean.getValue(" ", getRealEstatePledgers(assetItem)));
            }

        } else if (assetItem instanceof NonExistentBuildingREAI) {
            // "Budova" followed by the Czech display name of the usage code from the
            // CBCOL_CadastreBuildingUsage code list.
            assetItem.setDescription("Budova " + this.descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingUsage",
                (((NonExistentBuildingREAI) assetItem).getNonExistentBuildingUsage())));

        } else if (assetItem instanceof NonRegisteredREAI) {
            // A non-registered item has no cadastre data, so its free-text real estate description
            // is used as it is.
            assetItem.setDescription(getValue
            ( ((NonRegisteredREAI) assetItem).getRealEstateDescription()));

        } else if (assetItem instanceof NonExistentBuildingUnitREAI) {
            NonExistentBuildingUnitREAI buildingUnitItem = (NonExistentBuildingUnitREAI) assetItem;

            // Produces text of the form "Byt (<unit type name>) <building number>/<unit number>
            // podíl:<co-ownership share>".
            StringBuffer sb = new StringBuffer("Byt (");
            sb.append(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingUnitType",
                    buildingUnitItem.getBuildingUnitType())).append(") ");
            sb.append(getValue(buildingUnitItem.getBuildingNumber() == null ?
                    null : buildingUnitItem.getBuildingNumber())).append("/").
                append(getValue(buildingUnitItem.getBuildingUnitNumber() == null ?
                    null : buildingUnitItem.getBuildingUnitNumber().toString()));
            sb.append(" podíl:").append(getValue(buildingUnitItem.getCoownershipShare()));
            assetItem.setDescription(sb.toString());

        } else if (assetItem instanceof PlannedLot) {
            // The cast makes Java pick the private PlannedLot overload. Without it, the call would
            // resolve to this same public method again and recurse. A subtype matching none of the
            // branches keeps its existing description.
            calculateDescription((PlannedLot) assetItem);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculateTempDescription(RealEstateAssetItem assetItem, String prefix) {
        // Like calculateDescription, branches on the resolved implementation. This variant builds
        // text only from fields already on the item and never queries the database.
        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
        if (assetItem instanceof BuildingREAI) {

            // Building type display name followed by ", č. " and the cadastre building number. The
            // prefix argument is prepended as given.
            assetItem.setDescription(prefix + "typ budovy: "
                    + (descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingType", ((BuildingREAI) assetItem)
                        .getCadastreBuildingType())
                    + DescriptionManagerHelperBean.getValue(", č. ", ((BuildingREAI) assetItem).getCadastreBuildingNumber())));

        } else if (assetItem instanceof BuildingUnitREAI) {

            // The unit type segment is passed to getValue with a trailing ", " argument; the unit
            // number and the building number follow.
            assetItem.setDescription(prefix + DescriptionManagerHelperBean.getValue("typ bytové jednotky: ",
                        (descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreBuildingUnitType", ((BuildingUnitREAI) assetItem)
                        .getCadastreBuildingUnitType())), ", ") + " č. " +

                    DescriptionManagerHelperBean.getValue(((BuildingUnitREAI) assetItem).getCadastreBuildingUnitNumber())
                    + DescriptionManagerHelperBean.getValue(", v budově č. ", ((BuildingUnitREAI) assetItem).getCadastreBuildingNumber()));

        } else if (assetItem instanceof LotREAI) {

            // Lot evidence type display name, then the main lot number after ", č. parcely: ".
            assetItem.setDescription(prefix + getValue(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreLotEvidenceType", ((LotREAI) assetItem)
                    .getCadastreLotEvidenceType())) + ", č. parcely: "
                        + getValue(((LotREAI) assetItem).getCadastreLotNumberMain()));

        } else if (assetItem instanceof ConstructionRightREAI) {
            StringBuilder sb = new StringBuilder("");
            // The usage collection is read only when Hibernate reports it as initialized.
            // isInitialized alone does not rule out null, hence the separate null check. When the
            // collection is skipped, the text ends right after "účel práva stavby: ".
            if (Hibernate.isInitialized(((ConstructionRightREAI) assetItem).getConsRightUsagesReai())
                && (((ConstructionRightREAI) assetItem).getConsRightUsagesReai() != null)) {
                for (ConstructionRightUsageREAI constrUsageReai : ((ConstructionRightREAI) assetItem).getConsRightUsagesReai()) {
                    // Adds a separator before every entry except the first by checking whether
                    // anything has been written yet.
                    if (!"".equals(sb.toString())) {
                        sb.append(", ");
                    }
                    sb.append(getValue(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreConstrRightUsage",
                                constrUsageReai.getConstructionRightUsage())));
                }
            }

            assetItem.setDescription(prefix + "účel práva stavby: " + sb.toString());

        } else if (assetItem instanceof NonRegisteredREAI) {

            // Unlike the other branches, this one does not prepend the prefix and uses the raw
            // real estate description.
            assetItem.setDescription(((NonRegisteredREAI) assetItem).getRealEstateDescription());
        }
    }


    /**
     * Compute description of a planned lot
     * @param plannedLot
     */
    private void calculateDescription(PlannedLot plannedLot) {
        // Text grows in three stages: a number part, an area part and an optional geometric plan
        // part. A numbering type other than BUILDLOT or LANDLOT skips the number part, so the text
        // starts with the area segment.
        String description = "";
        // BUILDLOT numbers are labelled "St. č." and LANDLOT numbers "č.". For example, main
        // number 125 with additional number 3 gives the label followed by "125", then
        // getValue("/", "3") for the suffix.
        if ("BUILDLOT".equals(plannedLot.getPlannedLotNumberingType())) {
            description += "Plánovaná parcela St. č. " + (plannedLot.getPlannedLotNumberMain() == null ? "" : plannedLot
                .getPlannedLotNumberMain().toString())
                + getValue("/", plannedLot.getPlannedLotNumberAdditional() == null ? null : plannedLot
                    .getPlannedLotNumberAdditional().toString());
        } else if ("LANDLOT".equals(plannedLot
            .getPlannedLotNumberingType())) {
            description += "Plánovaná parcela č. "
                + (plannedLot.getPlannedLotNumberMain() == null ? "" : plannedLot.getPlannedLotNumberMain().toString())
                + getValue("/", plannedLot.getPlannedLotNumberAdditional() == null ? null : plannedLot
                    .getPlannedLotNumberAdditional().toString());
        }

        // Area segment with " m2" passed as the third, trailing argument to getValue.
        description += getValue(", výměra ", plannedLot.getPlannedLotArea() == null ? null : plannedLot
            .getPlannedLotArea().toString(), " m2");

        // The plan segment is added only when an ID or an origin date exists. The date part is
        // built by a nested getValue and passed as the trailing argument.
        if (plannedLot.getGeometricSchemeID() != null || plannedLot.getGeometricSchemeOriginDate() != null) {
            description += getValue(", na gp č. ", plannedLot.getGeometricSchemeID(),
                getValue(" ze dne ", plannedLot.getGeometricSchemeOriginDate()));
        }
        plannedLot.setDescription(description);
    }


    /**
     * Fetch RealEstatePledgers if it is not filled inside assetItem.
     * @param assetItem
     * @return RealEstateAssetItem
     */
    private RealEstateAssetItem fetchRealEstatePledgers(RealEstateAssetItem assetItem) {

        // Bound to the entityId parameter of the id filter built below.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", assetItem.getId());

        // A loaded but empty pledger list counts as not ok, so an item with no pledgers still
        // causes a query whenever it has an id.
        boolean realEstateOk = Hibernate.isInitialized(assetItem.getRealEstatePledgers())
            && CollectionUtils.isNotEmpty(assetItem.getRealEstatePledgers());
        // isInitialized does not exclude null, so a missing certificate is tested separately.
        boolean pcOk = Hibernate.isInitialized(assetItem.getPropertyCertificate())
            && (assetItem.getPropertyCertificate() != null);
        // Depends on pcOk. With no certificate this is false too, and both certificate joins are
        // requested.
        boolean pcRealEstateOk = pcOk
            && Hibernate.isInitialized(assetItem.getPropertyCertificate().getRealEstates());

        // An item without an id cannot be looked up, so it is returned as is even if associations
        // are missing.
        if (assetItem.getId() == null || (realEstateOk && pcOk && pcRealEstateOk)) {
            // no need to fetch any
            return assetItem;
        }
        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression(
            "entityId"), Operator.EQUAL);

        // Only the missing associations are joined, so an already loaded part is not fetched
        // again.
        List<Join> joins = Lists.newArrayList();
        if (!realEstateOk) {
            joins.add(new Join("realEstatePledgers"));
        }
        if (!pcOk) {
            joins.add(new Join("propertyCertificate"));
        }
        if (!pcRealEstateOk) {
            joins.add(new Join("propertyCertificate.realEstates"));
        }

        List<RealEstateAssetItem> entities = crudManager.findByExpression(RealEstateAssetItem.class, filter, null,
                params, joins, null, null, false);

        // Only the first match is used. If the query finds nothing, the passed item is left
        // unchanged.
        if (CollectionUtils.isNotEmpty(entities)) {
            if (!realEstateOk) {
                assetItem.setRealEstatePledgers(entities.get(0).getRealEstatePledgers());
            }
            if (!pcOk || !pcRealEstateOk) {
                // The whole certificate is replaced, so the real estates joined with it come
                // along.
                assetItem.setPropertyCertificate(entities.get(0).getPropertyCertificate());
            }
        }
        return assetItem;
    }


    /**
     * Return string description for RealEstatePledger objects attached to RealEstateAssetItem entity
     * @param assetItem
     * @return string desription
     */
    private String getRealEstatePledgers(RealEstateAssetItem assetItem) {

        // Each empty-string exit keeps the caller's concatenation free of a pledger part: a null
        // item, an uninitialized collection or an empty one.
        if (assetItem == null) {
            return "";
        }

        // An uninitialized collection is not touched, so no lazy load is triggered from here.
        if (!Hibernate.isInitialized(assetItem.getRealEstatePledgers())) {
            return "";
        }

        if (CollectionUtils.isEmpty(assetItem.getRealEstatePledgers())) {
            return "";
        }

        StringBuilder sb = new StringBuilder("");
        // Pledge shares are joined in collection order, separated by ", ".
        for (RealEstatePledger pledger : assetItem.getRealEstatePledgers()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(getValue(pledger.getPledgeShare()));
        }
        return sb.toString();
    }


    /**
     * Calculate and set description of a Movable asset item.
     * @param assetItem
     */
    @Override
    public void calculateDescription(MovableAssetItem assetItem) {
        // Means of transport get their own format. Any other movable item gets its short
        // description, serial number and year of manufacture.
        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
        StringBuilder sb = new StringBuilder("");
        if (assetItem instanceof MeanOfTransport) {
            sb.append(getMeanOfTransportDesc((MeanOfTransport) assetItem));
        } else {
            sb.append(getValue(assetItem.getMovableItemShortDesc()));
            sb.append(getValue(", výrobní číslo ", assetItem.getMnfgNo()));
            // The year is converted to a string only when present; otherwise null is passed to
            // getValue.
            sb.append(getValue(", rok výroby ",
                    assetItem.getYearOfManufacture() == null ? null : assetItem.getYearOfManufacture().toString()));

        }

        assetItem.setDescription(sb.toString());
    }


    /**
     * Return MeanOfTransport description.
     * @param meanOfTransport
     * @return String
     */
    private String getMeanOfTransportDesc(MeanOfTransport meanOfTransport) {
        // Fixed order: short description, brand and model, manufacturer, licence plate number,
        // then year of manufacture.
        StringBuilder sb = new StringBuilder("");
        sb.append(getValue(meanOfTransport.getMovableItemShortDesc()));
        sb.append(getValue(" ", meanOfTransport.getCarBrandAndModel()));
        sb.append(getValue(", výrobce ", meanOfTransport.getManufacturer()));
        sb.append(getValue(", SPZ ", meanOfTransport.getLicencePlateNumber()));
        sb.append(getValue(", rok výroby ", meanOfTransport.getYearOfManufacture() == null ? null
                : meanOfTransport.getYearOfManufacture().toString()));

        return sb.toString();
    }



    /**
     * Calculate and set description of an OtherAssetItem.
     * @param assetItem
     */
    @Override
    public void calculateDescription(OtherAssetItem assetItem) {
        // No getImplementation call here, so the PledgedCompanyShareOAI check is made on the
        // object exactly as passed in. Every item starts with its short description.
        StringBuilder sb = new StringBuilder(getValue(assetItem.getOtherItemShortDesc()));

        if (assetItem instanceof PledgedCompanyShareOAI) {

            PledgedCompanyShareOAI pcsAssetItem = (PledgedCompanyShareOAI) assetItem;
            // Makes sure pledgedCompany and its partner are loaded before they are read below.
            fetchPledgedCompanyShareOAI(pcsAssetItem);

            // The partner description serves as a fallback company name when companyShareName is
            // null.
            String partnerDesc = null;
            if (pcsAssetItem.getPledgedCompany() != null && pcsAssetItem.getPledgedCompany().getPartner() != null) {
                partnerDesc = pcsAssetItem.getPledgedCompany().getPartner().getDescription();
            }

            if (pcsAssetItem.getPledgedCompany() != null) {
                // The " podíl " label is written only when some company name is available.
                if (pcsAssetItem.getCompanyShareName() != null || partnerDesc != null) {
                    sb.append(" podíl ");
                }

                sb.append(getValue(" ve výši ", pcsAssetItem.getCompanySharePart()));
                // Capital, currency and company name are written only together, and only when a
                // capital value exists. The company name prefers companyShareName over the partner
                // description.
                if (pcsAssetItem.getCompanyShareCapital() != null) {
                    sb.append(" ve velikosti ").append(pcsAssetItem.getCompanyShareCapital()).append(" ").
                        append(getValue(pcsAssetItem.getCompanyShareCapitalCurrency()));
                    sb.append(" ve společnosti ").append(
                            getValue(pcsAssetItem.getCompanyShareName() == null ? partnerDesc : pcsAssetItem
                                .getCompanyShareName()));
                }
            }
        }
        assetItem.setDescription(sb.toString());
    }


    /**
     * Calculate and set description of a SecurityAssetItem.
     * @param assetItem
     */
    @Override
    public void calculateDescription(SecurityAssetItem assetItem) {
        // Each known security subtype gets a Czech label followed by the shared details. Any other
        // subtype keeps its existing description.
        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);

        if (assetItem instanceof InterimCertificates) {
            assetItem.setDescription("Záložné/zatimní listy" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof MutualShares) {
            assetItem.setDescription("Podílové listy" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof VouchersForShares) {
            assetItem.setDescription("Poukázky na akcie" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof Derivates) {
            assetItem.setDescription("Deriváty" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof Shares) {
            assetItem.setDescription("Akcie" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof ConsignmentAndStockWarrants) {
            assetItem.setDescription("Náložní a skladištní listy" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof Bonds) {
            assetItem.setDescription("Dluhopisy" +
                    getSecurityAssetItemCommonDesc(assetItem));

        } else if (assetItem instanceof FarmStockWarrants) {
            assetItem.setDescription("Zemědělské skladištní listy" +
                    getSecurityAssetItemCommonDesc(assetItem));
        }

    }


    /**
     * Return string description according assetItem data
     * @param assetItem
     * @return String
     */
    private String getSecurityAssetItemRegistrationDesc(SecurityAssetItem assetItem) {
        StringBuilder sb = new StringBuilder("");
        // Consignment and stock warrants get no registration part. Farm stock warrants show a
        // registration number, and every other security shows its ISIN.
        if (!(assetItem instanceof ConsignmentAndStockWarrants)) {
            if (assetItem instanceof FarmStockWarrants) {
                sb.append(getValue(", registrační číslo : ", ((FarmStockWarrants) assetItem).getRegistrationNumber()));
            } else {
                sb.append(getValue(", ISIN : ", assetItem.getIsin()));
            }
        }
        return sb.toString();
    }


    /**
     * Calculate and return description of SecurityAssetItem.
     * @param assetItem
     * @return String
     */
    private String getSecurityAssetItemCommonDesc(SecurityAssetItem assetItem) {
        // Assembles the parts in order: registration part, piece count in " ( ks)", emitter, then
        // nominal value.
        StringBuilder sb = new StringBuilder(getSecurityAssetItemRegistrationDesc(assetItem));
        sb.append(getValue(" (", assetItem.getItemNumber(), " ks)"));

        // May return an emitter reloaded from the database. The item's own emitter field is not
        // replaced by it.
        SecurityEmitter itemEmitter = fetchItemEmitter(assetItem);
        // The null check uses the item's own emitter, while the partner is read from the possibly
        // reloaded emitter.
        if (assetItem.getItemEmitter() != null && itemEmitter.getPartner() != null) {
            sb.append(", emitent ").append(
                getValue((itemEmitter.getId() != null) ? getCrudManager().find(SecurityEmitter.class, itemEmitter.getId())
                        .getPartner().getDescription()
                    : itemEmitter.getPartner().getDescription()));

        }

        // Nominal value is shown only when it is set, an asset exists and the value is not zero;
        // compareTo makes 0.00 count as zero. The two warrant types are excluded.
        if (assetItem.getNominalValue() != null && assetItem.getAsset() != null
            && assetItem.getNominalValue().compareTo(BigDecimal.ZERO) != 0
            && !(assetItem instanceof ConsignmentAndStockWarrants)
            && !(assetItem instanceof FarmStockWarrants)) {
            // Ensures the asset is loaded before its currency is read. The item passed in is
            // updated in place.
            fetchCollateralAssetItem(assetItem);
            sb.append(", nominální hodnota ").append(getFormatedValue(assetItem.getNominalValue())).append(" ")
                .append(getValue(assetItem.getAsset().getCurrency()));
        }

        return sb.toString();
    }


    /**
     * Fetch itemEmitter property from DB if it is not filled in assetItem.
     * @param assetItem
     * @return SecurityEmitter
     */
    private SecurityEmitter fetchItemEmitter(SecurityAssetItem assetItem) {
        // Queries only for a persisted item whose emitter is uninitialized or null, or whose
        // emitter's partner is uninitialized.
        if (assetItem.getId() != null && (!Hibernate.isInitialized(assetItem.getItemEmitter()) ||
                (assetItem.getItemEmitter() == null || !Hibernate.isInitialized(assetItem.getItemEmitter().getPartner())))) {
            // The entity name in the JPQL comes from the runtime class's simple name. Left join
            // fetch still returns an item that has no emitter.
            SecurityAssetItem collateralAssetItem = crudManager.runJPQLQueryWithSingleResult("select a from " +
                        assetItem.getClass().getSimpleName() +
                        " a left join fetch a.itemEmitter b left join fetch b.partner c where a.id = ?", assetItem.getClass(), new Object[]{assetItem.getId()});
            // If the query returns null, the item's own emitter is returned instead.
            if (collateralAssetItem != null) {
                return collateralAssetItem.getItemEmitter();
            }
        }
        return assetItem.getItemEmitter();
    }


    /**
     * Fetch CollateralAssetItem.asset property from DB if it is not filled in assetItem.
     * @param collateralAssetItem
     * @return CollateralAssetItem
     */
    public CollateralAssetItem fetchCollateralAssetItem(CollateralAssetItem collateralAssetItem) {
        // Reloads only when the asset is an uninitialized proxy. Hibernate.isInitialized treats
        // null as initialized, so a null asset does not cause a query.
        if (collateralAssetItem.getId() != null && (!Hibernate.isInitialized(collateralAssetItem.getAsset()))) {
            CollateralAssetItem assetItem = crudManager.runJPQLQueryWithSingleResult("select a from " +
                    collateralAssetItem.getClass().getSimpleName() +
                    " a left join fetch a.asset b where a.id = ?", collateralAssetItem.getClass(), new Object[]{collateralAssetItem.getId()});
            if (assetItem != null) {
                // Copies the loaded asset onto the passed item, which is also the return value.
                collateralAssetItem.setAsset(assetItem.getAsset());
            }
        }
        return collateralAssetItem;
    }


    /**
     * Fetch and return RealEstate entity determined by RealEstateID property inside passed RealEstateAssetItem object.
     * @param assetItem
     * @return RealEstate
     */
    public RealEstate fetchRealEstate(RealEstateAssetItem assetItem) {
        RealEstate result = null;
        // Returns null when there is no certificate or it lists no real estates.
        if (assetItem.getPropertyCertificate() != null
            && CollectionUtils.isNotEmpty(assetItem.getPropertyCertificate().getRealEstates())) {
            for (RealEstate realEstate : assetItem.getPropertyCertificate().getRealEstates()) {
                // Entries without a realEstateID are skipped. The loop does not stop at a match,
                // so if several entries share the ID, the last one in iteration order is returned.
                if (realEstate.getRealEstateID() != null && realEstate.getRealEstateID().equals(
                    assetItem.getRealEstateID())) {
                    result = realEstate;
                }
            }
        }
        return result;
    }


    /**
     *  Fetch PledgedCompanyShareOAI properties from DB if not filled in.
     * @param assetItem
     * @return PledgedCompanyShareOAI
     */
    private PledgedCompanyShareOAI fetchPledgedCompanyShareOAI(PledgedCompanyShareOAI assetItem) {
        // Same pattern as fetchRealEstatePledgers: a separate null check, because isInitialized
        // does not exclude null.
        boolean companyOk = Hibernate.isInitialized(assetItem.getPledgedCompany())
            && (assetItem.getPledgedCompany() != null);
        boolean partnerOk = companyOk && Hibernate.isInitialized(assetItem.getPledgedCompany().getPartner());
        // && binds tighter than ||, so this reads: no id, or company and partner both already
        // usable.
        if (assetItem.getId() == null || companyOk && partnerOk) {
            // no need to fetch any
            return assetItem;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression(
            "entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", assetItem.getId());
        List<Join> joins = Lists.newArrayList();
        // A missing company adds both joins, because partnerOk is false whenever companyOk is.
        if (!companyOk) {
            joins.add(new Join("pledgedCompany"));
        }
        if (!partnerOk) {
            joins.add(new Join("pledgedCompany.partner"));
        }

        List<PledgedCompanyShareOAI> entities = crudManager.findByExpression(PledgedCompanyShareOAI.class, filter,
                null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            if (!companyOk || !partnerOk) {
                // Replacing the whole company brings along the partner joined with it.
                assetItem.setPledgedCompany(entities.get(0).getPledgedCompany());
            }
        }

        return assetItem;
    }


    /**
     * Compute and return real estate related asset item description.
     * @param assetItem
     * @return String
     */
    @Override
    public String calculateRealEstateDescription(RealEstateAssetItem assetItem) {

        // Precondition: the item's asset must resolve to a FunctionalUnit, or this cast throws
        // ClassCastException.
        FunctionalUnit functionalUnit = (FunctionalUnit) CollateralAssetBatchHelper
            .getImplementation(assetItem.getAsset());
        // Text always starts with the location summary. Kinds not handled below get only that
        // summary.
        StringBuilder sb = new StringBuilder(getPCdescription(functionalUnit));

        // Building
        if (assetItem instanceof NonExistentBuildingREAI) {
            // Codes and numbers in these branches are appended directly, without display-name
            // lookup, so a null value appears as the text null.
            sb.append(", neexistující budova s využitím: ").append(
                ((NonExistentBuildingREAI) assetItem).getNonExistentBuildingUsage());
        } else if (assetItem instanceof NonRegisteredREAI) {
            sb.append(", neregistrovaná nemovitost: ").append(
                ((NonRegisteredREAI) assetItem).getRealEstateDescription());
        } else if (assetItem instanceof NonExistentBuildingUnitREAI) {
            sb.append(", ");
            NonExistentBuildingUnitREAI buildingUnitItem = (NonExistentBuildingUnitREAI) assetItem;

            // Unit type, number, building, usage, room count, area, floor and co-ownership share,
            // in that order. Area is converted with toPlainString only when present.
            sb.append("neexistující ").append(buildingUnitItem.getBuildingUnitType());
            sb.append(getValue(" č. ", buildingUnitItem.getBuildingUnitNumber()));
            sb.append(getValue(" v budově č. ", buildingUnitItem.getBuildingNumber()));
            sb.append(", využití bytové jednoty: ").append(buildingUnitItem.getBuildingUnitUsage());
            sb.append(", počet místností: ").append(buildingUnitItem.getBuildingUnitSizeCategory());
            if (buildingUnitItem.getBuildingUnitArea() != null) {
                sb.append(getValue(", plocha: ", buildingUnitItem.getBuildingUnitArea().toPlainString()));
            }
            sb.append(getValue(", patro: ", buildingUnitItem.getBuildingUnitFloor()));
            sb.append(getValue(", spoluvlastnický podíl na společných částech domu a pozemku: ",
                    buildingUnitItem.getCoownershipShare()));
        } else if (assetItem instanceof PlannedLot) {
            PlannedLot plannedLot = (PlannedLot) assetItem;
            // All planned lot fields here are appended directly, except the additional number,
            // which goes through getValue.
            sb.append(", plánovaná parcela č. ").append(plannedLot.getPlannedLotNumberMain());
            sb.append(getValue("/", plannedLot.getPlannedLotNumberAdditional()));
            sb.append(", druh pozemku: ").append(plannedLot.getPlannedLotCategory());
            sb.append(", výměra pozemku: ").append(plannedLot.getPlannedLotArea()).append(" m2");
            sb.append(", číslování pozemku: ").append(plannedLot.getPlannedLotNumberingType());
            sb.append(", č. geometrického plánu: ").append(plannedLot.getGeometricSchemeID());
            sb.append(" vyhotoveného dne: ").append(plannedLot.getGeometricSchemeOriginDate());
        }

        return sb.toString();
    }


    /**
     * Compute and return PropertyCertificate entity data summary.
     * @param functionalUnit
     * @return PC description
     */
    private String getPCdescription(FunctionalUnit functionalUnit) {
        StringBuilder sb = new StringBuilder("");
        // Without a cadastre territory, the location is described by country, city and optional
        // postal code. Otherwise only the territory is named.
        if (StringUtils.isEmpty(functionalUnit.getCadastreTerritory())) {
            sb.append("Funkční celek v zemi: ").append(functionalUnit.getCountry())
                    .append(", městě: ").append(functionalUnit.getCity())
                    .append(getValue(", PSČ: ", functionalUnit.getZipCode()));
        } else {
            sb.append("Funkční celek z katastrálního území: ").append(
                    functionalUnit.getCadastreTerritory());
        }
        return sb.toString();
    }
}
