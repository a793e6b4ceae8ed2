/*
 * Builds datasource definitions, returned as attribute maps, from JPA entities by two routes:
 * reflection over a class's JPA annotations, and the JPA metamodel of a persistence unit or entity
 * type. Both routes produce a map holding an ID, the server constructor, the bean class name, two
 * flags, an optional generatedBy string and a "fields" list with one map per property. getDSField
 * turns one Java field or getter into a field map from its annotations, and dsTypeForJavaType
 * supplies the default type names. Embedded values and entity references are flattened into
 * prefixed subfields by recursive calls. The reflection route walks the superclass chain first, so
 * inherited fields come before those declared in the class.
 */
package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Persistence;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.BasicType;
import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/*
 * The DSGenerator is used to create datasource definitions, returned as maps, from JPA
 * entity classes or the JPA metamodel. The generated definitions are intended as a quick
 * starting point for building your own datasources.
 */
public class JPADSGenerator {

    private static final String CLASS_NAME = JPADSGenerator.class.getName();

    /**
     * Logger named after this class; it is the only state shared by the static methods, and it is
     * used only for debug and warning output.
     */
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Create a one-off datasource definition for a class specified by its fully qualified
     * name and return it as a map.  The corresponding XML definition can be saved and edited
     * as desired.
     *
     * @param className the fully qualified name of a JPA Entity type for which to generate a datasource.
     * @return a map of datasource XML attributes for the specified JPA Entity type
     * @throws Exception if the generation has failed.
     */
    public static Map<String, Object> getDataSourceConfigFromJPAClass(String className) throws Exception {
        return _getDataSourceConfigFromJPAClass(className);
    }

    /**
     * Loads the class through Reflection.classForName and hands it to the reflection route.
     * Loading errors, and the exception thrown for a class without an accepted JPA annotation,
     * reach the caller unchanged.
     */
    static Map<String, Object> _getDataSourceConfigFromJPAClass(String className) throws Exception {
        log.debug("Instantiating class " + className);

        Class c = Reflection.classForName(className);

        return getDataSourceConfigFromJPAClass(c);
    }

    /**
     * Generates datasources for all the persistence entities within a named persistence unit
     * as defined in META-INF/persistence.xml.
     *
     * @param persistenceUnitName the persistence unit name as defined in META-INF/persistence.xml
     * @return a map of datasource IDs to the corresponding datasource data structures
     *
     * @throws Exception exception is thrown when the datasource generation has failed.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Map<String, Object>> generateFromPersistenceUnit(String persistenceUnitName) throws Exception {
        // Keyed by "<EntityName>_JPA", the same string each generated config stores under "ID", so
        // a key can be matched to the foreignKey and type values produced by getDSFields.
        Map<String, Map<String, Object>> dsList = new HashMap<String, Map<String, Object>>();
        log.debug("Generating data sources for entities mapped in persistence unit '" + persistenceUnitName + "'");

        // A new EntityManagerFactory is created for each call and closed once the configs are made.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory(persistenceUnitName);
        // The metamodel and its entity types are read only inside the loop below, which runs
        // before the factory is closed.
        Metamodel metamodel = emf.getMetamodel();
        Set<EntityType<?>> entities = metamodel.getEntities();

        for (EntityType<?> entity : entities) {
            // Relations are always generated on this route, so references become foreign key
            // fields and plural attributes are kept.
            dsList.put(entity.getName() + "_JPA", getDataSourceConfigFromEntityType(entity, true));
        }
        emf.close();

        log.debug("Generation complete.");

        return dsList;
    }

    /**
     * Create a one-off datasource definition for a class presented as the JPA Metamodel and return it as a map.
     * The corresponding XML definition can be saved and edited as desired.
     *
     * @param className  the fully qualified name of a JPA Entity type for which to generate a datasource.
     * @param metamodel  represents the managed types in a JVM
     * @return a map of datasource XML attributes for the specified JPA Entity type
     * @throws Exception in case of a failure
     */
    @SuppressWarnings({ "rawtypes"})
    public static Map<String, Object> getDataSourceConfigFromMetamodel(String className, Metamodel metamodel) throws Exception {
        // Defaults generateRelations to true, matching generateFromPersistenceUnit.
        return getDataSourceConfigFromMetamodel(className, metamodel, true);
    }

