package app.proto;

import android.os.Parcel;
import android.os.SharedMemory;
import android.system.OsConstants;

import c5.b_2;

import e5.l_2;

import f5.m_2;

import java.nio.ByteBuffer;

import r4.t_2;

public final class SharedMemoryHelper {
    public static final SharedMemoryHelper INSTANCE = new SharedMemoryHelper();

    private SharedMemoryHelper() {
    }

    /**
     * Maps the received region read-only, copies its bytes and hands them to parser. b_2.a runs on
     * both paths, with the thrown error or with null.
     */
    public final Object readSharedMemory(Parcel source, l_2 parser) {
        try {
            m_2.f(source, "source");
            m_2.f(parser, "parser");
            SharedMemory createFromParcel = SharedMemory.CREATOR.createFromParcel(source);
            SharedMemory sharedMemory = createFromParcel;
            Object invoke;
            try {
                ByteBuffer buffer = sharedMemory.mapReadOnly();
                m_2.e(buffer, "mapReadOnly(...)");
                // Copies everything from the buffer's position to its limit into a new array
                // before parsing.
                byte[] bArr = new byte[buffer.remaining()];
                buffer.get(bArr);
                invoke = parser.invoke(bArr);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    b_2.a(createFromParcel, th);
                }
            }
            b_2.a(createFromParcel, null);
            return invoke;
        } catch (Throwable undeclared) {
            // Checked exceptions from the parcel or the parser propagate as they are, without
            // being wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * i is passed unchanged to writeToParcel as the parcel flags.
     */
    public final void writeSharedMemory(String name, byte[] bytes, Parcel dest, int i) {
        try {
            m_2.f(name, "name");
            m_2.f(bytes, "bytes");
            m_2.f(dest, "dest");
            SharedMemory memory = SharedMemory.create(name, bytes.length);
            try {
                SharedMemory sharedMemory = memory;
                // Protection can only be narrowed, so the bytes must be written before the region
                // is reduced to PROT_READ. Receivers then get a read-only region.
                sharedMemory.setProtect(OsConstants.PROT_READ | OsConstants.PROT_WRITE);
                sharedMemory.mapReadWrite().put(bytes);
                sharedMemory.setProtect(OsConstants.PROT_READ);
                sharedMemory.writeToParcel(dest, i);
                t_2 unit = t_2.a;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    b_2.a(memory, th);
                }
            }
            b_2.a(memory, null);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
