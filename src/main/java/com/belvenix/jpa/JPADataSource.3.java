package com.belvenix.jpa;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data source that turns advanced criteria into where-clause fragments over the alias beanName,
 * with property types taken from beanClass. Each fragment uses named parameters :p0, :p1 and so
 * on.
 */
public class JPADataSource
    extends BasicDataSource implements RPCManagerCompletionCallback {

  private static final Logger log = new Logger(JPADataSource.CLASS_NAME);

  /**
   * This character is both written into every "escape" clause and passed to escapeValueForFilter.
   * The two uses must stay the same character for the escaped value and the declared escape to
   * agree.
   */
  public static final Character ESCAPE_CHARACTER = '~';

  /**
   * beanClass supplies property types through DataTools.getPropertyType. beanName prefixes every
   * property in the generated text, as in "beanName.property".
   */
  protected Class beanClass;
  protected String beanName;
  /**
   * true keeps plain SQL null behaviour. false, the default, uses forms with explicit "is null" or
   * "is not null" tests, as described at each operator.
   */
  protected boolean strictSQLFiltering = false;

  /**
   * One generated where-clause piece with its parameters. parameterNames, parameters and
   * beanParameterTypes are parallel lists: index i in each describes the same placeholder.
   * nextParameterNumber is the first number this piece has not used.
   */
  private class CriteriaPart {
    String wherePart;
    int nextParameterNumber;
    List<String> parameterNames;
    List<Object> parameters;
    List<Class> beanParameterTypes;

    public CriteriaPart() {
      // wherePart starts empty; and/or test for "" to decide when to insert a separator.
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

    // Parameter names are "p" plus a counter that starts at nextParameterNumber. The returned
    // part's nextParameterNumber is the first number it did not use, and the caller must pass that
    // on to the next fragment so names never repeat within one query. Example: an and of two
    // equals criteria entered with 0 yields :p0 and :p1 and returns 2. A null return means the
    // criterion is dropped. A fragment that can never match comes back as a real part such as
    // "1=2", so it still narrows an enclosing and.
    Object operator = criteria.get("operator");

    if (operator == null) {
      log.warn("Found criterion with a null operator. Skipping.");
      return null;
    }

    CriteriaPart criteriaPart = new CriteriaPart();
    criteriaPart.nextParameterNumber = nextParameterNumber;

    // extract operator specific part criteria
    String op = operator.toString();
    String fieldName = null;
    // A missing fieldName makes toString throw. The exception is swallowed and fieldName stays
    // null. That only matters for the field operators further down, since and, or and not never
    // read it.
    try {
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
      if (subCriteria == null) {
        log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
        return null;
      }
      // A sub-criteria value that is not Iterable yields a never-true part rather than null, so it
      // still excludes rows when combined with and.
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
      // not is evaluated as not(or of the same sub-criteria), so it matches rows where none of the
      // sub-criteria match. The copied map leaves the caller's criteria unchanged, and numbering
      // continues from this criterion's counter. If the or is dropped, not is dropped too instead
      // of becoming "not ()".
      criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);
      if (criteriaPart != null) {
        criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
      }
      return criteriaPart;
    }
    if ("or".equalsIgnoreCase(op)) {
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
          // Each child starts at the counter left by the last child that produced a part. A
          // skipped child returns null and uses up no number. Example: three single-value children
          // with the second skipped get :p0 and :p1, and the or's counter ends at 2.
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
      // When every child was skipped, the whole or returns null and is dropped by its parent
      // rather than emitting an empty "()".
      if (restrictions.size() > 0) {
        for (CriteriaPart restrp : restrictions) {
          if (!"".equals(criteriaPart.wherePart)) {
            criteriaPart.wherePart += " or ";
          }
          criteriaPart.wherePart += restrp.wherePart;
          // The three lists are appended in child order, which is also the order of the
          // placeholders in the joined text, so index i in each list still describes the same
          // parameter.
          criteriaPart.parameterNames.addAll(restrp.parameterNames);
          criteriaPart.parameters.addAll(restrp.parameters);
          criteriaPart.beanParameterTypes.addAll(restrp.beanParameterTypes);
        }
        // The parentheses let the result sit inside an and or a not without relying on operator
        // precedence, as in "(a.x = :p0 or a.y = :p1)".
        criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
        return criteriaPart;
      }
      return null;
    }
    // Same joining and numbering rules as or, with " and " as the separator. If every child is
    // skipped the result is null.
    if ("and".equalsIgnoreCase(op)) {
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
    // A null return drops the criterion entirely: inside an and it restricts nothing, and inside
    // an or it adds no alternative.
    if ("regexp".equalsIgnoreCase(op)) {
      return null; // not supported
    }
    if ("iregexp".equalsIgnoreCase(op)) {
      return null; // not supported
    }

    // operators on the field itself
    if (fieldName == null) {
      log.warn("Found criterion '" + op + "' with no field specified. Skipping.");
      return null;
    }

    DSField field = getField(fieldName);
    if (field == null) {
      log.warn("Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
      return null;
    }
    // Fragments use the bean property name, which can differ from the data source field name.
    // propertyType drives every cast and type check below, so it has to resolve to a class for the
    // field operators to run.
    propertyName = field.getBeanPropertyName();
    propertyType = DataTools.getPropertyType(beanClass, propertyName);

    value = criteria.get("value");
    start = criteria.get("start");
    end = criteria.get("end");

    // The date check runs on the raw value before castValue sees it. A Date (or a subclass such as
    // java.sql.Timestamp) against a non-date property is refused, as is a non-date against a date
    // property. A null value skips the check.
    if ("equals".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
        log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
        // Both forms below are never true. In strict mode "x <> x" is false for every non-null row
        // and unknown for null rows; in non-strict mode "1=2 and ..." is false outright. The part
        // is still returned rather than null, so the criterion excludes everything instead of
        // being ignored.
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
      // A null value splits by mode. Strict mode binds null into "= :pN", which under SQL null
      // rules matches no row. Non-strict mode rewrites it as "is null" and matches rows that have
      // no value.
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
      criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
      criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
      criteriaPart.parameters.add(value);
      criteriaPart.beanParameterTypes.add(propertyType);
      // Non-strict output spells out the non-null test, as in "a.age = :p0 and a.age is not null".
      if (!strictSQLFiltering) {
        criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
      }
      return criteriaPart;
    }
    // Mismatched or uncastable values make notEqual true rather than false. Strict "x = x" keeps
    // every non-null row; non-strict "1=1 or ..." keeps every row.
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
      // For a null value, strict mode binds null into "<> :pN" and matches nothing, while
      // non-strict mode returns the rows that do have a value.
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
        // Non-strict mode counts a null property as different from any value, as in "(a.age <> :p0
        // or a.age is null)". Strict mode leaves null rows out.
        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // In non-strict mode, range operators order null below every value: greaterThan and
    // greaterOrEqual exclude null rows, while lessThan and lessOrEqual include them. A null bound
    // means no restriction ("1=1") in non-strict mode. In strict mode it is bound as null and
    // matches nothing.
    if ("greaterThan".equalsIgnoreCase(op)) {
        // date & not date in value, field with strict sql
        if ((value != null) && (
             (Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
             (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))
           )) {
          log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " +
                   (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");
          if (strictSQLFiltering) {
              // The strict never-true form is "x <> x and x is null", which no row satisfies
              // whether x is null or not.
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
            criteriaPart.wherePart = "1=1";

          return criteriaPart;
        }
      }
      // Ordering comparisons need a Comparable after the cast. Any other type produces the same
      // never-matching part as a type mismatch.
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
        // Example with counter 0: "(a.age > :p0 and a.age is not null)", leaving the counter at 1.
        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // For lessThan, the non-strict fallback on a mismatch or failed cast is "x is null", not a
    // never-true form, because null rows still count as lower than any value. wherePart is empty
    // here, so += acts as an assignment.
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
          // Example: "(a.age < :p0 or a.age is null)" keeps rows without a value.
          criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value);
        criteriaPart.beanParameterTypes.add(propertyType);
        return criteriaPart;
      }
    }
    // greaterOrEqual follows greaterThan: nulls are excluded, and a null bound leaves the query
    // unrestricted in non-strict mode.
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
    // lessOrEqual follows lessThan: nulls are included in non-strict mode, including in the
    // fallback for mismatched values.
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
    // between is exclusive at both ends (> start and < end). The mismatch check allows either
    // bound to be null and only tests the bounds that are present.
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
        // Each bound is cast separately, and a failure on either one returns the never-true part
        // for the whole criterion.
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
      // The bounds left after the cast decide the shape. Both present gives a two-sided range, one
      // present gives an open range in non-strict mode, and none gives "1=1". In strict mode every
      // one-sided or empty case still emits both placeholders, with the missing bound bound as
      // null, which under SQL null rules matches no row.
      if (start != null) {
          if (!Comparable.class.isInstance(start)) {
              log.warn("Found criterion '" + op + "' with start value that is not instance of Comparable." +
                         "\nReturning predicate '1=2' (always false).");
              // A non-Comparable bound gives "1=2" in both modes, unlike the strict never-true
              // form used above.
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
              // The end placeholder is written as N+1 before the counter moves. The two add blocks
              // below must stay start-then-end so that :pN binds start and :pN+1 binds end.
              // Example with N=3: "(a.age > :p3 and a.age < :p4 and a.age is not null)", leaving
              // the counter at 5.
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
                  // With only an end bound, non-strict mode keeps null rows, consistent with
                  // treating null as lower than any value.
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
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
      }
    }
    // betweenInclusive uses SQL between, which includes both bounds; the one-sided forms use >=
    // and <=. Null bounds follow the same rules as between.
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
            // Same placeholder order as between: :pN is start and :pN+1 is end.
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
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
      }
    }
    // iBetween compares string forms: concat(x,'') turns a number into text, and lower() drops
    // case on both sides. Numbers therefore order as text, so 100 sorts before 20. There is no
    // date mismatch check here. Bounds that are neither text nor number after the cast are handed
    // to between with the same criteria.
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
            // Only a bound that is present is type-checked. When start is text or a number but end
            // is not, the end check below sends the criterion to between instead.
            if (!(DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass()))) {
                Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                newCriteria.put("operator", "between");
                // The copy with operator set to between leaves the caller's map unchanged and
                // continues numbering from this criterion's counter.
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
            criteriaPart.wherePart = new StringBuilder()
                .append("(lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) > lower(:p").append(criteriaPart.nextParameterNumber).append(")")
                .append(" and lower(concat(").append(beanName).append(".").append(propertyName).append(",'')) < lower(:p").append(criteriaPart.nextParameterNumber + 1).append(")")
                .toString();
            if (!strictSQLFiltering) {
                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
            }
            criteriaPart.wherePart += ")";
            // Both bounds are bound as strings via toString, so the recorded parameter type is
            // String rather than the property type.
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
                  // With only an end bound, non-strict mode keeps null rows, as for between.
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
                // With no bounds, non-strict mode returns every row.
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
              }

            }
        }
    }
    // Case-insensitive counterpart of betweenInclusive, using between on lowered string forms.
    // Bounds that are neither text nor number fall back to betweenInclusive.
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
            if (!Comparable.class.isInstance(end)) {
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
                criteriaPart.wherePart = "1=1";

                return criteriaPart;
            }

          }
        }
    }
    // iEquals compares lower(concat(x,'')) with the lowered string form of the value, so it only
    // works for text and number properties; every other property type yields "1=2". Example: value
    // 42 on an Integer property binds "42". A failed cast gives "1=2" whether or not
    // strictSQLFiltering is set.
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

            // A null value matches rows whose string form is empty but not null, such as a text
            // property holding "".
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

        criteriaPart.wherePart =
            "(lower(concat(" + beanName + "." + propertyName + ",'')) = lower(:p" + criteriaPart.nextParameterNumber + ") and " +
                beanName + "." + propertyName + " is not null)";
        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
        criteriaPart.parameters.add(value.toString());
        criteriaPart.beanParameterTypes.add(String.class);
        return criteriaPart;
    }
    // iNotEqual is the complement of iEquals. Each case that makes iEquals never true makes this
    // one "1=1", and null rows count as not equal.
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

            // A null value keeps every row whose string form is not empty, plus null rows.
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
    // contains, startsWith and endsWith build a like pattern from the escaped value: "%v%", "v%"
    // and "%v" respectively. Text properties bind the pattern with the property type. Number
    // properties are matched on concat(x,'') and bind the pattern as String. Example: contains 5
    // on a number property matches 15 and 250.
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

            // A null value acts like an empty pattern: every row with a value matches.
            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
          return criteriaPart;
        }
        if (DataTools.isTextType(propertyType)) {
            criteriaPart.wherePart =
                "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "' and " +
                       beanName + "." + propertyName + " is not null)";
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            // The value goes through escapeValueForFilter with the same character that the escape
            // clause declares. The surrounding % signs are added afterwards, so they remain
            // wildcards.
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
    // The i-variants apply lower() to both the column and the pattern; numbers use
    // lower(concat(x,'')). Null values and unsupported types behave as in the case-sensitive
    // forms.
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
    // The not-variants return "1=1" wherever the positive form returns "1=2", and null rows count
    // as not containing the value.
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

            // '%' matches every non-null string, so this keeps only rows where the property is
            // null. That is the complement of contains with a null value.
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
            // In non-strict mode the fragment is wrapped once more with an "is null" test. Null
            // rows are kept in both modes.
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
    // isNull and notNull ignore value, start and end.
    if ("isNull".equalsIgnoreCase(op)) {
        criteriaPart.wherePart = beanName + "." + propertyName + " is null";
        return criteriaPart;
    }
    if ("notNull".equalsIgnoreCase(op)) {
        criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
        return criteriaPart;
    }
    // inSet needs a value, and null gives "1=2". An Iterable is treated as a list; anything else
    // is cast and compared as a single value with "=".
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
                // Each element is cast on its own. A null after the cast sets hasNulls instead of
                // adding a placeholder. An element whose cast fails is logged and left out, so
                // placeholders are numbered only for the kept values.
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
                // Examples with counter 0: [1, null, 3] gives "(a.id = :p0 or a.id = :p1 or a.id
                // is null)". [1, 3] gives "((a.id = :p0 or a.id = :p1) and a.id is not null)".
                // [null] gives "a.id is null". An empty list, or one where every cast fails, gives
                // "1=2".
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
    // notInSet is inSet wrapped in not, reusing the same numbering. When the list has no null,
    // rows with a null property come out as kept: "not ((a.id = :p0) and a.id is not null)" is
    // true for a null id. An empty list gives "not (1=2)", which keeps every row.
    if ("notInSet".equalsIgnoreCase(op)) {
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
    // The remaining operators compare two properties of the same row, and value holds the name of
    // the other field. A missing value or an unknown field gives "1=1", so the criterion restricts
    // nothing.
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
    Class otherPropertyType = DataTools.getPropertyType(beanClass, otherPropertyName);

    if ("equalsField".equalsIgnoreCase(op)) {
        // Two properties are comparable only when one type is assignable to the other. For
        // example, Integer and Number pass, while Integer and String do not. Incompatible pairs
        // give "1=2" here and "1=1" for notEqualField.
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
            log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                     "\nReturning predicate '1=2' (always false).");
            criteriaPart.wherePart = "1=2";
            return criteriaPart;
        }
        // equalsField ignores strictSQLFiltering. Two nulls count as equal, and one null against a
        // value counts as unequal.
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName + " and " +
                                     beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is not null" +
                                     ") or (" +
                                     beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
    if ("notEqualField".equalsIgnoreCase(op)) {
        if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
          log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible." +
                   "\nReturning predicate '1=1' (always true).");
          criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }
        // This is the negation of the equalsField form. Rows where exactly one side is null are
        // kept; rows where both are null are not.
        criteriaPart.wherePart = "not (" +
                                     "(" + beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName + " and " +
                                     beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is not null" +
                                     ") or (" +
                                     beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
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
        // Non-strict mode treats null as lower than any value, so a value counts as greater than a
        // null other field.
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName + ") or " +
                                     "(" + beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is null))";
        return criteriaPart;
    }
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
        // Non-strict mode treats null as lower than any value, so a null property counts as less
        // than a non-null other field.
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName + ") or " +
                                     "(" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is not null))";
        return criteriaPart;
    }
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
        // In non-strict mode, a null other field makes the row match whatever this property holds,
        // including null.
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName + ") or " + beanName + "." + otherPropertyName + " is null)";
        return criteriaPart;
    }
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
        // In non-strict mode, a null in this property makes the row match whatever the other field
        // holds.
        criteriaPart.wherePart = "((" + beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName + ") or " + beanName + "." + propertyName + " is null)";
        return criteriaPart;
    }
    // containsField builds the like pattern from the other field inside the query itself, so there
    // is no parameter and no escape clause. A % or _ stored in the other field matches as a
    // wildcard. Non-strict mode also matches rows where both fields are null.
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
                // Number properties are matched on their string form; for example, 1250 contains
                // an other field holding 25.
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
    // startsWithField and endsWithField follow containsField, using the patterns "y%" and "%y"
    // built from the other field.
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
    // An operator not handled above drops the criterion.
    log.warn("Not supported criterion '" + op + "'. Skipping.");
    return null;
  }


}
