/*
 * Runs each prepared SQL string through two rewriting steps in a fixed order: the
 * HistoryInterceptor superclass goes first, and its output is then passed through a private
 * QueryRewritingInterceptor instance.
 */
package cz.talberia.colmanejb.jpa;

import cz.talberia.colmanejb.history.HistoryInterceptor;

public class QueryRewritingHistoryInterceptor extends HistoryInterceptor
{
	private static final long serialVersionUID = -1163610149774135598L;

	protected QueryRewritingInterceptor queryRewritingInterceptor = new QueryRewritingInterceptor();

	
	public QueryRewritingHistoryInterceptor() 
	{    

    }
	
	@Override 
	public String onPrepareStatement(String select)
	{
		String result = super.onPrepareStatement(select);
		
		result = queryRewritingInterceptor.onPrepareStatement(result);
		
		return result;
	}
	

}
