package com.evbenex.tcc.phonesystem.ciscofinesse.model;

/** A Finesse phone book: its name and the URI its contacts are read under. */
public class PhoneBook {

    private final String phonebookName;
    private final String phonebookUri;

    public PhoneBook(String phonebookName, String phonebookUri) {
        this.phonebookName = phonebookName;
        this.phonebookUri = phonebookUri;
    }

    public String getPhonebookName() {
        return phonebookName;
    }

    public String getPhonebookUri() {
        return phonebookUri;
    }

    @Override
    public String toString() {
        return "PhoneBook{name=" + phonebookName + ", uri=" + phonebookUri + '}';
    }
}
