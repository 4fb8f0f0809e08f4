/*
 * Maps an l5.b_2 record type to its proto type name through the table from p0.b_2.a() and builds a
 * u_2 proto carrying that name.
 */
package app.proto2;

import androidx.health.platform.client.proto.n0_2;
import androidx.health.platform.client.proto.u_2;

import f5.m_2;

public abstract class DataTypeConvertersKt {
    public static final u_2 toProto(l5.b_2 recordType) {
        m_2.f(recordType, "<this>");
        n0_2 proto = u_2.U().t(toProtoTypeName(recordType)).l();
        m_2.e(proto, "build(...)");
        return (u_2) proto;
    }

    public static final String toProtoTypeName(l5.b_2 recordType) {
        m_2.f(recordType, "<this>");
        String str = (String) p0.b_2.a().get(recordType);
        if (str != null) {
            return str;
        }
        // A type absent from the table throws here, so toProto never builds a proto without a
        // name.
        throw new UnsupportedOperationException("Not supported yet: " + recordType);
    }
}
