package com.belvenix.rpc;

/**
 * Told by an RPCManager how its queue ended.
 */
public interface RPCManagerCompletionCallback {

    void onSuccess(RPCManager rpc) throws Exception;

    /**
     * RPCManager passes transactionFailed as false.
     */
    void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception;
}
