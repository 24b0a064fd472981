/*
 * Turns an event id plus the entity it concerns into an unsaved EmailTaskNotification, or null
 * when no email should be sent. getNotification filters the id against EVENTS and a T7 evaluation
 * exclusion, then routes it to a per-event builder. Most builders run one or two JPQL queries for
 * active loans and main-debtor partners reachable from the entity, each filtered by client
 * category and state. They pass the rows to newNotification, which returns null for no rows and
 * otherwise fills segment, client, loan, product list and the initial lifecycle fields. The
 * builders for 3035, 3042 and 1546 skip the queries and build the notification directly.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanejb.notification.resolvers.ConnectedLoansResolver;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates EMAIL notifications.
 *
 */
@Stateless
@LocalBean
public class EMLNotificationFactory extends AbstractNotificationFactory<EmailTaskNotification> {

  /**
   * Debug messages here explain why no notification was produced, and each is guarded by
   * isDebugEnabled so the string concatenation is skipped when debug is off.
   */
  private static final Logger logger = LoggerFactory.getLogger(EMLNotificationFactory.class.getName());

  /**
   * Each id getNotification accepts; an id missing here returns null before any dispatch. Every id
   * listed has a matching branch, some by exact match and the rest through a prefix test such as
   * "1004" or "3027", so an id added here needs a branch too or it reaches the AssertionError.
   */
  static final List<String> EVENTS = Arrays.asList(
      "10041",
      "10042",
      "10043",
      "1506",
      "15062",
      "302711",
      "302712",
      "30272",
      "30273",
      "3028",
      "30281",
      "30282",
      "1535",
      "1536",
      "1538",
      "1539",
      "1540",
      "3034",
      "3035",
      "1537",
      "30331",
      "30332",
      "30333",
      "3040",
      "3041",
      "3036",
      "3038",
      "1541",
      "3042",
      "1560",
      "1561",
      "1562",
      "1546");
  /**
   * Ids that yield no email when customAttrs carries an Evaluation of type "T7"; currently only
   * "1537".
   */
  private static final List<String> T7_EVALUATION_IGNORED_EVENTS = Arrays.asList(
      "1537");

  /**
   * Cast failures are possible: each branch casts entity to the type its builder expects, so a
   * holder of another type for that id throws ClassCastException. A null return means "no email",
   * either because the id is not handled or because the builder's rule did not match.
   */
  @Override
  public EmailTaskNotification getNotification(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs,
      MethodExecutionContext executionContext) {
    if (!EVENTS.contains(id)) {
      if (logger.isDebugEnabled()) {
        logger.debug("No EMAIL rule for event id: " + id);
      }
      return null;
    }
    // A null customAttrs skips the check, so the event goes on as usual; for "1537" with
    // evaluation type "T7" the method returns null before any query runs.
    if (T7_EVALUATION_IGNORED_EVENTS.contains(id) && customAttrs != null) {
      // The "evaluation" attribute must be an Evaluation or absent; any other type fails this
      // cast.
      Evaluation evaluation = (Evaluation) customAttrs.get("evaluation");
      if (evaluation != null && "T7".equals(evaluation.getEvaluationType())) {
        if (logger.isDebugEnabled()) {
          logger.debug("No EMAIL rule for T7 EvaluationType, event id: " + id);
        }
        return null;
      }
    }
    // Prefix tests catch several listed ids at once: "1004" covers 10041 to 10043, "3027" covers
    // 302711, 302712, 30272 and 30273, "3028" covers 3028, 30281 and 30282, and "3033" covers
    // 30331 to 30333. None of these prefixes matches an exact id tested by a later branch, so the
    // order of the checks does not change the outcome.
    if (id.startsWith("1004")) {
      return get_1004_Notification((Collateral) entity);
    } else if (id.equals("1506") || id.equals("15062")) {
      return get_1506_Notification((Insurance) entity);
    } else if (id.startsWith("3027")) {
      return get_3027_Notification((CollateralAsset) entity);
    } else if (id.startsWith("3028")) {
      return get_3028_Notification((CollateralAsset) entity);
    } else if (id.equals("1535")) {
      return get_1535_Notification((CollateralAsset) entity);
    } else if (id.equals("1536")) {
      return get_1536_Notification((CollateralAsset) entity);
    } else if (id.equals("1538")) {
      return get_1538_Notification((CollateralAsset) entity);
    } else if (id.equals("1539")) {
      return get_1539_Notification((CollateralAsset) entity);
    } else if (id.equals("1540")) {
      return get_1540_Notification((CollateralAsset) entity);
    } else if (id.equals("1541")) {
      // 1541 is the only event whose loan can come from the caller: a non-null "loan" attribute
      // replaces whatever loan newNotification chose. A null email means the rule did not match,
      // so no override is tried.
      EmailTaskNotification email = get_1541_Notification((CollateralAsset) entity);
      if (email != null && customAttrs != null && customAttrs.get("loan") != null) {
        email.setLoan((Loan) customAttrs.get("loan"));
      }
      return email;
    } else if (id.equals("1546")) {
      return get_1546_Notification((Partner) entity);
    } else if (id.equals("1560")) {
      return get_1560_Notification((CollateralAsset) entity);
    } else if (id.equals("1561")) {
      return get_1561_Notification((CollateralAsset) entity);
    } else if (id.equals("1562")) {
      return get_1562_Notification((CollateralAsset) entity);
    } else if (id.equals("3034")) {
      return get_3034_Notification((Collateral) entity);
    } else if (id.equals("3035")) {
      return get_3035_Notification((AccountBlockage) entity);
    } else if (id.equals("1537")) {
      return get_1537_Notification((CollateralAsset) entity);
    } else if (id.startsWith("3033")) {
      return get_3033_Notification((CollateralAsset) entity);
    } else if (id.equals("3040")) {
      return get_3040_Notification((CollateralAsset) entity);
    } else if (id.equals("3036")) {
      return get_3036_Notification((Collateral) entity);
    } else if (id.equals("3038")) {
      return get_3038_Notification((Collateral) entity);
    } else if (id.equals("3041")) {
      return get_3041_Notification((BasicLoan)entity);
    } else if (id.equals("3042")) {
      return get_3042_Notification((Partner)entity);
    }
    // Reached only when an id passes the EVENTS check but has no branch above.
    throw new AssertionError("Unhandled EmailTaskNotification event id: " + id);
  }

