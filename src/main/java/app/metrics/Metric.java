/*
 * Describes one metric as a data type name, an aggregation, an optional field name and a converter
 * for its raw values, and derives a storage column name from them. Factory, reached through
 * FACTORY, builds the common shapes: counts and durations with no field, and long, double,
 * mapped-double and mapped-duration metrics tied to a field. Each converter's invoke maps one
 * boxed raw value to the metric's value; the long and double ones return their input unchanged.
 */
package app.metrics;

import e5.l_2;

import f5.g_2;
import f5.m_2;

import y4.a_2;
import y4.b_2;

public final class Metric {
    public static final Factory FACTORY = new Factory(null);
    private final Converter converter;
    private final String dataTypeName;
    private final Aggregation aggregationType;
    /**
     * May be null, as countOf and durationOf pass it; columnName then leaves it out.
     */
    private final String fieldName;

    public interface Converter extends l_2 {

        public interface DoubleConverter extends Converter {
        }

        public interface LongConverter extends Converter {
        }
    }

    public Metric(Converter converter, String dataTypeName, Aggregation aggregationType, String fieldName) {
        m_2.f(converter, "converter");
        m_2.f(dataTypeName, "dataTypeName");
        m_2.f(aggregationType, "aggregationType");
        this.converter = converter;
        this.dataTypeName = dataTypeName;
        this.aggregationType = aggregationType;
        this.fieldName = fieldName;
    }

    /**
     * Each aggregation carries the short label that ends a column name.
     */
    public enum Aggregation {
        DURATION("duration"),
        AVERAGE("avg"),
        MINIMUM("min"),
        MAXIMUM("max"),
        TOTAL("total"),
        COUNT("count");
        
        private static final a_2 LOOKUP;
        private final String label;

        Aggregation(String str) {
            this.label = str;
        }

        static {
            a_2 enumEntries;
            enumEntries = b_2.a(values());
            LOOKUP = enumEntries;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    public final String getFieldName() {
        return this.fieldName;
    }

    public final Aggregation getAggregationType() {
        return this.aggregationType;
    }

    public final Converter getConverter() {
        return this.converter;
    }

    public final String getDataTypeName() {
        return this.dataTypeName;
    }

    /**
     * Joins the parts with underscores, e.g. "Steps" with COUNT gives "Steps_count", while
     * "HeartRate" with field "bpm" and AVERAGE gives "HeartRate_bpm_avg".
     */
    public final String columnName() {
        String label = this.aggregationType.getLabel();
        if (this.fieldName == null) {
            return this.dataTypeName + "_" + label;
        }
        return this.dataTypeName + "_" + this.fieldName + "_" + label;
    }

    public static final class Factory {
        /**
         * The marker argument is ignored; this constructor only forwards to the private one.
         */
        public Factory(g_2 defaultConstructorMarker) {
            this();
        }

        private Factory() {
        }

        public final Metric countOf(String dataTypeName) {
            m_2.f(dataTypeName, "dataTypeName");
            // The input must be a Long; any other Number type fails the cast with
            // ClassCastException.
            return new Metric((Converter.LongConverter) new Converter.LongConverter() {
                @Override
                public final Object invoke(Object obj) {
                    long passLong;
                    passLong = Metric.Factory.passLong(((Long) obj).longValue());
                    return Long.valueOf(passLong);
                }
            }, dataTypeName, Aggregation.COUNT, null);
        }

        public final Metric doubleOf(String dataTypeName, Aggregation aggregationType, String fieldName) {
            m_2.f(dataTypeName, "dataTypeName");
            m_2.f(aggregationType, "aggregationType");
            m_2.f(fieldName, "fieldName");
            // Expects a Double input and returns the same value; other Number types fail the cast.
            return new Metric((Converter.DoubleConverter) new Converter.DoubleConverter() {
                @Override
                public final Object invoke(Object obj) {
                    double passDouble;
                    passDouble = Metric.Factory.passDouble(((Double) obj).doubleValue());
                    return Double.valueOf(passDouble);
                }
            }, dataTypeName, aggregationType, fieldName);
        }

        /**
         * Unlike doubleOf, the result comes from mapper, so the metric value may be of any type
         * mapper returns.
         */
        public final Metric mappedDoubleOf(String dataTypeName, Aggregation aggregationType, String fieldName, l_2 mapper) {
            m_2.f(dataTypeName, "dataTypeName");
            m_2.f(aggregationType, "aggregationType");
            m_2.f(fieldName, "fieldName");
            m_2.f(mapper, "mapper");
            return new Metric(new MappedDoubleConverter(mapper), dataTypeName, aggregationType, fieldName);
        }

        public final Metric durationOf(String dataTypeName) {
            m_2.f(dataTypeName, "dataTypeName");
            // Duration metrics use the DURATION aggregation and no field; raw values are
            // milliseconds.
            return new Metric(DurationMillisConverter.INSTANCE, dataTypeName, Aggregation.DURATION, null);
        }

        public final Metric mappedDurationOf(String dataTypeName, Aggregation aggregationType, String fieldName) {
            m_2.f(dataTypeName, "dataTypeName");
            m_2.f(aggregationType, "aggregationType");
            m_2.f(fieldName, "fieldName");
            // Same millisecond conversion as durationOf, but with a chosen aggregation and field.
            return new Metric(DurationMillisMapper.INSTANCE, dataTypeName, aggregationType, fieldName);
        }

        public final Metric longOf(String dataTypeName, Aggregation aggregationType, String fieldName) {
            m_2.f(dataTypeName, "dataTypeName");
            m_2.f(aggregationType, "aggregationType");
            m_2.f(fieldName, "fieldName");
            return new Metric((Converter.LongConverter) new Converter.LongConverter() {
                @Override
                public final Object invoke(Object obj) {
                    long passLongValue;
                    passLongValue = Metric.Factory.passLongValue(((Long) obj).longValue());
                    return Long.valueOf(passLongValue);
                }
            }, dataTypeName, aggregationType, fieldName);
        }

        public static final long passLong(long j) {
            return j;
        }

        public static final double passDouble(double d) {
            return d;
        }

        public static final long passLongValue(long j) {
            return j;
        }
    }
}
