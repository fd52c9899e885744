/*
 * Holds one process-wide LiveData of the session state CoreService reports. The first getInstance
 * builds the repository; its base class binds CoreService and calls register. Each onStateChanged
 * is then wrapped in a new TaskProgress and posted.
 */
package com.elrelix.security.repository;

import android.content.Context;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;

import com.elrelix.security.core.ICoreService;
import com.elrelix.security.core.ICoreServiceStateCallback;
import com.elrelix.security.model.TaskProgress;

/**
 * The session state CoreService reports: state, error code and progress.
 */
public class CounterRepository extends ServiceRepository<TaskProgress> {
    /**
     * Set once under the synchronized getInstance; the Context given in later calls is ignored.
     */
    private static CounterRepository instance = null;

    private CounterRepository(Context context) {
        super(context);
    }

    public static synchronized CounterRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CounterRepository(context);
        }
        return instance;
    }

    @Override
    protected void register(ICoreService service) throws RemoteException {
        service.registerStateCallback(new ICoreServiceStateCallback.Stub() {
            @Override
            public void onStateChanged(int state, int errorCode, int progress) {
                // AIDL callbacks arrive on a binder thread; post hands the value to the main
                // thread.
                post(new TaskProgress(state, errorCode, progress));
            }
        });
    }

    public LiveData<TaskProgress> observeCounters() {
        return getData();
    }
}
