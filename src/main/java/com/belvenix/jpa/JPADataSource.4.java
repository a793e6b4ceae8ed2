package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.RelationFieldInfo;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * JPA data source that is also the RPC completion callback. It commits or rolls back the
 * transaction held by a JPAConnectionHolder under getTransactionObjectKey() when one is present,
 * and its own tx otherwise.
 */
public class JPADataSource extends BasicDataSource implements RPCManagerCompletionCallback {
    private static final Logger log = new Logger(CLASS_NAME);
	protected String configName;
    protected Class beanClass;
    protected String beanName;
    /**
     * Read from global config once per instance, default false. It decides whether JPQL names
     * entities by fully qualified or simple class name.
     */
    protected Boolean useQualifiedClassName = new Boolean(Config.getGlobal().getBoolean("jpa.useQualifiedClassName", Boolean.FALSE));
    protected EntityManager em;
    protected Object tx;
    protected boolean shouldRollBackTransaction;

    /**
     * This only sets the flag and marks the response as failed; nothing is rolled back here. A
     * null response is allowed.
     */
    public void markTransactionForRollBack(DSResponse dsResponse) {
        shouldRollBackTransaction = true;
        if (dsResponse != null) {
            dsResponse.setFailure();
        }
        log.debug("Marking transaction for roll back.");
    }

    /**
     * onSuccess, onFailure and freeResources all look up the queued JPAConnectionHolder under this
     * RPCManager attribute key, so it must match the key the holder is stored under.
     */
    public String getTransactionObjectKey() {
        return "_isc_jpa_transaction_";
    }


    /**
     * Commits the queued transaction held by the RPCManager, or the current
     * transaction when there is none.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        if (rpc == null) {
            onSuccess();
        } else {
            Object holder = rpc.getAttribute(getTransactionObjectKey());
            if (holder != null && holder instanceof JPAConnectionHolder) {
                JPAConnectionHolder conn = (JPAConnectionHolder)holder;
                try {
                    log.debug("Committing transaction for " + conn.getOpCount() + " queued operation(s).");
                    // If the commit fails, the same transaction is rolled back and the exception
                    // is rethrown so the caller still sees the failure.
                    EMF.commitTransaction(configName, conn.getTransaction());
                } catch (Exception ex) {
                    EMF.rollbackTransaction(configName, conn.getTransaction());
                    log.error("Failed to commit transaction. Rolling back.", ex);
                    throw ex;
                }
            } else {
                // With no queued holder, the own transaction is committed, and a failed commit is
                // rolled back and logged as such before rethrowing.
                try {
                    onSuccess();
                } catch (Exception ex) {
                    onFailure(true);
                    throw ex;
                }
            }
        }
    }

    /**
     * Commits the current transaction.
     */
    public void onSuccess() throws Exception {
        log.debug("Committing current transaction.");
        EMF.commitTransaction(configName, tx);
    }


