/*
 * Immutable value with the first name, last name and phone number of one phone-book contact, set
 * once by the constructor.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

/** A contact of a Finesse phone book. */
public class Contact {

    private final String firstName;
    private final String lastName;
    private final String phoneNumber;

    /**
     * No checks are made: null or empty values are stored as given.
     */
    public Contact(String firstName, String lastName, String phoneNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
