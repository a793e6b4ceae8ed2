/*
 * A JPA entity for one book: a generated id, a required title and an optional publication year.
 * Its getters and setters are the bean properties the data source layer reads and writes by field
 * name.
 */
package com.belvenix.example;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Book {
    /**
     * Null on a new book until the persistence provider assigns it on persist, so Example reads it
     * only from a stored book.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(nullable = false)
    private String title;
    private Integer published;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Integer getPublished() { return published; }
    public void setPublished(Integer published) { this.published = published; }

    @Override
    public String toString() {
        return "Book{id=" + id + ", title=" + title + ", published=" + published + "}";
    }
}
