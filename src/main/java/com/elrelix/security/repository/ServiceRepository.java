package com.elrelix.security.repository;

import android.content.Context;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.core.CoreServiceManager;
import com.elrelix.security.core.ICoreService;
import com.elrelix.security.util.Logger;

/**
 * One stream CoreService reports, as LiveData: it binds CoreService, registers its callback, and
 * sets each report on the main thread, so none is lost to a later one.
 */
abstract class ServiceRepository<T> {
    private final MutableLiveData<T> data = new MutableLiveData<>();

    ServiceRepository(Context context) {
        CoreServiceManager.getInstance(context).connect(service -> {
            try {
                register(service);
            } catch (RemoteException e) {
                Logger.logException(getClass().getSimpleName(), "register callback", e);
            }
        });
    }

    protected abstract void register(ICoreService service) throws RemoteException;

    protected void post(T value) {
        ThreadUtils.runOnMainThread(() -> data.setValue(value));
    }

    LiveData<T> getData() {
        return data;
    }
}
