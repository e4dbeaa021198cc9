package com.brivenia.soundphysics;

import java.util.Optional;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

/**
 * Runs one OpenAL call and checks it: an exception, or an error the library reports afterwards,
 * makes a failed result with no value. A stale error is cleared first, so the error read belongs
 * to this call.
 */
public final class OpenAlOperations {
    private static final int NO_ERROR = 0;

    private OpenAlOperations() {
    }

    /**
     * errorReader must return and clear the library's pending error, as alGetError does. It is
     * called once before the operation and once after.
     */
    public static <T> Result<T> checked(Domain domain, String boundary, IntSupplier errorReader,
                                        CheckedSupplier<T> operation) {
        T value;
        try {
            // Discards an error left by an earlier call, so it is not blamed on this one.
            errorReader.getAsInt();
            value = operation.get();
        } catch (Exception exception) {
            OpenAlDiagnostics.recordFailure(domain, boundary, exception.toString());
            return new Result<>(true, false, null);
        }
        int error = errorReader.getAsInt();
        // Any nonzero code fails the call, even though the operation returned; its value is
        // dropped.
        if (error != NO_ERROR) {
            // The code is logged in hex: an error of 255 appears as 0xff.
            OpenAlDiagnostics.recordFailure(domain, boundary, "error 0x" + Integer.toHexString(error));
            return new Result<>(true, false, null);
        }
        // attempted is always true here. A success may carry a null value, which value() turns
        // into an empty Optional.
        return new Result<>(true, true, value);
    }

    public enum Domain {
        AL
    }

    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    /**
     * A result that was never attempted is never a success.
     */
    public record Result<T>(boolean attempted, boolean success, @Nullable T result) {
        public Optional<T> value() {
            return success ? Optional.ofNullable(result) : Optional.empty();
        }

        /**
         * Throws only on failure; a success with a null value returns null.
         */
        public T requireValue() {
            if (!success) {
                throw new IllegalStateException("OpenAL operation failed");
            }
            return result;
        }
    }
}
