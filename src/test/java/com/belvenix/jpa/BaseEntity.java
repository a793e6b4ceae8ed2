/*
 * Mapped superclass that gives subclasses such as Person a generated Long primary key.
 */
package com.belvenix.jpa;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseEntity {
    @Id
    @GeneratedValue
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
