/*
 * Exercises the basic data source operations on the Person entity: defining data sources from a
 * field list or derived from the entity, add, update, remove and fetch with simple criteria, text
 * match styles, sorting and paging, and transaction outcome on failure or rollback. Rows are
 * deleted before each test, so counts and orders start from an empty table. Helpers build requests
 * with the static Requests functions and read Person beans back from the response data.
 */
package com.belvenix.jpa;

import static com.belvenix.jpa.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataSourceTest {

    @BeforeAll
    static void defineDataSource() throws Exception {
        // Only id, name and age are declared, so other Person properties in a request are not
        // written.
        define("Person", "beanClassName", Person.class.getName(), "fields", List.of(
                map("name", "id", "primaryKey", true), map("name", "name"), map("name", "age")));
    }

    @BeforeEach
    void clear() {
        runSql("delete from Person");
    }

    static Person add(String name, Integer age) throws Exception {
        return (Person) execute("Person", "add", null, map("name", name, "age", age)).getData();
    }

    @Test
    void definesDataSourcesByBeanClassNameAndBySchemaBean() throws Exception {
        // Field names come back in declaration order.
        assertEquals(List.of("id", "name", "age"), ((BasicDataSource) DataSource.forName("Person", null)).getFieldNames());

        // Derived from the entity: the declared age field is merged with the derived one and adds
        // its title, while derived fields such as active and address_city remain.
        BasicDataSource derived = (BasicDataSource) define("PersonDerived", "schemaBean", Person.class.getName(),
                "fields", List.of(map("name", "age", "title", "Age")));
        assertTrue(derived.getFieldNames().containsAll(List.of("id", "name", "age", "active", "address_city")));
        assertEquals("Age", derived.getField("age").get("title"));
        assertEquals("id", derived.getPrimaryKey());

        // String is not an entity, so derivation fails with this message prefix.
        Exception ex = assertThrows(Exception.class, () -> define("NoEntity", "schemaBean", String.class.getName()));
        assertTrue(ex.getMessage().startsWith("Unable to create autoDerive datasource"), ex.getMessage());
    }

    @Test
    void addAnswersThePersistedBeanAndAFetchSeesIt() throws Exception {
        // The age arrives as the string "30" and is stored as the integer 30; score is not a
        // declared field, so it is not saved and reads null.
        Person ann = (Person) execute("Person", "add", null, map("name", "Ann", "age", "30", "score", 9)).getData();
        assertNotNull(ann.getId());
        assertEquals(30, ann.getAge());
        assertNull(ann.getScore());
        Person fetched = (Person) fetch("Person", map("id", ann.getId())).get(0);
        assertEquals("Ann", fetched.getName());
    }

    @Test
    void updatesAndRemovesByPrimaryKey() throws Exception {
        Person ann = add("Ann", 30);
        execute("Person", "update", null, map("id", ann.getId(), "age", 31));
        assertEquals(31, ((Person) fetch("Person", map("id", ann.getId())).get(0)).getAge());

        DSResponse removed = execute("Person", "remove", map("id", ann.getId()), null);
        // The remove response data is the primary key map that was sent as criteria.
        assertEquals(map("id", ann.getId()), removed.getData());
        assertTrue(fetch("Person", map("id", ann.getId())).isEmpty());
    }

    static List<String> names(DSRequest req) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object person : (List) execute(req).getData()) {
            names.add(((Person) person).getName());
        }
        return names;
    }

    static List<String> names(String textMatchStyle, Map criteria) throws Exception {
        DSRequest req = request("Person", "fetch", criteria, null);
        req.setTextMatchStyle(textMatchStyle);
        req.setSortBy(List.of("name"));
        return names(req);
    }

    @Test
    void fetchesWithSimpleCriteria() throws Exception {
        add("Ann", 30);
        add("Anna", 25);
        add("Bob", 41);
        add("Dan", null);
        add("Joanne", 13);

        // With no textMatchStyle the match is exact but ignores case: "aNN" finds Ann, not Anna.
        assertEquals(List.of("Ann"), names(null, map("name", "aNN")));
        assertEquals(List.of("Ann", "Anna", "Joanne"), names("substring", map("name", "nn")));
        assertEquals(List.of("Ann", "Anna"), names("startsWith", map("name", "an")));
        // A number is compared as text: substring 3 finds ages 30 and 13, startsWith 3 only 30.
        assertEquals(List.of("Ann", "Joanne"), names("substring", map("age", 3)));
        assertEquals(List.of("Ann"), names("startsWith", map("age", 3)));
        // A null value selects rows whose age is null; a list selects rows matching any of its
        // values.
        assertEquals(List.of("Dan"), names(null, map("age", null)));
        assertEquals(List.of("Bob", "Dan"), names(null, map("name", Arrays.asList("Bob", "Dan"))));
        // The unknown nickname field is ignored, and "bob" still matches Bob.
        assertEquals(List.of("Bob"), names(null, map("nickname", "x", "name", "bob")));

        DSRequest sorted = request("Person", "fetch", map(), null);
        // A leading minus sorts descending.
        sorted.setSortBy(List.of("-name"));
        assertEquals(List.of("Joanne", "Dan", "Bob", "Anna", "Ann"), names(sorted));

        DSRequest paged = request("Person", "fetch", map(), null);
        paged.setSortBy(List.of("name"));
        // Rows count from 0 and endRow is exclusive: of Ann, Anna, Bob, Dan, Joanne, rows 1 and 2
        // come back, Anna first, while totalRows still counts all 5.
        paged.setStartRow(1);
        paged.setEndRow(3);
        DSResponse page = execute(paged);
        assertEquals(2, ((List) page.getData()).size());
        assertEquals("Anna", ((Person) ((List) page.getData()).get(0)).getName());
        assertEquals(5, page.getTotalRows());
        assertEquals(1, page.getStartRow());
        assertEquals(3, page.getEndRow());
    }

    @Test
    void aFailingRequestThrowsAndCommitsNothing() throws Exception {
        // The missing name breaks the not-null column, so the add throws and no row with age 7 is
        // left.
        assertThrows(Exception.class, () -> execute("Person", "add", null, map("age", 7)));
        assertTrue(fetch("Person", map("age", 7)).isEmpty());
    }

    @Test
    void aRequestMarkedForRollBackIsRolledBackOnSuccess() throws Exception {
        DSRequest req = request("Person", "add", null, map("name", "Ann"));
        // Resources are kept after execute, so the test drives the rest by hand in order: execute,
        // mark for rollback, signal success, then free. The row is gone afterwards, so the
        // rollback mark wins over the success signal.
        req.setFreeOnExecute(false);
        JPADataSource dataSource = (JPADataSource) DataSource.forName("Person", req);
        dataSource.execute(req);
        dataSource.markTransactionForRollBack(null);
        dataSource.onSuccess();
        dataSource.freeResources(req);
        assertTrue(fetch("Person", map("name", "Ann")).isEmpty());
    }
}
