package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.RelationFieldInfo;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Implements RPCManagerCompletionCallback so that an RPC can call onSuccess(RPCManager) or
 * onFailure(RPCManager, boolean) once the whole RPC has finished. execute registers as the
 * callback any instance that opens its own EntityManager inside an RPC, and these callbacks are
 * how deferred commits and roll backs reach this class.
 */
public class JPADataSource extends BasicDataSource implements RPCManagerCompletionCallback { 
    /**
     * Fully qualified class name, used here only to name the static logger below.
     */
    private static final String CLASS_NAME = JPADataSource.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Config key that names the entity class. When it is absent, init copies it from the config of
     * the derived schema data source and then loads it with Reflection.classForName, so once init
     * has run it has to name a loadable class.
     */
    public static final String BEAN_CLASS_PROPERTY = "beanClassName";

    /**
     * Indicates if DataSource fields should be automatically be derived from schemaBean
     */
    public static final String AUTO_DERIVE_PROPERTY = "autoDeriveSchema";

    /**
     * Name of the JPA bean class the DataSource schema is derived from.
     */
    public static final String SCHEMA_BEAN_PROPERTY = "schemaBean";

    /**
     * Escape character that the generated like predicates with bound patterns declare in their
     * escape clause and that escapeValueForFilter inserts into the pattern values. Both sides read
     * this one constant, so changing it keeps the two in agreement.
     */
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

    /**
     * When false, many advanced operators add explicit is null or is not null terms so that null
     * properties behave in a defined way; when true, comparisons keep plain SQL null semantics.
     * executeFetch resets it on every advanced-criteria fetch, and parseAdvancedCriteria reads it
     * as instance state instead of taking it as a parameter.
     */
    protected boolean strictSQLFiltering = false;

    /**
     * Global config property selecting the bean's qualified class name instead of the simple one.
     */
    public static final String USE_QUALIFIED_CLASS_NAME_PROPERTY = "jpa.useQualifiedClassName";

    /**
     * Value of the global config property jpa.useQualifiedClassName, false by default.
     */
    protected Boolean useQualifiedClassName = Config.getGlobal().getBoolean(JPADataSource.USE_QUALIFIED_CLASS_NAME_PROPERTY, Boolean.FALSE);

    /**
     * EntityManager for the current request. execute sets it before any operation runs, either as
     * a new one or as the one in a shared JPAConnectionHolder, and freeResources hands it back.
     * executeFetch, executeAdd, executeRemove, executeUpdate and setRelationFieldValue all use it.
     */
    protected EntityManager em;

    /**
     * Transaction object returned by EMF.getTransaction together with em. It is typed Object and
     * is only handed back to EMF.commitTransaction and EMF.rollbackTransaction.
     */
    protected Object tx;

    /**
     * Set by markTransactionForRollBack and cleared at the start of each execute. When it is set,
     * onSuccess() rolls the transaction back instead of committing it, and execute does the same
     * for requests that have no RPC.
     */
    protected boolean shouldRollBackTransaction;

    // Reference to created JPAConnectionHolder object.
    protected JPAConnectionHolder connectionHolder;

    /**
     * Extra fields requested as additional outputs of the current request, keyed by field name.
     * getField and getFieldNames fall back to this map, so the rest of the class treats these
     * fields like declared ones. init builds the map again on every call.
     */
    protected Map<String, DSField> additionalFields;

    /**
     * Initializes DS based on bean specified by <b>beanClassName</b> property.
     */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception { 
        // Reads the JPA config name, links an auto-derived schema data source if one is asked for,
        // resolves the entity class and its alias, runs the superclass init and finally registers
        // the request's additional output fields. A missing jpaConfig becomes the empty string,
        // and that string is what getConfigName returns and what every EMF call receives.
        configName = (String) theConfig.get(JPADataSource.JPA_CONFIG_PROPERTY);

        // default it to empty String.
        if (configName == null) {
            configName = ""; 
        }

        // autoDeriveSchema uses inheritsFrom to internally link to an automatically created superDS
        // based on schemaBean
        final Object autoDerive = theConfig.get(JPADataSource.AUTO_DERIVE_PROPERTY);
        final Object schemaBean = theConfig.get(JPADataSource.SCHEMA_BEAN_PROPERTY);

        // Derivation runs when autoDeriveSchema is "true" in any letter case, or when schemaBean
        // is present at all. The derived data source is cached under the ID plus "_inheritsFrom",
        // so an ID of orderDS gives orderDS_inheritsFrom, and later inits of the same ID reuse the
        // cached object instead of deriving it again.
        if (("true".equalsIgnoreCase(autoDerive != null ? autoDerive.toString() : null)) || schemaBean != null) {
            final String id = (String) theConfig.get("ID") + "_inheritsFrom";
            // Cached objects that are not DataSource instances are ignored, and a new derived data
            // source is built in their place when schemaBean is present.
            final Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(id);
            if (dsObject instanceof DataSource) {
                autoDeriveDS = (DataSource) dsObject;
            } else {
                // Only schemaBean can build a new derived data source here. With autoDeriveSchema
                // alone and nothing in the cache, nothing is built, and the check below decides
                // whether init fails.
                if (schemaBean != null) {
                    final Map schemaDSConfig = deriveDS(schemaBean.toString(), id);
                    if (schemaDSConfig != null) {
                        // Builds the derived data source from the generated config and caches it
                        // under the same id, so the next init with this ID takes the cache branch
                        // above.
                        autoDeriveDS = DataSource.fromConfig(schemaDSConfig, null);

                        DataStructCache.addCachedObjectWithNoConfigFile(id, autoDeriveDS);
                    }
                }
                // Reached when deriveDS returned null after logging the failure, or when no
                // schemaBean was given and the cache held nothing usable. init stops with an
                // exception because there is no entity class to fall back on.
                if (autoDeriveDS == null) {
                    throw new Exception("Unable to create autoDerive datasource for DataSource " + theConfig.get("ID") + ". 'schemaBean' did not refer to a valid mapped JPA bean");
                }
            }
            // An explicit beanClassName takes precedence. Otherwise the entity class is copied
            // from the derived data source's config into theConfig, which is why this step must
            // run before the class is loaded below.
            if (theConfig.get(JPADataSource.BEAN_CLASS_PROPERTY) == null) {
                theConfig.put(JPADataSource.BEAN_CLASS_PROPERTY, autoDeriveDS.getConfig().get(JPADataSource.BEAN_CLASS_PROPERTY));
            }
        }

        // The entity class loaded here is used later for newInstance, em.find, the JPQL from
        // clause and every property-type lookup.
        beanClass = Reflection.classForName((String) theConfig.get(JPADataSource.BEAN_CLASS_PROPERTY));

        // we want names that translate nicely to field names, so we need to explicitly _ them if
        // the class name won't do it for us
        beanName = "_" + beanClass.getSimpleName();
        // getSimpleName returns an empty string for anonymous classes, which would leave only "_",
        // so "_bean" is used in that case. Example: a class named Order gives the alias "_Order",
        // which every query this class builds uses as its identification variable.
        if ("_".equals(beanName)) {
            beanName = "_bean";
        }

        // The superclass init runs after beanClass and beanName are set and after beanClassName
        // may have been copied into theConfig, so it receives the completed config.
        super.init(theConfig, dsRequest);

        // Replaced before it is filled, so additional fields from an earlier request cannot show
        // up through getField.
        additionalFields = new HashMap();

        // Additional outputs are collected only when the request targets this data source by name;
        // for any other request the map stays empty. Each include-from field gets prepareField()
        // called on it before it is stored.
        if (dsRequest != null && getName().equals(dsRequest.getDataSourceName())) {
            final List additionalFieldsList = dsRequest.getAdditionalOutputs();

            for (final Iterator i = additionalFieldsList.iterator(); i.hasNext();) {
                final DSField field = (DSField) i.next();

                IncludeFromFieldInfo includeFromFieldInfo = getIncludeFromFieldInfo(field);
                if (includeFromFieldInfo != null) {
                    includeFromFieldInfo.prepareField();
                }

                // A later entry with the same name replaces an earlier one.
                additionalFields.put(field.getName(), field);
            }
        }
    }

    /**
     * Returns the jpaConfig name set by init, or the empty string when none was configured.
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * Generates a data source config from the named JPA class through JPADSGenerator, then tags it
     * with "__autoConstruct" set to "DataSource" and with the given ID, in the form
     * DataSource.fromConfig receives in init. Any exception during generation is logged and turned
     * into null, and init then reports that schemaBean did not give a usable data source.
     */
    public Map<String, Object> deriveDS(String schemaBean, String id) {
        Map<String, Object> schemaDSConfig = null;

        try {
            schemaDSConfig = JPADSGenerator._getDataSourceConfigFromJPAClass(schemaBean);

            schemaDSConfig.put("__autoConstruct", "DataSource");
            schemaDSConfig.put("ID", id);
        } catch (Exception ex) {
            log.warn("Failed to derive data source '" + id + "' for class " + schemaBean, ex);
            return null;
        }

        return schemaDSConfig;
    }

    public List getFieldNames() {
        // Returns the declared field names followed by the names of the additional outputs. The
        // names are gathered in a new list, so the superclass list is never appended to.
        final List fieldNames = new ArrayList(super.getFieldNames());

        if (additionalFields != null) {
            fieldNames.addAll(additionalFields.keySet());
        }

        return fieldNames;
    }

