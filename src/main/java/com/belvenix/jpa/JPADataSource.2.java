package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Maps data source requests onto JPA queries and EntityManager operations on beanClass, with
 * beanName as the query alias of the root entity.
 */
public class JPADataSource extends BasicDataSource implements RPCManagerCompletionCallback
{
	private static final Logger log = new Logger(CLASS_NAME);

	/**
	 * Escape character for the like patterns built in executeFetch.
	 */
	public static final Character ESCAPE_CHARACTER = '~';

	protected Class beanClass;
	protected String beanName;
	protected boolean strictSQLFiltering = false;
	/**
	 * Chooses whether queries name the entity by its fully qualified class name or by its simple
	 * name. It is read from the global config and defaults to false.
	 */
	protected Boolean useQualifiedClassName = new Boolean(Config.getGlobal().getBoolean("jpa.useQualifiedClassName", Boolean.FALSE).booleanValue());
	protected EntityManager em;

	/**
	 * A where fragment with its parameters. The three lists run in parallel, one index per
	 * parameter.
	 */
	private class CriteriaPart
	{
		String wherePart = "";
		int nextParameterNumber = 0;	

		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParameterTypes = new ArrayList<Class>();
	}

	public DSResponse executeFetch(DSRequest req) throws Exception
	{
		log.debug("Executing fetch.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();
		
		// base
		String qStr = "select " + beanName;
		// join related beans
		String qSelect = "";
		String qFrom = "";
		int beanNameCounter = 1;
		
		Map<String, String> fromBeans = new HashMap<String, String>();
		for (Object fieldObject : getFields()) 
		{
			DSField field = (DSField)fieldObject;
			String beanPropertyName = field.getBeanPropertyName();
			// Only paths with a dot after the first character are joined, and a missing useJoin
			// counts as true.
			if (beanPropertyName.indexOf('.')>0 && (field.get("useJoin")==null || field.getBoolean("useJoin")))
			{
				String fromBeanFull = beanName;
				String fromBean = beanName;
				// Walks the dotted path one segment at a time, giving each new segment an alias
				// made of its name plus a running counter. With beanName "o",
				// "customer.address.city" yields "left outer join o.customer customer1" and then
				// "left outer join customer1.address address2". A later "customer.name" reuses
				// customer1 through fromBeans.
				while (beanPropertyName.indexOf('.')>0)
				{
					String pathPart = beanPropertyName.substring(0,beanPropertyName.indexOf('.'));
					fromBeanFull += "." + pathPart;
					fromBean += "." + pathPart;
					
					if (!fromBeans.containsKey(fromBeanFull))
					{
						pathPart += beanNameCounter++;
						fromBeans.put(fromBeanFull, pathPart);
						qSelect += ", " + pathPart;
						qFrom += " left outer join " + fromBean + " " + pathPart;
						
						// The next segment must hang off this alias, not off the full path.
						fromBean = pathPart;
					}
					else
					{
						fromBean = fromBeans.get(fromBeanFull);
					}
					
					beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
				}
			}
		}
		
		qStr += qSelect + " from " + (useQualifiedClassName.booleanValue()?beanClass.getName():beanClass.getSimpleName()) + " " + beanName + qFrom;
		// The count query has no joins. Where clauses navigate from beanName by path rather than
		// by join alias, so the same where text fits both queries.
		String qCountStr = "select count (" + beanName + "." + getPrimaryKey() + ") from " + (useQualifiedClassName.booleanValue()?beanClass.getName():beanClass.getSimpleName()) + " " + beanName;
		
		String wherePart = "";
		String orderByPart = "";
		
		int parameterCounter = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParametersTypes = new ArrayList<Class>();

		Map<String, Object> criteria = req.getCriteria();
		if (criteria != null)
		{
			if (isAdvancedCriteria(criteria))
			{
				// Reset on every advanced fetch. A value in the criteria wins over the data source
				// property, and if neither is present the value is false.
				strictSQLFiltering = false;
				Object strictMode = criteria.get("strictSQLFiltering");
				if (strictMode == null)
					strictMode = getProperty("strictSQLFiltering");
				if (strictMode != null)
					strictSQLFiltering = ((Boolean)DataTools.castValue(strictMode, Boolean.class)).booleanValue();
	
				CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0);
				if (criteriaPart != null)
				{
					wherePart = criteriaPart.wherePart;	
					parameterNames.addAll(criteriaPart.parameterNames);
					parameters.addAll(criteriaPart.parameters);
					beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
				}
			}
			else
			{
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

			        Class propertyType = DataTools.getPropertyType(beanClass, propertyName);
		        	
			        // A null criterion becomes "is null" and binds no parameter.
			        if (value == null)
			        {
			        	if(!"".equals(wherePart)) wherePart += " and ";
			        	wherePart += beanName + "." + propertyName + " is null";
			        }
			        else if (value instanceof Iterable)
			        {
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
			        	// Something is always appended after this "and", so no connector is left
			        	// dangling. It is the matching values, "is null", or 1=2, which matches no
			        	// rows and is used when the list is empty or every value failed to cast.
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
		        		
		        		if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	// Both sides are lowered, so matching ignores case. The escape clause
				        	// names the same character that escapeValueForFilter receives, and the
				        	// two must stay in step.
				        	wherePart += "(lower(" + beanName + "." + propertyName + ") like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";
				        	parameterNames.add("p" + parameterCounter++);
				        	// Substring wraps the value in % on both sides, while starts-with
				        	// appends one only.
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
		
				        	// The connector is added only after a successful cast, so a skipped
				        	// field leaves no trailing "and".
				        	if(!"".equals(wherePart)) wherePart += " and ";
							// An exact text match is also case-insensitive.
							wherePart += "(lower(" + beanName + "." + propertyName + ") = lower(:p" + parameterCounter + "))";
				        	
							parameterNames.add("p" + parameterCounter++);
								
				        	parameters.add(typedParameterValue);
				        	beanParametersTypes.add(propertyType);
		        		}		        	
			        }
			        else if (DataTools.isNumberType(propertyType))
			        {
		        		if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle()))
		        		{
				        	if(!"".equals(wherePart)) wherePart += " and ";
				        	wherePart += "(lower(concat(" + beanName + "." + propertyName + ",''))"
				        						+ " like lower(:p" + parameterCounter + ") escape '" + ESCAPE_CHARACTER + "')";
				        	parameterNames.add("p" + parameterCounter++);
				        	parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
				        	// Concatenating '' turns the number into text for like. The parameter
				        	// is typed String so the recast at binding keeps the pattern as text.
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
	        // A leading "-" sorts descending, so "-name" becomes "o.name desc".
	        if (fieldName.startsWith("-"))
	        	orderByPart += beanName + "." + propertyName + " desc";
	        else
	        	orderByPart += beanName + "." + propertyName;
        }

		if (!"".equals(wherePart))
		{
			qStr += " where " + wherePart;
			// The count query takes the where clause but not the order by.
			qCountStr += " where " + wherePart;
		}
		
		if (!"".equals(orderByPart))
		{
			qStr += " order by " + orderByPart;
		}

		log.debug("Query string: " + qStr);		
		
		Query q = em.createQuery(qStr);
		Query qCount = em.createQuery(qCountStr);
		// The three lists are parallel: index i in each holds the name, value and type of the same
		// parameter, named p0, p1 and so on in the order added. Every value is bound to both
		// queries.
		for (int i=0; i<parameters.size(); i++)
		{
			Object parameterValue = parameters.get(i);
			Class beanParameterType = beanParametersTypes.get(i);
			
			Object typedParameterValue = DataTools.castValue(parameterValue, beanParameterType);
			q.setParameter(parameterNames.get(i), typedParameterValue);
			qCount.setParameter(parameterNames.get(i), typedParameterValue);
			log.debug("Parameter " + parameterNames.get(i) + ": " + typedParameterValue);
		}

		long totalRows = -1L;
		
		if (req.isPaged())
		{
			// A requested range wider than the batch size widens the batch. Start 0, end 100 and
			// batch 75 give a batch of 100.
			if (req.getEndRow() != -1L && req.getEndRow()-req.getStartRow() > req.getBatchSize())
				req.setBatchSize(req.getEndRow()-req.getStartRow());

			// The count is read through its text so a long results whatever number type the
			// provider returns.
			Long rowCount = Long.parseLong(qCount.getSingleResult().toString());
			totalRows = (rowCount==null?0L:rowCount.longValue());

			q.setFirstResult((int)req.getStartRow());
			q.setMaxResults((int)req.getBatchSize());
		}
		
		List results = null;
		// Only a paged fetch with a count of zero skips the main query. An unpaged fetch keeps -1
		// and always runs it.
		if (totalRows == 0)
		{
			results = new ArrayList();
		}
		else
		{
			results = q.getResultList();
	
			// Each join alias is also selected, so rows come back as Object[] with the root bean
			// first. Only that element is kept, so the data holds beans alone.
			if (results != null && !results.isEmpty() && results.get(0).getClass().isArray())
			{
				List resultObjects = new ArrayList();
				for (Object singleResult : results)
					resultObjects.add(((Object[])singleResult)[0]);
				results = resultObjects;
			}
		}
		
		// When the fetch is unpaged, the total is the number of rows fetched.
		if (totalRows == -1L)
			totalRows = results.size();

		dsResponse.setTotalRows(totalRows);

		long startRow = 0;
		long endRow = 0;
		// Start 20 with 15 rows gives end 35. With no rows, both stay 0.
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

	public DSResponse executeAdd(DSRequest req) throws Exception
	{
		log.debug("Executing add.");
		DSResponse dsResponse = new DSResponse();
		dsResponse.setSuccess();
		
		// beanClass needs an accessible no-argument constructor.
		Object record = beanClass.newInstance();
		setProperties(req.getValues(), record);
		
    	em.persist(record);
    	
    	dsResponse.setData(record);
    	
    	increaseOpCount();
    	
		return dsResponse;
	}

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
		
		// The id is cast to the bean's key property type, since find requires a value of the
		// primary key's type.
		Object record = em.find(beanClass, DataTools.castValue(id, DataTools.getPropertyType(beanClass, primaryKeyPropertyName)));

    	em.remove(record);
    	
    	// The response echoes the request criteria, not the removed entity.
    	dsResponse.setData(req.getCriteria());
    	
    	increaseOpCount();    	
    	
		return dsResponse;
	}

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
		
		// find returns a managed entity, so the changes made by setProperties are written at flush
		// or commit without a merge.
		Object record = em.find(beanClass, DataTools.castValue(id, DataTools.getPropertyType(beanClass, primaryKeyPropertyName)));
		setProperties(req.getValues(), record);
    	
    	dsResponse.setData(record);
    	
    	increaseOpCount();    	
    	
		return dsResponse;
	}

}
