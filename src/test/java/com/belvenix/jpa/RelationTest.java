/*
 * Exercises how JPA-backed data sources handle relations: single foreign keys, multiple related
 * collections, includeFrom fields and configs generated from a persistence unit. The setup step
 * registers Customer, Order and OrderWithName once for the whole class, and every test builds its
 * own rows through "add" requests before checking fetches and getProperties output. Records from
 * one test stay visible to the others, so each test reads back only by the ids it just created.
 */
package com.belvenix.jpa;

import static com.belvenix.jpa.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RelationTest {

    @BeforeAll
    static void defineDataSources() throws Exception {
        // Customer's "orders" is typed by the Order data source and "favourites" by a foreign key
        // to Order.id; both are multiple, so each holds a collection of orders.
        define("Customer", "beanClassName", Customer.class.getName(), "fields", List.of(
                map("name", "id", "primaryKey", true), map("name", "name"),
                map("name", "orders", "type", "Order", "multiple", true),
                map("name", "favourites", "foreignKey", "Order.id", "multiple", "true")));
        // Kept as a list so OrderWithName can start from the same field set.
        List<Map<String, Object>> orderFields = List.of(
                map("name", "id", "primaryKey", true), map("name", "item"), map("name", "customer", "foreignKey", "Customer.id"));
        define("Order", "beanClassName", Order.class.getName(), "fields", orderFields);
        // List.of is immutable, so the fields are copied before adding; calling add on orderFields
        // directly would throw UnsupportedOperationException.
        List<Map<String, Object>> withName = new ArrayList<Map<String, Object>>(orderFields);
        withName.add(map("name", "customerName", "includeFrom", "Customer.name"));
        // OrderWithName maps the same Order bean but adds customerName, read from the linked
        // Customer's name.
        define("OrderWithName", "beanClassName", Order.class.getName(), "fields", withName);
    }

    /**
     * Returns the bean carried by the add response; tests use its generated id as the foreign key
     * value.
     */
    static Customer customer(String name) throws Exception {
        return (Customer) execute("Customer", "add", null, map("name", name)).getData();
    }

    /**
     * customerId may be null or an id no Customer has; either way the order is still added.
     */
    static Order order(String item, Object customerId) throws Exception {
        return (Order) execute("Order", "add", null, map("item", item, "customer", customerId)).getData();
    }

    /**
     * Converts a bean back into the record map the named data source produces, which the
     * assertions compare against.
     */
    static Map record(String dataSource, Object bean) throws Exception {
        return DataSource.forName(dataSource, null).getProperties(bean, null, true, true, null, null);
    }

    @Test
    void recordsHoldRelatedIdsAndRelatedRecords() throws Exception {
        Customer ann = customer("Ann");
        Order tea = order("Tea", ann.getId());

        // On the Order side the customer appears only as its id, not as a nested record.
        assertEquals(map("id", tea.getId(), "item", "Tea", "customer", ann.getId()), record("Order", tea));

        Customer fetched = (Customer) fetch("Customer", map("id", ann.getId())).get(0);
        Map customerRecord = record("Customer", fetched);
        // On the Customer side, orders expands to full Order records.
        assertEquals(List.of(map("id", tea.getId(), "item", "Tea", "customer", ann.getId())), customerRecord.get("orders"));
        assertEquals("Ann", customerRecord.get("name"));
    }

    @Test
    void anAddLinksTheCustomerItsIdNames() throws Exception {
        Customer bob = customer("Bob");
        assertEquals(bob.getId(), order("Coffee", bob.getId()).getCustomer().getId());
        // An id that matches no customer leaves the relation null rather than failing the add.
        assertNull(order("Milk", -1).getCustomer());
    }

    static Set<Long> favouriteIds(Customer customer) throws Exception {
        Set<Long> ids = new HashSet<Long>();
        // Re-fetches the customer, so the ids reflect what was stored rather than the stale bean
        // passed in; a set ignores the collection's order.
        for (Order order : ((Customer) fetch("Customer", map("id", customer.getId())).get(0)).getFavourites()) {
            ids.add(order.getId());
        }
        return ids;
    }

    @Test
    void anUpdateReplacesAnOwnedCollection() throws Exception {
        Customer cid = customer("Cid");
        Order cake = order("Cake", null);
        Order pie = order("Pie", null);

        execute("Customer", "update", null, map("id", cid.getId(), "favourites", List.of(cake.getId(), pie.getId())));
        assertEquals(Set.of(cake.getId(), pie.getId()), favouriteIds(cid));

        // Sending only pie drops cake, showing the collection is replaced, not merged.
        execute("Customer", "update", null, map("id", cid.getId(), "favourites", List.of(pie.getId())));
        assertEquals(Set.of(pie.getId()), favouriteIds(cid));
    }

    @Test
    void includedFieldsJoinTheRelatedRecord() throws Exception {
        Customer dot = customer("Dot");
        Order jam = order("Jam", dot.getId());

        DSRequest req = request("Order", "fetch", map("id", jam.getId()), null);
        // Here customerName is requested per call as an additional output; the OrderWithName fetch
        // below gets it from a declared field, and both resolve to "Dot".
        req.setAdditionalOutputs(List.of(new DSField(map("name", "customerName", "includeFrom", "Customer.name"))));
        DataSource orders = DataSource.forName("Order", req);
        Object fetched = ((List) orders.execute(req).getData()).get(0);
        assertEquals("Dot", orders.getProperties(fetched, null, true, true, null, null).get("customerName"));

        Object declared = fetch("OrderWithName", map("id", jam.getId())).get(0);
        assertEquals("Dot", record("OrderWithName", declared).get("customerName"));
    }

    @Test
    void anAddOrUpdatePassesOverAnIncludedField() throws Exception {
        Customer gus = customer("Gus");
        Customer hal = customer("Hal");
        Order fig = order("Fig", gus.getId());

        Map fetched = record("OrderWithName", fetch("OrderWithName", map("id", fig.getId())).get(0));
        // The fetched record still carries customerName "Gus"; only the foreign key moves to Hal.
        fetched.put("customer", hal.getId());
        execute("OrderWithName", "update", null, fetched);
        // Hal keeps his name, so the stale included value was not written into the newly linked
        // customer.
        assertEquals("Hal", ((Customer) fetch("Customer", map("id", hal.getId())).get(0)).getName());

        // Giving only customerName does not link a customer by name.
        Order nut = (Order) execute("OrderWithName", "add", null, map("item", "Nut", "customerName", "Gus")).getData();
        assertNull(nut.getCustomer());
    }

    @Test
    void generatedForeignKeyFieldsLinkAndReadTheRelatedId() throws Exception {
        // The generated configs are registered before use; Order_JPA exposes the relation as a
        // customer_id field.
        Map<String, Map<String, Object>> configs = JPADSGenerator.generateFromPersistenceUnit("test");
        DataSource.fromConfig(configs.get("Customer_JPA"), null);
        DataSource.fromConfig(configs.get("Order_JPA"), null);
        Customer eve = customer("Eve");
        Customer fay = customer("Fay");

        Order tea = (Order) execute("Order_JPA", "add", null, map("item", "Tea", "customer_id", eve.getId())).getData();
        assertEquals(eve.getId(), tea.getCustomer().getId());
        execute("Order_JPA", "update", null, map("id", tea.getId(), "customer_id", fay.getId()));
        Object moved = fetch("Order_JPA", map("id", tea.getId())).get(0);
        // After the update, customer_id reads back Fay's id, so the link was moved, not just
        // echoed.
        assertEquals(fay.getId(), record("Order_JPA", moved).get("customer_id"));
    }
}
