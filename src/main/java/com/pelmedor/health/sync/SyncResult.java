/*
 * Represents the outcome of a sync as one of four variants. Pending, Success and Cancelled each
 * have a private constructor and one shared instance, so callers compare them by reference.
 * Failure carries a message and compares by that message.
 */
package com.pelmedor.health.sync;

import java.util.Objects;

/**
 * Resultado de uma sincronização.
 */
interface SyncResult {

    final class Pending implements SyncResult {
        public static final Pending instance = new Pending();

        private Pending() {}
    }

    final class Success implements SyncResult {
        public static final Success instance = new Success();

        private Success() {}
    }

    final class Cancelled implements SyncResult {
        public static final Cancelled instance = new Cancelled();

        private Cancelled() {}
    }

    /** Erro, com a mensagem. */
    final class Failure implements SyncResult {
        private final String message;

        /**
         * The message is stored as given. Equals accepts null through Objects.equals, while
         * hashCode calls message.hashCode().
         */
        public Failure(String mensagem) {
            this.message = mensagem;
        }

        public final String getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SyncResult.Failure)) {
                return false;
            }
            SyncResult.Failure failure = (SyncResult.Failure) o;
            if (!Objects.equals(message, failure.message)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return message.hashCode();
        }

        @Override
        public String toString() {
            // Prints as Erro(mensagem=…), not with the class name.
            return "Erro(mensagem=" + message + ")";
        }
    }
}
