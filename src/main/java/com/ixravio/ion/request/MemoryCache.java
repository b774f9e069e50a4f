package com.ixravio.ion.request;

import android.util.LruCache;

import com.android.volley.Cache;
import com.ixravio.ion.log.Logger;

import java.util.NoSuchElementException;

/**
 * Simple Memory based cache which uses a {@link LruCache} to temporarily cache {@link com.android.volley.Request}
 * results.
 */
public class MemoryCache implements Cache
{
    /**
     * Counts entries, not bytes, because LruCache counts each entry as size 1 unless sizeOf is
     * overridden.
     */
    public static final int DEFAULT_MAX_SIZE = 100;

    private static final String TAG = MemoryCache.class.getSimpleName();

    /**
     * One year (365.25 days) in milliseconds.
     */
    private static final long ONE_YEAR = 31557600000L;

    /**
     * Expiry time given to every cached entry.
     */
    private static final long hardTtlLimit = System.currentTimeMillis() + ONE_YEAR;

    private final LruCache<String, Entry> mEntries;

    /**
     * Constructs a {@link LruCache} with <em>DEFAULT_MAX_SIZE</em> maximum number of entries.
     */
    public MemoryCache()
    {
        // LruCache throws for a max size of zero or less.
        mEntries = new LruCache<>(DEFAULT_MAX_SIZE);
    }

    /**
     * Constructs a {@link LruCache} with <em>maxSize</em> maximum number of entries.
     *
     * @param maxSize The maximum number of entries that an instance can hold.
     */
    public MemoryCache(int maxSize)
    {
        mEntries = new LruCache<>(maxSize);
    }

    @Override
    public synchronized void initialize()
    {
        // noop, nothing to initialize
    }

    @Override
    public synchronized Entry get(String key)
    {
        final Entry result = mEntries.get(key);
        if (result == null)
        {
            Logger.i(TAG, "No entry found for " + key);
            return null;
        }

        Logger.i(TAG, "Entry found for " + key);
        return result;
    }

    @Override
    public synchronized void put(String key, Entry entry)
    {
        /* Entries expire at hardTtlLimit; the soft TTL is cleared */
        entry.ttl = hardTtlLimit;
        // hardTtlLimit is fixed once when the class loads, so every entry expires at the same
        // moment, not one year after it was put. A soft TTL of 0 makes Volley treat every hit as
        // needing a refresh: the cached result is delivered and the network is asked again.
        entry.softTtl = 0;
        Logger.i(TAG, "Adding entry for " + key);
        mEntries.put(key, entry);
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire)
    {
        // Uses get, so an invalidation also logs the hit or miss.
        Entry entry = get(key);
        if (entry != null)
        {
            if(fullExpire)
            {
                // A ttl of 0 makes the next lookup count as expired. Without fullExpire the entry
                // goes back unchanged, and its soft TTL is already 0.
                entry.ttl = 0L;
            }

            mEntries.put(key, entry);
        }
    }

    public synchronized void remove(String key)
    {
        mEntries.remove(key);
    }

    public synchronized void clear()
    {
        try
        {
            // The exception is only logged, so clear always finishes and logs.
            mEntries.evictAll();
        }
        catch (NoSuchElementException e)
        {
            Logger.d(TAG, e.getMessage(), e);
        }

        Logger.d(TAG, "Cache cleared.");
    }
}
