package com.belvenix.datasource;

import com.belvenix.base.Reflection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data source built from a config map: the config's serverConstructor names its class and its
 * ID names it. Every config defined through fromConfig is kept under its ID for forName.
 */
public abstract class DataSource {

    /**
     * Shared by all threads and data sources; a later config with the same ID replaces the earlier
     * one.
     */
    static final Map<String, Map> configs = new ConcurrentHashMap<String, Map>();

    protected Map config;

    /**
     * Creates the class named by the config's serverConstructor, initializes it with the config
     * and keeps the config under its ID.
     */
    public static DataSource fromConfig(Map config, DSRequest req) throws Exception {
        // The named class needs an accessible no-argument constructor.
        DataSource dataSource = (DataSource) Reflection.classForName((String) config.get("serverConstructor")).getDeclaredConstructor().newInstance();
        dataSource.init(config, req);
        // Kept only after init succeeds, so a config whose init throws is never registered.
        // forName re-puts the same config under its ID.
        configs.put((String) config.get("ID"), config);
        return dataSource;
    }

    /**
     * A new data source built from the config kept under the given ID.
     */
    public static DataSource forName(String id, DSRequest req) throws Exception {
        // An ID never defined through fromConfig throws.
        Map config = configs.get(id);
        if (config == null) {
            throw new Exception("No data source is defined with ID '" + id + "'.");
        }
        // Each call creates and initializes a new instance; nothing is reused between requests.
        return fromConfig(config, req);
    }

    public Map getConfig() {
        return config;
    }

    public String getName() {
        return (String) config.get("ID");
    }

    public abstract void init(Map config, DSRequest req) throws Exception;

    public abstract DSResponse execute(DSRequest req) throws Exception;

    public abstract void freeResources(DSRequest req);

    public abstract DSField getField(String fieldName);

    public abstract String getPrimaryKey();

    /**
     * The bean as a record: each field of this data source, or each one named in propsToKeep when
     * that is not null, read from its bean property. The third to fifth arguments are taken as
     * callers pass them and are not read. recursedList holds the beans already being read, to
     * stop loops through relations.
     */
    public abstract Map getProperties(Object bean, List propsToKeep, boolean dropExtraFields, boolean dropHidden, Object context, List recursedList) throws Exception;
}
