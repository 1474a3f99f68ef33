// Stand-in for the persistence framework's query condition (com.adventnet.ds.query.Criteria).
// Comparators: 0 equal, 1 not equal, 8 in an array of values; conditions joined with and().
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;

    private final List<Object[]> terms = new ArrayList<>();

    /**
     * Any comparator other than NOT_EQUAL and IN is turned into SQL and matched as EQUAL in this
     * stub, while the framework's Criteria also handles others such as LIKE.
     */
    public Criteria(Column column, Object value, int comparator) {
        terms.add(new Object[]{column, value, comparator});
    }

    private Criteria() {
    }

    /** Returns a new criteria holding the terms of both. */
    public Criteria and(Criteria other) {
        Criteria joined = new Criteria();
        joined.terms.addAll(terms);
        if (other != null) {
            joined.terms.addAll(other.terms);
        }
        return joined;
    }

    /** The WHERE clause with a '?' per value; the values are added to params in order. */
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (Object[] term : terms) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            String column = ((Column) term[0]).toSql();
            Object value = term[1];
            int comparator = (Integer) term[2];
            if (comparator == IN) {
                Object[] values = (Object[]) value;
                if (values.length == 0) {
                    sql.append("1=0");
                    continue;
                }
                sql.append(column).append(" IN (").append(String.join(",", java.util.Collections.nCopies(values.length, "?"))).append(')');
                params.addAll(Arrays.asList(values));
            } else if (value == null) {
                sql.append(column).append(comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
            } else {
                sql.append(column).append(comparator == NOT_EQUAL ? " <> ?" : " = ?");
                params.add(value);
            }
        }
        return sql.toString();
    }

    /** Evaluates the criteria on the column values of one row, keyed by upper-case column name. */
    public boolean matches(Map<String, Object> values) {
        for (Object[] term : terms) {
            Object actual = values.get(((Column) term[0]).getColumnName().toUpperCase());
            int comparator = (Integer) term[2];
            boolean match;
            if (comparator == IN) {
                match = false;
                for (Object value : (Object[]) term[1]) {
                    match |= same(actual, value);
                }
            } else {
                match = same(actual, term[1]) == (comparator != NOT_EQUAL);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSql(params) + " " + params;
    }
}
