/*
 * Looks up one submission by its call id, fetching its elnnv, elnnvToAct and errors associations
 * in the same JPQL query, and returns the first row found or null when no submission matches.
 */
package cz.talberia.colmanejb.submission;

import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colmanapi.submission.SubmissionManager;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.List;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SubmissionManagerBean extends AbstractManager implements SubmissionManager {

	private final static Logger logger = LoggerFactory.getLogger(SubmissionManagerBean.class);


	@Override
	public Submission findByCallID(String callId) {
		// The id is parsed into a BigDecimal for the positional parameter, so a non-numeric callId
		// throws NumberFormatException.
		List<Submission> submission = runJPQLQuery(
				"select subm from Submission subm left join fetch subm.elnnv left join fetch subm.elnnvToAct left join fetch subm.errors where subm.callID = ? ",
				new Object[] { new BigDecimal(callId)}  );
		return CollectionUtils.isNotEmpty(submission) ? submission.get(0) : null;
	}

}
