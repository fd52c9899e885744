/*
 * Holds one process-wide LiveData of the connection events CoreService reports. The first
 * getInstance builds the repository, and its base class binds CoreService and calls register. Each
 * onEvent becomes a StatusInfo with its code, message and detail in that order, and is posted.
 */
package com.elrelix.security.repository;

import android.content.Context;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;

import com.elrelix.security.core.ICoreService;
import com.elrelix.security.core.ICoreServiceConnectedEventCallback;
import com.elrelix.security.model.StatusInfo;

/**
 * The connection events CoreService reports: code, node and address.
 */
public class ServiceStateRepository extends ServiceRepository<StatusInfo> {
    /**
     * Set once under the synchronized getInstance; the Context given in later calls is ignored.
     */
    private static ServiceStateRepository instance = null;

    private ServiceStateRepository(Context context) {
        super(context);
    }

    public static synchronized ServiceStateRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceStateRepository(context);
        }
        return instance;
    }

    @Override
    protected void register(ICoreService service) throws RemoteException {
        service.registerEventCallback(new ICoreServiceConnectedEventCallback.Stub() {
            @Override
            public void onEvent(int code, String message, String detail) {
                // Runs on a binder thread; post moves the value to the main thread, so observers
                // see it there.
                post(new StatusInfo(code, message, detail));
            }
        });
    }

    public LiveData<StatusInfo> observeStatus() {
        return getData();
    }
}
