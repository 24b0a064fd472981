/*
 * Saves a posting batch with two posting records pointing at it, then fetches the batch through
 * the super manager bean, naming its postingRecords collection. It checks the id and that both
 * records come back.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.accounting.PostingBatch;
import cz.talberia.colman.model.accounting.PostingRecord;
import cz.talberia.colmanapi.SuperManager;

import hu.appello.webdp.ejb.core.CrudManager;

public class SuperManagerBeanTest {

    @Test
    public void fetchesTheEntityWithTheNamedCollectionsLoaded() throws Exception {
        SuperManager bean = ContainerTestSupport.lookup("SuperManagerBean", SuperManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        PostingBatch batch = crud.save(new PostingBatch(), ContainerTestSupport.systemContext());
        for (String currency : new String[] {"CZK", "EUR"}) {
            PostingRecord record = new PostingRecord();
            ContainerTestSupport.with(record, "postingBatch", batch);
            ContainerTestSupport.with(record, "currency", currency);
            crud.save(record, ContainerTestSupport.systemContext());
        }

        PostingBatch fetched = bean.superFetch(batch.getId(), PostingBatch.class, "postingRecords");

        assertEquals(batch.getId(), fetched.getId());
        // The collection is read after the bean call has returned, so both records must already
        // have been loaded by superFetch.
        assertEquals(2, fetched.getPostingRecords().size());
    }
}
