package com.elrelix.security.base;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;

/**
 * A VpnService that is a LifecycleOwner, so LiveData can be observed with the service as owner.
 * Its lifecycle is dispatched as androidx LifecycleService dispatches it.
 */
public abstract class ServiceBase extends VpnService implements LifecycleOwner {
    private final ServiceLifecycleDispatcher dispatcher = new ServiceLifecycleDispatcher(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return dispatcher.getLifecycle();
    }

    @Override
    public void onCreate() {
        dispatcher.onServicePreSuperOnCreate();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        dispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        dispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();
    }
}
