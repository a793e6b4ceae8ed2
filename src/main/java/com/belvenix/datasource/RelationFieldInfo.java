package com.belvenix.datasource;

/**
 * A field that holds related records: either their ids (a field naming a foreignKey) or the
 * records themselves (a field typed with another data source's ID).
 */
public class RelationFieldInfo {

    private final String fieldName;
    private final String relatedDSName;
    /**
     * For a typed field this is the related data source's primary key, which may be null.
     */
    private final String relatedFieldName;
    private final boolean multiple;
    /**
     * True for a field typed with a data source ID, false for a foreignKey field.
     */
    private final boolean objectEncapsulated;

    public RelationFieldInfo(String fieldName, String relatedDSName, String relatedFieldName, boolean multiple, boolean objectEncapsulated) {
        this.fieldName = fieldName;
        this.relatedDSName = relatedDSName;
        this.relatedFieldName = relatedFieldName;
        this.multiple = multiple;
        this.objectEncapsulated = objectEncapsulated;
    }

    /**
     * The bean property that holds the relation.
     */
    public String getFieldName() {
        return fieldName;
    }

    public String getRelatedDSName() {
        return relatedDSName;
    }

    /**
     * The related bean's property that identifies it.
     */
    public String getRelatedFieldName() {
        return relatedFieldName;
    }

    public boolean isMultiple() {
        // Taken from the field's "multiple" attribute.
        return multiple;
    }

    public boolean isObjectEncapsulated() {
        return objectEncapsulated;
    }
}
