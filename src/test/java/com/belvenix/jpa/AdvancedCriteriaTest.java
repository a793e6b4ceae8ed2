/*
 * Checks criteria trees, which are operator maps that may nest a list of further criteria, against
 * six fixed Person rows. The setup defines two data sources over the same entity, one with
 * strictSQLFiltering, loads the rows through the other, and then sets birth dates by SQL. Each
 * test fetches with one criteria map and compares sorted name-plus-age strings. Null ages, a null
 * score, missing birth dates and a name holding the LIKE wildcards % and _ exercise null handling
 * and literal text matching.
 */
package com.belvenix.jpa;

import static com.belvenix.jpa.Requests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdvancedCriteriaTest {

    /**
     * Both data sources get this same field list, so they differ only in strictSQLFiltering.
     */
    static final List<Map<String, Object>> FIELDS = List.of(
            map("name", "id", "primaryKey", true), map("name", "name"), map("name", "age"), map("name", "score"), map("name", "born"));

    @BeforeAll
    static void addPeople() throws Exception {
        define("PersonCriteria", "beanClassName", Person.class.getName(), "fields", FIELDS);
        define("PersonStrict", "beanClassName", Person.class.getName(), "fields", FIELDS, "strictSQLFiltering", true);
        // The Person table is shared with the other test classes, so leftover rows are removed
        // before the six are added.
        runSql("delete from Person");
        // Each row is name, age, score: Ann with a null age and C%_t with a null score test null
        // handling, and C%_t holds both wildcard characters.
        Object[][] people = {{"Ann", 40, 10}, {"Ann", null, 5}, {"Ann", 20, 30}, {"Bob", 50, 60}, {"C%_t", 35, null}, {"Cat", 31, 1}};
        for (Object[] person : people) {
            execute("PersonCriteria", "add", null, map("name", person[0], "age", person[1], "score", person[2]));
        }
        // Only Bob and Cat get a birth date; the other four stay null, which the date range test
        // relies on.
        runSql("update Person set born = DATE '1980-01-01' where name = 'Bob'", "update Person set born = DATE '2010-01-01' where name = 'Cat'");
    }

    static Map<String, Object> criterion(String operator, String fieldName, Object value) {
        return map("operator", operator, "fieldName", fieldName, "value", value);
    }

    static Map<String, Object> all(String operator, Map... criteria) {
        return map("operator", operator, "criteria", Arrays.asList(criteria));
    }

    /** Name and age of each person the criteria select, sorted. */
    static List<String> people(String dataSource, Map criteria) throws Exception {
        List<String> people = new ArrayList<String>();
        for (Object person : fetch(dataSource, criteria)) {
            // The age is appended as is, so a null age reads "Annnull"; sorting makes the
            // comparison independent of fetch order.
            people.add(((Person) person).getName() + ((Person) person).getAge());
        }
        Collections.sort(people);
        return people;
    }

    static List<String> people(Map criteria) throws Exception {
        return people("PersonCriteria", criteria);
    }

    @Test
    void nestsAndOrNotWithParametersNumberedAcrossTheTree() throws Exception {
        // Only the null-aged Ann passes: Ann40 meets age over 30 but fails the not-equals-40
        // branch, Ann20 fails the or, and the null age passes both isNull and the not branch.
        assertEquals(List.of("Annnull"), people(all("and",
                criterion("equals", "name", "Ann"),
                all("or", criterion("greaterThan", "age", 30), criterion("isNull", "age", null)),
                all("not", criterion("equals", "age", 40)))));
    }

    @Test
    void selectsRanges() throws Exception {
        // between excludes both ends, so ages 20 and 40 drop out and only 35 and 31 remain;
        // betweenInclusive with only a start keeps ages 40 and up.
        assertEquals(List.of("C%_t35", "Cat31"), people(map("operator", "between", "fieldName", "age", "start", 20, "end", 40)));
        assertEquals(List.of("Ann40", "Bob50"), people(map("operator", "betweenInclusive", "fieldName", "age", "start", 40)));
        // Only an end is given: Bob's earlier birth date passes, Cat's later one does not, and the
        // four rows with no birth date are expected as well.
        assertEquals(List.of("Ann20", "Ann40", "Annnull", "Bob50", "C%_t35"),
                people(map("operator", "iBetweenInclusive", "fieldName", "born", "end", Date.from(Instant.parse("2000-01-01T00:00:00Z")))));
    }

    @Test
    void matchesTextLiterallyAndNumbersAsText() throws Exception {
        // The % and _ must match literally, so Cat, which a wildcard pattern would match, is left
        // out.
        assertEquals(List.of("C%_t35"), people(criterion("iContains", "name", "%_")));
        // The age is matched as text, so both 35 and 31 start with "3".
        assertEquals(List.of("C%_t35", "Cat31"), people(criterion("startsWith", "age", "3")));
    }

    @Test
    void selectsSets() throws Exception {
        // A null in the set matches the null age.
        assertEquals(List.of("Ann40", "Annnull"), people(criterion("inSet", "age", Arrays.asList(40, null))));
        assertEquals(List.of("C%_t35", "Cat31"), people(criterion("notInSet", "name", List.of("Ann", "Bob"))));
    }

    @Test
    void comparesTwoFields() throws Exception {
        // Ann40 (40 over 10) and Cat31 pass, Ann20 and Bob50 fail, the row with no age is left
        // out, and C%_t with a null score is expected in.
        assertEquals(List.of("Ann40", "C%_t35", "Cat31"), people(criterion("greaterThanField", "age", "score")));
    }

    @Test
    void strictFilteringLeavesNullsOut() throws Exception {
        Map<String, Object> notForty = criterion("notEqual", "age", 40);
        // Without strict filtering, the null-aged row counts as not equal to 40.
        assertEquals(List.of("Ann20", "Annnull", "Bob50", "C%_t35", "Cat31"), people(notForty));
        List<String> strict = List.of("Ann20", "Bob50", "C%_t35", "Cat31");
        assertEquals(strict, people("PersonStrict", notForty));
        // The same flag on the criterion gives the strict result on the non-strict data source;
        // the put needs map to return a modifiable map.
        notForty.put("strictSQLFiltering", true);
        assertEquals(strict, people(notForty));
    }

    @Test
    void passesOverUnknownOperatorsAndFields() throws Exception {
        // The unknown operator and the unknown field are skipped rather than failing the fetch,
        // leaving only name equals Bob.
        assertEquals(List.of("Bob50"), people(all("and",
                criterion("equals", "name", "Bob"), criterion("bogus", "name", 1), criterion("equals", "nosuch", 1))));
    }
}
