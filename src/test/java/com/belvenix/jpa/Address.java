/*
 * Embeddable city and street pair stored in its owning entity's row; Person embeds it, and derived
 * data sources expose the city as address_city.
 */
package com.belvenix.jpa;

import javax.persistence.Embeddable;

@Embeddable
public class Address {
    private String city;
    private String street;

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
}
