package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a queue of requests that share its attributes, such as one transaction.
 */
public class RPCManager {

    private static final Logger log = new Logger(RPCManager.class.getName());

    /**
     * A plain HashMap; the queue's data sources read and write it, such as the transaction object
     * under getTransactionObjectKey.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private final List<RPCManagerCompletionCallback> callbacks = new ArrayList<RPCManagerCompletionCallback>();

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void registerCallback(RPCManagerCompletionCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Runs the queue in order, each request on its data source; a request that throws gets a
     * failed response. Then every callback hears whether every request succeeded, and every
     * request's resources are freed, also when a callback threw.
     */
    public List<DSResponse> execute(List<DSRequest> queue) throws Exception {
        List<DSResponse> responses = new ArrayList<DSResponse>();
        boolean success = true;
        try {
            for (DSRequest req : queue) {
                // Set before forName, so init and execute already see the queue's attributes.
                req.rpc = this;
                DSResponse response;
                try {
                    // A new data source per request; requests share state only through this
                    // manager's attributes.
                    response = DataSource.forName(req.getDataSourceName(), req).execute(req);
                } catch (Exception ex) {
                    // Any Exception is logged and answered with failure, and the queue goes on
                    // with the next request.
                    log.warn("Request to '" + req.getDataSourceName() + "' failed.", ex);
                    response = new DSResponse();
                    response.setFailure();
                }
                // One failure makes every callback hear onFailure, with transactionFailed false.
                success = success && response.isSuccess();
                responses.add(response);
            }
            // Callbacks run after all requests, in registration order; one that throws skips the
            // rest.
            for (RPCManagerCompletionCallback callback : callbacks) {
                if (success) {
                    callback.onSuccess(this);
                } else {
                    callback.onFailure(this, false);
                }
            }
        } finally {
            // Runs also when a request throws an Error or a callback throws.
            for (DSRequest req : queue) {
                req.freeResources();
            }
        }
        return responses;
    }
}
