package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields, request dispatch, transaction settings and relation handling shared by data sources.
 */
public abstract class BasicDataSource extends DataSource {

    /**
     * A data source whose fields come before the declared ones; set by a subclass before init.
     */
    protected DataSource autoDeriveDS;

    /**
     * Keyed by name in insertion order; a declared field replacing a derived one keeps the derived
     * field's position.
     */
    private Map<String, DSField> fields;

    /**
     * Keeps the config and builds the fields: those of autoDeriveDS first, then the config's
     * "fields", a declared field taking the place of a derived one of the same name. Declared
     * fields with includeFrom are then pointed at the included bean property.
     */
    public void init(Map config, DSRequest req) throws Exception {
        // Set first, since getProperty and getName read config.
        this.config = config;
        fields = new LinkedHashMap<String, DSField>();
        if (autoDeriveDS != null) {
            // autoDeriveDS must already be initialized; its config's "fields" list is read as is.
            putFields((List<Map>) autoDeriveDS.getConfig().get("fields"));
        }
        putFields((List<Map>) config.get("fields"));
        // Runs only once all fields are in place, because prepareField scans every field for a
        // relation.
        if (canJoinIncludedFields()) {
            for (DSField field : fields.values()) {
                IncludeFromFieldInfo includeFromFieldInfo = getIncludeFromFieldInfo(field);
                if (includeFromFieldInfo != null) {
                    includeFromFieldInfo.prepareField();
                }
            }
        }
    }

    private void putFields(List<Map> fieldConfigs) {
        if (fieldConfigs != null) {
            for (Map fieldConfig : fieldConfigs) {
                // Of two configs with the same name, the later replaces the earlier.
                DSField field = new DSField(fieldConfig);
                fields.put(field.getName(), field);
            }
        }
    }

    public List getFieldNames() {
        // A copy, so changing it leaves the fields and their order untouched.
        return new ArrayList<String>(fields.keySet());
    }

    public DSField getField(String fieldName) {
        return fields.get(fieldName);
    }

    public List getFields() {
        List<DSField> result = new ArrayList<DSField>();
        for (Object fieldName : getFieldNames()) {
            result.add(getField((String) fieldName));
        }
        return result;
    }

    /**
     * The name of the first field marked primaryKey, or null.
     */
    public String getPrimaryKey() {
        // Fields are checked in order, so with several marked primaryKey the first wins.
        for (Object field : getFields()) {
            if (((DSField) field).getBoolean("primaryKey")) {
                return ((DSField) field).getName();
            }
        }
        return null;
    }

    public Object getProperty(String propertyName) {
        return config.get(propertyName);
    }

    public boolean isAdvancedCriteria(Map criteria) {
        // Any criteria map with an "operator" key counts as advanced; the map must not be null.
        return criteria.get("operator") != null;
    }

    public DSResponse execute(DSRequest req) throws Exception {
        String operationType = req.getOperationType();
        if ("fetch".equals(operationType)) {
            return executeFetch(req);
        } else if ("add".equals(operationType)) {
            return executeAdd(req);
        } else if ("update".equals(operationType)) {
            return executeUpdate(req);
        } else if ("remove".equals(operationType)) {
            return executeRemove(req);
        }
        // Any other type, null included, throws rather than answering with a failed response.
        throw new Exception("Unsupported operation type '" + operationType + "'.");
    }

    public abstract DSResponse executeFetch(DSRequest req) throws Exception;

    public abstract DSResponse executeAdd(DSRequest req) throws Exception;

    public abstract DSResponse executeUpdate(DSRequest req) throws Exception;

    public abstract DSResponse executeRemove(DSRequest req) throws Exception;

    /**
     * The queue attribute under which the shared transaction object is kept.
     */
    public abstract String getTransactionObjectKey();

    public Object getTransactionObject(DSRequest req) {
        // A stand-alone request, with rpc null, never shares a transaction.
        return req.rpc == null ? null : req.rpc.getAttribute(getTransactionObjectKey());
    }

    /**
     * The data source's autoJoinTransactions property, else the global setting, else true.
     */
    public boolean shouldAutoJoinTransaction(DSRequest req) throws Exception {
        Object autoJoin = getProperty("autoJoinTransactions");
        if (autoJoin == null) {
            // The property may be a Boolean or text; the global setting is always a Boolean.
            autoJoin = Config.getGlobal().getBoolean("autoJoinTransactions", Boolean.TRUE);
        }
        // A value castValue can't read as Boolean, such as "yes", throws.
        return ((Boolean) DataTools.castValue(autoJoin, Boolean.class)).booleanValue();
    }

    /**
     * A transaction is started wherever auto-joining applies; the flag is not read.
     */
    public boolean shouldAutoStartTransaction(DSRequest req, boolean flag) throws Exception {
        return shouldAutoJoinTransaction(req);
    }

