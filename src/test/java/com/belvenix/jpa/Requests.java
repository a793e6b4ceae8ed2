/*
 * Static helpers the tests use to build configs and requests as a caller would: map builds an
 * ordered map, define registers a JPADataSource config, request, execute and fetch send requests
 * through DataSource.forName, and runSql executes native SQL.
 */
package com.belvenix.jpa;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Builds configs and requests the way a caller does, and runs SQL to set up the tables.
 */
final class Requests {

    /**
     * Arguments alternate key, value: ("id", 5) yields {id=5}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. A repeated
     * key keeps its last value, and LinkedHashMap keeps insertion order.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static DataSource define(String id, Object... keysAndValues) throws Exception {
        Map<String, Object> config = map(keysAndValues);
        // Set after the copy, so these win over any ID or serverConstructor passed in.
        config.put("ID", id);
        config.put("serverConstructor", JPADataSource.class.getName());
        return DataSource.fromConfig(config, null);
    }

    static DSRequest request(String dataSource, String operationType, Map criteria, Map values) {
        DSRequest req = new DSRequest(dataSource, operationType);
        req.setCriteria(criteria);
        req.setValues(values);
        return req;
    }

    static DSResponse execute(DSRequest req) throws Exception {
        // The data source is looked up by name for every request.
        return DataSource.forName(req.getDataSourceName(), req).execute(req);
    }

    static DSResponse execute(String dataSource, String operationType, Map criteria, Map values) throws Exception {
        return execute(request(dataSource, operationType, criteria, values));
    }

    static List fetch(String dataSource, Map criteria) throws Exception {
        // A fetch sends no values, and its data is read as a List.
        return (List) execute(dataSource, "fetch", criteria, null).getData();
    }

    static void runSql(String... statements) {
        EntityManager em = EMF.getEntityManager("");
        // All statements share one transaction committed only after the last; if one throws,
        // commit and close are skipped.
        em.getTransaction().begin();
        for (String statement : statements) {
            em.createNativeQuery(statement).executeUpdate();
        }
        em.getTransaction().commit();
        em.close();
    }
}
