/*
 * Binds the app to CoreService through one lazily created shared instance and hands callers the
 * ICoreService interface. connect answers at once while the held binder is alive; otherwise it
 * queues the callback and calls bindService, and the ServiceConnection later stores the interface
 * in service and drains that queue. Connect callbacks fire once and are removed, while disconnect
 * callbacks stay registered and run on every disconnect.
 */
package com.elrelix.security.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import com.elrelix.security.service.ServiceActions;
import com.elrelix.security.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CoreServiceManager {

	public interface ServiceConnectedCallback {
		void onConnected(ICoreService service);
	}

	public interface ServiceDisconnectedCallback {
		void onDisconnected();
	}

	private static CoreServiceManager sInstance = null;

	private Context context = null;
	private ICoreService service = null;
	private List<ServiceConnectedCallback> connectCallbacks = Collections.synchronizedList(new ArrayList<ServiceConnectedCallback>());
	private List<ServiceDisconnectedCallback> disconnectCallbacks = Collections.synchronizedList(new ArrayList<ServiceDisconnectedCallback>());
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.info("ServiceManager", "on service disconnected");
			service = null;
			notifyDisconnected();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.info("ServiceManager", "on service connected");
			// service is set before notifyConnected so callbacks that call getService see the new
			// interface.
			service = ICoreService.Stub.asInterface(binder);
			notifyConnected();
		}
	};

	private void addConnectCallback(ServiceConnectedCallback callback) {
		if (callback == null)
			return;
		if (connectCallbacks.contains(callback))
			return;
		connectCallbacks.add(callback);
	}

	public void addDisconnectCallback(ServiceDisconnectedCallback callback) {
		if (disconnectCallbacks.contains(callback))
			return;
		disconnectCallbacks.add(callback);
	}

	public static synchronized CoreServiceManager getInstance(Context context) {
		if (context == null)
			return null;
		if (sInstance == null) {
			// The application context is kept, so the shared instance does not hold the caller's
			// Activity or Service context; a null context returns null instead of an instance.
			sInstance = new CoreServiceManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public CoreServiceManager(Context context) {
		this.context = context;
	}

	private boolean isServiceAlive() {
		// Read once into a local so the null check and the liveness call use the same reference
		// even if onServiceDisconnected clears the field meanwhile.
		IInterface current = service;
		return current != null && current.asBinder().isBinderAlive();
	}

	private void notifyConnected() {
		// A synchronizedList still needs this lock held while iterating; the callbacks run while
		// it is held.
		synchronized (connectCallbacks) {
			Iterator<ServiceConnectedCallback> iterator = connectCallbacks.iterator();
			while (iterator.hasNext()) {
				ServiceConnectedCallback callback = iterator.next();
				// Removed before the call, so each connect callback is one-shot and a later
				// reconnect reaches only callbacks queued by new connect calls.
				iterator.remove();
				if (callback != null)
					callback.onConnected(getService());
			}
		}
	}

	private void notifyDisconnected() {
		synchronized (disconnectCallbacks) {
			for (ServiceDisconnectedCallback callback : disconnectCallbacks) {
				if (callback != null)
					callback.onDisconnected();
			}
		}
	}

	public void connect(ServiceConnectedCallback callback) {
		if (isServiceAlive()) {
			if (callback != null) {
				callback.onConnected(getService());
			}
			return;
		}
		// Null and duplicate callbacks are ignored here; a queued callback waits for
		// onServiceConnected.
		addConnectCallback(callback);
		Intent intent = new Intent(context, CoreService.class);
		intent.setAction(ServiceActions.coreServiceAction);

		int bindFlag;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			bindFlag = Context.BIND_AUTO_CREATE;
		} else {
			bindFlag = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
		}
		try {
			if (context.bindService(intent, connection, bindFlag)) {
				// 联接成功，等待服务器回调
				Logger.info("ServiceManager", "bind return success");
			} else {
				// 联接失败
				Logger.warn("ServiceManager", "bind return false");
			}
		} catch (SecurityException e) {
			Logger.error("ServiceManager", "bind caught security exception", e);
		}
	}

	public ICoreService getService() {
		return service;
	}
}
