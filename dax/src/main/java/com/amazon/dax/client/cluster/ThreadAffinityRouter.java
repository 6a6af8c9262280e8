/*
 * Routes each thread to a stable choice of entry by hashing its thread id, so repeated calls from
 * one thread keep landing on the same value. Leaders are the caller's first leaderCnt entries,
 * copied before shuffling. The caller's array itself is shuffled in place and used as the full
 * set.
 */
package com.amazon.dax.client.cluster;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadAffinityRouter<T> implements Router<T>
{
    private final T[] mAllValues;
    private final T[] mLeaderValues;

    public ThreadAffinityRouter(T[] values, int leaderCnt)
    {
        if (values == null)
        {
            throw new IllegalArgumentException("routes must not be null");
        }
        if(leaderCnt > values.length)
        {
            throw new IllegalArgumentException("leader count must be <= routes");
        }
        mAllValues = values;
        mLeaderValues = Arrays.copyOfRange(mAllValues, 0, leaderCnt);
        shuffleArray(mAllValues);
        shuffleArray(mLeaderValues);
    }

    private static <U> void shuffleArray(U[] arr)
    {
        Random rnd = ThreadLocalRandom.current();
        for (int i = arr.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            U tmp = arr[index];
            arr[index] = arr[i];
            arr[i] = tmp;
        }
    }

    @Override
    public T nextLeader(T prev)
    {
        return next(mLeaderValues, mLeaderValues.length, prev);
    }

    @Override
    public T nextAny(T prev)
    {
        return next(mAllValues, mAllValues.length, prev);
    }

    /**
     * Uses the same step-forward-and-wrap rule for prev as the random router. The index depends
     * only on the thread id and len, so the shuffled order decides which value each thread gets.
     */
    private T next(T[] values, int len, T prev)
    {
        if (len == 0)
        {
            return null;
        }
        if (len == 1)
        {
            return values[0];
        }

        int idx = randByThreadId() % len;
        if (values[idx] == prev && ++idx >= len)
        {
            idx -= len;
        }
        return values[idx];
    }

    /**
     * An xorshift of the thread id, masked to be non-negative so the modulo in next gives a valid
     * index. For id 1: 8193, then 8257, then 1082269761; modulo 3 gives index 0.
     */
    private static int randByThreadId()
    {
        long x = Thread.currentThread().getId();
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        return (int) x & 0x7fffffff;
    }

    @Override
    public int size()
    {
        return mAllValues.length;
    }

    @Override
    public int leadersCount()
    {
        return mLeaderValues.length;
    }
}
