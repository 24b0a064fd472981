/*
 * Runs the cluster stages of an allocation batch: whole-database refreshes done by stored
 * procedures, and per-cluster steps that refresh loans, refresh collateral assets and run the
 * allocation. Each stored-procedure call borrows the JDBC connection of the Hibernate session
 * behind the inherited entity manager and wraps the call in DbLogProcessor beforeCall/afterCall.
 * On failure it records the error in the shared batch execution log. Each per-cluster step checks
 * and then adds its own processing flag on the cluster and returns the same cluster, so a caller
 * can chain them.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.valuation.BulkEvaluationREAIUpload;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.batch.AllocationClusterBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.valuation.BulkValuationsUpdateManager;
import cz.talberia.colmanejb.batch.logging.DbLogProcessor;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.CrudManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AllocationClusterBatchManagerBean extends CSBatchManagerBean implements AllocationClusterBatchManager {

	private static final Logger logger = LoggerFactory
			.getLogger(AllocationClusterBatchManagerBean.class);

	@EJB
	private CrudManager crudManager;

	@EJB
	private CollateralAssetBatchManager assetBatchManager;

	@EJB
	private BasicLoanManager loanManager;

	@EJB
	private AllocationRunManager allocationRunManager;

	@EJB
	private BusinessEntityManager businessEntityManager;
	
	@EJB
	private BulkValuationsUpdateManager bulkValuationsUpdateManager;

	/**
	 * Returns an exit code instead of throwing: any failure, including the wrapped SQLException
	 * from the procedure call, is logged and mapped to CRITICAL_PROCESSING_ERROR.
	 */
	public CSBatchExecutionLogManager.BatchJobExitCode doRefreshClusters() {
		final String taskName = "doRefreshClusters";
		logger.info(taskName + " started");

		try {
			callRefreshClusterStoredProcedure();
			logger.info(taskName + " finished");
			return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
		} catch (Exception exc) {
			logger.error(taskName + " aborted", exc);
			return CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR;
		}
	}

	private void callRefreshClusterStoredProcedure() throws Exception {
		// SEQUENCE_STEPPER is parsed before any database work, so a non-numeric value fails with
		// NumberFormatException and never reaches the procedure.
		final int sequenceStepper = Integer.parseInt(SEQUENCE_STEPPER);

		final EntityManager em = getEntityManager();
		final Session session = em.unwrap(Session.class);
		// doWork hands the session's own JDBC connection to the callback, so the procedure runs on
		// the same connection as the entity manager; the connection is not closed here.
		session.doWork(new Work() {
			public void execute(Connection connection) throws java.sql.SQLException {
				// Nothing increments this, so the execution log gets an item count of 0 for this
				// call.
				int processedRecordCount = 0;
				CallableStatement stmt = null;
				DbLogProcessor dbLogProcessor = null;
				try {

					dbLogProcessor = new DbLogProcessor(connection, session, logger);
					dbLogProcessor.beforeCall();
					logger.info("Stored procedure started:cms_cluster_refresh.refresh_clusters");

					stmt = connection.prepareCall("{ call cms_cluster_refresh.refresh_clusters(?) }");
					stmt.setInt(1, sequenceStepper);
					stmt.execute();
					logger.info("Stored procedure finished:cms_cluster_refresh.refresh_clusters");
				} catch (Exception exc) {
					batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Stored procedure cms_cluster_refresh.refresh_clusters failed.", exc, processedRecordCount);
					// Work.execute may only throw SQLException, so any other exception is wrapped
					// with initCause to carry it out of doWork to doRefreshClusters.
					SQLException sqlExc = new SQLException();
					sqlExc.initCause(exc);
					throw sqlExc;
				} finally {
					// The nested finally closes the statement even when afterCall throws.
					try {
						if (dbLogProcessor != null)
							dbLogProcessor.afterCall();
					} finally {
						if (stmt != null)
							stmt.close();
					}
				}
			}
		});
	}

	public AllocationCluster doLoadCluster(Long clusterId) {
		logger.debug("load cluster with id: " + clusterId);
		AllocationCluster cluster = crudManager.find(AllocationCluster.class, clusterId);
		logger.debug("cluster found with id :" + cluster.getId());
		return cluster;
	}
	
	/**
	 * Same contract as doRefreshClusters, for the unsecured-loans procedure, which takes no
	 * arguments.
	 */
	public CSBatchExecutionLogManager.BatchJobExitCode doRefreshUnsecuredLoans() {
		final String taskName = "doRefreshUnsecuredLoans";
		logger.info(taskName + " started");

		try {
			callRefreshUnsecuredLoansStoredProcedure();
			logger.info(taskName + " finished");
			return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
		} catch (Exception exc) {
			logger.error(taskName + " aborted", exc);
			return CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR;
		}
	}
	
	private void callRefreshUnsecuredLoansStoredProcedure() throws Exception {

		final EntityManager em = getEntityManager();
		final Session session = em.unwrap(Session.class);
		session.doWork(new Work() {
			public void execute(Connection connection) throws java.sql.SQLException {
				int processedRecordCount = 0;
				CallableStatement stmt = null;
				DbLogProcessor dbLogProcessor = null;
				try {

					dbLogProcessor = new DbLogProcessor(connection, session, logger);
					dbLogProcessor.beforeCall();
					logger.info("Stored procedure started:cms_cluster_processing.refresh_unsecured_loans");

					stmt = connection.prepareCall("{ call cms_cluster_processing.refresh_unsecured_loans }");
					stmt.execute();
					logger.info("Stored procedure finished:cms_cluster_processing.refresh_unsecured_loans");
				} catch (Exception exc) {
					batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Stored procedure cms_cluster_processing.refresh_unsecured_loans failed.", exc, processedRecordCount);
					SQLException sqlExc = new SQLException();
					sqlExc.initCause(exc);
					throw sqlExc;
				} finally {
					if (dbLogProcessor != null)
						dbLogProcessor.afterCall();
					if (stmt != null)
						stmt.close();
				}
			}
		});
	}

	/**
	 * When the REFRESH_LOANS flag is already present the loans are untouched; otherwise every loan
	 * is refreshed and the flag is added only after the loop, so an exception part-way through
	 * leaves the flag unset.
	 */
	public AllocationCluster doRefreshLoans(AllocationCluster cluster) {
		if (hasProcessingFlag("REFRESH_LOANS", cluster)) {
			logger.debug("doRefreshLoans skipped for cluster id: " + cluster.getId() + " because of processingFlags");
		} else {
			for (BasicLoan loan : cluster.getLoans()) {
				loanManager.refreshLoan(loan, null, true, getMethodExecutionContext());
			}
			addProcessingFlag("REFRESH_LOANS", cluster);
		}
		return cluster;
	}

	public AllocationCluster doRefreshAssets(AllocationCluster cluster) {
		logger.debug("Doing refresh assets for cluster: " + cluster.getId());
		List<BulkEvaluationREAIUpload> bulkValuations = bulkValuationsUpdateManager.fetchBulkEvaluationREAIUploadsForCollateralAssets(cluster.getCollateralAssets());
		// The flag only skips this step when there are no pending bulk valuations; e.g. a flagged
		// cluster with two uploads for its assets still gets the valuation update and the asset
		// refresh.
		if (hasProcessingFlag("REFRESH_ASSETS", cluster) && bulkValuations.isEmpty()) {
			logger.debug("doRefreshAssets skipped for cluster id: " + cluster.getId() + " because of processingFlags");
		} else {
			if (bulkValuations.size() > 0) {
				bulkValuationsUpdateManager.updateFUsAndValuations(bulkValuations, cluster.getCollateralAssets());
			}
			for (CollateralAsset asset : cluster.getCollateralAssets()) {
				// Each asset is re-read by its runtime class and id, so refreshAsset works on the
				// instance find returns after the valuation update; reassigning the loop variable
				// does not change the cluster's asset collection.
				asset = this.find(asset.getClass(), asset.getId());
				assetBatchManager.refreshAsset(asset, true);
			}
			addProcessingFlag("REFRESH_ASSETS", cluster);
		}
		return cluster;
	}

	/**
	 * Skipped when RUN_ALLOCATION is already flagged; otherwise the allocation runs with the
	 * inherited execution context and the given batch, and the flag is added only after it
	 * returns.
	 */
	public AllocationCluster doRunAllocation(AllocationCluster cluster, AllocationRunBatch batch) {
		if (hasProcessingFlag("RUN_ALLOCATION", cluster)) {
			logger.debug("doRunAllocation skipped for cluster id: " + cluster.getId() + " because of processingFlags");
		} else {
			allocationRunManager.runAllocation(cluster, getMethodExecutionContext(), batch);
			addProcessingFlag("RUN_ALLOCATION", cluster);
		}
		return cluster;
	}

	public void cleanupAllocRunRefs(final Long allocationRunBatchId) {
		// A null id is logged and the method returns without touching the database.
		if (allocationRunBatchId == null) {
			logger.error("Null value for allocationRunBatchId in callCleanupAllocRunRefsStoredProcedure method.");
			return;
		}

		final EntityManager em = getEntityManager();
		final Session session = em.unwrap(Session.class);
		session.doWork(new Work() {
			public void execute(Connection connection) throws java.sql.SQLException {
				int processedRecordCount = 0;
				CallableStatement stmt = null;
				DbLogProcessor dbLogProcessor = null;
				try {

					dbLogProcessor = new DbLogProcessor(connection, session, logger);
					dbLogProcessor.beforeCall();
					logger.info("Stored procedure started:cms_cluster_processing.cleanup_allocation_run_refs");
					stmt = connection.prepareCall("{ call cms_cluster_processing.cleanup_allocation_run_refs(?) }");
					stmt.setLong(1, allocationRunBatchId);
					stmt.execute();
					logger.info("Stored procedure finished:cms_cluster_processing.cleanup_allocation_run_refs");
				} catch (Exception exc) {
					// Failure here is recorded as NON_CRITICAL_ERROR and swallowed, not rethrown,
					// so doWork returns normally and the caller carries on.
					batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.NON_CRITICAL_ERROR, "Stored procedure cms_cluster_processing.cleanup_allocation_run_refs failed.", exc, processedRecordCount);
				} finally {
					if (dbLogProcessor != null)
						dbLogProcessor.afterCall();
					if (stmt != null)
						stmt.close();
				}
			}
		});
	}
}
