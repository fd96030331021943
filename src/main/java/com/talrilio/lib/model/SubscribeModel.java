/*
 * Plain holder for the three fields of a subscription form; every field starts as null and the
 * setters accept any value, null included, without checks.
 */
package com.talrilio.lib.model;

/**
 * The user that subscribes to the mailing list.
 */
public class SubscribeModel {

    private String firstName;
    private String lastName;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
