/*
 * Checks data source configs generated from one entity class, from the whole persistence unit and
 * from the JPA metamodel, and that data sources built from them can write and read. Configs are
 * plain maps whose fields entry is a list of field maps, which fieldsByName indexes by name for
 * the assertions. One test also adds, updates and filters through the embedded address field of a
 * derived data source.
 */
package com.belvenix.jpa;

import static com.belvenix.jpa.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

class JPADSGeneratorTest {

    /**
     * A later field with the same name replaces an earlier one.
     */
    static Map<String, Map<String, Object>> fieldsByName(Map<String, Object> config) {
        Map<String, Map<String, Object>> fields = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> field : (List<Map<String, Object>>) config.get("fields")) {
            fields.put((String) field.get("name"), field);
        }
        return fields;
    }

    @Test
    void generatesAConfigFromAnEntityClass() throws Exception {
        Map<String, Object> config = JPADSGenerator.getDataSourceConfigFromJPAClass(Person.class.getName());

        assertEquals("Person", config.get("ID"));
        assertEquals(Person.class.getName(), config.get("beanClassName"));
        // generatedBy must be one token without $ or spaces, then a space and a yyyy-mm-dd date.
        assertTrue(config.get("generatedBy").toString().matches("[^$ ]+ \\d{4}-\\d{2}-\\d{2}"), config.get("generatedBy").toString());

        Map<String, Map<String, Object>> fields = fieldsByName(config);
        // The generated key is hidden and read-only, and not required since its value is
        // generated.
        assertEquals(map("name", "id", "type", "sequence", "primaryKey", true, "hidden", true, "canEdit", false, "required", false), fields.get("id"));
        // Not-null and length 40 on the column give required true and length 40.
        assertEquals(map("name", "name", "type", "text", "required", true, "canEdit", true, "length", 40), fields.get("name"));
        assertEquals("integer", fields.get("age").get("type"));
        assertEquals("boolean", fields.get("active").get("type"));
        assertEquals("date", fields.get("born").get("type"));
        // tier is stored by name, so each name maps to itself; grade is stored by ordinal, so 0
        // and 1 map to the names.
        assertEquals("enum", fields.get("tier").get("type"));
        assertEquals(map("LOW", "LOW", "HIGH", "HIGH"), fields.get("tier").get("valueMap"));
        assertEquals("intEnum", fields.get("grade").get("type"));
        assertEquals(Map.of(0, "LOW", 1, "HIGH"), fields.get("grade").get("valueMap"));
        // code is neither insertable nor updatable, so it is not editable.
        assertEquals(false, fields.get("code").get("canEdit"));
        // A large-object string is typed binary.
        assertEquals("binary", fields.get("notes").get("type"));
        assertEquals("address.city", fields.get("address_city").get("valueXPath"));
        // Transient and static members produce no fields.
        assertFalse(fields.containsKey("nickname") || fields.containsKey("instances"));

        assertThrows(Exception.class, () -> JPADSGenerator.getDataSourceConfigFromJPAClass(String.class.getName()));
    }

    @Test
    void aDataSourceDerivedFromTheEntityWritesAndFiltersAnEmbeddedField() throws Exception {
        // No fields are declared, so all of them, address_city included, come from the entity.
        define("PersonWithAddress", "schemaBean", Person.class.getName());
        runSql("delete from Person");
        // address_city fills an Address created for Ann; Bob is added without one.
        Person ann = (Person) execute("PersonWithAddress", "add", null, map("name", "Ann", "address_city", "Oslo")).getData();
        execute("PersonWithAddress", "add", null, map("name", "Bob"));
        assertEquals("Oslo", ann.getAddress().getCity());
        execute("PersonWithAddress", "update", null, map("id", ann.getId(), "address_city", "Rome"));

        // Matching ignores case; after the update the old city no longer matches, and the empty
        // fetch still returns Bob, who has no address.
        List people = fetch("PersonWithAddress", map("address_city", "rome"));
        assertEquals(1, people.size());
        assertEquals("Ann", ((Person) people.get(0)).getName());
        assertTrue(fetch("PersonWithAddress", map("address_city", "oslo")).isEmpty());
        assertEquals(2, fetch("PersonWithAddress", map()).size());
    }

    @Test
    void generatesConfigsFromThePersistenceUnitAndTheMetamodel() throws Exception {
        // Each entity in the test unit gets one config, keyed by its simple name plus _JPA.
        Map<String, Map<String, Object>> configs = JPADSGenerator.generateFromPersistenceUnit("test");
        assertEquals(Set.of("Person_JPA", "Customer_JPA", "Order_JPA"), configs.keySet());
        Map<String, Object> orders = fieldsByName(configs.get("Customer_JPA")).get("orders");
        // The one-to-many orders field is multiple, given as the string "true", and typed by the
        // target's config ID.
        assertEquals("true", orders.get("multiple"));
        assertEquals("Order_JPA", orders.get("type"));

        EntityManager em = EMF.getEntityManager("");
        Map<String, Object> orderConfig = JPADSGenerator.getDataSourceConfigFromMetamodel(Order.class.getName(), em.getMetamodel());
        em.close();
        Map<String, Object> customer = fieldsByName(orderConfig).get("customer_id");
        // The many-to-one customer becomes customer_id, a foreign key to the customer's id reached
        // through the customer/id path.
        assertEquals("Customer_JPA.id", customer.get("foreignKey"));
        assertEquals("customer/id", customer.get("valueXPath"));

        // Both configs are registered before an order is added without a customer and fetched
        // back.
        DataSource.fromConfig(configs.get("Customer_JPA"), null);
        DataSource.fromConfig(orderConfig, null);
        execute("Order_JPA", "add", null, map("item", "Generated tea"));
        List found = fetch("Order_JPA", map("item", "Generated tea"));
        assertEquals(1, found.size());
        assertEquals("Generated tea", ((Order) found.get(0)).getItem());
    }
}