  /**
   * Creates {@link EmailTaskNotification} object based on query <code>results</code>.
   * @param results
   * @param collateral
   * @param asset
   * @param insurance
   * @param loan
   * @param descriptionType
   * @return notification, or null when <code>results</code> is empty
   */
  private EmailTaskNotification newNotification(List<Object[]> results, Collateral collateral, CollateralAsset asset, Insurance insurance, BasicLoan loan, ConnectedLoansResolver.DescriptionType descriptionType) {
    // Empty rows mean no loan satisfied the builder's filters, so no email is produced; callers
    // treat null as "nothing to send".
    if (results.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("EMAIL rule does does not match, EMAIL notification will not be generated.");
      }
      return null;
    } else {
      EmailTaskNotification notification = new EmailTaskNotification();
      // The query rows, each a loan plus its main-debtor partner, are wrapped so the main product
      // and the other products can be read separately.
      CPSProductData productData = new CPSProductData(results);
      // Without a main product the segment falls back to "CORPORATE" and no client is set, so the
      // notification has no partner.
      if (productData.main != null) {
        notification.setSegment(productData.main.partner.getClientCategory());
        notification.setClient(productData.main.partner);
      } else {
        notification.setSegment("CORPORATE");
      }
      // Only 3034 (SHORT) and 3028 (LONG) pass a description type, so only their notifications
      // carry a product list. For the rest it stays unset.
      if (descriptionType != null) {
        StringBuilder productList = new StringBuilder();
        // The main product's description, when present, comes first, followed by each entry of
        // others in its own order.
        if (productData.main != null) {
          productList.append(
              ConnectedLoansResolver.resolveDescription(Arrays.asList(productData.main.product), descriptionType));
        }
        for (CPSProductData.OtherProduct products : productData.others) {
          productList.append(ConnectedLoansResolver.resolveDescription(products.products, descriptionType));
        }
        notification.setProductList(productList.toString());
      }
      // A loan passed by the caller wins. Otherwise the main product is used, and if there is none
      // the loan is set to null.
      if (loan == null && productData.main != null) {
        notification.setLoan(productData.main.product);
      } else {
        notification.setLoan(loan);
      }
      notification.setCollateral(collateral);
      notification.setAsset(asset);
      notification.setInsurance(insurance);
      // The base fields are set before the lifecycle values below, which then give every new
      // notification transition "create", processing type "EMAIL" and state "CREATED".
      EntityUtil.setBaseFields(notification);

      notification.setLastTransition("create");
      notification.setProcessingType("EMAIL");
      notification.setState("CREATED");
      return notification;
    }
  }

  /**
   * Creates new {@link EmailTaskNotification} according rules:
   *
   * <p>
   * Main debtor segment CORPORATE. </p>
   * <p>
   * Collateral must be linked to at least one loan(active loan(s)) and collateral's state IN ('ACTIVATED',
   * 'PREACTIVATED', 'APPROVED').</p>
   *
   *
   * @param collateral collateral
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_1004_Notification(Collateral collateral) {
    // Walks collateral to loan links, then to each loan's main debtor partner. DISTINCT removes
    // repeated loan and partner pairs when several links reach the same loan.
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        collateral);
    // Only the collateral is attached. Loan and client come from the query rows.
    return newNotification(results, collateral, null, null, null, null);
  }

  /**
   * Creates new {@link EmailTaskNotification} according rules:
   *
   * <p>
   * Main debtor segment CORPORATE. </p>
   * <p>
   * Insurance must be linked to at least one loan(active loan(s)) and collateral's state IN ('ACTIVATED',
   * 'PREACTIVATED', 'APPROVED').</p>
   *
   *
   * @param insurance insurance
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_1506_Notification(Insurance insurance) {
    // Goes from the insurance through its insured assets and their collaterals to the linked
    // loans, so a single insurance can reach loans of several collaterals.
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM Insurance insurance "
            + "JOIN insurance.assets asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE insurance=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        insurance);
    // Only the insurance is attached, with no collateral or asset, even though the query walked
    // through both.
    return newNotification(results, null, null, insurance, null, null);
  }

  /**
   * Creates new {@link EmailTaskNotification} according rules:
   *
   * <p>
   * Asset's given haircut is greater than zero. </p>
   * <p>
   * Main debtor segment CORPORATE. </p>
   * <p>
   * Asset must be linked to at least one loan(active loan(s)) and collateral's state IN ('ACTIVATED',
   * 'PREACTIVATED', 'APPROVED').</p>
   *
   *
   * @param asset asset
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3027_Notification(CollateralAsset asset) {
    // A null haircut or one of zero or less yields null without running any query; for example
    // 0.00 gives null and 0.05 goes on to the shared rule.
    if (asset.getGivenHaircut() != null && asset.getGivenHaircut().compareTo(BigDecimal.ZERO) > 0) {
      return get_1535_1536_1538_1539_1540_3027_Notification(asset);
    }
    return null;
  }

  /**
   * Shared by 1535, 1536, 1538, 1539, 1540 and by 3027 once its haircut test passes. Corporate
   * main debtors, active loans, and collaterals in the activated, preactivated or approved states.
   */
  private EmailTaskNotification get_1535_1536_1538_1539_1540_3027_Notification(CollateralAsset asset) {
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        asset);
    // The second query reaches loans through the collateral's relationChangeItems instead of
    // loanCollateralLinks, under the same filters.
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        asset);
    // Rows from the two paths are joined into one list. DISTINCT works only inside each query, so
    // a loan reached by both paths shows up twice in the combined rows.
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, null);
  }

  /**
   * Each of the 1535, 1536, 1538, 1539 and 1540 builders delegates to the same shared rule, so
   * changing that rule changes all of them.
   */
  private EmailTaskNotification get_1535_Notification(CollateralAsset asset) {
    return get_1535_1536_1538_1539_1540_3027_Notification(asset);
  }

  private EmailTaskNotification get_1536_Notification(CollateralAsset asset) {
    return get_1535_1536_1538_1539_1540_3027_Notification(asset);
  }

  private EmailTaskNotification get_1538_Notification(CollateralAsset asset) {
    return get_1535_1536_1538_1539_1540_3027_Notification(asset);
  }

  private EmailTaskNotification get_1539_Notification(CollateralAsset asset) {
    return get_1535_1536_1538_1539_1540_3027_Notification(asset);
  }

  private EmailTaskNotification get_1540_Notification(CollateralAsset asset) {
    return get_1535_1536_1538_1539_1540_3027_Notification(asset);
  }

  /**
   * 1560, 1561 and 1562 share one rule; see get_1560_1561_1562_Notification.
   */
  private EmailTaskNotification get_1560_Notification(CollateralAsset asset) {
    return get_1560_1561_1562_Notification(asset);
  }

  private EmailTaskNotification get_1561_Notification(CollateralAsset asset) {
    return get_1560_1561_1562_Notification(asset);
  }

  private EmailTaskNotification get_1562_Notification(CollateralAsset asset) {
    return get_1560_1561_1562_Notification(asset);
  }
  
  /**
   * Creates new {@link EmailTaskNotification} according rules:
   *
   * <p>
   * Main debtor segment CORPORATE. </p>
   * <p>
   * Collateral must be linked to at least one loan(active loan(s)) and collateral's state IN ('ACTIVATED',
   * 'PREACTIVATED', 'APPROVED').</p>
   * <p>
   * Main debtor has no client rating starting with R.</p>
   *
   * @param collateral collateral
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3034_Notification(Collateral collateral) {
    // Same walk as the 1004 rule, plus a NOT EXISTS subquery that drops main debtors holding any
    // FscsClientRating whose value starts with "R".
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND NOT EXISTS (SELECT 1 FROM FscsClientRating r where r.clientRating LIKE 'R%' AND r.partner = mainDebtorPartner) "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        collateral);
    // SHORT adds a product list built from the loans found.
    return newNotification(results, collateral, null, null, null, ConnectedLoansResolver.DescriptionType.SHORT);
  }

  /**
   * Creates new {@link EmailTaskNotification}.
   *
   * @param accountBlockage account blockage
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3035_Notification(AccountBlockage accountBlockage) {
    // The only builder with its own null guard; a null blockage gives no email instead of a
    // NullPointerException.
    if (accountBlockage == null) {
      return null;
    }
    // No query is run: the collateral is looked up through the CollateralManager EJB as the one on
    // the blockage's deposit with the earliest effectiveness date.
    CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
    Collateral collateral = collateralManager.getCollateralWithEarliestEffectivenessDate(accountBlockage.getDeposit());
    EmailTaskNotification notification = new EmailTaskNotification();
    // Segment is always "CORPORATE" here and no client or loan is set, because no partner is
    // looked up.
    notification.setSegment("CORPORATE");
    notification.setCollateral(collateral);
    notification.setAsset(accountBlockage.getDeposit());
    EntityUtil.setBaseFields(notification);

    notification.setLastTransition("create");
    notification.setProcessingType("EMAIL");
    notification.setState("CREATED");
    notification.setBlockageEndDate(accountBlockage.getBlockageEndDate());
    notification.setAccountBlockage(accountBlockage);
    // Adds the notification to the blockage's own collection too, so the link is set from both
    // sides.
    accountBlockage.getTaskNotifications().add(notification);
    return notification;
  }

  /**
   * Same two-path walk as the shared 1535 rule but with no client-category filter, so any segment
   * qualifies; the T7 check in getNotification may already have stopped this event.
   */
  private EmailTaskNotification get_1537_Notification(CollateralAsset asset) {
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        asset);
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state = 'active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved')",
        asset);
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, null);
  }

  /**
   * 3028 - Creates new {@link EmailTaskNotification}.
   *
   * @param asset
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3028_Notification(CollateralAsset asset) {
    // Corporate main debtors only, the category filter written as an equality rather than IN.
    // Otherwise the same as the shared 1535 rule.
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN  link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state='active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved') "
            + "AND mainDebtorPartner.clientCategory='CORPORATE'",
        asset);
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state='active' "
            + "AND collateral.state IN ('activated', 'preactivated', 'approved') "
            + "AND mainDebtorPartner.clientCategory='CORPORATE'",
        asset);
    // The same loan may appear once per path, and each copy goes into the LONG product list built
    // by newNotification.
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, ConnectedLoansResolver.DescriptionType.LONG);
  }

  /**
   * 3033, whose ids 30331 to 30333 all arrive here through the prefix branch, and 3040 share one
   * rule.
   */
  private EmailTaskNotification get_3033_Notification(CollateralAsset asset) {
    return get_3033_3040_Notification(asset);
  }

  private EmailTaskNotification get_3040_Notification(CollateralAsset asset) {
    return get_3033_3040_Notification(asset);
  }

  /**
   * Only collaterals in the "activated" state count, and there is no client-category filter, so
   * the segment comes from whichever main debtor newNotification takes.
   */
  private EmailTaskNotification get_3033_3040_Notification(CollateralAsset asset) {
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN  link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state='active' "
            + "AND collateral.state = 'activated'",
        asset);
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? "
            + "AND loan.state='active' "
            + "AND collateral.state = 'activated'",
        asset);
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, null);
  }

  /**
   * 3036 and 3038 share one rule.
   */
  private EmailTaskNotification get_3036_Notification(Collateral collateral) {
    return get_3036_3038_Notification(collateral);
  }

  private EmailTaskNotification get_3038_Notification(Collateral collateral) {
    return get_3036_3038_Notification(collateral);
  }

  /**
   * 3038,3036 - Creates new {@link EmailTaskNotification}.
   *
   * @param collateral
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3036_3038_Notification(Collateral collateral) {
    // Unlike the other collateral rules there is no loan-state or collateral-state filter, only
    // the corporate category and the rating exclusion, so terminated loans also count.
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
            + "AND NOT EXISTS (SELECT 1 FROM FscsClientRating r where r.clientRating LIKE 'R%' AND r.partner = mainDebtorPartner)",
        collateral);
    return newNotification(results, collateral, null, null, null, null);
  }

  /**
   * 3041
   * @param loan
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3041_Notification(BasicLoan loan) {
    // The loan itself is checked only for a corporate main debtor, with no state filter; a
    // matching loan yields one row.
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM BasicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE loan=? AND mainDebtorPartner.clientCategory='CORPORATE' ",
        loan);
    // Passing the loan means it is used directly rather than taken from the query rows.
    return newNotification(results, null, null, null, loan, null);
  }
  
  /**
   * 3042
   * @param partner
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_3042_Notification(Partner partner){
    // Built straight from the partner with no query, so the partner's own category becomes the
    // segment whatever it is.
    EmailTaskNotification notification = new EmailTaskNotification();
    notification.setSegment(partner.getClientCategory());
    notification.setClient(partner);
    EntityUtil.setBaseFields(notification);
    notification.setLastTransition("create");
    notification.setProcessingType("EMAIL");
    notification.setState("CREATED");
    return notification;
  }
  
  /**
   * 1541
   * @param asset
   * @return {@link EmailTaskNotification}
   */
  private EmailTaskNotification get_1541_Notification(CollateralAsset asset) {
    // Targets MSE and RETAIL main debtors, the opposite of the corporate rules, and accepts loans
    // in "active" or "Terminated" and collaterals in "activated" or "terminated".
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL') "
            + "AND loan.state IN ('active', 'Terminated')"
            + "AND collateral.state IN ('activated', 'terminated')",
        asset);
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL') "
            + "AND loan.state  IN ('active', 'Terminated')"
            + "AND collateral.state IN ('activated', 'terminated')",
        asset);
    // Rows from both paths are combined before the single newNotification call; the caller may
    // then replace the chosen loan with the "loan" attribute.
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, null);
  }
  
  private EmailTaskNotification get_1560_1561_1562_Notification(CollateralAsset asset){
    // MSE and CORPORATE main debtors, loans in "active" or "Terminated", and collaterals in
    // "activated", "preactivated" or "terminated".
    List<Object[]> results = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.loanCollateralLinks link "
            + "JOIN link.loan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'CORPORATE') "
            + "AND loan.state IN ('active', 'Terminated')"
            + "AND collateral.state IN ('activated', 'preactivated', 'terminated')",
        asset);
    List<Object[]> results2 = runJPQLQuery(
        "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
            + "JOIN asset.collaterals collateral "
            + "JOIN collateral.relationChangeItems link "
            + "JOIN  link.basicLoan loan "
            + "JOIN loan.mainDebtor mainDebtor "
            + "JOIN mainDebtor.partner mainDebtorPartner "
            + "WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'CORPORATE') "
            + "AND loan.state  IN ('active', 'Terminated')"
            + "AND collateral.state IN ('activated', 'preactivated', 'terminated')",
        asset);
    // Combined rows from both link paths feed one notification, with no product list because no
    // description type is passed.
    results.addAll(results2);
    return newNotification(results, null, asset, null, null, null);
  }
  
  /**
   * 1546 reuses the 3042 builder, so both events produce the same partner-only notification.
   */
  private EmailTaskNotification get_1546_Notification(Partner partner){
    return get_3042_Notification(partner);
  }
}