    public DSField getField(String fieldName) {
        // A null name returns null without consulting either source. Declared fields are looked up
        // first, so a declared field hides an additional output that has the same name.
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
        // Clears the per-request state, then decides where em and tx come from: joined from a
        // JPAConnectionHolder already stored on the RPC, opened as a new shared holder that later
        // requests can join, or opened as a private EntityManager and transaction. Without an RPC,
        // the commit or roll back and the release of resources happen in this method; with an RPC
        // they are left to the registered callback and free-resources handler. Resetting
        // connectionHolder to null keeps increaseOpCount from counting toward a holder left over
        // from an earlier request.
        shouldRollBackTransaction = false;
        connectionHolder = null;

        // If part of RPC.
        if (req.rpc != null) {
          // register JPADataSource to be able to free resources at the end of the RPC
          req.registerFreeResourcesHandler(this);

            // Handling resources separately here.
            req.setFreeOnExecute(false);

            // Auto-join applies when shouldAutoJoinTransaction allows it. The holder stored under
            // getTransactionObjectKey() then shows whether an earlier request in the same RPC has
            // already opened the shared transaction.
            if (shouldAutoJoinTransaction(req)) {
                log.debug("Auto-joining transactions.");

                // Get transaction holder object from RPManager for current transaction.
                final Object holder = getTransactionObject(req);

                // If holder is null, This is first JPADataSource involved in current transaction.
                if (holder == null) {
                    // If set to automatically start transaction, Initiate EntityManager.
                    if (shouldAutoStartTransaction(req, false)) {
                        // First participant in the shared transaction: it opens the EntityManager
                        // and transaction, publishes them in a JPAConnectionHolder so later
                        // requests in this RPC join them, and registers itself as the RPC
                        // callback. Only this first instance registers, so the shared transaction
                        // is committed or rolled back once, by its onSuccess(RPCManager) or
                        // onFailure(RPCManager, boolean).
                        log.debug("Creating EntityManager, starting transaction and setting it to RPCManager.");

                        // create new enity manager and transaction
                        em = EMF.getEntityManager(configName);
                        tx = EMF.getTransaction(configName, em);

                        // connectionHolder is kept on this instance as well, so that
                        // increaseOpCount counts this request's own operations toward the shared
                        // holder.
                        connectionHolder = new JPAConnectionHolder(em, tx);

                        // put transaction holder into current RPCManager for auto-joining.
                        req.rpc.setAttribute(getTransactionObjectKey(), connectionHolder);

                        // registering as callback handle to take care of
                        // transactions.
                        req.rpc.registerCallback(this);
                        req.setPartOfTransaction(true);
                    } else {
                        // This request gets its own EntityManager and transaction, which are not
                        // published on the RPCManager for other requests to join; the callback
                        // ends the transaction with the RPC.
                        log.debug("Creating EntityManager and starting transaction. Separate DB transaction for this request.");
                        em = EMF.getEntityManager(configName);
                        tx = EMF.getTransaction(configName, em);
                        req.rpc.registerCallback(this);
                        req.setPartOfTransaction(false);
                    }
                } else {
                    log.debug("Acquiring EntityManager and current transaction from RPCManager.");

                    // Make sure holder object is instance of JPAConnectionHolder
                    if (holder instanceof JPAConnectionHolder) {
                        // A joining request reuses the holder's EntityManager and transaction and
                        // keeps a reference to the holder, so its operations add to the shared
                        // count. It does not register a callback, which leaves ending the
                        // transaction to the instance that opened it.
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
              // Auto-join is disabled: the request gets a private EntityManager and transaction,
              // and its own registered callback ends them when the RPC finishes.
              em = EMF.getEntityManager(configName);
              tx = EMF.getTransaction(configName, em);
              req.rpc.registerCallback(this);
              req.setPartOfTransaction(false);
            }
           
        } else {
            // Get new transaction object.
            log.debug("Creating EntityManager and starting transaction.");
            // No RPC: the EntityManager and transaction live only for this call and are ended in
            // the try and finally blocks below.
            em = EMF.getEntityManager(configName);
            tx = EMF.getTransaction(configName, em);
        }

        // resp stays null when super.execute throws, and the catch block uses this to tell a
        // failed operation apart from a failed commit.
        DSResponse resp = null;
        try {
            resp = super.execute(req);
            // Only requests without an RPC end their transaction here. getFreeOnExecute is checked
            // as well; with an RPC, execute has already set it to false. If the operation called
            // markTransactionForRollBack, the commit becomes a roll back.
            if (req.rpc == null && req.getFreeOnExecute()) {
                if (shouldRollBackTransaction) {
                    onFailure(false);
                } else {
                    onSuccess();
                }
            }
            return resp;
        } catch (Exception ex) {

            // Example: an exception from super.execute leaves resp null, so only the flag is set
            // and onFailure(false) rolls back. An exception thrown by onSuccess while committing
            // arrives here with resp set, so the response is marked failed and onFailure(true)
            // logs the roll back as following a failed commit.
            markTransactionForRollBack(resp);

            if (req.rpc == null && req.getFreeOnExecute()) {
                onFailure(resp != null);
            }

            // The exception is rethrown after the roll back, so callers still see the failure.
            log.debug("Got exception while executing. Transaction will be rolled back.", ex);

            // propagate the exception
            throw ex;
        } finally {
          // Runs after success and after failure alike and returns the EntityManager for requests
          // without an RPC. With an RPC, the registered free-resources handler returns it later.
          if (req.rpc == null && req.getFreeOnExecute()) {
            freeResources(req);
          }
        }
    }

	/**
	 * Builds two JPQL strings from the data source fields and the request: one selects the root
	 * entity plus any related beans joined through dotted property paths, and one counts primary
	 * keys. Both receive the same where clause and parameters. The count query runs only for paged
	 * requests, and when it reports zero rows the select does not run at all.
	 */
	public DSResponse executeFetch(DSRequest req) throws Exception
	{
		log.debug("Executing fetch.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();
		
		// base
		String qStr = "select " + beanName;
		// join related beans
		String qSelect = "";
		// qSelect gathers the join aliases that are added to the select list, and qFrom gathers
		// the matching left outer join clauses. beanNameCounter gives every alias a unique numeric
		// suffix across all fields.
		String qFrom = "";
		int beanNameCounter = 1;
		
		// Maps each dotted path, counted from the root alias, to its join alias, so two fields
		// that share a prefix reuse one join. Example with beanName _Order and the property
		// customer.address.city: "customer" gets the alias customer1 and the join "_Order.customer
		// customer1"; then "address" gets address2 and the join "customer1.address address2"; the
		// remaining "city" ends the loop.
		Map<String, String> fromBeans = new HashMap<String, String>();
		for (Object fieldObject : getFields()) 
		{
			DSField field = (DSField)fieldObject;
			String beanPropertyName = field.getBeanPropertyName();
			// Only properties with a dot after their first character are joined, and only when
			// useJoin is absent or true. indexOf > 0 means that a leading dot does not count as a
			// path.
			if (beanPropertyName.indexOf('.')>0 && (field.get("useJoin")==null || field.getBoolean("useJoin")))
			{
				String fromBeanFull = beanName;
				String fromBean = beanName;
				while (beanPropertyName.indexOf('.')>0)
				{
					String pathPart = beanPropertyName.substring(0,beanPropertyName.indexOf('.'));
					// fromBeanFull is the path from the root and serves as the map key. fromBean
					// is the path from the most recent alias, and it is what the join clause
					// navigates.
					fromBeanFull += "." + pathPart;
					fromBean += "." + pathPart;
					
					if (!fromBeans.containsKey(fromBeanFull))
					{
						pathPart += beanNameCounter++;
						fromBeans.put(fromBeanFull, pathPart);
						qSelect += ", " + pathPart;
						qFrom += " left outer join " + fromBean + " " + pathPart;
						
						// The next path segment navigates from the new alias rather than from the
						// root path.
						fromBean = pathPart;
					}
					else
					{
						// Already joined: the loop continues from the existing alias and adds no
						// second join for the same path.
						fromBean = fromBeans.get(fromBeanFull);
					}
					
					beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
				}
			}
		}
		
		// Selecting the join aliases makes every result row an Object[] whenever at least one join
		// exists; those rows are unwrapped after the query runs. useQualifiedClassName switches
		// the from clause between the fully qualified and the simple class name.
		qStr += qSelect + " from " + (useQualifiedClassName.booleanValue()?beanClass.getName():beanClass.getSimpleName()) + " " + beanName + qFrom;
		// The count query has no joins and counts the primary key property on the root alias. It
		// receives the same where clause as the select, and every predicate built in this method
		// refers to properties through beanName.
		String qCountStr = "select count (" + beanName + "." + getPrimaryKey() + ") from " + (useQualifiedClassName.booleanValue()?beanClass.getName():beanClass.getSimpleName()) + " " + beanName;
		
		String wherePart = "";
		String orderByPart = "";
		
		// Parameters are kept in three parallel lists (name, value and target type) in the order
		// they are generated. The names run p0, p1 and so on, and each must match a :pN
		// placeholder written into wherePart.
		int parameterCounter = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParametersTypes = new ArrayList<Class>();

		Map<String, Object> criteria = req.getCriteria();
		if (criteria != null)
		{
			// Advanced criteria go through parseAdvancedCriteria with numbering that starts at 0.
			// A null result, meaning every criterion was dropped, leaves the where clause empty,
			// so the fetch is unfiltered.
			if (isAdvancedCriteria(criteria))
			{
				// Reset on every advanced fetch. A strictSQLFiltering entry in the criteria
				// overrides the data source property of that name, and whichever is found is cast
				// to Boolean.
				strictSQLFiltering = false;
				Object strictMode = criteria.get("strictSQLFiltering");
				if (strictMode == null)
					strictMode = getProperty("strictSQLFiltering");
				if (strictMode != null)
					strictSQLFiltering = ((Boolean)DataTools.castValue(strictMode, Boolean.class)).booleanValue();
	
				CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0);
				if (criteriaPart != null)
				{
					// The advanced result's fragment and its parameter lists are taken over as
					// they are, since their placeholder names were already numbered from p0.
					wherePart = criteriaPart.wherePart;	
					parameterNames.addAll(criteriaPart.parameterNames);
					parameters.addAll(criteriaPart.parameters);
					beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
				}
			}
			else
			{
				// Simple criteria: each key is a field name, and all resulting conditions are
				// joined with and. Unknown fields, and values that fail to cast, are logged and
				// skipped instead of failing the fetch.
				for (String fieldName : criteria.keySet())
				{
					DSField field = getField(fieldName);
			        if (field == null)
			        {
			        	log.warn("Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
			        	continue;
			        }
		
					String propertyName = field.getBeanPropertyName();
		
			        Object value = criteria.get(fieldName);

			        // The Java type of the bean property decides which branch builds the predicate
			        // and which type each parameter is cast to when it is bound.
			        Class propertyType = DataTools.getPropertyType(beanClass, propertyName);
		        	
			        // A null value matches rows where the property is null and adds no parameter.
			        if (value == null)
			        {
			        	if(!"".equals(wherePart)) wherePart += " and ";
			        	wherePart += beanName + "." + propertyName + " is null";
			        }
			        else if (value instanceof Iterable)
			        {
			        	// A list value becomes an or of equalities, and null entries add an "is
			        	// null" alternative instead of a parameter. Example for id with [1, null,
			        	// 2]: "(_X.id = :p0 or _X.id = :p1 or _X.id is null)". When no entry is
			        	// usable, the predicate is either "is null" or "1=2", which matches no
			        	// row.
			        	Iterable valueList = (Iterable)value; 
			        	boolean hasNulls = false;
		        		String wherePartList = "";
			        	for (Object singleValue : valueList)
			        	{
				        	Object typedParameterValue = null;

			        		try
			        		{
				        		typedParameterValue = DataTools.castValue(singleValue, propertyType);
				        	
				        		if (typedParameterValue == null)
				        		{
				        			hasNulls = true;
				        		}
				        		else
				        		{
				        			if(!"".equals(wherePartList)) wherePartList += " or ";
				        			wherePartList += beanName + "." + propertyName + " = :p" + parameterCounter;
		
				        			// The counter grows with every bound value, so each list entry
				        			// gets its own placeholder name.
				        			parameterNames.add("p" + parameterCounter++);
		
				        			parameters.add(typedParameterValue);
				        			beanParametersTypes.add(propertyType);
				        		}
			        		}
			        		catch (Exception ex)
			        		{
			            		log.warn("Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
			        		}
			        	}
			        	// Without nulls, the equalities are additionally required to be non-null,
			        	// for example "((_X.id = :p0 or _X.id = :p1) and _X.id is not null)".
			        	if(!"".equals(wherePart)) wherePart += " and ";
			        	if (!"".equals(wherePartList))
			        	{
			        		if (hasNulls)
			        			wherePart += "(" + wherePartList + " or " + beanName + "." + propertyName + " is null)";
			        		else
			        			wherePart += "((" + wherePartList + ") and " + beanName + "." + propertyName + " is not null)";
			        	}
			        	else
			        	{
			        		if (hasNulls)
			        			wherePart += "(" + beanName + "." + propertyName + " is null)";
			        		else
			        			wherePart += "1=2";
			        	}
			        }
			        else if (DataTools.isTextType(propertyType))
			        {
		        		
		        		// Text properties follow the request's text match style: substring wraps
		        		// the escaped value in % on both sides, startsWith appends %, and both
		        		// compare lower-cased text. Any other style is a case-insensitive exact
		        		// comparison. Example: a substring search for "a_b" binds "%a~_b%", so the
		        		// underscore matches only a literal underscore.
		        		if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	wherePart += "(lower(" + beanName + "." + propertyName + ") like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";
				        	parameterNames.add("p" + parameterCounter++);
				        	parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
				        	beanParametersTypes.add(propertyType);
		        		}
		        		else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	wherePart += "(lower(" + beanName + "." + propertyName + ") like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";
		        			
				        	parameterNames.add("p" + parameterCounter++);
				        	parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
				        	beanParametersTypes.add(propertyType);
		        		}
		        		else
		        		{
				        	// Exact text matching casts the value to the property type and
				        	// compares lower(property) with lower(parameter). A value that fails
				        	// to cast skips this field.
				        	Object typedParameterValue = null;
				        	try
				        	{
				        		typedParameterValue = DataTools.castValue(value, propertyType);
				        	}
				        	catch (Exception ex)
				        	{
				        		log.warn("Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
				        		continue;
				        	}
		
				        	if(!"".equals(wherePart)) wherePart += " and ";
							wherePart += "(lower(" + beanName + "." + propertyName + ") = lower(:p" + parameterCounter + "))";
				        	
							parameterNames.add("p" + parameterCounter++);
								
				        	parameters.add(typedParameterValue);
				        	beanParametersTypes.add(propertyType);
		        		}		        	
			        }
			        else if (DataTools.isNumberType(propertyType))
			        {
		        		// Number properties are turned into text with concat(property,'') for
		        		// substring and startsWith matching, so the bound pattern is recorded as
		        		// String. Example: a substring search for 12 on price binds "%12%" and
		        		// matches prices such as 112 or 1200. All other styles compare the cast
		        		// number directly.
		        		if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	wherePart += "(lower(concat(" + beanName + "." + propertyName + ",''))"
				        						+ " like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";
				        	parameterNames.add("p" + parameterCounter++);
				        	parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
				        	beanParametersTypes.add(String.class);
		        		}
		        		else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	wherePart += "(lower(concat(" + beanName + "." + propertyName + ",''))"
				        						+ " like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";

				        	parameterNames.add("p" + parameterCounter++);
				        	parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
				        	beanParametersTypes.add(String.class);
		        		}
		        		else
		        		{
		        			Object typedParameterValue = null;
				        	try
				        	{
				        		typedParameterValue = DataTools.castValue(value, propertyType);
				        	}
				        	catch (Exception ex)
				        	{
				        		log.warn("Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
				        		continue;
				        	}
		
				        	if(!"".equals(wherePart)) wherePart += " and ";
							wherePart += beanName + "." + propertyName + " = :p" + parameterCounter;
				        	
							parameterNames.add("p" + parameterCounter++);
								
				        	parameters.add(typedParameterValue);
				        	beanParametersTypes.add(propertyType);				        	
		        		}		        	
			        }
			        else
			        {
		        		// Every remaining property type gets a plain equality with the value cast
		        		// to that type; a failed cast skips the field.
		        		Object typedParameterValue = null;
			        	try
			        	{
			        		typedParameterValue = DataTools.castValue(value, propertyType);
			        	}
			        	catch (Exception ex)
			        	{
			        		log.warn("Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
			        		continue;
			        	}
		
			        	if(!"".equals(wherePart)) wherePart += " and ";
						wherePart += beanName + "." + propertyName + " = :p" + parameterCounter;
			        	
						parameterNames.add("p" + parameterCounter++);
							
			        	parameters.add(typedParameterValue);
			        	beanParametersTypes.add(propertyType);
			        }
				}
			}
		}

        // A leading "-" sorts that field in descending order; for example, ["-date", "name"] gives
        // "order by _X.date desc, _X.name". Fields are looked up without the "-", and unknown ones
        // are skipped with a warning.
        List<String> sortBy = req.getSortByFields();
		for (String fieldName : sortBy)
        {
	        DSField field = getField(fieldName.startsWith("-")?fieldName.substring(1):fieldName);
	        if (field == null)
	        {
	        	log.warn("Field name: '" + fieldName + "' specified in sort-by is not defined in data source. Skipping.");
	        	continue;
	        }

            String propertyName = field.getBeanPropertyName();
	        
	        if(!"".equals(orderByPart)) orderByPart += ", ";
	        if (fieldName.startsWith("-"))
	        	orderByPart += beanName + "." + propertyName + " desc";
	        else
	        	orderByPart += beanName + "." + propertyName;
        }

		// The where clause goes into both queries so that the count matches the filtered select.
		// Order by goes only into the select, because the count does not need it.
		if (!"".equals(wherePart))
		{
			qStr += " where " + wherePart;
			qCountStr += " where " + wherePart;
		}
		
		if (!"".equals(orderByPart))
		{
			qStr += " order by " + orderByPart;
		}

		log.debug("Query string: " + qStr);		
		
		// Both queries are created before binding so that the loop below can give each parameter
		// to both of them.
		Query q = em.createQuery(qStr);
		Query qCount = em.createQuery(qCountStr);
		// Each value is cast again to its recorded type before binding. Like patterns on numeric
		// properties were recorded as String, so they bind as text. Every name is bound on both
		// queries because they share the where clause.
		for (int i=0; i<parameters.size(); i++)
		{
			Object parameterValue = parameters.get(i);
			Class beanParameterType = beanParametersTypes.get(i);
			
			Object typedParameterValue = DataTools.castValue(parameterValue, beanParameterType);
			q.setParameter(parameterNames.get(i), typedParameterValue);
			qCount.setParameter(parameterNames.get(i), typedParameterValue);
			log.debug("Parameter " + parameterNames.get(i) + ": " + typedParameterValue);
		}

		// -1 marks that no count has been taken; it stays -1 for requests that are not paged.
		long totalRows = -1L;
		
		// Paged requests get a row count and a page window. When the requested window is wider
		// than the batch size, the batch grows to cover it: start 100, end 175 and batch 50 give a
		// batch of 75. An endRow of -1 means open-ended and leaves the batch size unchanged.
		if (req.isPaged())
		{
			if (req.getEndRow() != -1L && req.getEndRow()-req.getStartRow() > req.getBatchSize())
				req.setBatchSize(req.getEndRow()-req.getStartRow());

			// The count result is read through toString, so whatever numeric type the provider
			// returns can be parsed into a long.
			Long rowCount = Long.parseLong(qCount.getSingleResult().toString());
			totalRows = (rowCount==null?0L:rowCount.longValue());

			// The row offsets are narrowed to int because that is what the JPA Query API takes.
			q.setFirstResult((int)req.getStartRow());
			q.setMaxResults((int)req.getBatchSize());
		}
		
		List results = null;
		// A zero count skips the select entirely. For requests that are not paged, totalRows is
		// still -1 at this point, so the select always runs for them.
		if (totalRows == 0)
		{
			results = new ArrayList();
		}
		else
		{
			results = q.getResultList();
	
			// When joins add aliases to the select list, each row is an Object[] whose first
			// element is the root entity. Only that element is kept, so the response holds
			// entities rather than arrays.
			if (results != null && !results.isEmpty() && results.get(0).getClass().isArray())
			{
				List resultObjects = new ArrayList();
				for (Object singleResult : results)
					resultObjects.add(((Object[])singleResult)[0]);
				results = resultObjects;
			}
		}
		
		// For a fetch that is not paged, the total is simply the number of rows returned.
		if (totalRows == -1L)
			totalRows = results.size();

		dsResponse.setTotalRows(totalRows);

		// When there are rows, endRow is startRow plus the rows actually returned; for example,
		// start 100 with 37 rows gives 137. With zero total rows, both stay 0.
		long startRow = 0;
		long endRow = 0;
		if (totalRows != 0)
		{
			startRow = req.getStartRow();
			endRow = startRow + results.size();
		}
		dsResponse.setStartRow(startRow);
		dsResponse.setEndRow(endRow);

		dsResponse.setData(results);

		return dsResponse;
	}

	/**
	 * Creates the entity through its no-argument constructor, fills it from the request values
	 * with setProperties, and hands it to em.persist, which makes it part of the current
	 * transaction. The response data is the persisted bean itself, and increaseOpCount counts the
	 * operation only when a shared transaction holder is in use.
	 */
	public DSResponse executeAdd(DSRequest req) throws Exception
	{
		log.debug("Executing add.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();
		
		Object record = beanClass.newInstance();
		setProperties(req.getValues(), record);
		
    	em.persist(record);
    	
    	dsResponse.setData(record);
    	
    	increaseOpCount();
    	
		return dsResponse;
	}

	/**
	 * Removes the entity whose primary key value the request carries. The key field comes from
	 * getPrimaryKey, and its value is cast to the Java type of the mapped bean property before
	 * em.find, which looks entities up by their id type. A key field missing from the data source,
	 * or a row that does not exist, throws, and execute turns that into a roll back. The response
	 * echoes the request criteria rather than the removed bean.
	 */
	public DSResponse executeRemove(DSRequest req) throws Exception
	{
		log.debug("Executing remove.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();

		String primaryKeyFieldName = getPrimaryKey();
		Serializable id = (Serializable)req.getFieldValue(primaryKeyFieldName);

		DSField primaryKeyField = getField(primaryKeyFieldName);
		if (primaryKeyField == null)
		{
			throw new Exception("Field name: '" + primaryKeyFieldName + "' is not defined in data source.");
		}

		String primaryKeyPropertyName = primaryKeyField.getBeanPropertyName();
		
		// The lookup uses beanClass and the primary key cast to its property type; a null result
		// means no row with that key.
		Object record = em.find(beanClass, DataTools.castValue(id, DataTools.getPropertyType(beanClass, primaryKeyPropertyName)));
		if (record == null)
		{
			throw new Exception("No record with " + primaryKeyFieldName + " '" + id + "' to remove.");
		}

    	em.remove(record);
    	
    	dsResponse.setData(req.getCriteria());
    	
    	increaseOpCount();    	
    	
		return dsResponse;
	}

	/**
	 * Looks the entity up by primary key the same way executeRemove does, then applies the request
	 * values to it with setProperties. No merge call is made: the entity came from em.find, so em
	 * manages it and tracks changes to its properties. Throws when the key field or the row is
	 * missing.
	 */
	public DSResponse executeUpdate(DSRequest req) throws Exception
	{
		log.debug("Executing update.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();

		String primaryKeyFieldName = getPrimaryKey();
		Serializable id = (Serializable)req.getFieldValue(primaryKeyFieldName);

		DSField primaryKeyField = getField(primaryKeyFieldName);
		if (primaryKeyField == null)
		{
			throw new Exception("Field name: '" + primaryKeyFieldName + "' is not defined in data source.");
		}

		String primaryKeyPropertyName = primaryKeyField.getBeanPropertyName();
		
		Object record = em.find(beanClass, DataTools.castValue(id, DataTools.getPropertyType(beanClass, primaryKeyPropertyName)));
		if (record == null)
		{
			throw new Exception("No record with " + primaryKeyFieldName + " '" + id + "' to update.");
		}
		// The response returns the same managed bean after the request values have been applied to
		// it.
		setProperties(req.getValues(), record);
    	
    	dsResponse.setData(record);
    	
    	increaseOpCount();    	
    	
		return dsResponse;
	}

  /**
   * Result of compiling one criterion: a JPQL where fragment plus parallel lists of parameter
   * names, values and types in placeholder order. nextParameterNumber is the next free N for :pN
   * after this fragment, which lets sibling criteria continue the numbering without name clashes.
   */
  private class CriteriaPart {
    String wherePart;
    int nextParameterNumber;
    List<String> parameterNames;
    List<Object> parameters;
    List<Class> beanParameterTypes;

    /**
     * Starts with an empty fragment and no parameters. Callers set nextParameterNumber to the
     * point where numbering should continue.
     */
    public CriteriaPart() {
      wherePart = "";
      nextParameterNumber = 0;
      parameterNames = new ArrayList<String>();
      parameters = new ArrayList<Object>();
      beanParameterTypes = new ArrayList<Class>();
    }
  }

  // Turns one advanced criterion (and/or/not recursively) into a where-clause fragment with
  // named parameters; returns null when the criterion is skipped.
  private CriteriaPart parseAdvancedCriteria(Map<String, Object> criteria, int nextParameterNumber) throws Exception {

    // A criterion without an operator is dropped by returning null, and a parent group or
    // executeFetch then treats it as no restriction.
    Object operator = criteria.get("operator");

    if (operator == null) {
      log.warn("Found criterion with a null operator. Skipping.");
      return null;
    }

    CriteriaPart criteriaPart = new CriteriaPart();
    // Numbering continues from the caller's counter, so a fragment built here never reuses a
    // placeholder name that an earlier sibling has already taken.
    criteriaPart.nextParameterNumber = nextParameterNumber;

    // extract operator specific part criteria
    String op = operator.toString();
    String fieldName = null;
    try {
      // fieldName stays null when the key is absent, because toString on the null entry throws and
      // the exception is swallowed. Logical operators do not need a field, and the field operators
      // check for null further down.
      fieldName = criteria.get("fieldName").toString();
    } catch (Exception e) {}

    Object subCriteria = criteria.get("criteria");

    Object value;
    Object start;
    Object end;
    String propertyName;
    Class propertyType;

    // and, or, not
    if ("not".equalsIgnoreCase(op)) {
      // not: an Iterable of sub-criteria is compiled as an or and then negated, so not [a equals
      // 1, b equals 2] becomes "not ((… a … or … b …))". A sub-criteria value that is not Iterable
      // yields "1=2" directly, without negation.
      if (subCriteria == null) {
        log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
        return null;
      }
      if (!(subCriteria instanceof Iterable)) {
        log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                 "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
      }
      Map<String, Object> newCriteria;
      // execute 'or', then immediately wrap returned expressions in a 'not'
      newCriteria = new HashMap<String, Object>(criteria);
      newCriteria.put("operator", "or");
      criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
      if (criteriaPart != null) {
        criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
      }
      return criteriaPart;
    }
    if ("or".equalsIgnoreCase(op)) {
        // or: children are compiled in order with a running counter taken from each child's
        // nextParameterNumber, then joined and wrapped in parentheses. Children that compile to
        // null, and entries that are not maps, are skipped. If none remain, the whole group
        // returns null and so places no restriction.
        if (subCriteria == null) {
            log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
            return null;
          }
      if (!(subCriteria instanceof Iterable)) {
        log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                 "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
      }
      CriteriaPart restriction;
      List<CriteriaPart> restrictions = new ArrayList<CriteriaPart>();
      for (Object subCriterion : (Iterable) subCriteria) {
        if (subCriterion instanceof Map) {
          // Each child starts numbering where the previous one stopped; if the first child uses p0
          // and p1, the second starts at p2.
          restriction = parseAdvancedCriteria((Map) subCriterion, criteriaPart.nextParameterNumber);
          if (restriction != null) {
            restrictions.add(restriction);
            criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
          }
        }
        else {
          log.warn("Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
        }
      }
      if (restrictions.size() > 0) {
        for (CriteriaPart restrp : restrictions) {
          if (!"".equals(criteriaPart.wherePart)) {
            criteriaPart.wherePart += " or ";
          }
          criteriaPart.wherePart += restrp.wherePart;
          // The parameter lists are appended in child order, which matches the order of the
          // placeholders in the joined fragment.
          criteriaPart.parameterNames.addAll(restrp.parameterNames);
          criteriaPart.parameters.addAll(restrp.parameters);
          criteriaPart.beanParameterTypes.addAll(restrp.beanParameterTypes);
        }
        // The parentheses keep the group intact when a parent joins it with the other connective.
        criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
        return criteriaPart;
      }
      return null;
    }
    if ("and".equalsIgnoreCase(op)) {
        // and: works like or but joins with "and". Example in non-strict mode: [a equals 1, b
        // lessThan 5] gives "(_X.a = :p0 and _X.a is not null and (_X.b < :p1 or _X.b is null))".
        if (subCriteria == null) {
            log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
            return null;
          }
      if (!(subCriteria instanceof Iterable)) {
        log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                 "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
      }
      CriteriaPart restriction;
      List<CriteriaPart> restrictions = new ArrayList<CriteriaPart>();
      for (Object subCriterion : (Iterable) subCriteria) {
        if (subCriterion instanceof Map) {
          restriction = parseAdvancedCriteria((Map) subCriterion, criteriaPart.nextParameterNumber);
          if (restriction != null) {
            restrictions.add(restriction);
            criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
          }
        }
        else {
          log.warn("Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
        }
      }
      if (restrictions.size() > 0) {
        for (CriteriaPart restrp : restrictions) {
          if (!"".equals(criteriaPart.wherePart)) {
            criteriaPart.wherePart += " and ";
          }
          criteriaPart.wherePart += restrp.wherePart;
          criteriaPart.parameterNames.addAll(restrp.parameterNames);
          criteriaPart.parameters.addAll(restrp.parameters);
          criteriaPart.beanParameterTypes.addAll(restrp.beanParameterTypes);
        }
        criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
        return criteriaPart;
      }
      return null;
    }
    // Regular-expression operators are not translated. Returning null drops the criterion, so it
    // filters nothing.
    if ("regexp".equalsIgnoreCase(op)) {
      return null; // not supported
    }
    if ("iregexp".equalsIgnoreCase(op)) {
      return null; // not supported
    }

    // operators on the field itself
    if (fieldName == null) {
      // Every operator from this point on needs a field; a criterion without one is dropped.
      log.warn("Found criterion '" + op + "' with no field specified. Skipping.");
      return null;
    }

    // The field's bean property name and that property's Java type drive the casting and the
    // generated path; for example, a field mapped to the property amount gives "_X.amount".
    DSField field = getField(fieldName);
    if (field == null) {
      log.warn("Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
      return null;
    }
    propertyName = field.getBeanPropertyName();
    propertyType = DataTools.getPropertyType(beanClass, propertyName);

    // value is used by the single-value and two-field operators, and start and end by the range
    // operators.
    value = criteria.get("value");
    start = criteria.get("start");
    end = criteria.get("end");

    // equals: a date field compared with a value that is not a date, or the reverse, is logged and
    // made to match no row. Strict mode writes "_X.p <> _X.p" for this and non-strict mode writes
    // "1=2 and _X.p is not null". A value that fails to cast is handled the same way.
    if ("equals".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
        log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName;
        }
        else {
            criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
        }
        return criteriaPart;
      }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName;
        }
        else {
            criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
        }
        return criteriaPart;
      }
      // A null value means "is null" in non-strict mode. Strict mode instead binds null as the
      // parameter of an ordinary equality, keeping plain SQL semantics.
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);
          return criteriaPart;
        }
        else {
            criteriaPart.wherePart = beanName + "." + propertyName + " is null";
          return criteriaPart;
        }
      }
      // Non-strict equality adds "is not null"; for example, amount 5 gives "_X.amount = :p0 and
      // _X.amount is not null".
      criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
      criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
      criteriaPart.parameters.add(value);
      criteriaPart.beanParameterTypes.add(propertyType);
      if (!strictSQLFiltering) {
        criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
      }
      return criteriaPart;
    }
    // notEqual mirrors equals. Type mismatches and cast failures match every row in non-strict
    // mode ("1=1 or … is null"). In strict mode they give "_X.p = _X.p", which only rows with a
    // non-null value satisfy.
    if ("notEqual".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
            log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                     (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " = " + beanName + "." + propertyName;
          }
          else {
            criteriaPart.wherePart += "1=1" + " or " + beanName + "." + propertyName + " is null";
          }
          return criteriaPart;
        }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " = " + beanName + "." + propertyName;
        }
        else {
            criteriaPart.wherePart += "1=1" + " or " + beanName + "." + propertyName + " is null";
        }
        return criteriaPart;
      }
      // A null value selects rows whose property is not null, unless strict mode binds null as a
      // parameter of "<>".
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);
          return criteriaPart;
        }
        else {
            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
      }
      if (strictSQLFiltering) {
        criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
      else {
        // Non-strict inequality keeps rows where the property is null; for example, status "A"
        // gives "(_X.status <> :p0 or _X.status is null)".
        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // greaterThan: mismatched types, cast failures and values that are not Comparable all produce
    // a predicate that matches no row. A null value matches every row in non-strict mode, and
    // non-strict comparisons add "is not null", so null properties never count as greater.
    if ("greaterThan".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
          log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
              // "x <> x and x is null" cannot be true for any row, whether x is null or not; this
              // is the strict form of matching nothing.
              criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
              criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
          }

          return criteriaPart;
        }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
        }
        return criteriaPart;
      }
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);

          return criteriaPart;
        }
        else {
            // With nothing to compare against, non-strict mode places no restriction.
            criteriaPart.wherePart = "1=1";

          return criteriaPart;
        }
      }
      if (!Comparable.class.isInstance(value)) {
        log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
        }
        return criteriaPart;
      }
      if (strictSQLFiltering) {
        criteriaPart.wherePart = beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber;
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
      else {
        // Example in non-strict mode: age 30 gives "(_X.age > :p0 and _X.age is not null)".
        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // lessThan differs from greaterThan in how it treats null: non-strict mode counts null as
    // smaller than any value. So mismatches and failures give "_X.p is null", and ordinary
    // comparisons give "(_X.p < :pN or _X.p is null)".
    if ("lessThan".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
          log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart += beanName + "." + propertyName + " is null";
          }

          return criteriaPart;
        }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
          criteriaPart.wherePart += beanName + "." + propertyName + " is null";
        }
        return criteriaPart;
      }
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);
          return criteriaPart;
        }
        else {
            // A null value places no restriction in non-strict mode, as it does for greaterThan.
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
      }
      if (!Comparable.class.isInstance(value)) {
        log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
          criteriaPart.wherePart += beanName + "." + propertyName + " is null";
        }
        return criteriaPart;
      }
      if (strictSQLFiltering) {
        criteriaPart.wherePart = beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber;
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
      else {
          criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // greaterOrEqual follows greaterThan but uses >=: nulls are excluded in non-strict mode, and
    // failures match no row.
    if ("greaterOrEqual".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
          log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
              criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
          }

          return criteriaPart;
        }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
        }
        return criteriaPart;
      }
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);
          return criteriaPart;
        }
        else {
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
      }
      if (!Comparable.class.isInstance(value)) {
        log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
              criteriaPart.wherePart += "1=2" + " and " + beanName + "." + propertyName + " is not null";
          }
          return criteriaPart;
      }
      if (strictSQLFiltering) {
        criteriaPart.wherePart = beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber;
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
      else {
          criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // lessOrEqual follows lessThan but uses <=: non-strict mode includes nulls, and failures fall
    // back to "_X.p is null".
    if ("lessOrEqual".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
          log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
              criteriaPart.wherePart += beanName + "." + propertyName + " is null";
          }

          return criteriaPart;
        }
      // cast to the property type
      try {
        value = DataTools.castValue(value, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart += beanName + "." + propertyName + " is null";
        }
        return criteriaPart;
      }
      if (value == null) {
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber;
          criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
          criteriaPart.parameters.add(value);
          criteriaPart.beanParameterTypes.add(propertyType);
          return criteriaPart;
        }
        else {
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
      }
      if (!Comparable.class.isInstance(value)) {
        log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart += beanName + "." + propertyName + " is null";
        }
        return criteriaPart;
      }
      if (strictSQLFiltering) {
        criteriaPart.wherePart = beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber;
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
      else {
          criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // between is exclusive at both ends (> start and < end). Both bounds are checked for a date or
    // non-date mismatch against the property, cast one at a time, and required to be Comparable.
    // Any failure gives a predicate that matches no row.
    if ("between".equalsIgnoreCase(op)) {
        // date & not date in start or end, field with strict sql
        if ((
              Date.class.isAssignableFrom(propertyType) &&
              (
                (start != null && !Date.class.isAssignableFrom(start.getClass())) ||
                (end != null && !Date.class.isAssignableFrom(end.getClass()))
              )
            ) ||
            (
              !Date.class.isAssignableFrom(propertyType) &&
              (
                (start != null && Date.class.isAssignableFrom(start.getClass())) ||
                (end != null && Date.class.isAssignableFrom(end.getClass()))
              )
            )) {
          log.warn("Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' within range from " +
                   (start == null ? "null" : (Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName())) + " type value to " +
                   (end == null ? "null" : (Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName())) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
              criteriaPart.wherePart = "1=2";
          }

          return criteriaPart;
        }

      // cast to the property type
      try {
        start = DataTools.castValue(start, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart = "1=2";
        }
        return criteriaPart;
      }
      try {
        end = DataTools.castValue(end, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
            criteriaPart.wherePart = "1=2";
        }
        return criteriaPart;
      }
      // Which branch runs depends on which bounds are present after casting: both, only start,
      // only end, or neither.
      if (start != null) {
          if (!Comparable.class.isInstance(start)) {
              log.warn("Found criterion '" + op + "' with start value that is not instance of Comparable." +
                         "\nReturning predicate '1=2' (always false).");
              criteriaPart.wherePart = "1=2";
            return criteriaPart;
          }

          if (end != null) {
              if (!Comparable.class.isInstance(end)) {
                log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
              }
              // Both bounds use two consecutive placeholders. Example: start 10 and end 20 on qty
              // with the counter at 3 give "(_X.qty > :p3 and _X.qty < :p4 and _X.qty is not
              // null)" in non-strict mode.
              criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1);
              if (!strictSQLFiltering) {
                  criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
              }
              criteriaPart.wherePart += ")";
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(start);
              criteriaPart.beanParameterTypes.add(propertyType);
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(end);
              criteriaPart.beanParameterTypes.add(propertyType);

              return criteriaPart;
          }
          else {
              if (strictSQLFiltering) {
                  criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start);
                  criteriaPart.beanParameterTypes.add(propertyType);
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
              else {
                  // Start bound only, non-strict mode: an open range above start that excludes
                  // nulls.
                  criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null)";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
          }
      }
      else {
          if (end != null) {
              if (!Comparable.class.isInstance(end)) {
                log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                            "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
              }
              if (strictSQLFiltering) {
                  criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start);
                  criteriaPart.beanParameterTypes.add(propertyType);
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
              else {
                  // End bound only, non-strict mode: an open range below end, with null counted as
                  // below.
                  criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
          }
          else {
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start);
                criteriaPart.beanParameterTypes.add(propertyType);
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(end);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }
            else {
                // No bounds, non-strict mode: no restriction.
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
      }
    }
    // betweenInclusive runs the same checks as between but includes both ends. It uses JPQL
    // between when both bounds exist, and >= or <= when only one does.
    if ("betweenInclusive".equalsIgnoreCase(op)) {
        // date & not date in start or end, field with strict sql
        if ((
              Date.class.isAssignableFrom(propertyType) &&
              (
                (start != null && !Date.class.isAssignableFrom(start.getClass())) ||
                (end != null && !Date.class.isAssignableFrom(end.getClass()))
              )
            ) ||
            (
              !Date.class.isAssignableFrom(propertyType) &&
              (
                (start != null && Date.class.isAssignableFrom(start.getClass())) ||
                (end != null && Date.class.isAssignableFrom(end.getClass()))
              )
            )) {
          log.warn("Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' within range from " +
                   (start == null ? "null" : (Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName())) + " type value to " +
                   (end == null ? "null" : (Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName())) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart = "1=2";
          }
          return criteriaPart;
        }

      // cast to the property type
      try {
        start = DataTools.castValue(start, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
          criteriaPart.wherePart = "1=2";
        }
        return criteriaPart;
      }
      try {
        end = DataTools.castValue(end, propertyType);
      }
      catch (Exception e) {
        log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
        if (strictSQLFiltering) {
          criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
        }
        else {
          criteriaPart.wherePart = "1=2";
        }
        return criteriaPart;
      }
      if (start != null) {
          if (!Comparable.class.isInstance(start)) {
              log.warn("Found criterion '" + op + "' with start value that is not instance of Comparable." +
                         "\nReturning predicate '1=2' (always false).");
              criteriaPart.wherePart = "1=2";
            return criteriaPart;
          }

        if (end != null) {
            if (!Comparable.class.isInstance(end)) {
              log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                         "\nReturning predicate '1=2' (always false).");
              criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }
            // Example: start 10 and end 20 with the counter at 0 give "(_X.qty between :p0 and :p1
            // and _X.qty is not null)" in non-strict mode.
            criteriaPart.wherePart = "(" + beanName + "." + propertyName + " between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);
            if (!strictSQLFiltering) {
                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
            }
            criteriaPart.wherePart += ")";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(start);
            criteriaPart.beanParameterTypes.add(propertyType);
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(end);
            criteriaPart.beanParameterTypes.add(propertyType);

            return criteriaPart;
        }
        else {
            if (strictSQLFiltering) {
              criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(start);
              criteriaPart.beanParameterTypes.add(propertyType);
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(end);
              criteriaPart.beanParameterTypes.add(propertyType);

              return criteriaPart;
            }
            else {
              // Start bound only, non-strict mode: ">= start" on non-null values.
              criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null)";
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }
        }
      }
      else {
          if (end != null) {
              if (!Comparable.class.isInstance(end)) {
                  log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                             "\nReturning predicate '1=2' (always false).");
                  criteriaPart.wherePart = "1=2";
                return criteriaPart;
              }
            if (strictSQLFiltering) {
              criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(start);
              criteriaPart.beanParameterTypes.add(propertyType);
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(end);
              criteriaPart.beanParameterTypes.add(propertyType);

              return criteriaPart;
            }
            else {
              // End bound only, non-strict mode: "<= end", or null.
              criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(end);
              criteriaPart.beanParameterTypes.add(propertyType);

              return criteriaPart;
            }
          }
          else {
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start);
                criteriaPart.beanParameterTypes.add(propertyType);
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(end);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }
            else {
                // No bounds, non-strict mode: no restriction.
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
      }
    }
    // iBetween compares the property as lower-cased text, concat(p,''), with the bounds as
    // lower-cased strings, exclusive at both ends. When a cast bound is neither text nor a number,
    // the criterion is compiled again as a plain between, starting from the same counter.
    if ("iBetween".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          start = DataTools.castValue(start, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart = "1=2";
          }
          return criteriaPart;
        }
        try {
          end = DataTools.castValue(end, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart = "1=2";
          }
          return criteriaPart;
        }
        if (start != null) {
            // The fallback rewrites only the operator in a copy of the criterion, so the plain
            // between sees the original start and end values.
            if (!(DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass()))) {
                Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                newCriteria.put("operator", "between");
                criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
                return criteriaPart;
            }
          if (end != null) {
              if (!(DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                  Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                  newCriteria.put("operator", "between");
                  criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
                  return criteriaPart;
              }
            // Both bounds: lower(concat(_X.p,'')) must lie strictly between lower(:pN) and
            // lower(:pN+1), and non-strict mode also requires a non-null value. Both bounds bind
            // through toString as String; for example, start 5 and end "M" bind "5" and "M".
            criteriaPart.wherePart = new StringBuilder()
                .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) > lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                .append(" and lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) < lower(:p").append(criteriaPart.nextParameterNumber + 1).append(")")
                .toString();
            if (!strictSQLFiltering) {
                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
            }
            criteriaPart.wherePart += ")";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(start.toString());
            criteriaPart.beanParameterTypes.add(String.class);
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(end.toString());
            criteriaPart.beanParameterTypes.add(String.class);

            return criteriaPart;
          }
          else {
              if (strictSQLFiltering) {
                  criteriaPart.wherePart = new StringBuilder()
                      .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) > lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                      .append(" and lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) < :p").append(criteriaPart.nextParameterNumber + 1).append(")")
                      .toString();
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start.toString());
                  criteriaPart.beanParameterTypes.add(String.class);
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
              else {
                // Start bound only, non-strict mode: the text form must be above the lower-cased
                // start and must not be null.
                criteriaPart.wherePart = new StringBuilder()
                    .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) > lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                    .append(" and ").append(beanName).append(".").append(propertyName).append(" is not null)")
                    .toString();
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start.toString());
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
              }
          }
        }
        else {
            if (end != null) {
                if (!(DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "between");
                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
                    return criteriaPart;
                }
              if (strictSQLFiltering) {
                  criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and lower(concat(" + beanName + "." + propertyName + ",'')) < lower(:p" + (criteriaPart.nextParameterNumber + 1) + "))";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start);
                  criteriaPart.beanParameterTypes.add(propertyType);
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end.toString());
                  criteriaPart.beanParameterTypes.add(String.class);

                  return criteriaPart;
              }
              else {
                  // End bound only, non-strict mode: the text form is below end, or the property
                  // is null.
                  criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end.toString());
                  criteriaPart.beanParameterTypes.add(String.class);

                  return criteriaPart;
              }
            }
            else {
              if (strictSQLFiltering) {
                  criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and lower(concat(" + beanName + "." + propertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(start);
                  criteriaPart.beanParameterTypes.add(propertyType);
                  criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                  criteriaPart.parameters.add(end);
                  criteriaPart.beanParameterTypes.add(propertyType);

                  return criteriaPart;
              }
              else {
                // No bounds, non-strict mode: no restriction.
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
              }

            }
        }
    }
    // iBetweenInclusive is iBetween with inclusive ends: between when both bounds are given, >= or
    // <= when only one is. Bounds that are neither text nor numbers fall back to betweenInclusive.
    if ("iBetweenInclusive".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          start = DataTools.castValue(start, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart = "1=2";
          }
          return criteriaPart;
        }
        try {
          end = DataTools.castValue(end, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage());
          if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
          }
          else {
            criteriaPart.wherePart = "1=2";
          }
          return criteriaPart;
        }

        if (start != null) {
            if (!(DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass()))) {
                Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                newCriteria.put("operator", "betweenInclusive");
                criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
                return criteriaPart;
            }
          if (end != null) {
              if (!(DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                  Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                  newCriteria.put("operator", "betweenInclusive");
                  criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
                  return criteriaPart;
              }
            // Both bounds: lower(concat(_X.p,'')) between lower(:pN) and lower(:pN+1), with "is
            // not null" added outside strict mode. Both bounds bind as strings.
            criteriaPart.wherePart = new StringBuilder()
                .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",''")
                .append(")) between lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                .append(" and lower(:p").append(criteriaPart.nextParameterNumber + 1).append(")")
                .toString();
            if (!strictSQLFiltering) {
                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
            }
            criteriaPart.wherePart += ")";

            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(start.toString());
            criteriaPart.beanParameterTypes.add(String.class);
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(end.toString());
            criteriaPart.beanParameterTypes.add(String.class);

            return criteriaPart;
          }
          else {
              if (strictSQLFiltering) {
                criteriaPart.wherePart = new StringBuilder()
                    .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",''")
                    .append(")) >= lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                    .append(" and lower(concat(").append(beanName).append(".").append(propertyName).append(",''")
                    .append(")) <= :p").append(criteriaPart.nextParameterNumber + 1).append(")")
                    .toString();
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start.toString());
                criteriaPart.beanParameterTypes.add(String.class);
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(end);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
              }
              else {
                // Start bound only, non-strict mode: the text form is at least the lower-cased
                // start and the property is not null.
                criteriaPart.wherePart = new StringBuilder()
                    .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",''")
                    .append(")) >= lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                    .append(" and ").append(beanName).append(".").append(propertyName).append(" is not null)")
                    .toString();
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start.toString());
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
              }
          }
        }
        else {
          if (end != null) {
            if (!(DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
              Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
              newCriteria.put("operator", "betweenInclusive");
              criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
              return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and lower(concat(" + beanName + "." + propertyName + ",'')) <= lower(:p" + (criteriaPart.nextParameterNumber + 1) + "))";
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start);
                criteriaPart.beanParameterTypes.add(propertyType);
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(end.toString());
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            }
            else {
              // End bound only, non-strict mode: the text form is at most end, or the property is
              // null.
              criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) <= :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
              criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
              criteriaPart.parameters.add(end.toString());
              criteriaPart.beanParameterTypes.add(String.class);

              return criteriaPart;
            }
          }
          else {
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and lower(concat(" + beanName + "." + propertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(start);
                criteriaPart.beanParameterTypes.add(propertyType);
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(end);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }
            else {
                // No bounds, non-strict mode: no restriction.
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
        }
    }
    // iEquals compares the property as lower-cased text with the lower-cased value, and only text
    // and number properties are allowed; other types and cast failures match no row. A null value
    // matches non-null rows whose text form is empty: "(lower(concat(_X.name,'')) = '' and _X.name
    // is not null)".
    if ("iEquals".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) = '' and " + beanName + "." + propertyName + " is not null)";
          return criteriaPart;
        }
        if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
            log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                       "nor instance of Character nor instance of Number." +
                       "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }

        // The value binds through toString as a String, so "Bob" matches "bob" and "BOB". Rows
        // where the property is null never match.
        criteriaPart.wherePart =
            "(lower(concat(" + beanName + "." + propertyName + ",'')) = lower(:p" + criteriaPart.nextParameterNumber + ") and " +
                beanName + "." + propertyName + " is not null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value.toString());
        criteriaPart.beanParameterTypes.add(String.class);
        return criteriaPart;
    }
    // iNotEqual is the complement of iEquals. Cast failures and unsupported types give "1=1", and
    // rows with a null property always pass through the "or … is null" term.
    if ("iNotEqual".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) <> '' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }

        if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
            log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                       "nor instance of Character nor instance of Number." +
                       "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }

        criteriaPart.wherePart =
            "(lower(concat(" + beanName + "." + propertyName + ",'')) <> lower(:p" + criteriaPart.nextParameterNumber + ") or " +
                beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value.toString());
        criteriaPart.beanParameterTypes.add(String.class);
        return criteriaPart;
    }
    // contains is a case-sensitive like with the escaped value wrapped in %, so "a%b" binds
    // "%a~%b%". Number properties are matched through their text form with a String parameter, and
    // a null value only requires the property to be non-null. Other types and cast failures match
    // no row.
    if ("contains".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                                             beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // startsWith works like contains, with the pattern anchored at the start (the value followed
    // by %).
    if ("startsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                                             beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // endsWith works like contains, with the pattern anchored at the end (% followed by the
    // value).
    if ("endsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                                             beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // iContains lower-cases both sides of the like and otherwise follows contains.
    if ("iContains".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(concat(" + beanName + "." + propertyName + ",'')) like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // iStartsWith is the case-insensitive form of startsWith: the value followed by %, with
    // lower() on both sides.
    if ("iStartsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(concat(" + beanName + "." + propertyName + ",'')) like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // iEndsWith is the case-insensitive form of endsWith: % followed by the value, with lower() on
    // both sides.
    if ("iEndsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(concat(" + beanName + "." + propertyName + ",'')) like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(String.class);
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // notContains turns the contains pattern into a not like and lets rows with a null property
    // pass; cast failures and unsupported types match every row ("1=1"). A null value gives
    // "concat(_X.p,'') not like '%' or _X.p is null", and since every non-null string is like '%',
    // only rows with a null property pass.
    if ("notContains".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // notStartsWith is notContains with the pattern anchored at the start (the value followed by
    // %).
    if ("notStartsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // notEndsWith is notContains with the pattern anchored at the end (% followed by the value).
    if ("notEndsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // iNotContains lower-cases both sides of the not like and otherwise follows notContains.
    if ("iNotContains".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // iNotStartsWith is the case-insensitive form of notStartsWith.
    if ("iNotStartsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // iNotEndsWith is the case-insensitive form of notEndsWith.
    if ("iNotEndsWith".equalsIgnoreCase(op)) {
        // cast to the property type
        try {
          value = DataTools.castValue(value, propertyType);
        }
        catch (Exception e) {
          log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                   "\nReturning predicate '1=1' (always true).");
            criteriaPart.wherePart = "1=1";
          return criteriaPart;
        }
        if (value == null) {
            if (!(DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType))) {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=1' (always true).");
                criteriaPart.wherePart = "1=1";
              return criteriaPart;
            }

            criteriaPart.wherePart = "(concat(" + beanName + "." + propertyName + ",'') not like '%' or " + beanName + "." + propertyName + " is null)";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(lower(" + beanName + "." + propertyName + ") not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                       beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(propertyType);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            criteriaPart.wherePart = "(lower(concat(" + beanName + "." + propertyName + ",'')) not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "' or " +
                                             beanName + "." + propertyName + " is null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
            criteriaPart.beanParameterTypes.add(String.class);
            if (!strictSQLFiltering)
                criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
        return criteriaPart;
    }
    // isNull and notNull ignore the value and need only the field, so they bind no parameters.
    if ("isNull".equalsIgnoreCase(op)) {
        criteriaPart.wherePart = beanName + "." + propertyName + " is null";
        return criteriaPart;
    }
    if ("notNull".equalsIgnoreCase(op)) {
        criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
        return criteriaPart;
    }
    // inSet: an Iterable becomes an or of equalities, and a single value becomes one equality.
    // Null entries add an "is null" alternative, and entries that fail to cast are skipped. An
    // empty list, a list with only uncastable entries, or a missing value matches no row.
    if ("inSet".equalsIgnoreCase(op)) {
        if (value == null) {
            log.warn("Value list is not provided for field '" + fieldName + "' in criterion '" + op + "'" +
                               "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (value instanceof Iterable) {
            Iterable valueList = (Iterable) value;
            if (valueList.iterator().hasNext()) {
                boolean hasNulls = false;
                int realValueListSize = 0;
                Object typedParameterValue;
                for (Object singleValue : valueList) {
                    typedParameterValue = null;
                    try {
                        typedParameterValue = DataTools.castValue(singleValue, propertyType);
                        if (typedParameterValue == null) {
                            hasNulls = true;
                        }
                        else {
                            if (!"".equals(criteriaPart.wherePart)) {
                                criteriaPart.wherePart += " or ";
                            }
                            criteriaPart.wherePart += beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(typedParameterValue);
                            criteriaPart.beanParameterTypes.add(propertyType);
                            realValueListSize++;
                        }
                    }
                    catch (Exception e) {
                        log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                                   "\nSkipping value: '" + singleValue.toString() + "'");
                    }
                }
                // Example for id with [1, null, 2]: "(_X.id = :p0 or _X.id = :p1 or _X.id is
                // null)". Without the null it becomes "((_X.id = :p0 or _X.id = :p1) and _X.id is
                // not null)".
                if (realValueListSize > 0) {
                    if (hasNulls) {
                        criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + beanName + "." + propertyName + " is null)";
                        return criteriaPart;
                    }
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + beanName + "." + propertyName + " is not null)";
                    return criteriaPart;
                }
                else {
                    if (hasNulls) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " is null";
                        return criteriaPart;
                    }
                    else {
                        criteriaPart.wherePart = "1=2";
                        return criteriaPart;
                    }
                }
            }
            else {
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
        }
        else {
            try {
                // A single value that is not Iterable is cast and compared with one equality,
                // without any null handling.
                value = DataTools.castValue(value, propertyType);
            }
            catch (Exception e) {
                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + e.getMessage() +
                         "\nReturning predicate '1=2' (always false).");
              criteriaPart.wherePart = "1=2";
              return criteriaPart;
            }
            criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(value);
            criteriaPart.beanParameterTypes.add(propertyType);
            return criteriaPart;
        }
    }
    if ("notInSet".equalsIgnoreCase(op)) {
        // notInSet compiles the same criterion with the inSet operator, numbered from the same
        // counter, and negates the result.
        Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
        newCriteria.put("operator", "inSet");
        criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
        if (criteriaPart != null) {
          criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
          return criteriaPart;
        }
        else {
          criteriaPart.wherePart = "1=2";
          return criteriaPart;
        }
    }


    // 2 field operators
    String otherFieldName = null;
    // Every operator not matched above is treated as a two-field operator, with value naming the
    // other field. A missing value makes toString throw, and that, like an unknown other field,
    // yields "1=1". Only a known other field goes on to the named operators and, failing those, to
    // the unsupported-operator check at the end.
    try {
      otherFieldName = value.toString();
    }
    catch (Exception e) {
        log.warn("Found criterion '" + op + "' with no 'other' field specified." +
                 "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
      return criteriaPart;
    }

    DSField otherField = getField(otherFieldName);
    if (otherField == null) {
      log.warn("'Other' field name: '" + otherFieldName + "' specified in criteria is not defined in data source." +
                 "\nReturning predicate '1=1' (always true).");
        criteriaPart.wherePart = "1=1";
      return criteriaPart;
    }
    String otherPropertyName = otherField.getBeanPropertyName();
    // The two fields count as compatible when either Java type is assignable to the other;
    // otherwise each operator below returns a fixed predicate.
    Class otherPropertyType = DataTools.getPropertyType(beanClass, otherPropertyName);

    // equalsField treats two nulls as equal: it matches rows where both values are non-null and
    // equal, or where both are null.
    if ("equalsField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName + " and " +
                                     beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is not null" +
                                     ") or (" +
                                     beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
    // notEqualField negates the equalsField predicate, and incompatible types match every row.
    if ("notEqualField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
          log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                   "\nReturning predicate '1=1' (always true).");
          criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }
        criteriaPart.wherePart = "not (" +
                                     "(" + beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName + " and " +
                                     beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is not null" +
                                     ") or (" +
                                     beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
    // Outside strict mode, a non-null value also counts as greater than a null other value.
    if ("greaterThanField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName;
            return criteriaPart;
        }
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName + ") or " +
                                     "(" + beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
    // Outside strict mode, a null value also counts as less than a non-null other value.
    if ("lessThanField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName;
            return criteriaPart;
        }
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName + ") or " +
                                     "(" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is not null))";
        return criteriaPart;
    }
    // Outside strict mode, any row whose other value is null passes.
    if ("greaterOrEqualField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName;
            return criteriaPart;
        }
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName + ") or " + beanName + "." + otherPropertyName + " is null)";
        return criteriaPart;
    }
    // Outside strict mode, any row whose own value is null passes.
    if ("lessOrEqualField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (strictSQLFiltering) {
            criteriaPart.wherePart = beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName;
            return criteriaPart;
        }
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName + ") or " + beanName + "." + propertyName + " is null)";
        return criteriaPart;
    }
    // containsField tests whether the property's text contains the other field's value, by
    // building % + other + % with concat; number properties are compared through concat(p,'').
    // Outside strict mode, two nulls also match. Incompatible types and unsupported type
    // combinations match no row.
    if ("containsField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%'))";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%')) or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%'))";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(concat(" + beanName + "." + propertyName + ",'') like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%')) or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // startsWithField builds the other field's value followed by % as the pattern; otherwise it
    // follows containsField.
    if ("startsWithField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " like concat(" + beanName + "." + otherPropertyName + ",'%')";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like concat(" + beanName + "." + otherPropertyName + ",'%') or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat(" + beanName + "." + otherPropertyName + ",'%')";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(concat(" + beanName + "." + propertyName + ",'') like concat(" + beanName + "." + otherPropertyName + ",'%') or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // endsWithField builds % followed by the other field's value as the pattern; otherwise it
    // follows containsField.
    if ("endsWithField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " like concat('%'," + beanName + "." + otherPropertyName + ")";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like concat('%'," + beanName + "." + otherPropertyName + ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }
        if (DataTools.isNumberType(propertyType)) {
            if (!(DataTools.isTextType(otherPropertyType) || DataTools.isNumberType(otherPropertyType))) {
                log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "' that is neither " +
                           "instance of String " +
                           "nor instance of Character nor instance of Number." +
                           "\nReturning predicate '1=2' (always false).");
                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }
            if (strictSQLFiltering) {
                criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat('%'," + beanName + "." + otherPropertyName + ")";
                return criteriaPart;
            }
            criteriaPart.wherePart =
                "(concat(" + beanName + "." + propertyName + ",'') like concat('%'," + beanName + "." + otherPropertyName + ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
            return criteriaPart;
        }

        log.warn("Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
                   "nor instance of Character nor instance of Number." +
                   "\nReturning predicate '1=2' (always false).");
        criteriaPart.wherePart = "1=2";
        return criteriaPart;
    }
    // Operators that reach this point are logged and dropped, and the caller then leaves them out.
    log.warn("Not supported criterion '" + op + "'. Skipping.");
    return null;
  }

    /**
     * Marks this instance's transaction to be rolled back at the end instead of committed, and
     * marks the given response as failed when there is one. execute calls it with a null response
     * when the operation itself threw.
     */
    public void markTransactionForRollBack(DSResponse dsResponse) {
        shouldRollBackTransaction = true;
        if (dsResponse != null) {
            dsResponse.setFailure();
        }
        log.debug("Marking transaction for roll back.");
    }

    /**
     * Fixed RPCManager attribute name under which the shared JPAConnectionHolder is stored. Every
     * instance uses the same name, so all JPA data sources in one RPC find and join the same
     * holder.
     */
    public String getTransactionObjectKey() {
        return "_isc_jpa_transaction_";
    }


    /**
     * Commits the queued transaction held by the RPCManager, or the current
     * transaction when there is none.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        // Called when an RPC finishes. If the RPC holds a shared holder, its transaction is
        // committed, and a failed commit rolls it back before the exception is rethrown. Otherwise
        // this instance's own tx is committed or rolled back by onSuccess(), and a failure there
        // leads to onFailure(true) before the exception is rethrown.
        if (rpc == null) {
            onSuccess();
        } else {
            Object holder = rpc.getAttribute(getTransactionObjectKey());
            if (holder != null && holder instanceof JPAConnectionHolder) {
                JPAConnectionHolder conn = (JPAConnectionHolder)holder;
                try {
                    // The logged count is the number of operations that increaseOpCount recorded
                    // on the shared holder.
                    log.debug("Committing transaction for " + conn.getOpCount() + " queued operation(s).");
                    EMF.commitTransaction(configName, conn.getTransaction());
                } catch (Exception ex) {
                    EMF.rollbackTransaction(configName, conn.getTransaction());
                    log.error("Failed to commit transaction. Rolling back.", ex);
                    throw ex;
                }
            } else {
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
     * Commits the current transaction, or rolls it back when it is marked for roll back.
     */
    public void onSuccess() throws Exception {
        // Ends this instance's own tx; a pending roll-back flag takes precedence over committing.
        if (shouldRollBackTransaction) {
            onFailure(false);
        } else {
            log.debug("Committing current transaction.");
            EMF.commitTransaction(configName, tx);
        }
    }


    /**
     * Rolls back the queued transaction held by the RPCManager, or the current
     * transaction when there is none.
     */
    public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
        // Rolls back the shared holder's transaction when the RPC holds one, and otherwise this
        // instance's own tx. transactionFailed is passed on only to the own-transaction path.
        if (rpc == null) {
            onFailure(transactionFailed);
        } else {
            Object holder = rpc.getAttribute(getTransactionObjectKey());
            if (holder != null && holder instanceof JPAConnectionHolder) {
                JPAConnectionHolder conn = (JPAConnectionHolder)holder;
                log.debug("Rolling back transaction for " + conn.getOpCount() + " queued operation(s).");
                EMF.rollbackTransaction(configName, conn.getTransaction());
            } else {
                onFailure(transactionFailed);
            }
        }
    }

    /**
     * Rolls back the current transaction.
     */
    public void onFailure(boolean transactionFailed) {
        // transactionFailed changes only the log message; the roll back is the same in both cases.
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
        // Hands an EntityManager back through EMF.returnEntityManager: this instance's em when
        // there is no RPC; otherwise the shared holder's EntityManager if the RPC has a holder,
        // and em if it does not. The superclass then releases its own resources.
        log.debug("Releasing entity manager.");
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
     * Escapes a value for use in a like pattern with the given escape character. The escape
     * character is doubled first, so that the escapes added afterwards for _ and % are not doubled
     * again. Example with "~": "a~b_c%" becomes "a~~b~_c~%". A null value gives the empty string.
     */
    public static String escapeValueForFilter(Object value, char escapeChar) {
        if (value == null) {
            return "";
        }
        String stringValue = value.toString();
        stringValue = stringValue.replace("" + escapeChar, "" + escapeChar + escapeChar);
        stringValue = stringValue.replace("_", "" + escapeChar + "_");
        stringValue = stringValue.replace("%", "" + escapeChar + "%");
        return stringValue;
    }

    /**
     * Increases operation count on current connection holder.
     */
    public void increaseOpCount() {
        // Counts only when this request started or joined a shared transaction, because
        // connectionHolder is null otherwise. The count appears in the commit and roll-back log
        // messages of the RPC callbacks.
        if (connectionHolder != null) {
            connectionHolder.increaseOpCount();
        }
    }

	/**
	 * Always true; the dotted-path joins built in executeFetch are how this class reaches fields
	 * of related beans.
	 */
	public boolean canJoinIncludedFields() {
		return true;
    }

    /**
     * Always true; relation fields of this data source are read and written by
     * getRelationFieldValue and setRelationFieldValue below.
     */
    public boolean handlesRelations() {
        return true;
    }

    /**
     * Reads a relation property from an entity and converts it for output. With object
     * encapsulation, each related bean becomes its property map built by the related data source;
     * without it, only the bean's relatedFieldName value is returned. Maps keep their keys,
     * collections become lists, and a scalar on a multiple relation is wrapped in a one-element
     * list when encapsulated. Throws when obj is not an instance of the entity class.
     */
    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList) throws Exception {
        if (beanClass.isInstance(obj)) {
            Object value = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
            // The related data source is looked up by name so that encapsulated values are
            // expanded with its field definitions rather than this one's.
            DataSource relatedDS = DataSource.forName(relationFieldInfo.getRelatedDSName(), null);

            if (relationFieldInfo.isMultiple()) {
                if (value instanceof Map) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map)value).keySet()) {
                            Object singleValue = ((Map)value).get(key);
                            // recursedList is checked by reference so that beans referring back to
                            // each other are not expanded forever. In a map or collection a
                            // looping value is logged and left out of the result, and a single
                            // looping value returns null.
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
                            // Without encapsulation each map entry keeps its key but carries only
                            // the related field value, such as an id.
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
                            // A non-collection value on a multiple relation is expanded and
                            // wrapped as a one-element list so that callers still receive a list.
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
            throw new Exception("Specified object is not instance of " + beanClass.getName());
        }
    }

    /**
     * Writes a relation property on an entity from incoming data. Related beans are found with a
     * JPQL query for relatedFieldName = :p0 on the related data source's bean, updated from the
     * incoming map or bean when encapsulated, and created and persisted when not found; in the
     * single case a new bean is created only when encapsulated. The related data source has to be
     * a JPADataSource, because its beanName and beanClass are read to build the query.
     */
    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
        JPADataSource relatedDS = (JPADataSource)DataSource.forName(relationFieldInfo.getRelatedDSName(), null);

        if (beanClass.isInstance(obj)) {
            if (relationFieldInfo.isMultiple()) {
                // A null collection or map property is replaced by a new ArrayList or HashMap,
                // chosen by the declared property type, and then read back, so that the code below
                // changes the instance the bean actually holds.
                Object oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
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

                // Map relation: keys missing from the incoming map are removed, existing keys are
                // updated in place when encapsulated, and new keys get a related bean that is
                // either found or newly persisted.
                if (oldValue instanceof Map) {
                    if (!(value instanceof Map)) {
                        throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
                    }
                    // The keys to drop are collected first and removed afterwards, because
                    // removing from a map while iterating its keySet throws
                    // ConcurrentModificationException.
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

                        // An existing key keeps its current related bean. Only encapsulated values
                        // copy new properties onto it; a bare id for an existing key changes
                        // nothing.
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
                            // relatedId is the incoming value itself, or its relatedFieldName
                            // entry when the value is encapsulated as a map or bean.
                            Object relatedId = singleValue;
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                if (singleValue instanceof Map) {
                                    relatedId = ((Map)singleValue).get(relationFieldInfo.getRelatedFieldName());
                                } else {
                                    relatedId = DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                                }
                            }

                            // Looks up the related bean by its related field. For example,
                            // beanName _Item and relatedFieldName code give "select _Item from
                            // Item _Item where _Item.code = :p0", with the id cast to that
                            // property's type.
                            Query q = em.createQuery("select " + relatedDS.beanName + " from " + (useQualifiedClassName ? relatedDS.beanClass.getName() : relatedDS.beanClass.getSimpleName()) + " " + relatedDS.beanName +
                                                     " where " + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                            q.setParameter("p0", DataTools.castValue(relatedId, DataTools.getPropertyType(relatedDS.beanClass, relationFieldInfo.getRelatedFieldName())));
                            List resultList = q.getResultList();

                            Object newValue = null;
                            // No match: a new related bean is built through its no-argument
                            // constructor, filled either from the whole value or from just the id
                            // under relatedFieldName, and persisted in the current transaction.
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
                        // A single incoming value is treated as a one-element list.
                        value = DataTools.buildList(value);
                    }
                    // Each incoming element is resolved to a related bean that is either found or
                    // newly persisted; elements are matched only through relatedFieldName.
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
                        // No existing bean: a new one is built from the element (the whole value
                        // when encapsulated, otherwise only the id), persisted, and added like a
                        // found one.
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
                    // The old collection is synchronized in place instead of being replaced: beans
                    // already present stay, and only the differences are removed or added.
                    // contains relies on the beans' equals method to decide which beans are the
                    // same.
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
                // Single relation: relatedId is the incoming value itself, or its relatedFieldName
                // entry when the value is encapsulated.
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

                // Not found: an encapsulated value creates and persists a new related bean, while
                // a bare id is logged and the property ends up set to null.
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
                    // Found: the first match is used, and encapsulated values copy their
                    // properties onto it before it is assigned.
                    newValue = resultList.get(0);
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        if (value instanceof Map) {
                            DataTools.setProperties((Map) value, newValue);
                        } else {
                            DataTools.setProperties(DataTools.getProperties(value), newValue);
                        }
                    }
                }
                // The relation property is assigned last, once the related bean has been found,
                // created or left null.
                DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
            }
        } else {
            // obj is not an instance of the entity class, so nothing is written.
            throw new Exception("Can not set related value to specified object. Not instance of " + beanClass.getName());
        }
    }
}