    @SuppressWarnings("rawtypes")
    static Map<String, Object> getDataSourceConfigFromMetamodel(String className, Metamodel metamodel, boolean generateRelations) throws Exception {
        log.debug("Instantiating class " + className);

        Class c = Reflection.classForName(className);
        // Metamodel.entity throws IllegalArgumentException when the class is not a managed entity
        // type, so a non-entity class fails here before any map is built.
        EntityType entity = metamodel.entity(c);

        return getDataSourceConfigFromEntityType(entity, generateRelations);
    }

    /**
     * Create a one-off datasource definition for a class presented as the JPA Metamodel <code>EntityType</code> and return it as a map.
     * The corresponding XML definition can be saved and edited as desired.
     *
     * @param entity  corresponding to a specific entity, embeddable or mapped superclass type
     * @param generateRelations whether to generate field definitions for relations
     * @return a map of datasource XML attributes for the specified JPA Entity type
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Map<String, Object> getDataSourceConfigFromEntityType(EntityType entity, boolean generateRelations) {
        Map<String, Object> config = new HashMap<String, Object>();

        // For an entity named Order this gives "Order_JPA". The reflection route instead uses the
        // bare simple class name, so IDs from the two routes differ.
        String id = entity.getName() + "_JPA";
        log.debug("Generating data source '" + id + "' for class " + entity.getJavaType().getName());

        config.put("ID", id);
        config.put("serverConstructor", "com.belvenix.jpa.JPADataSource");
        config.put("beanClassName", entity.getJavaType().getName());
        config.put("dropExtraFields", Boolean.TRUE);
        config.put("willHandleAdvancedCriteria", Boolean.TRUE);

        Config iscConfig = Config.getGlobal();
        // generatedBy is added only when a global Config exists; its value is the two config
        // strings joined by one space.
        if (iscConfig != null) {
            String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
            config.put("generatedBy", version);
        }

        // Field order follows the iteration order of the metamodel's attribute set.
        List<Map<String, Object>> dsFields = getDSFields(entity.getAttributes(), generateRelations);

        config.put("fields", dsFields);

        return config;
    }

    /**
     * Converts a set of metamodel attributes into field maps. Each attribute's Java member first
     * goes through getDSField for annotation-derived keys, then the metamodel overrides name,
     * primaryKey and required, and fills a missing type. Embeddable and entity-reference
     * attributes are expanded by recursive calls into several prefixed fields instead of one
     * field.
     */
    @SuppressWarnings("rawtypes")
    private static List<Map<String, Object>> getDSFields(Set attributes, boolean generateRelations) {
        List<Map<String, Object>> dsFields = new ArrayList<Map<String, Object>>();

        for (Object attribute : attributes) {
            log.debug("Generating field '" + ((Attribute)attribute).getName() + "' of type " + ((Attribute)attribute).getJavaType().getName());
            // getDSField returns null for members it skips, such as static, final or transient
            // members, or a member marked @Transient. The attribute is still mapped by JPA, so an
            // empty map is used and filled from metamodel data below.
            Map<String, Object> dsField = getDSField(((Attribute)attribute).getJavaMember());
            if (dsField == null) {
                log.warn("Property not found for mapped attribute.");
                dsField = new HashMap<String, Object>();
            }
            // The metamodel name replaces whatever name getDSField derived from the field or
            // getter.
            dsField.put("name", ((Attribute)attribute).getName());

            if (attribute instanceof SingularAttribute) {
                SingularAttribute sa = (SingularAttribute) attribute;
                Type type = sa.getType();

                if (type instanceof BasicType) {
                    if (sa.isId()) {
                        dsField.put("primaryKey", Boolean.TRUE);
                    }

                    // Decided in this order: an optional attribute is not required; a generated
                    // id, whose type getDSField set to "sequence" from @GeneratedValue, is not
                    // required; anything else is required. This overrides any required value taken
                    // from @Basic or @Column.
                    if (sa.isOptional()) {
                        dsField.put("required", Boolean.FALSE);
                    }
                    else if("sequence".equals(dsField.get("type"))) {
                        dsField.put("required", Boolean.FALSE);
                    }
                    else {
                        dsField.put("required", Boolean.TRUE);
                    }

                    // A type is filled only when getDSField supplied none, which is the case when
                    // the member was skipped and the map started empty. An enum type then gets
                    // "enum" and a valueMap from Reflection.getEnumValues with false.
                    if(dsField.get("type") == null) {
                        Class javaType = sa.getJavaType();
                        dsField.put("type", dsTypeForJavaType(javaType));
                        if ("enum".equals(dsField.get("type"))) {
                            Map<Object, String> values = Reflection.getEnumValues(javaType, false);
                            dsField.put("valueMap", values);
                        }
                    }

                    log.debug("Singular field configuration generated: " + dsField);
                } else if (type instanceof EmbeddableType) {
                    log.debug("Property with embedded fields. Generating subproperties for type " + ((EmbeddableType)type).getJavaType().getName());
                    // Recursion over the embeddable's own attributes; nested embeddables are
                    // flattened the same way, one level per call.
                    List<Map<String, Object>> embeddedFields = getDSFields(((EmbeddableType) type).getAttributes(), generateRelations);

                    for (Map<String, Object> embeddedField : embeddedFields) {
                        String propertyName = sa.getName();
                        String embeddedPropertyName = (String) embeddedField.get("name");

                        // For property "address" with subfield "city" this gives name
                        // "address_city" and valueXPath "address/city". A deeper level is prefixed
                        // again, for example "owner_address_city".
                        embeddedField.put("name", propertyName + "_" + embeddedPropertyName);
                        embeddedField.put("valueXPath", propertyName + "/" + embeddedPropertyName);

                        // For an embedded id, every subfield becomes part of the primary key.
                        if (sa.isId()) {
                            embeddedField.put("primaryKey", Boolean.TRUE);
                        }

                        log.debug("Updated subproperty field configuration: " + dsField);
                        dsFields.add(embeddedField);
                    }
                    log.debug("Subproperties generated.");
                    // Only the subfields are added; the continue skips adding the embedding
                    // attribute's own map.
                    continue;
                } else if (type instanceof EntityType) {
                    if (generateRelations) {
                        log.debug("Property with reference to another entity. Generating reference totype " +
                                ((EntityType) type).getJavaType().getName());
                        List<Map<String, Object>> entityFields;
                        try {
                            // Only the target entity's id attributes become fields, each with a
                            // foreignKey to "<Entity>_JPA.<id>": its single id, else the
                            // attributes of its @IdClass.
                            EntityType target = (EntityType) type;
                            entityFields = getDSFields(target.hasSingleIdAttribute() ? Collections.singleton(target.getId(target.getIdType().getJavaType())) : target.getIdClassAttributes(), generateRelations);
                        } catch (Exception ex) {
                            entityFields = new ArrayList<Map<String, Object>>();
                        }

                        for (Map<String, Object> entityField : entityFields) {
                            // The id's primaryKey flag belongs to the referenced entity, so it is
                            // removed to keep the reference from becoming a key of this
                            // datasource.
                            entityField.remove("primaryKey");
                            String propertyName = sa.getName();
                            String entityPropertyName = (String) entityField.get("name");

                            entityField.put("name", propertyName + "_" + entityPropertyName);
                            entityField.put("valueXPath", propertyName + "/" + entityPropertyName);
                            // For attribute "customer" referencing entity Customer whose id is
                            // "id": name "customer_id", valueXPath "customer/id", foreignKey
                            // "Customer_JPA.id". Other keys of the id field, such as a "sequence"
                            // type, carry over unchanged.
                            entityField.put("foreignKey", ((EntityType) type).getName() + "_JPA" + "." + entityPropertyName);

                            log.debug("Updated reference field configuration: " + dsField);
                            dsFields.add(entityField);
                        }

                        log.debug("Reference generated.");
                        continue;
                    } else {
                        log.debug("Property with reference to another entity skipped: " + dsField);
                        continue;
                    }
                } else {
                    // Any other singular type falls back to the same type derivation as a basic
                    // attribute and is then added as one field.
                    log.warn("Unknown property type.");
                    if(dsField.get("type") == null) {
                        Class javaType = sa.getJavaType();
                        dsField.put("type", dsTypeForJavaType(javaType));
                        if ("enum".equals(dsField.get("type"))) {
                            Map<Object, String> values = Reflection.getEnumValues(javaType, false);
                            dsField.put("valueMap", values);
                        }
                    }
                }
            } else if (attribute instanceof PluralAttribute) {
                // With relations off, collections and maps are dropped entirely.
                if (!generateRelations) {
                    log.debug("Plural field skipped: " + dsField);
                    continue;
                }

                // The value stored here is the string "true", not a Boolean.
                dsField.put("multiple", "true");
                Type elementType = ((PluralAttribute) attribute).getElementType();
                dsField.put("javaClass", elementType.getJavaType().getName());

                // A collection of entities takes the related datasource ID as its type, for
                // example "Item_JPA"; other element types are mapped through dsTypeForJavaType.
                if (elementType instanceof EntityType) {
                    dsField.put("type", ((EntityType)elementType).getName() + "_JPA");
                } else {
                    dsField.put("type", dsTypeForJavaType(elementType.getJavaType()));
                }

                if (attribute instanceof MapAttribute) {
                    // Map attributes also record their key class; the element class was already
                    // stored as javaClass.
                    dsField.put("javaKeyClass", ((MapAttribute) attribute).getKeyJavaType().getName());
                }
                log.debug("Plural field configuration generated: " + dsField);
            }
            // Reached by the basic, unknown-type and plural paths; the embedded and reference
            // paths added their subfields and continued earlier.
            dsFields.add(dsField);
        }
        return dsFields;
    }