    /**
     * Writes each value whose key is a field of this data source to the field's bean property;
     * relation fields go through setRelationFieldValue when this data source handles relations.
     * A field with includeFrom, declared or an additional output, shows a related record's field
     * and is passed over.
     */
    public void setProperties(Map values, Object bean) throws Exception {
        // Relation values are written during the loop; plain values are written together after it.
        Map plainValues = new HashMap();
        for (Object key : values.keySet()) {
            DSField field = getField((String) key);
            // Keys naming no field are dropped here, though DataTools.setProperties with a data
            // source would write them under their own name.
            RelationFieldInfo relation = field != null && handlesRelations() ? getRelationFieldInfo(field) : null;
            if (relation != null) {
                setRelationFieldValue(relation, bean, values.get(key));
            } else if (field != null && field.get("includeFrom") == null) {
                plainValues.put(key, values.get(key));
            }
        }
        // Passing this maps each field name to its bean property name.
        DataTools.setProperties(plainValues, bean, this);
    }

    public Map getProperties(Object bean, List propsToKeep, boolean dropExtraFields, boolean dropHidden, Object context, List recursedList) throws Exception {
        if (bean == null) {
            return null;
        }
        if (recursedList == null) {
            recursedList = new ArrayList();
        }
        // Added before relations are read, so a relation leading back to this bean finds it; it
        // stays in the list after return.
        recursedList.add(bean);
        Map record = new HashMap();
        // Names in propsToKeep that are not fields are skipped.
        for (Object fieldName : propsToKeep != null ? propsToKeep : getFieldNames()) {
            DSField field = getField((String) fieldName);
            if (field == null) {
                continue;
            }
            RelationFieldInfo relation = handlesRelations() ? getRelationFieldInfo(field) : null;
            if (relation != null) {
                record.put(fieldName, getRelationFieldValue(relation, bean, recursedList));
            } else {
                String propertyName = field.getBeanPropertyName();
                // Read along the dotted bean path; a null on the way gives null rather than an
                // error.
                record.put(fieldName, DataTools.getProperties(bean, DataTools.buildList(propertyName)).get(propertyName));
            }
        }
        return record;
    }

    /**
     * The relation a field holds: ids of the data source its foreignKey "OtherDS.field" names, or
     * whole records when its type is another data source's ID. Null for any other field. The
     * relation's property holds the related object: the field's bean property, less its last step
     * when that step is the related field ("customer" for "customer.id").
     */
    protected RelationFieldInfo getRelationFieldInfo(DSField field) throws Exception {
        Object foreignKey = field.get("foreignKey");
        if (foreignKey != null) {
            // Split at the first dot only: "Order.customer.id" gives "Order" and "customer.id". A
            // foreignKey without a dot throws on parts[1].
            String[] parts = foreignKey.toString().split("\\.", 2);
            String propertyName = field.getBeanPropertyName();
            // A property that is only the related field's name, such as "id", is kept whole.
            if (propertyName.endsWith("." + parts[1])) {
                propertyName = propertyName.substring(0, propertyName.length() - parts[1].length() - 1);
            }
            return new RelationFieldInfo(propertyName, parts[0], parts[1], field.getBoolean("multiple"), false);
        }
        Object type = field.get("type");
        // Only a type that is a defined data source ID counts; that data source is built to read
        // its primary key, which may be null.
        if (type != null && configs.containsKey(type)) {
            return new RelationFieldInfo(field.getBeanPropertyName(), (String) type, forName((String) type, null).getPrimaryKey(), field.getBoolean("multiple"), true);
        }
        return null;
    }

    /**
     * Subclasses override to opt in; otherwise relation fields are read and written as plain
     * properties.
     */
    public boolean handlesRelations() {
        return false;
    }

    /**
     * Subclasses override to opt in; otherwise includeFrom fields keep their own valueXPath.
     */
    public boolean canJoinIncludedFields() {
        return false;
    }

    protected abstract Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList) throws Exception;

    protected abstract void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception;

    public IncludeFromFieldInfo getIncludeFromFieldInfo(DSField field) {
        return field.get("includeFrom") == null ? null : new IncludeFromFieldInfo(field);
    }

    /**
     * A field with includeFrom "OtherDS.field", which shows a field of a related record.
     */
    public class IncludeFromFieldInfo {

        private final DSField field;

        IncludeFromFieldInfo(DSField field) {
            this.field = field;
        }

        /**
         * Points the field's bean property at the included one: the bean property of the relation
         * field to OtherDS, then "." and the bean property of OtherDS's field.
         */
        public void prepareField() throws Exception {
            String[] includeFrom = field.get("includeFrom").toString().split("\\.", 2);
            for (Object candidate : getFields()) {
                // Relations are looked up here whether or not handlesRelations is true.
                RelationFieldInfo relation = getRelationFieldInfo((DSField) candidate);
                // The first relation field to OtherDS wins.
                if (relation != null && relation.getRelatedDSName().equals(includeFrom[0])) {
                    // includeFrom must name a field of OtherDS; a missing one gives null and
                    // throws on the next line.
                    DSField included = forName(includeFrom[0], null).getField(includeFrom[1]);
                    // Relation property "customer" and included property "name" give
                    // "customer.name", which getProperties then reads.
                    field.attributes.put("valueXPath", relation.getFieldName() + "." + included.getBeanPropertyName());
                    return;
                }
            }
            throw new Exception("Data source '" + getName() + "' has no relation to '" + includeFrom[0] + "' for field '" + field.getName() + "'.");
        }
    }

    /**
     * Nothing is held here to free; subclasses free their own resources and then call this.
     */
    public void freeResources(DSRequest req) {
    }
}
