/*
 * Wraps a caller-given l_2 function as a DoubleConverter: each input Number is turned into a
 * double, boxed, and passed to that function, whose result is returned. a() returns the wrapped
 * function itself, so equality and hashing follow that function.
 */
package app.metrics;

import e5.l_2;

import f5.h_2;
import f5.m_2;

import r4.c_2;

final class MappedDoubleConverter implements Metric.Converter.DoubleConverter, h_2 {
    private final l_2 function;

    MappedDoubleConverter(l_2 function) {
        m_2.f(function, "function");
        this.function = function;
    }

    @Override
    public final c_2 a() {
        return this.function;
    }

    public final Object convert(double d) {
        return this.function.invoke(Double.valueOf(d));
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if ((obj instanceof Metric.Converter.DoubleConverter) && (obj instanceof h_2)) {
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
        // An Integer 3 arrives at the wrapped function as Double 3.0.
        return convert(((Number) obj).doubleValue());
    }
}