    /**
     * Rolls back the queued transaction held by the RPCManager, or the current
     * transaction when there is none.
     */
    public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
        if (rpc == null) {
            onFailure(transactionFailed);
        } else {
            Object holder = rpc.getAttribute(getTransactionObjectKey());
            if (holder != null && holder instanceof JPAConnectionHolder) {
                JPAConnectionHolder conn = (JPAConnectionHolder)holder;
                log.debug("Rolling back transaction for " + conn.getOpCount() + " queued operation(s).");
                EMF.rollbackTransaction(configName, conn.getTransaction());
            } else {
                onFailure(false);
            }
        }
    }

    /**
     * Rolls back the current transaction.
     */
    public void onFailure(boolean transactionFailed) {
        if (transactionFailed) {
            log.debug("Rolling back current transaction after failing to commit.");
        } else {
            log.debug("Rolling back current transaction.");
        }
        EMF.rollbackTransaction(configName, tx);
    }

	/**
	 * Returns the entity manager of this request (or of its queued transaction) to the pool.
     * @param req the DSRequest instance for which resources are to be freed.
     */
    @Override
    public void freeResources(DSRequest req) {
        log.debug("Releasing entity manager.");
        // With a queued holder, the holder's entity manager is returned instead of em. The
        // superclass cleanup runs last in every case.
        if (req.rpc == null) {
            EMF.returnEntityManager(configName, em);
        } else {
            Object holder = req.rpc.getAttribute(getTransactionObjectKey());
            if (holder != null && holder instanceof JPAConnectionHolder) {
                JPAConnectionHolder conn = (JPAConnectionHolder)holder;
                EMF.returnEntityManager(configName, conn.getEntityManager());
            } else {
                EMF.returnEntityManager(configName, em);
            }
        }
        super.freeResources(req);
	}

    /**
     * Class that helps us build "WHERE" clause of the query
     */
    private class CriteriaPart {
        String wherePart = "";
        int nextParameterNumber = 0;
        List<String> parameterNames = new ArrayList();
        List<Object> parameters = new ArrayList();
        List<Class> beanParameterTypes = new ArrayList();
    }

    public static String escapeValueForFilter(Object value, char escapeChar) {
        if (value == null) {
            return "";
        }
        String stringValue = value.toString();
        // The escape character is doubled before "_" and "%" are escaped, so the escape characters
        // added for them are not doubled again. For example, "5!%" with '!' becomes "5!!%" and
        // then "5!!!%". A null value gives "".
        stringValue = stringValue.replace("" + escapeChar, "" + escapeChar + escapeChar);
        stringValue = stringValue.replace("_", "" + escapeChar + "_");
        stringValue = stringValue.replace("%", "" + escapeChar + "%");
        return stringValue;
    }

    protected JPAConnectionHolder connectionHolder;

    /**
     * Increases operation count on current connection holder.
     */
    public void increaseOpCount() {
        if (connectionHolder != null) {
            connectionHolder.increaseOpCount();
        }
    }

	public boolean canJoinIncludedFields() {
		return true;
    }

    public boolean handlesRelations() {
        return true;
    }

    /**
     * Reads a relation field from an instance of beanClass. Object-encapsulated relations return
     * full records from the related data source, with recursedList passed along to detect loops.
     * Otherwise only each related object's related field is returned. Map results keep their keys,
     * and Collection results become lists.
     */
    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList) throws Exception {
        if (beanClass.isInstance(obj)) {
            Object value = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
            DataSource relatedDS = DataSource.forName(relationFieldInfo.getRelatedDSName(), null);

            if (relationFieldInfo.isMultiple()) {
                if (value instanceof Map) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map)value).keySet()) {
                            Object singleValue = ((Map)value).get(key);
                            // A looping element is left out of the result rather than stored as
                            // null, so the result can be shorter than the source.
                            if (!DataTools.containsByReference(recursedList, singleValue)) {
                                pkMap.put(key, relatedDS.getProperties(singleValue, null, true, true, null, recursedList));
                            } else {
                                log.warn(singleValue.getClass().getName() + " contains a (potentially indirect) looping"
                                                          + " reference to itself.  Returning null for recursed value.");
                            }
                        }
                        return pkMap;
                    } else {
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map)value).keySet()) {
                            Object singleValue = ((Map)value).get(key);
                            pkMap.put(key, DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName()));
                        }
                        return pkMap;
                    }
                } else if (value instanceof Collection) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        ArrayList pkList = new ArrayList();
                        for (Object singleValue : (Collection)value) {
                            if (!DataTools.containsByReference(recursedList, singleValue)) {
                                pkList.add(relatedDS.getProperties(singleValue, null, true, true, null, recursedList));
                            } else {
                                log.warn(singleValue.getClass().getName() + " contains a (potentially indirect) looping"
                                                          + " reference to itself.  Returning null for recursed value.");
                            }
                        }
                        return pkList;
                    } else {
                        ArrayList pkList = new ArrayList();
                        for (Object singleValue : (Collection)value) {
                            pkList.add(DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName()));
                        }
                        return pkList;
                    }
                } else {
                    // wasn't collection or map, but still declared as multiple
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        if (!DataTools.containsByReference(recursedList, value)) {
                            return DataTools.buildList(relatedDS.getProperties(value, null, true, true, null, recursedList));
                        } else {
                            log.warn(value.getClass().getName() + " contains a (potentially indirect) looping"
                                                      + " reference to itself.  Returning null for recursed value.");
                            return null;
                        }
                    } else {
                        return DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                    }
                }
            } else {
                if (relationFieldInfo.isObjectEncapsulated()) {
                    if (!DataTools.containsByReference(recursedList, value)) {
                        return relatedDS.getProperties(value, null, true, true, null, recursedList);
                    } else {
                        log.warn(value.getClass().getName() + " contains a (potentially indirect) looping"
                                                  + " reference to itself.  Returning null for recursed value.");
                        return null;
                    }
                } else {
                    return DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                }
            }
        } else {
            // Only instances of beanClass are accepted.
            throw new Exception("Specified object is not instance of " + beanClass.getName());
        }
    }

    /**
     * Applies a submitted relation value to the bean and looks up related entities by their
     * related field through this instance's entity manager. The related data source must be a
     * JPADataSource, and the cast happens before the instance check.
     */
    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
        JPADataSource relatedDS = (JPADataSource)DataSource.forName(relationFieldInfo.getRelatedDSName(), null);

        if (beanClass.isInstance(obj)) {
            if (relationFieldInfo.isMultiple()) {
                Object oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                // A null relation field is given a new ArrayList or HashMap, chosen by the
                // declared property type. It is then read back so that later changes go to the
                // instance the bean actually holds. If the type is neither, oldValue stays null
                // and the update fails with the "neither Map nor Collection" exception.
                if (oldValue == null) {
                    // create new collection! we will then populate it from the passed value
                    Class propertyType = DataTools.getPropertyType(beanClass, relationFieldInfo.getFieldName());
                    if (Collection.class.isAssignableFrom(propertyType)) {
                        oldValue = new ArrayList();
                    } else if (Map.class.isAssignableFrom(propertyType)) {
                        oldValue = new HashMap();
                    }
                    if (oldValue != null) {
                        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), oldValue), obj);
                        oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                    }
                }

                if (oldValue instanceof Map) {
                    if (!(value instanceof Map)) {
                        throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
                    }
                    // Keys missing from the new map are collected first and removed afterwards, so
                    // the key set is not modified while it is being iterated.
                    ArrayList keysToRemove = new ArrayList();
                    for (Object key : ((Map)oldValue).keySet()) {
                        if (!((Map)value).containsKey(key)) {
                            keysToRemove.add(key);
                        }
                    }
                    for (Object key : keysToRemove) {
                        ((Map)oldValue).remove(key);
                    }
                    for (Object key : ((Map)value).keySet()) {
                        Object singleValue = ((Map)value).get(key);

                        // An existing key keeps its current entity. Only object-encapsulated
                        // values are copied onto it; a plain id under an existing key is ignored
                        // even if it differs.
                        if (((Map)oldValue).containsKey(key)) {
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                Object currentValue = ((Map)oldValue).get(key);
                                if (singleValue instanceof Map) {
                                    DataTools.setProperties((Map) singleValue, currentValue);
                                } else {
                                    DataTools.setProperties(DataTools.getProperties(singleValue), currentValue);
                                }
                            }
                        } else {
                            // A new key is resolved by id. With no match, a new entity is built
                            // from the value and persisted. With a match, the first result is used
                            // and updated when the value is encapsulated.
                            Object relatedId = singleValue;
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                if (singleValue instanceof Map) {
                                    relatedId = ((Map)singleValue).get(relationFieldInfo.getRelatedFieldName());
                                } else {
                                    relatedId = DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                                }
                            }

                            // This JPQL uses the related data source's beanName as the alias. The
                            // entity name is qualified or simple depending on
                            // useQualifiedClassName. The id is bound as p0 after being cast to the
                            // related property's type. Only the first match is used.
                            Query q = em.createQuery("select " + relatedDS.beanName + " from " + (useQualifiedClassName ? relatedDS.beanClass.getName() : relatedDS.beanClass.getSimpleName()) + " " + relatedDS.beanName +
                                                     " where " + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                            q.setParameter("p0", DataTools.castValue(relatedId, DataTools.getPropertyType(relatedDS.beanClass, relationFieldInfo.getRelatedFieldName())));
                            List resultList = q.getResultList();

                            Object newValue = null;
                            if (resultList == null || resultList.isEmpty()) {
                                // make new entity
                                newValue = relatedDS.beanClass.newInstance();
                                if (relationFieldInfo.isObjectEncapsulated()) {
                                    if (singleValue instanceof Map) {
                                        DataTools.setProperties((Map) singleValue, newValue);
                                    } else {
                                        DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                    }
                                } else {
                                    DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
                                }
                                em.persist(newValue);
                            } else {
                                newValue = resultList.get(0);
                                if (relationFieldInfo.isObjectEncapsulated()) {
                                    if (singleValue instanceof Map) {
                                        DataTools.setProperties((Map) singleValue, newValue);
                                    } else {
                                        DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                    }
                                }
                            }
                            ((Map)oldValue).put(key, newValue);
                        }
                    }
                } else if (oldValue instanceof Collection) {
                    // find all values by primary keys and assign them
                    if (!(value instanceof Collection)) {
                        value = DataTools.buildList(value);
                    }
                    ArrayList newValues = new ArrayList();
                    for (Object singleValue : (Collection)value) {
                        Object relatedId = singleValue;
                        if (relationFieldInfo.isObjectEncapsulated()) {
                            if (singleValue instanceof Map) {
                                relatedId = ((Map)singleValue).get(relationFieldInfo.getRelatedFieldName());
                            } else {
                                relatedId = DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                            }
                        }

                        Query q = em.createQuery("select " + relatedDS.beanName + " from " + (useQualifiedClassName ? relatedDS.beanClass.getName() : relatedDS.beanClass.getSimpleName()) + " " + relatedDS.beanName +
                                                 " where " + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                        q.setParameter("p0", DataTools.castValue(relatedId, DataTools.getPropertyType(relatedDS.beanClass, relationFieldInfo.getRelatedFieldName())));
                        List resultList = q.getResultList();

                        Object newValue = null;
                        if (resultList == null || resultList.isEmpty()) {
                            // nothing
                        } else {
                            newValue = resultList.get(0);
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                if (singleValue instanceof Map) {
                                    DataTools.setProperties((Map) singleValue, newValue);
                                } else {
                                    DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                }
                            }
                        }
                        // Unlike the single-valued case, an id with no match here always creates
                        // and persists a new entity, whether or not the value is
                        // object-encapsulated.
                        if (newValue == null) {
                            // make new entity
                            newValue = relatedDS.beanClass.newInstance();
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                if (singleValue instanceof Map) {
                                    DataTools.setProperties((Map) singleValue, newValue);
                                } else {
                                    DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                }
                            } else {
                                DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
                            }
                            em.persist(newValue);
                        }
                        newValues.add(newValue);
                    }

                    // now that we have all new items we can sync old collection with that items
                    ArrayList valuesToRemove = new ArrayList();
                    ArrayList valuesToAdd = new ArrayList();

                    // iterate through old and remove unnecessary ones
                    for (Object singleValue : (Collection)oldValue) {
                        if (!newValues.contains(singleValue)) {
                            valuesToRemove.add(singleValue);
                        }
                    }

                    // iterate through new and add ones that aint alredy in old collection
                    // items which are already there will stay there
                    for (Object singleValue : newValues) {
                        if (!((Collection)oldValue).contains(singleValue)) {
                            valuesToAdd.add(singleValue);
                        }
                    }

                    ((Collection)oldValue).removeAll(valuesToRemove);
                    ((Collection)oldValue).addAll(valuesToAdd);
                } else {
                    throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is neither Map nor Collection");
                }
            } else {
                Object newValue = null;
                Object relatedId = null;
                if (relationFieldInfo.isObjectEncapsulated()) {
                    if (value instanceof Map) {
                        relatedId = ((Map)value).get(relationFieldInfo.getRelatedFieldName());
                    } else {
                        relatedId = DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                    }
                } else {
                    relatedId = value;
                }

                Query q = em.createQuery("select " + relatedDS.beanName + " from " + (useQualifiedClassName ? relatedDS.beanClass.getName() : relatedDS.beanClass.getSimpleName()) + " " + relatedDS.beanName +
                                         " where " + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                q.setParameter("p0", DataTools.castValue(relatedId, DataTools.getPropertyType(relatedDS.beanClass, relationFieldInfo.getRelatedFieldName())));
                List resultList = q.getResultList();

                // When no entity matches, an encapsulated value becomes a new persisted entity. A
                // plain id leaves newValue null, so the field is set to null. A warning is logged
                // only if the id itself was non-null.
                if (resultList == null || resultList.isEmpty()) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        // make new entity
                        newValue = relatedDS.beanClass.newInstance();
                        if (relationFieldInfo.isObjectEncapsulated()) {
                            if (value instanceof Map) {
                                DataTools.setProperties((Map) value, newValue);
                            } else {
                                DataTools.setProperties(DataTools.getProperties(value), newValue);
                            }
                            em.persist(newValue);
                        }
                    } else {
                        if (relatedId != null) log.warn("Can not find related object with id=" + relatedId.toString() + ". Setting to NULL.");
                    }
                } else {
                    newValue = resultList.get(0);
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        if (value instanceof Map) {
                            DataTools.setProperties((Map) value, newValue);
                        } else {
                            DataTools.setProperties(DataTools.getProperties(value), newValue);
                        }
                    }
                }
                DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
            }
        } else {
            throw new Exception("Can not set related value to specified object. Not instance of " + beanClass.getName());
        }
    }
}
