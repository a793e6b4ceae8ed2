package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.store.DataStructCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class JPADataSource extends BasicDataSource implements RPCManagerCompletionCallback { 
    private static final String CLASS_NAME = JPADataSource.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    public static final String BEAN_CLASS_PROPERTY = "beanClassName";

    /**
     * Indicates if DataSource fields should be automatically be derived from schemaBean
     */
    public static final String AUTO_DERIVE_PROPERTY = "autoDeriveSchema";

    /**
     * Name of the JPA bean class the DataSource schema is derived from.
     */
    public static final String SCHEMA_BEAN_PROPERTY = "schemaBean";

    public static final Character ESCAPE_CHARACTER = '~';

    /**
     * Configuration property holding the JPA configuration name.
     */
    public static final String JPA_CONFIG_PROPERTY = "jpaConfig";

    /**
     * JPA configuration name used to obtain the EntityManager and transaction.
     */
    protected String configName;

    /**
     * Class of bean managed by this data source.
     */
    protected Class beanClass;

    /**
     * Name of bean managed by this data source.
     */
    protected String beanName;

    protected boolean strictSQLFiltering = false;

    /**
     * Global config property selecting the bean's qualified class name instead of the simple one.
     */
    public static final String USE_QUALIFIED_CLASS_NAME_PROPERTY = "jpa.useQualifiedClassName";

    /**
     * Value of the global config property jpa.useQualifiedClassName, false by default.
     */
    protected Boolean useQualifiedClassName = new Boolean(Config.getGlobal().getBoolean(JPADataSource.USE_QUALIFIED_CLASS_NAME_PROPERTY, Boolean.FALSE).booleanValue());

    protected EntityManager em;

    protected Object tx;

    protected boolean shouldRollBackTransaction;

    // Reference to created JPAConnectionHolder object.
    protected JPAConnectionHolder connectionHolder;

    protected Map<String, DSField> additionalFields;

    /**
     * Initializes DS based on bean specified by <b>beanClassName</b> property.
     */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception { 
        configName = (String) theConfig.get(JPADataSource.JPA_CONFIG_PROPERTY);

        // default it to empty String.
        if (configName == null) {
            configName = ""; 
        }

        // autoDeriveSchema uses inheritsFrom to internally link to an automatically created superDS
        // based on schemaBean
        final Object autoDerive = theConfig.get(JPADataSource.AUTO_DERIVE_PROPERTY);
        final Object schemaBean = theConfig.get(JPADataSource.SCHEMA_BEAN_PROPERTY);

        // Any non-null schemaBean triggers derivation; autoDeriveSchema counts only when its
        // string form equals "true", ignoring case.
        if (("true".equalsIgnoreCase(autoDerive != null ? autoDerive.toString() : null)) || schemaBean != null) {
            // The derived DataSource is cached under the ID plus a suffix, so it is built once and
            // reused by later inits of the same ID.
            final String id = (String) theConfig.get("ID") + "_inheritsFrom";
            final Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(id);
            if (dsObject instanceof DataSource) {
                autoDeriveDS = (DataSource) dsObject;
            } else {
                if (schemaBean != null) {
                    final Map schemaDSConfig = deriveDS(schemaBean.toString(), id);
                    if (schemaDSConfig != null) {
                        autoDeriveDS = DataSource.fromConfig(schemaDSConfig, null);

                        DataStructCache.addCachedObjectWithNoConfigFile(id, autoDeriveDS);
                    }
                }
                // Reached when autoDeriveSchema is set without a schemaBean, or when deriveDS
                // returned null.
                if (autoDeriveDS == null) {
                    throw new Exception("Unable to create autoDerive datasource for DataSource " + theConfig.get("ID") + ". 'schemaBean' did not refer to a valid mapped JPA bean");
                }
            }
            // An explicit beanClassName wins; the derived one only fills a missing value.
            if (theConfig.get(JPADataSource.BEAN_CLASS_PROPERTY) == null) {
                theConfig.put(JPADataSource.BEAN_CLASS_PROPERTY, autoDeriveDS.getConfig().get(JPADataSource.BEAN_CLASS_PROPERTY));
            }
        }

        // Must run after the derived beanClassName may have been copied into the config.
        beanClass = Reflection.classForName((String) theConfig.get(JPADataSource.BEAN_CLASS_PROPERTY));

        // we want names that translate nicely to field names, so we need to explicitly _ them if
        // the class name won't do it for us
        beanName = "_" + beanClass.getSimpleName();
        // getSimpleName returns an empty string for anonymous classes, which would leave just "_".
        if ("_".equals(beanName)) {
            beanName = "_bean";
        }

        super.init(theConfig, dsRequest);

        additionalFields = new HashMap();

        // Additional outputs are taken only when the request targets this DataSource by name.
        if (dsRequest != null && getName().equals(dsRequest.getDataSourceName())) {
            final List additionalFieldsList = dsRequest.getAdditionalOutputs();

            for (final Iterator i = additionalFieldsList.iterator(); i.hasNext();) {
                final DSField field = (DSField) i.next();

                IncludeFromFieldInfo includeFromFieldInfo = getIncludeFromFieldInfo(field);
                if (includeFromFieldInfo != null) {
                    includeFromFieldInfo.prepareField();
                }

                additionalFields.put(field.getName(), field);
            }
        }
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * Returns null on any derivation failure, after logging a warning; callers treat null as "no
     * schema".
     */
    public Map<String, Object> deriveDS(String schemaBean, String id) {
        Map<String, Object> schemaDSConfig = null;

        try {
            schemaDSConfig = JPADSGenerator._getDataSourceConfigFromJPAClass(schemaBean);

            schemaDSConfig.put("__autoConstruct", "DataSource");
            // The given ID replaces whatever ID the generator produced.
            schemaDSConfig.put("ID", id);
        } catch (Exception ex) {
            log.warn("Failed to derive data source '" + id + "' for class " + schemaBean, ex);
            return null;
        }

        return schemaDSConfig;
    }

    /**
     * Declared field names come first; a name that is also an additional output appears twice.
     */
    public List getFieldNames() {
        final List fieldNames = new ArrayList(super.getFieldNames());

        if (additionalFields != null) {
            fieldNames.addAll(additionalFields.keySet());
        }

        return fieldNames;
    }

    /**
     * Declared fields take precedence over additional outputs with the same name.
     */
    public DSField getField(String fieldName) {
        if (fieldName == null) {
            return null;
        }

        DSField field = super.getField(fieldName);

        if (field == null && additionalFields != null) {
            field = (DSField) additionalFields.get(fieldName);
        }

        return field;
    }

    /**
     * Execute a DSRequest
     */
    public DSResponse execute(DSRequest req) throws Exception {
        // These are instance fields that outlive a single call, so they are reset first; otherwise
        // a rollback flag or holder from an earlier request would steer this request's commit or
        // rollback.
        shouldRollBackTransaction = false;
        connectionHolder = null;

        // If part of RPC.
        if (req.rpc != null) {
          // register JPADataSource to be able to free resources at the end of the RPC
          req.registerFreeResourcesHandler(this);

            // Handling resources separately here.
            req.setFreeOnExecute(false);

            if (shouldAutoJoinTransaction(req)) {
                log.debug("Auto-joining transactions.");

                // Get transaction holder object from RPManager for current transaction.
                final Object holder = getTransactionObject(req);

                // If holder is null, This is first JPADataSource involved in current transaction.
                if (holder == null) {
                    // If set to automatically start transaction, Initiate EntityManager.
                    if (shouldAutoStartTransaction(req, false)) {
                        log.debug("Creating EntityManager, starting transaction and setting it to RPCManager.");

                        // create new enity manager and transaction
                        em = com.belvenix.jpa.EMF.getEntityManager(configName);
                        tx = com.belvenix.jpa.EMF.getTransaction(configName, em);

                        connectionHolder = new JPAConnectionHolder(em, tx);

                        // put transaction holder into current RPCManager for auto-joining.
                        req.rpc.setAttribute(getTransactionObjectKey(), connectionHolder);

                        // registering as callback handle to take care of
                        // transactions.
                        req.rpc.registerCallback(this);
                        req.setPartOfTransaction(true);
                    } else {
                        // This request gets its own EntityManager and transaction, which are not
                        // published on the RPCManager for other requests to join.
                        log.debug("Creating EntityManager and starting transaction. Separate DB transaction for this request.");
                        em = com.belvenix.jpa.EMF.getEntityManager(configName);
                        tx = com.belvenix.jpa.EMF.getTransaction(configName, em);
                        req.setPartOfTransaction(false);
                    }
                } else {
                    log.debug("Acquiring EntityManager and current transaction from RPCManager.");

                    // Make sure holder object is instance of JPAConnectionHolder
                    if (holder instanceof JPAConnectionHolder) {
                        connectionHolder = (JPAConnectionHolder) holder;
                        em = connectionHolder.getEntityManager();
                        tx = connectionHolder.getTransaction();

                        req.setPartOfTransaction(true);
                    } else {
                        // some major programmer error. Just throw exception.
                        throw new Exception("RPCManager does not hold instance of JPAConnectionHolder.");
                    }
                }
            } else {
              // Get new transaction object.
              log.debug("Creating EntityManager and starting transaction.");
              em = com.belvenix.jpa.EMF.getEntityManager(configName);
              tx = com.belvenix.jpa.EMF.getTransaction(configName, em);
              // Not auto-joining still registers the callback, so this request's own transaction
              // ends with the RPC.
              req.rpc.registerCallback(this);
              req.setPartOfTransaction(false);
            }
           
        } else {
            // Get new transaction object.
            log.debug("Creating EntityManager and starting transaction.");
            em = com.belvenix.jpa.EMF.getEntityManager(configName);
            tx = com.belvenix.jpa.EMF.getTransaction(configName, em);
        }

        DSResponse resp = null;
        try {
            resp = super.execute(req);
            // Commit or roll back here only for a standalone request; within an RPC, the
            // registered callback and free-resources handler finish the transaction when the RPC
            // completes.
            if (req.rpc == null && req.getFreeOnExecute()) {
                if (shouldRollBackTransaction) {
                    onFailure(false);
                } else {
                    onSuccess();
                }
            }
            return resp;
        } catch (Exception ex) {

            // resp is still null when super.execute itself threw, so markTransactionForRollBack
            // must accept a null response.
            markTransactionForRollBack(resp);

            if (req.rpc == null && req.getFreeOnExecute()) {
                // resp is non-null here only when super.execute returned and the later commit step
                // threw, so the flag tells onFailure whether the operation itself had completed.
                onFailure(resp != null);
            }

            log.debug("Got exception while executing. Transaction will be rolled back.", ex);

            // propagate the exception
            throw ex;
        } finally {
          // Freeing follows the same rule as commit: only standalone requests release the
          // EntityManager here, after commit or rollback.
          if (req.rpc == null && req.getFreeOnExecute()) {
            freeResources(req);
          }
        }
    }
    
}
