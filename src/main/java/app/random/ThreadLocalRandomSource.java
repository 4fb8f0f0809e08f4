package app.random;

import f5.m_2;

import i5.a_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends a_2 {
    @Override
    public Random d() {
        // Each calling thread gets its own generator, so the result should stay on that thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        m_2.e(current, "current(...)");
        return current;
    }
}
