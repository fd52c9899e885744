/*
 * Holds one process-wide LiveData of the traffic figures CoreService reports. The first
 * getInstance builds the repository; its base class binds CoreService and calls register. Each
 * onTrafficChanged fills a new TrafficCounter and posts it to the main thread.
 */
package com.elrelix.security.repository;

import android.content.Context;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;

import com.elrelix.security.core.ICoreService;
import com.elrelix.security.core.ICoreServiceConnectedCallback;
import com.elrelix.security.model.TrafficCounter;

/**
 * The traffic CoreService reports: rates up and down, then totals up and down.
 */
public class StatsRepository extends ServiceRepository<TrafficCounter> {
    /**
     * Set once under the synchronized getInstance; the Context given in later calls is ignored.
     */
    private static StatsRepository instance = null;

    private StatsRepository(Context context) {
        super(context);
    }

    public static synchronized StatsRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StatsRepository(context);
        }
        return instance;
    }

    @Override
    protected void register(ICoreService service) throws RemoteException {
        service.registerConnectedCallback(new ICoreServiceConnectedCallback.Stub() {
            @Override
            public void onTrafficChanged(long bytesUp, long bytesDown, long totalUp, long totalDown) {
                // Each callback gets a new counter, so a later report never changes a value that
                // was already posted.
                TrafficCounter counter = new TrafficCounter();
                counter.setBytesUp(bytesUp);
                counter.setBytesDown(bytesDown);
                // The totals are stored through setPacketsUp and setPacketsDown, so readers find
                // them in those fields.
                counter.setPacketsUp(totalUp);
                counter.setPacketsDown(totalDown);
                post(counter);
            }
        });
    }

    public LiveData<TrafficCounter> observeStats() {
        return getData();
    }
}
