/*
 * Entity whose orders list is the inverse side of Order.customer and whose favourites set is a
 * separate many-to-many through the customer_favourite join table; both collections load eagerly
 * with the customer.
 */
package com.belvenix.jpa;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity
public class Customer {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    /**
     * Order's customer column owns this link, so changing this list alone does not change that
     * column; the field is null until set or loaded.
     */
    @OneToMany(mappedBy = "customer", fetch = FetchType.EAGER)
    private List<Order> orders;
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "customer_favourite")
    private Set<Order> favourites = new HashSet<Order>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Order> getOrders() { return orders; }
    public void setOrders(List<Order> orders) { this.orders = orders; }
    public Set<Order> getFavourites() { return favourites; }
    public void setFavourites(Set<Order> favourites) { this.favourites = favourites; }
}
