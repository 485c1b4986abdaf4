// Stand-in for the Samsung Health SDK's HealthDataResolver: reads rows of a data type from
// StandInHealthPlatform, filtered by the request's filter, as a cursor.
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.os.Handler;

import java.util.Map;

public class HealthDataResolver {

    /** A condition on a row's column values. */
    public static class Filter {
        private final String property;
        private final long value;
        private final int sign;
        private final Filter[] all;

        private Filter(String property, long value, int sign, Filter[] all) {
            this.property = property;
            this.value = value;
            this.sign = sign;
            this.all = all;
        }

        public static Filter greaterThanEquals(String property, Long value) {
            return new Filter(property, value, 1, null);
        }

        public static Filter lessThanEquals(String property, Long value) {
            return new Filter(property, value, -1, null);
        }

        public static Filter and(Filter... filters) {
            return new Filter(null, 0, 0, filters);
        }

        boolean matches(Map<String, Object> row) {
            if (all != null) {
                for (Filter filter : all) {
                    if (!filter.matches(row)) {
                        return false;
                    }
                }
                return true;
            }
            Object found = row.get(property);
            // Values are compared as longs, so a fractional column such as 72.5 is compared as 72;
            // the SDK's filters compare by the column's own type.
            return found instanceof Number && Long.compare(((Number) found).longValue(), value) * sign >= 0;
        }
    }

    public static class ReadRequest {
        final String dataType;
        final Filter filter;

        ReadRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(dataType, filter);
            }
        }
    }

    public static class ReadResult {
        private final String dataType;
        private final Cursor cursor;

        ReadResult(String dataType, Cursor cursor) {
            this.dataType = dataType;
            this.cursor = cursor;
        }

        public Cursor getResultCursor() {
            return cursor;
        }

        public String getDataType() {
            return dataType;
        }
    }

    private final Handler handler;

    /**
     * The store argument is ignored, unlike the SDK, whose resolver reads through that store's
     * connection.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.handler = handler;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        Cursor cursor = StandInHealthPlatform.query(request.dataType, request.filter);
        return new HealthResultHolder<>(handler, new ReadResult(request.dataType, cursor));
    }
}
