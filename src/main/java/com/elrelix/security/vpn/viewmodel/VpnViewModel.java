/*
 * Holds four LiveData streams for VPN progress, a raw byte buffer, traffic counters and status
 * events, exposing each read-only through a getter and updating it through a setter. Every setter
 * uses postValue, so it can be called from any thread; the value reaches observers later on the
 * main thread, and when several posts land before that runs only the last is delivered. Each
 * stream has no value until its first post.
 */
package com.elrelix.security.vpn.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elrelix.security.model.StatusInfo;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.model.TrafficCounter;

import java.nio.ByteBuffer;

public class VpnViewModel extends AndroidViewModel {
    private MutableLiveData<TaskProgress> status;
    private MutableLiveData<ByteBuffer> buffer;
    private MutableLiveData<TrafficCounter> traffic;
    private MutableLiveData<StatusInfo> vpnEvent;

    public VpnViewModel(Application application) {
        super(application);

        status = new MutableLiveData<>();
        buffer = new MutableLiveData<>();
        traffic = new MutableLiveData<>();
        vpnEvent = new MutableLiveData<>();
    }

    public LiveData<StatusInfo> getVpnEvent() {
        return vpnEvent;
    }

    public LiveData<TrafficCounter> getTraffic() {
        return traffic;
    }

    public LiveData<TaskProgress> getStatus() {
        return status;
    }

    public LiveData<ByteBuffer> getBuffer() {
        return buffer;
    }

    public void setVpnEvent(StatusInfo v) {
        vpnEvent.postValue(v);
    }

    public void setTraffic(TrafficCounter t) {
        traffic.postValue(t);
    }

    public void setBuffer(ByteBuffer b) {
        buffer.postValue(b);
    }

    public void setStatus(TaskProgress s) {
        status.postValue(s);
    }
}
