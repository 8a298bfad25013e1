/*
 * Holds one corporate favorite: a name, type and target id with its category, and for custom
 * contacts the person's names, number and e-mail. Two entries are equal when their names match
 * without regard to case and their type and id match, and getDisplayName picks an explicit name,
 * then the contact's full name, then the plain name.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import java.util.Objects;

/**
 * A corporate favorite of Workspace (an options or annex section with "type" and "category"): an agent, agent
 * group, skill, queue, routing point or a custom contact with its own phone number.
 */
public class CorpFavEntry {

    public enum CorpFavType {
        Agent, AgentGroup, Skill, Queue, InteractionQueue, RoutingPoint, CustomContact
    }

    private final String name;
    private final CorpFavType type;
    private final String id;
    private final String category;
    private String firstname;
    private String lastname;
    private String phonenumber;
    private String emailaddress;
    private String displayName;

    public CorpFavEntry(String name, CorpFavType type, String id, String category) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.category = category;
    }

    public CorpFavEntry(String name, CorpFavType type, String category, String firstname, String lastname,
                        String phonenumber, String emailaddress) {
        // For a custom contact the phone number also serves as the id.
        this(name, type, phonenumber, category);
        this.firstname = firstname;
        this.lastname = lastname;
        this.phonenumber = phonenumber;
        this.emailaddress = emailaddress;
    }

    public String getName() {
        return name;
    }

    public CorpFavType getType() {
        return type;
    }

    /** The target: user name, group, skill or DN, possibly with "@switch". */
    public String getId() {
        return id;
    }

    public String getIdWithoutSwitch() {
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        // Joins the names and trims the result, so a contact with only a first name gets that name
        // with no trailing space.
        if (type == CorpFavType.CustomContact && (firstname != null || lastname != null)) {
            return (Objects.toString(firstname, "") + " " + Objects.toString(lastname, "")).trim();
        }
        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CorpFavEntry)) {
            return false;
        }
        CorpFavEntry other = (CorpFavEntry) o;
        // Category, names, number and e-mail are not compared, so entries that differ only in
        // those fields are equal.
        return name.equalsIgnoreCase(other.name) && type == other.type && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // The name is lower-cased so that entries equal without regard to case get the same hash.
        return Objects.hash(name.toLowerCase(), type, id);
    }

    @Override
    public String toString() {
        return "CorpFavEntry{" + name + ", " + type + ", id=" + id + ", category=" + category
                + (emailaddress == null ? "" : ", email=" + emailaddress) + "}";
    }
}
