/*
 * Base for values backed by a g1_2 proto: two instances are equal only when their runtime classes
 * match exactly and m_2.b holds for their protos, and the hash is the proto's hash. Subclasses
 * supply getProto and get equals and hashCode from it.
 */
package app.proto;

import androidx.health.platform.client.proto.g1_2;

import f5.m_2;

public abstract class ProtoBackedValue {
    public abstract g1_2 getProto();

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !m_2.b(getClass(), obj.getClass())) {
            return false;
        }
        return m_2.b(getProto(), ((ProtoBackedValue) obj).getProto());
    }

    @Override // java.lang.Object
    public int hashCode() {
        return getProto().hashCode();
    }
}
