package com.belvenix.jpa;

import com.belvenix.base.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * EntityManagers and transactions of the persistence unit a JPA config name names; an empty name
 * stands for the global setting jpa.persistenceUnitName. One factory is kept per unit.
 */
public class EMF {

    /**
     * One factory per unit name, created on first use and kept for the process.
     */
    private static final Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<String, EntityManagerFactory>();

    public static EntityManager getEntityManager(String configName) {
        // Null and empty both fall back to jpa.persistenceUnitName; if that is unset too,
        // computeIfAbsent throws on the null key.
        String unitName = configName == null || configName.isEmpty() ? Config.getGlobal().getString("jpa.persistenceUnitName") : configName;
        // Every call gives a new EntityManager; the caller closes it through returnEntityManager.
        return factories.computeIfAbsent(unitName, Persistence::createEntityManagerFactory).createEntityManager();
    }

    /**
     * The EntityManager's transaction, begun.
     */
    public static Object getTransaction(String configName, EntityManager em) {
        EntityTransaction tx = em.getTransaction();
        // begin throws if a transaction is already active on this EntityManager.
        tx.begin();
        return tx;
    }

    public static void commitTransaction(String configName, Object tx) {
        ((EntityTransaction) tx).commit();
    }

    /**
     * Rolls back the transaction when it is still active.
     */
    public static void rollbackTransaction(String configName, Object tx) {
        // Skips a transaction already committed or rolled back, so cleanup can call this
        // unconditionally.
        if (((EntityTransaction) tx).isActive()) {
            ((EntityTransaction) tx).rollback();
        }
    }

    /**
     * Closes the EntityManager when it is still open.
     */
    public static void returnEntityManager(String configName, EntityManager em) {
        // A second call does nothing.
        if (em.isOpen()) {
            em.close();
        }
    }
}
