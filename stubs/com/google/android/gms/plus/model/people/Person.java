// Stand-in for Google+'s Person (no registry here serves Play services): the device's account gives its id and
// name; the rest of a profile is not known on this device.
package com.google.android.gms.plus.model.people;

public final class Person {
    private final String id;
    private final String displayName;

    public Person(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * These always return null here, unlike Google+.
     */
    public String getCurrentLocation() {
        return null;
    }

    public String getLanguage() {
        return null;
    }

    public String getOrganizations() {
        return null;
    }

    public String getAgeRange() {
        return null;
    }
}
