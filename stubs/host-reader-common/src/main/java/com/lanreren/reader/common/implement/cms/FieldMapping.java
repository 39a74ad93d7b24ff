/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.cms;

import com.lanreren.shared.StandardAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The columns of a server reader: each reads its value from a record of type T. Columns stay in the order added. */
public class FieldMapping<T> {
    private final List<String> names = new ArrayList<>();
    private final List<Function<T, Object>> getters = new ArrayList<>();

    /** A column named after the standard attribute. */
    public void addStandardField(Function<T, Object> pGetter, StandardAttributes pAttribute) {
        addCustomField(pGetter, pAttribute.toString());
    }

    public void addCustomField(Function<T, Object> pGetter, String pName) {
        names.add(pName);
        getters.add(pGetter);
    }

    public String[] getColumnNames() {
        return names.toArray(String[]::new);
    }

    public Object[] getColumnValues(T pRecord) {
        return getters.stream().map(g -> g.apply(pRecord)).toArray();
    }
}
