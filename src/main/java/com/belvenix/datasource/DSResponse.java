/*
 * Holds one request's outcome: a success flag, the result data, a total row count and a start and
 * end row.
 */
package com.belvenix.datasource;

public class DSResponse {

    /**
     * False until setSuccess is called, so a newly built response reads as failed.
     */
    private boolean success;
    /**
     * Untyped. Example casts it to Book after an add and prints it after any operation.
     */
    private Object data;
    private long totalRows;
    private long startRow;
    private long endRow;

    public void setSuccess() {
        success = true;
    }

    public void setFailure() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public long getStartRow() {
        return startRow;
    }

    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    public long getEndRow() {
        return endRow;
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }
}
