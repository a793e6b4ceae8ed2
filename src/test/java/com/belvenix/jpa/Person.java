/*
 * Test entity covering one mapping of each kind the generator and data sources handle: required,
 * length-limited text, nullable integers, a primitive boolean, a date-only value, an enum stored
 * by name and one by ordinal, a read-only column, a large object, a transient value, an embedded
 * address and a static counter. Several test data sources map it under different IDs onto the same
 * table, so the tests delete its rows before counting.
 */
package com.belvenix.jpa;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
public class Person extends BaseEntity {
    public enum Level { LOW, HIGH }

    /**
     * Static, so it is not persisted and is left out of generated configs.
     */
    public static int instances;

    /**
     * Gives required and length 40 in generated configs; an add without a name fails.
     */
    @Column(nullable = false, length = 40)
    private String name;
    private Integer age;
    private Integer score;
    private boolean active;
    @Temporal(TemporalType.DATE)
    private Date born;
    @Enumerated(EnumType.STRING)
    private Level tier;
    /**
     * With no EnumType the ordinal is stored, so the generator gives intEnum with 0 for LOW and 1
     * for HIGH.
     */
    @Enumerated
    private Level grade;
    /**
     * Never written by inserts or updates, so generated configs mark it not editable.
     */
    @Column(insertable = false, updatable = false)
    private String code;
    @Lob
    private String notes;
    /**
     * Not persisted and not a generated field; an unknown criterion on it is ignored.
     */
    @Transient
    private String nickname;
    /**
     * Derived data sources flatten it to address_city with valueXPath address.city.
     */
    @Embedded
    private Address address;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getAge() { return age; }
    public void setAge(Integer age) { this.age = age; }
    public Integer getScore() { return score; }
    public void setScore(Integer score) { this.score = score; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Date getBorn() { return born; }
    public void setBorn(Date born) { this.born = born; }
    public Level getTier() { return tier; }
    public void setTier(Level tier) { this.tier = tier; }
    public Level getGrade() { return grade; }
    public void setGrade(Level grade) { this.grade = grade; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
}
