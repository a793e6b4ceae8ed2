/*
 * Checks how a queue of requests run by RPCManager shares and ends transactions, using three
 * Person data sources: one that auto-joins the queue transaction, one with autoJoinTransactions
 * off, and one whose subclass starts no queue transaction. A completion callback counts rows
 * through a fetch outside the queue while the queue ends, which shows whether the commit came
 * before or after the callbacks.
 */
package com.belvenix.jpa;

import static com.belvenix.jpa.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RPCManagerTest {

    /**
     * Attribute key under which the queue keeps its shared JPAConnectionHolder.
     */
    static final String TRANSACTION_KEY = "_isc_jpa_transaction_";

    @BeforeAll
    static void defineDataSources() throws Exception {
        List<Map<String, Object>> fields = List.of(map("name", "id", "primaryKey", true), map("name", "name"));
        define("PersonQueue", "beanClassName", Person.class.getName(), "fields", fields);
        // The setting is given as the string "false".
        define("PersonOwnTransaction", "beanClassName", Person.class.getName(), "fields", fields, "autoJoinTransactions", "false");
        // serverConstructor makes this data source an instance of NoAutoStart.
        DataSource.fromConfig(map("ID", "PersonNoAutoStart", "serverConstructor", NoAutoStart.class.getName(),
                "beanClassName", Person.class.getName(), "fields", fields), null);
    }

    /** Auto-joins, but starts no transaction for the queue: each request keeps its own. */
    public static class NoAutoStart extends JPADataSource {
        /**
         * Ignores both arguments and answers false for every request.
         */
        public boolean shouldAutoStartTransaction(DSRequest req, boolean flag) {
            return false;
        }
    }

    @BeforeEach
    void clear() {
        runSql("delete from Person");
    }

    /** Counts the committed people when the queue ends, before the data sources commit. */
    static class RowsAtCompletion implements RPCManagerCompletionCallback {
        /**
         * Stays -1 until a callback runs.
         */
        int rows = -1;

        /**
         * Success and failure record the same count.
         */
        public void onSuccess(RPCManager rpc) throws Exception {
            rows = committedRows();
        }

        public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
            rows = committedRows();
        }
    }

    /**
     * Runs as a fetch of its own, outside the queue under test.
     */
    static int committedRows() throws Exception {
        return fetch("PersonQueue", map()).size();
    }

    static DSRequest add(String dataSource, String name) {
        return request(dataSource, "add", null, map("name", name));
    }

    @Test
    void twoAddsShareOneEntityManagerAndCommitWhenTheQueueEnds() throws Exception {
        RPCManager rpc = new RPCManager();
        RowsAtCompletion atCompletion = new RowsAtCompletion();
        rpc.registerCallback(atCompletion);

        List<DSResponse> responses = rpc.execute(List.of(add("PersonQueue", "Ann"), add("PersonQueue", "Bob")));

        assertTrue(responses.get(0).isSuccess() && responses.get(1).isSuccess());
        // Both adds ran through one holder, which counted two operations and closed its entity
        // manager when the queue ended.
        JPAConnectionHolder holder = (JPAConnectionHolder) rpc.getAttribute(TRANSACTION_KEY);
        assertEquals(2, holder.getOpCount());
        assertFalse(holder.getEntityManager().isOpen());
        // The callback saw no rows, so the commit comes after the callbacks; both rows exist
        // afterwards.
        assertEquals(0, atCompletion.rows);
        assertEquals(2, committedRows());
    }

    @Test
    void aFailingRequestCommitsNothingOfTheQueue() throws Exception {
        List<DSResponse> responses = new RPCManager().execute(List.of(
                add("PersonQueue", "Ann"), request("PersonQueue", "update", null, map("id", -1, "name", "Bob"))));

        assertTrue(responses.get(0).isSuccess());
        assertFalse(responses.get(1).isSuccess());
        assertEquals(0, committedRows());
    }

    @Test
    void withoutAutoJoinEachRequestHasItsOwnTransactionCommittedWhenTheQueueEnds() throws Exception {
        RPCManager rpc = new RPCManager();
        RowsAtCompletion atCompletion = new RowsAtCompletion();
        rpc.registerCallback(atCompletion);

        List<DSResponse> responses = rpc.execute(List.of(add("PersonOwnTransaction", "Ann"), add("PersonOwnTransaction", "Bob")));

        assertTrue(responses.get(0).isSuccess() && responses.get(1).isSuccess());
        // No shared holder is stored when the data source does not auto-join, yet both adds still
        // commit only after the callbacks.
        assertNull(rpc.getAttribute(TRANSACTION_KEY));
        assertEquals(0, atCompletion.rows);
        assertEquals(2, committedRows());
    }

    @Test
    void aRequestThatStartsNoQueueTransactionCommitsItsOwnWhenTheQueueEnds() throws Exception {
        // With no queue transaction started, the single add still commits when the queue ends.
        List<DSResponse> responses = new RPCManager().execute(List.of(add("PersonNoAutoStart", "Ann")));

        assertTrue(responses.get(0).isSuccess());
        assertEquals(1, committedRows());
    }
}
