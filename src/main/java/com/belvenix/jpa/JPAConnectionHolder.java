package com.belvenix.jpa;

import javax.persistence.EntityManager;

/**
 * The EntityManager and transaction that the requests of one queue share, with the number of
 * operations run on them.
 */
public class JPAConnectionHolder {

    private final EntityManager entityManager;
    private final Object transaction;
    /**
     * Starts at 0 and rises once per increaseOpCount.
     */
    private int opCount;

    /**
     * The transaction is kept as Object, the form EMF.getTransaction returns.
     */
    public JPAConnectionHolder(EntityManager entityManager, Object transaction) {
        this.entityManager = entityManager;
        this.transaction = transaction;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public Object getTransaction() {
        return transaction;
    }

    public int getOpCount() {
        return opCount;
    }

    public void increaseOpCount() {
        opCount++;
    }
}
