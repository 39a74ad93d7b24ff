/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.project;

/** A setting the host shows in its dialogs. */
public final class PropertyDefinition {
    private final String id;
    private final String name;
    private final String description;
    private final Object defaultValue;

    private PropertyDefinition(String pId, String pName, String pDescription, Object pDefaultValue) {
        id = pId;
        name = pName;
        description = pDescription;
        defaultValue = pDefaultValue;
    }

    public static PropertyDefinition of(String pId, String pName, String pDescription, Object pDefaultValue) {
        return new PropertyDefinition(pId, pName, pDescription, pDefaultValue);
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
