/*
 * Registers one data source config under the ID "Book", then runs each operation as its own
 * request. run builds a DSRequest, has DataSource.forName build a fresh data source from the kept
 * config, and executes it. fromConfig must come first, because forName throws for an ID with no
 * kept config.
 */
package com.belvenix.example;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines a data source over the Book entity from its schema, then adds, fetches, updates and
 * removes books, printing each response.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("ID", "Book");
        config.put("serverConstructor", "com.belvenix.jpa.JPADataSource");
        config.put("schemaBean", Book.class.getName());
        config.put("jpaConfig", "example");
        // Only the config kept under "Book" is used later; the returned instance is dropped.
        DataSource.fromConfig(config, null);

        // The add's response data is cast to Book here, so the later update and remove can use the
        // ids these books were given.
        Book dune = (Book) run("add", null, Map.of("title", "Dune", "published", 1965)).getData();
        Book emma = (Book) run("add", null, Map.of("title", "Emma", "published", 1815)).getData();
        run("fetch", Map.of("title", "dune"), null);
        run("update", null, Map.of("id", dune.getId(), "published", 1966));
        run("remove", Map.of("id", emma.getId()), null);
        run("fetch", Map.of(), null);
    }

    static DSResponse run(String operationType, Map criteria, Map values) throws Exception {
        DSRequest req = new DSRequest("Book", operationType);
        req.setCriteria(criteria);
        req.setValues(values);
        // rpc is left null here, so getTransactionObject finds no shared transaction for these
        // requests.
        DSResponse response = DataSource.forName("Book", req).execute(req);
        System.out.println(operationType + ": success=" + response.isSuccess() + ", data=" + response.getData());
        return response;
    }
}
