package com.garvetec.beacon.device.scan.sensor;

import android.util.Log;

import java.util.LinkedList;

/**
 * Turns a cumulative 16-bit event counter with 1/1024 s event times into events per minute. The
 * rate decays towards zero once the counter stops moving.
 */
public class RateCounter
{
    private int lastCount = -1;
    private int eventsPerMinute = 0;
    private LinkedList<Sample> history = new LinkedList<>();

    /**
     * Returns the rate for this reading. The first call only records lastCount and returns 0. A
     * negative eventCount keeps the counter in that state.
     */
    public int update(int eventCount, int eventTime) {
        long now = System.currentTimeMillis();

        // The 0xffff mask absorbs counter wrap-around: 3 - 65534 gives 5.
        int difference = (eventCount - lastCount) & 0xffff;
        if (lastCount < 0)
        {
            // We're in a weird state.  Setup state for the "next" iteration
            lastCount = eventCount;
            eventsPerMinute = 0;
            Log.d(RateCounter.class.getName(), "Last count is inferior to 0");
            return 0;
        }

        // Save current state for the "next" iteration
        lastCount = eventCount;

        if (difference != 0)
        {
            if (hasRecentSamples(now))
            {
                // Calculate the BPM and update the eventsPerMinute value
                Sample sample;
                sample = history.getLast();
                int timeDiff = (eventTime - sample.eventTime) & 0xffff;
                // Identical sensor times: keep the previous rate
                if (timeDiff != 0)
                {
                    // Event time is in 1/1024 s, hence the factor 1024. For example, 2 events over
                    // 1024 ticks give 2 × 60 × 1024 / 1024 = 120 per minute.
                    eventsPerMinute = ((eventCount - sample.eventCount) & 0xffff) * 60 * 1024 / timeDiff;
                }
            }

            // Update history
            history.addLast(new Sample(now, eventCount, eventTime));
            Log.d(RateCounter.class.getName(), "Normal");
        }
        else
        {
            // Difference is 0.  There are two reasons this can
            // occur.  The last set of data could still be cached
            // and we're waiting for new data to become available.
            // The other reason is the user has stopped doing an
            // activity.  In this case we want to start "decaying"
            // the bpm over time.  We can determine which situation
            // we're in by checking to see if there are any recent
            // samples.  If there are, the data is cached.  If not,
            // the data is older since the user has likely stopped
            if(history.isEmpty()) {
                eventsPerMinute = 0;
                Log.d(RateCounter.class.getName(), "History is empty");
                return 0;
            }
            Sample latestSample = history.getLast();
            long diff = now - latestSample.timestampMillis;
            long lastRate = eventsPerMinute;
            // The last rate stays valid for less than one event interval. At 60 per minute that
            // interval is 1000 ms.
            if (lastRate * diff < 60000)
            {
                // Recent cache, the last eventsPerMinute value is still valid
                Log.d(RateCounter.class.getName(), "Last eventsPerMinute is still valid");
                return eventsPerMinute;
            }
            if (!hasRecentSamples(now))
            {
                // Turns out we don't have recent samples.  Set the eventsPerMinute to zero and
                // restart the sampling.  Throw out the last sample period and
                // don't record anything now
                eventsPerMinute = 0;
                Log.d(RateCounter.class.getName(), "Update the history");
                return 0;
            }

            // The counter has stopped but samples are still recent, so the rate decays instead of
            // dropping to 0.
            return estimateRate(now);
        }

        return eventsPerMinute;
    }

    private int estimateRate(long now)
    {
        // Estimate the rate from the recent samples, never above the last rate
        Sample first = history.getFirst(), last = history.getLast();
        int eventTimeSpan = (last.eventTime - first.eventTime) & 0xffff;
        int countSpan = (lastCount - first.eventCount) & 0xffff;
        // Adds wall time since the last sample to the sample span converted to ms. 61440 ticks
        // make 60 s, so 1024 ticks become 1000 ms.
        int timeSpan = (int) (now - last.timestampMillis + eventTimeSpan * 60000 / 61440);
        if (timeSpan == 0)
        {
            return eventsPerMinute;
        }

        // Math.min keeps the estimate from rising while the counter is idle.
        return Math.min(countSpan * 60000 / timeSpan, eventsPerMinute);
    }

    private boolean hasRecentSamples(long now)
    {
        // Clear out old samples to see if we have a "recent" history,
        // this is currently samples less than 5 seconds old
        Sample sample = history.peek();
        while(sample != null)
        {
            // Samples older than 5000 ms are dropped. The oldest is also dropped whenever 100 are
            // held, so history stays bounded.
            if (now - sample.timestampMillis <= 5000 && history.size() < 100) {
                return true;
            }
            history.removeFirst();
            sample = history.peek();
        }
        return false;
    }

    private static class Sample
    {
        final long timestampMillis;
        final int eventCount;
        final int eventTime;

        private Sample(long _timestampMillis, int _eventCount, int _eventTime) {
            timestampMillis = _timestampMillis;
            eventCount = _eventCount;
            eventTime = _eventTime;
        }
    }
}