    /*
     * Create a one-off datasource definition for a class and return it as a map.  The corresponding
     * XML definition can be saved and edited as desired.
     */
    @SuppressWarnings({"unchecked"})
    private static Map<String, Object> getDataSourceConfigFromJPAClass(Class c) throws Exception {
        log.debug("Generating data source '" + c.getSimpleName() + "' for class " + c.getName());
        Map<String, Object> config = new HashMap<String, Object>();

        // The bare simple class name, with no "_JPA" suffix, unlike IDs from the metamodel route.
        config.put("ID", c.getSimpleName());
        config.put("serverConstructor", "com.belvenix.jpa.JPADataSource");
        config.put("beanClassName", c.getName());
        config.put("dropExtraFields", Boolean.TRUE);
        config.put("willHandleAdvancedCriteria", Boolean.TRUE);

        Config iscConfig = Config.getGlobal();
        if (iscConfig != null) {
            String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
            config.put("generatedBy", version);
        }

        // Only @Entity, @MappedSuperclass and @Embeddable classes are accepted. Any other class
        // throws at the end, and the superclass recursion below relies on that exception to stop.
        boolean isEntity = hasAnnotation(c, Entity.class, MappedSuperclass.class, Embeddable.class);
        if (isEntity) {
            List<Map<String, Object>> dsFields = null;
            try {
                // Walks up the superclass chain; the first unannotated superclass, such as Object,
                // throws and is caught, giving an empty starting list.
                Map<String, Object> superClassDS = getDataSourceConfigFromJPAClass(c.getSuperclass());
                // The superclass's field list is reused and appended to, so inherited fields
                // precede this class's own fields.
                dsFields = (List<Map<String, Object>>) superClassDS.get("fields");
            } catch (Exception ex) {
                //Superclass can be missing or not annotated.
                dsFields = new ArrayList<Map<String, Object>>();
            }

            // Declared fields only, private ones included; inherited fields come from the
            // superclass recursion.
            Field[] fields = c.getDeclaredFields();
            // getMethods includes inherited public methods; property access takes only the getters
            // declared here, since the superclass fields were already added.
            Method[] methods = c.getMethods();

            // Chooses the access style: field access if any declared field has @Id or @EmbeddedId;
            // otherwise getter access if any public method has one; otherwise field access. For
            // example, a class whose only @Id sits on getId() is read through its getters.
            boolean annotatedFields = false;

            for (Field field : fields) {
                if (hasAnnotation(field, Id.class, EmbeddedId.class)) {
                    log.debug("Fields are annotated.");
                    annotatedFields = true;
                    break;
                }
            }

            if (!annotatedFields) {
                boolean annotatedMethods = false;
                for (Method method : methods) {
                    // getMethods includes inherited public methods, so an @Id getter declared on a
                    // superclass also selects getter access for this class.
                    if (hasAnnotation(method, Id.class, EmbeddedId.class)) {
                        log.debug("Methods are annotated.");
                        annotatedMethods = true;
                        break;
                    }
                }
                if (!annotatedMethods) {
                    log.debug("Neither fields nor methods are annotated. Using fields.");
                    annotatedFields = true;
                }
            }

            if (annotatedFields) {
                for (Field field : fields) {
                    log.debug("Generating field '" + getPropertyName(field) + "' of type " + field.getType().getName());
                    // Three outcomes: null means skip the field, an empty map marks an @Embedded
                    // or @EmbeddedId field to expand, and anything else is a complete field map.
                    Map<String, Object> dsField = getDSField(field);
                    if (dsField == null) {
                        log.debug("Skipping.");
                        continue;
                    } else if (dsField.isEmpty()) {
                        String propertyName = getPropertyName(field);
                        // The embedded type is generated through the same method, so it must carry
                        // an accepted annotation; otherwise the catch leaves it with no subfields.
                        Map<String, Object> annotationValues = getAnnotationParameterValues(field, Embedded.class);
                        if (annotationValues != null) {
                            log.debug("Property with embedded fields. Generating subproperties for type " + field.getType().getName());
                            Map<String, Object> embeddedClassDS = new HashMap<String, Object>();
                            try {
                                embeddedClassDS = getDataSourceConfigFromJPAClass(field.getType());
                            } catch (Exception ex) {
                                // A type that fails generation adds no subproperties.
                                embeddedClassDS.put("fields", new ArrayList<Map<String, Object>>());
                            }
                            List<Map<String, Object>> embeddedFields = (List<Map<String, Object>>) embeddedClassDS.get("fields");
                            for (Map<String, Object> embeddedField : embeddedFields) {
                                String embeddedPropertyName = (String) embeddedField.get("name");

                                embeddedField.put("name", propertyName + "_" + embeddedPropertyName);
                                // Here the valueXPath uses '.', for example "address.city", where
                                // getDSFields uses the "owner/sub" form.
                                embeddedField.put("valueXPath", field.getName() + "." + embeddedPropertyName);

                                // Subfields are appended in place of the field itself; the
                                // continue below keeps the empty marker map out of the list.
                                dsFields.add(embeddedField);

                                log.debug("Updated subproperty field configuration: " + embeddedField);
                            }
                            log.debug("Subproperties generated.");
                            continue;
                        }
                        // Same expansion for an embedded id, except that each subfield is also
                        // flagged as a primary key.
                        annotationValues = getAnnotationParameterValues(field, EmbeddedId.class);
                        if (annotationValues != null) {
                            log.debug("Property with embedded fields. Generating subproperties for type " + field.getType().getName());
                            Map<String, Object> embeddedClassDS = new HashMap<String, Object>();
                            try {
                                embeddedClassDS = getDataSourceConfigFromJPAClass(field.getType());
                            } catch (Exception ex) {
                                // A type that fails generation adds no subproperties.
                                embeddedClassDS.put("fields", new ArrayList<Map<String, Object>>());
                            }
                            List<Map<String, Object>> embeddedFields = (List<Map<String, Object>>) embeddedClassDS.get("fields");
                            for (Map<String, Object> embeddedField : embeddedFields) {
                                String embeddedPropertyName = (String) embeddedField.get("name");

                                embeddedField.put("name", propertyName + "_" + embeddedPropertyName);
                                embeddedField.put("valueXPath", field.getName() + "." + embeddedPropertyName);
                                embeddedField.put("primaryKey", Boolean.TRUE);

                                dsFields.add(embeddedField);

                                log.debug("Updated subproperty field configuration: " + embeddedField);
                            }
                            log.debug("Subproperties generated.");
                            continue;
                        }
                    } else {
                        log.debug("Field configuration generated: " + dsField);
                    }
                    dsFields.add(dsField);
                }
            } else {
                for (Method method : methods) {
                    // Only getters declared by this class are used, because inherited ones were
                    // already covered by the superclass recursion.
                    if (method.getDeclaringClass() != c) {
                        continue;
                    }
                    log.debug("Generating field '" + getPropertyName(method) + "' of type " + method.getReturnType().getName());
                    // getDSField returns null for methods whose names start with neither "get" nor
                    // "is", so setters and other methods are skipped.
                    Map<String, Object> dsField = getDSField(method);
                    if (dsField == null) {
                        log.debug("Skipping.");
                        continue;
                    } else if (dsField.isEmpty()) {
                        // Property name derived from the getter, for example getHomeAddress gives
                        // homeAddress; it is used for both the name prefix and the valueXPath, as
                        // in "homeAddress.city".
                        String methodName = getPropertyName(method);
                        Map<String, Object> annotationValues = getAnnotationParameterValues(method, Embedded.class);
                        if (annotationValues != null) {
                            log.debug("Property with embedded fields. Generating subproperties for type " + method.getReturnType().getName());
                            Map<String, Object> embeddedClassDS = new HashMap<String, Object>();
                            try {
                                embeddedClassDS = getDataSourceConfigFromJPAClass(method.getReturnType());
                            } catch (Exception ex) {
                                // A type that fails generation adds no subproperties.
                                embeddedClassDS.put("fields", new ArrayList<Map<String, Object>>());
                            }
                            List<Map<String, Object>> embeddedFields = (List<Map<String, Object>>) embeddedClassDS.get("fields");
                            for (Map<String, Object> embeddedField : embeddedFields) {
                                String embeddedPropertyName = (String) embeddedField.get("name");

                                embeddedField.put("name", methodName + "_" + embeddedPropertyName);
                                embeddedField.put("valueXPath", methodName + "." + embeddedPropertyName);

                                dsFields.add(embeddedField);

                                log.debug("Updated subproperty field configuration: " + embeddedField);
                            }
                            log.debug("Subproperties generated.");
                            continue;
                        }
                        annotationValues = getAnnotationParameterValues(method, EmbeddedId.class);
                        if (annotationValues != null) {
                            log.debug("Property with embedded fields. Generating subproperties for type " + method.getReturnType().getName());
                            Map<String, Object> embeddedClassDS = new HashMap<String, Object>();
                            try {
                                embeddedClassDS = getDataSourceConfigFromJPAClass(method.getReturnType());
                            } catch (Exception ex) {
                                // A type that fails generation adds no subproperties.
                                embeddedClassDS.put("fields", new ArrayList<Map<String, Object>>());
                            }
                            List<Map<String, Object>> embeddedFields = (List<Map<String, Object>>) embeddedClassDS.get("fields");
                            for (Map<String, Object> embeddedField : embeddedFields) {
                                String embeddedPropertyName = (String) embeddedField.get("name");

                                embeddedField.put("name", methodName + "_" + embeddedPropertyName);
                                embeddedField.put("valueXPath", methodName + "." + embeddedPropertyName);
                                // Each subfield of a getter-based embedded id becomes part of the
                                // primary key.
                                embeddedField.put("primaryKey", Boolean.TRUE);

                                dsFields.add(embeddedField);

                                log.debug("Updated subproperty field configuration: " + embeddedField);
                            }
                            log.debug("Subproperties generated.");
                            continue;
                        }
                    } else {
                        log.debug("Field configuration generated: " + dsField);
                    }
                    dsFields.add(dsField);
                }
            }

            config.put("fields", dsFields);

            return config;
        } else {
            // Also thrown for unannotated superclasses during recursion, where the callers above
            // catch it.
            throw new Exception("Class not is not annotated as entity: " + c.getName());
        }
    }

