/*
 * Moves byte arrays across a Parcel through Android SharedMemory. The writer copies bytes into a
 * new region, narrows it to read-only and writes its handle into the parcel; the reader takes the
 * handle back, copies the bytes out and passes them to a parser. Each region is closed with
 * CloseableKt.closeFinally after use, and any throwable is rethrown unchanged through sneakyThrow.
 */
package app.proto;

import android.os.Parcel;
import android.os.SharedMemory;
import android.system.OsConstants;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import java.nio.ByteBuffer;

public final class SharedMemoryHelper {
    public static final SharedMemoryHelper INSTANCE = new SharedMemoryHelper();

    private SharedMemoryHelper() {
    }

    /**
     * Maps the received region read-only, copies its bytes and hands them to parser. CloseableKt.closeFinally runs on
     * both paths, with the thrown error or with null.
     */
    public final Object readSharedMemory(Parcel source, Function1<? super byte[], ?> parser) {
        try {
            SharedMemory sharedMemory = SharedMemory.CREATOR.createFromParcel(source);
            Object result;
            try {
                ByteBuffer buffer = sharedMemory.mapReadOnly();
                // remaining() is the mapped size, so the array receives the whole region.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                result = parser.invoke(bytes);
            } catch (Throwable error) {
                try {
                    // Rethrowing inside try lets the finally close the region with the original
                    // error before it propagates.
                    throw error;
                } finally {
                    CloseableKt.closeFinally(sharedMemory, error);
                }
            }
            CloseableKt.closeFinally(sharedMemory, null);
            return result;
        } catch (Throwable undeclared) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The parcel flags are passed unchanged to writeToParcel.
     */
    public final void writeSharedMemory(String name, byte[] bytes, Parcel dest, int flags) {
        try {
            // SharedMemory.create rejects a size of zero, so an empty bytes array fails here and
            // the exception reaches the caller.
            SharedMemory sharedMemory = SharedMemory.create(name, bytes.length);
            try {
                // Write access is granted only long enough to copy the bytes, then the region is
                // narrowed to PROT_READ before its handle is written, matching the reader's
                // mapReadOnly.
                sharedMemory.setProtect(OsConstants.PROT_READ | OsConstants.PROT_WRITE);
                sharedMemory.mapReadWrite().put(bytes);
                sharedMemory.setProtect(OsConstants.PROT_READ);
                sharedMemory.writeToParcel(dest, flags);
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(sharedMemory, error);
                }
            }
            CloseableKt.closeFinally(sharedMemory, null);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
