/*
 * Backs Kotlin's Random with ThreadLocalRandom, fetched anew on each getImpl call so each calling
 * thread uses its own generator.
 */
package app.random;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
