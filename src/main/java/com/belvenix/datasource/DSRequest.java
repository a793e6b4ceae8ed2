package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One request to a data source: "fetch", "add", "update" or "remove".
 */
public class DSRequest {

    /**
     * The queue this request runs in, or null for a request that stands alone.
     */
    public RPCManager rpc;

    private final String dataSourceName;
    private final String operationType;
    private Map<String, Object> criteria;
    private Map<String, Object> values;
    private String textMatchStyle;
    /**
     * Never null: setSortBy swaps null for an empty list.
     */
    private List<String> sortBy = new ArrayList<String>();
    private long startRow = 0;
    /**
     * -1 means no end row, so the fetch is unpaged.
     */
    private long endRow = -1;
    /**
     * 0 means no batch size is set.
     */
    private long batchSize = 0;
    private List<DSField> additionalOutputs = new ArrayList<DSField>();
    private boolean freeOnExecute = true;
    private boolean partOfTransaction;
    /**
     * A data source registered twice is freed twice.
     */
    private final List<DataSource> freeResourcesHandlers = new ArrayList<DataSource>();

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getOperationType() {
        return operationType;
    }

    public Map<String, Object> getCriteria() {
        return criteria;
    }

    /**
     * Kept as given; null is allowed and reads as no criteria in getFieldValue.
     */
    public void setCriteria(Map criteria) {
        this.criteria = criteria;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map values) {
        this.values = values;
    }

    /**
     * The value of a field, taken from the values first, then from the criteria.
     */
    public Object getFieldValue(String fieldName) {
        // containsKey, so a value given as null hides the criteria's value for that field.
        if (values != null && values.containsKey(fieldName)) {
            return values.get(fieldName);
        }
        return criteria == null ? null : criteria.get(fieldName);
    }

    public String getTextMatchStyle() {
        return textMatchStyle;
    }

    public void setTextMatchStyle(String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }

    /**
     * Field names to sort by; a leading "-" sorts descending.
     */
    public List<String> getSortByFields() {
        return sortBy;
    }

    public void setSortBy(List<String> sortBy) {
        this.sortBy = sortBy == null ? new ArrayList<String>() : sortBy;
    }

    /**
     * A fetch is paged when it names an end row: it reads rows [startRow, endRow).
     */
    public boolean isPaged() {
        // Only the end row decides; a start row alone leaves the fetch unpaged.
        return endRow != -1;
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

    /**
     * The least number of rows a paged fetch reads; 0 unless set, so the requested rows decide.
     */
    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public List<DSField> getAdditionalOutputs() {
        return additionalOutputs;
    }

    public void setAdditionalOutputs(List<DSField> additionalOutputs) {
        // Never null: null is swapped for an empty list.
        this.additionalOutputs = additionalOutputs == null ? new ArrayList<DSField>() : additionalOutputs;
    }

    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }

    public void setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
    }

    public void setPartOfTransaction(boolean partOfTransaction) {
        this.partOfTransaction = partOfTransaction;
    }

    /**
     * Registers a data source whose resources are freed for this request when its queue ends.
     */
    public void registerFreeResourcesHandler(DataSource dataSource) {
        freeResourcesHandlers.add(dataSource);
    }

    /**
     * Has every registered data source free its resources for this request.
     */
    public void freeResources() {
        for (DataSource dataSource : freeResourcesHandlers) {
            // Freed in registration order; a runtime exception from one leaves the later ones not
            // freed.
            dataSource.freeResources(this);
        }
    }
}
