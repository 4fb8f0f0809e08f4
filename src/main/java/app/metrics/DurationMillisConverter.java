/*
 * Converts a long count of milliseconds into a java.time.Duration for metrics whose raw values are
 * longs. Equality and hashing go through a(), which builds a k_2 naming Duration.ofMillis, so
 * equals compares that against a() of any object that is both a LongConverter and an h_2.
 */
package app.metrics;

import f5.h_2;
import f5.k_2;
import f5.m_2;

import java.time.Duration;

import r4.c_2;

final class DurationMillisConverter implements Metric.Converter.LongConverter, h_2 {
    public static final DurationMillisConverter INSTANCE = new DurationMillisConverter();

    @Override
    public final c_2 a() {
        return new k_2(1, Duration.class, "ofMillis", "ofMillis(J)Ljava/time/Duration;", 0);
    }

    public final Duration toDuration(long j) {
        return Duration.ofMillis(j);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if ((obj instanceof Metric.Converter.LongConverter) && (obj instanceof h_2)) {
            return m_2.b(a(), ((h_2) obj).a());
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return a().hashCode();
    }

    @Override
    public Object invoke(Object obj) {
        // Accepts any Number and uses its long value, e.g. 1500 becomes a Duration of 1.5 seconds.
        return toDuration(((Number) obj).longValue());
    }
}
