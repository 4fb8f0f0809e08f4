package app.proto;

import android.os.Parcel;
import android.os.SharedMemory;
import android.system.OsConstants;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class SharedMemoryHelper {
    public static final SharedMemoryHelper INSTANCE = new SharedMemoryHelper();

    private SharedMemoryHelper() {
    }

    /**
     * Maps the received region read-only, copies its bytes and hands them to parser. CloseableKt.closeFinally runs on
     * both paths, with the thrown error or with null.
     */
    public final Object readSharedMemory(Parcel source, Function1 parser) {
        try {
            Intrinsics.checkNotNullParameter(source, "source");
            Intrinsics.checkNotNullParameter(parser, "parser");
            SharedMemory createFromParcel = SharedMemory.CREATOR.createFromParcel(source);
            SharedMemory sharedMemory = createFromParcel;
            Object invoke;
            try {
                ByteBuffer buffer = sharedMemory.mapReadOnly();
                Intrinsics.checkNotNullExpressionValue(buffer, "mapReadOnly(...)");
                // Copies everything from the buffer's position to its limit into a new array
                // before parsing.
                byte[] bArr = new byte[buffer.remaining()];
                buffer.get(bArr);
                invoke = parser.invoke(bArr);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(createFromParcel, th);
                }
            }
            CloseableKt.closeFinally(createFromParcel, null);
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
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            Intrinsics.checkNotNullParameter(dest, "dest");
            SharedMemory memory = SharedMemory.create(name, bytes.length);
            try {
                SharedMemory sharedMemory = memory;
                // Protection can only be narrowed, so the bytes must be written before the region
                // is reduced to PROT_READ. Receivers then get a read-only region.
                sharedMemory.setProtect(OsConstants.PROT_READ | OsConstants.PROT_WRITE);
                sharedMemory.mapReadWrite().put(bytes);
                sharedMemory.setProtect(OsConstants.PROT_READ);
                sharedMemory.writeToParcel(dest, i);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(memory, th);
                }
            }
            CloseableKt.closeFinally(memory, null);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