    private static Map<String, Object> getDSField(Object property) {
        Map<String, Object> dsField = new HashMap<String, Object>();

        Class propertyType = null;

        // Null for getter names without a get or is prefix, and for objects that are neither a
        // Field nor a Method.
        String propertyName = getPropertyName(property);

        if (propertyName == null) {
            return null;
        }

        int modifiers = 0;

        if (property instanceof Field) {
            propertyType = ((Field) property).getType();
            modifiers = ((Field) property).getModifiers();
        } else if (property instanceof Method) {
            propertyType = ((Method) property).getReturnType();
            modifiers = ((Method) property).getModifiers();
        }

        // Excludes the "class" property that getClass would produce.
        if ("class".equals(propertyName)) {
            return null;
        }

        // Applies to getters as well, so a final or static getter method is skipped just like a
        // final or static field.
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)) {
            return null;
        }

        if (hasAnnotation(property, Transient.class)) {
            return null;
        }

        // Embedded properties are expanded by the caller; an empty map marks them.
        if (hasAnnotation(property, Embedded.class, EmbeddedId.class)) {
            return dsField;
        }

        dsField.put("name", propertyName);
        // Default type from the Java class; the annotation checks below may replace it.
        dsField.put("type", dsTypeForJavaType(propertyType));

        Map<String, Object> annotationValues = getAnnotationParameterValues(property, Enumerated.class);
        if (annotationValues != null) {
            // EnumType.STRING gives "enum" with Reflection.getEnumValues(type, false); any other
            // value, including ORDINAL, gives "intEnum" with getEnumValues(type, true).
            Object value = annotationValues.get("value");
            if (value != null && EnumType.STRING.equals(value)) {
                Map<Object, String> values = Reflection.getEnumValues(propertyType, false);
                dsField.put("type", "enum");
                dsField.put("valueMap", values);
            } else {
                Map values = Reflection.getEnumValues(propertyType, true);
                dsField.put("type", "intEnum");
                dsField.put("valueMap", values);
            }
        }

        annotationValues = getAnnotationParameterValues(property, Temporal.class);
        if (annotationValues != null) {
            Object value = annotationValues.get("value");
            // DATE gives "date", TIME gives "time", and any other value, such as TIMESTAMP, gives
            // "datetime".
            if (TemporalType.DATE.equals(value)) {
                dsField.put("type", "date");
            } else if (TemporalType.TIME.equals(value)) {
                dsField.put("type", "time");
            } else {
                dsField.put("type", "datetime");
            }
        }

        annotationValues = getAnnotationParameterValues(property, Basic.class);
        if (annotationValues != null) {
            // optional=true gives required false and optional=false gives required true; when no
            // value was read, required is set to false.
            Object value = annotationValues.get("optional");
            if (value != null) {
                if (value instanceof Boolean) {
                    dsField.put("required", !(Boolean) value);
                }
            } else {
                dsField.put("required", Boolean.FALSE);
            }
        }

        annotationValues = getAnnotationParameterValues(property, Column.class);
        if (annotationValues != null) {
            // Runs after @Basic, so nullable wins. For example, @Basic(optional=false) with
            // @Column left at nullable=true ends with required false.
            Object value = annotationValues.get("nullable");
            if (value != null) {
                if (value instanceof Boolean) {
                    dsField.put("required", !(Boolean) value);
                }
            } else {
                dsField.put("required", Boolean.FALSE);
            }

            value = annotationValues.get("insertable");
            // canEdit starts true and takes insertable; updatable is applied only when canEdit is
            // false. Traced: insertable=false with updatable=true gives true, and insertable=true
            // with updatable=false stays true. Only when both are false does canEdit end false.
            dsField.put("canEdit", Boolean.TRUE);
            if (value != null && value instanceof Boolean) {
                dsField.put("canEdit", value);
            }
            value = annotationValues.get("updatable");
            if (value != null) {
                if (value instanceof Boolean) {
                    if (Boolean.FALSE.equals(dsField.get("canEdit"))) {
                        dsField.put("canEdit", value);
                    }
                }
            } else {
                dsField.put("canEdit", Boolean.TRUE);
            }
            // The annotation's default length is read too, so a @Column without an explicit length
            // still yields the JPA default of 255.
            value = annotationValues.get("length");
            if (value != null) {
                if (value instanceof Integer) {
                    dsField.put("length", value);
                }
            }
        }

        annotationValues = getAnnotationParameterValues(property, Id.class);
        if (annotationValues != null) {
            // Only primaryKey is set here; whether the field is required comes from the other
            // annotations.
            dsField.put("primaryKey", Boolean.TRUE);
        }

        annotationValues = getAnnotationParameterValues(property, GeneratedValue.class);
        if (annotationValues != null) {
            // Generated values become a hidden, read-only, optional "sequence" field; getDSFields
            // checks this type to keep generated ids optional.
            dsField.put("type", "sequence");
            dsField.put("hidden", Boolean.TRUE);
            dsField.put("canEdit", Boolean.FALSE);
            dsField.put("required", Boolean.FALSE);
        }

        annotationValues = getAnnotationParameterValues(property, Lob.class);
        if (annotationValues != null) {
            // Checked last, so a @Lob property is "binary" whatever its Java type or earlier
            // annotations gave.
            dsField.put("type", "binary");
        }

        return dsField;
    }

    /**
     * A field name is returned unchanged. A getter loses its "get" or "is" prefix and has its next
     * letter lowercased: getFirstName gives firstName, isActive gives active. Any other method
     * name returns null.
     */
    public static String getPropertyName(Object property) {
        if (property instanceof Field) {
            return ((Field) property).getName();
        } else if (property instanceof Method) {
            String propertyName = ((Method) property).getName();
            if (propertyName.startsWith("get")) {
                propertyName = propertyName.substring(3);
            } else if (propertyName.startsWith("is")) {
                propertyName = propertyName.substring(2);
            } else {
                return null;
            }
            propertyName = propertyName.substring(0, 1).toLowerCase() + propertyName.substring(1);
            return propertyName;
        }
        return null;
    }

    public static String dsTypeForJavaType(Class type) {
        if (type.isArray()) {
            return "any";
        }
        if (boolean.class.equals(type)) {
            return "boolean";
        } else if (byte.class.equals(type)) {
            return "integer";
        } else if (short.class.equals(type)) {
            return "integer";
        } else if (int.class.equals(type)) {
            return "integer";
        } else if (long.class.equals(type)) {
            return "integer";
        } else if (float.class.equals(type)) {
            return "float";
        } else if (double.class.equals(type)) {
            return "float";
        } else if (char.class.equals(type)) {
            return "text";
        } else if (String.class.isAssignableFrom(type)) {
            return "text";
        } else if (Character.class.isAssignableFrom(type)) {
            return "text";
        } else if (Boolean.class.isAssignableFrom(type)) {
            return "boolean";
        } else if (Byte.class.isAssignableFrom(type)) {
            return "integer";
        } else if (Short.class.isAssignableFrom(type)) {
            return "integer";
        } else if (Integer.class.isAssignableFrom(type)) {
            return "integer";
        } else if (Long.class.isAssignableFrom(type)) {
            return "integer";
        } else if (Float.class.isAssignableFrom(type)) {
            return "float";
        } else if (Double.class.isAssignableFrom(type)) {
            return "float";
        } else if (BigInteger.class.isAssignableFrom(type)) {
            return "integer";
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            return "float";
        } else if (java.sql.Date.class.isAssignableFrom(type)) {
            // java.sql types extend java.util.Date, so they are checked first
            return "date";
        } else if (Time.class.isAssignableFrom(type)) {
            return "time";
        } else if (Timestamp.class.isAssignableFrom(type)) {
            return "datetime";
        } else if (Date.class.isAssignableFrom(type)) {
            return "datetime";
        } else if (Calendar.class.isAssignableFrom(type)) {
            return "datetime";
        } else if (type.isEnum()) {
            return "enum";
        } else {
            // Enum types give "enum"; anything unrecognized, such as an entity or a collection
            // type, gives "any".
            return "any";
        }
    }

    /**
     * True when any of the given annotation types is present on a Class, Field or Method. Any
     * other target, null included, leaves the array empty and yields false.
     */
    public static boolean hasAnnotation(Object target, Class... annotationClasses) {
        Annotation[] annotations = new Annotation[0];

        if (target instanceof Class) {
            Class c = (Class) target;
            annotations = c.getAnnotations();
        } else if (target instanceof Field) {
            Field f = (Field) target;
            annotations = f.getAnnotations();
        } else if (target instanceof Method) {
            Method m = (Method) target;
            annotations = m.getAnnotations();
        }

        for (Annotation annotation : annotations) {
            for (Class annotationClass : annotationClasses) {
                if (annotationClass.isInstance(annotation)) {
                    return true;
                }
            }
        }

        return false;
    }

    @SuppressWarnings({"unchecked"})
    public static Map<String, Object> getAnnotationParameterValues(Object target, Class<? extends Annotation> annotationClass) {
        Annotation[] annotations = new Annotation[0];

        if (target instanceof Class) {
            Class c = (Class) target;
            annotations = c.getAnnotations();
        } else if (target instanceof Field) {
            Field f = (Field) target;
            annotations = f.getAnnotations();
        } else if (target instanceof Method) {
            Method m = (Method) target;
            annotations = m.getAnnotations();
        }

        for (Annotation annotation : annotations) {
            if (annotationClass.isInstance(annotation)) {
                return getAnnotationParameterValues(annotation);
            }
        }
        return null;
    }

    public static Map<String, Object> getAnnotationParameterValues(Annotation annotation) {
        Map<String, Object> values = new HashMap<String, Object>();

        if (annotation != null) {
            Class<? extends Annotation> annotationType = annotation.annotationType();

            Method[] methods = annotationType.getMethods();

            for (Method method : methods) {
                String name = method.getName();
                // Skips the methods of Annotation and Object, so only the annotation's own
                // elements are invoked.
                if ("annotationType".equals(name) ||
                        "equals".equals(name) ||
                        "getClass".equals(name) ||
                        "hashCode".equals(name) ||
                        "notify".equals(name) ||
                        "notifyAll".equals(name) ||
                        "toString".equals(name) ||
                        "wait".equals(name)) {
                    continue;
                }
                Object value = null;

                try {
                    value = method.invoke(annotation);
                } catch (IllegalAccessException e) {
                    //Not expected.
                } catch (IllegalArgumentException e) {
                    //Not expected.
                } catch (InvocationTargetException e) {
                    //Not expected.
                }

                // If invocation throws, value stays null and is still stored under the element's
                // name.
                values.put(method.getName(), value);
            }
        }
        return values;
    }
}
