/*
 * Routes requests by picking a uniformly random entry from a fixed array, where the leaders are
 * the first leaderCnt entries and nextLeader draws only from that prefix.
 */
package com.amazon.dax.client.cluster;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomRouter<T> implements Router<T>
{
    private final T[] mValues;
    private final int mLeaderCnt;

    public RandomRouter(T[] values, int leaderCnt)
    {
        if (values == null)
        {
            throw new IllegalArgumentException("routes must not be null");
        }
        if(leaderCnt > values.length)
        {
            throw new IllegalArgumentException("leader count must be <= routes");
        }
        mValues = values;
        mLeaderCnt = leaderCnt;
    }

    @Override
    public T nextLeader(T prev)
    {
        return next(prev, mLeaderCnt);
    }

    @Override
    public T nextAny(T prev)
    {
        return next(prev, mValues.length);
    }

    /**
     * Draws from the first len entries. If the draw is the same object as prev (reference
     * equality), it moves one slot forward and wraps; e.g. len 3, draw 2 equal to prev gives 3,
     * which wraps to 0. When len is 1, the only entry is returned even if it equals prev.
     */
    private T next(T prev, int len)
    {
        if (len == 0)
        {
            return null;
        }
        if (len == 1)
        {
            return mValues[0];
        }

        int idx = ThreadLocalRandom.current().nextInt(len);
        if (mValues[idx] == prev && ++idx >= len)
        {
            idx -= len;
        }
        return mValues[idx];
    }

    @Override
    public int size()
    {
        return mValues.length;
    }

    @Override
    public int leadersCount()
    {
        return mLeaderCnt;
    }
}
