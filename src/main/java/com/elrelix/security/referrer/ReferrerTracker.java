/*
 * Reads the install referrer once per start through the install referrer library, decrypts it with
 * DataCipher and publishes the result in the volatile referrerData field. The singleton is created
 * through a holder class. start opens the connection, and the listener queries the referrer only
 * when setup returns OK. The listener closes the connection after any setup response.
 */
package com.elrelix.security.referrer;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.elrelix.security.ElreLixApp;

public class ReferrerTracker {
    private InstallReferrerClient client;
    private String source = "googleplay";
    /**
     * Holds an empty string until a successful query completes on the listener callback. It is
     * volatile so other threads see the update.
     */
    public volatile String referrerData = "";


    private ReferrerTracker() {

    }

    /**
     * The holder class is loaded only on the first getInstance call, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class SingletonHolder {
        private static ReferrerTracker instance = new ReferrerTracker();
    }

    public static ReferrerTracker getInstance() {
        return SingletonHolder.instance;
    }


    private void decryptReferrer(String ref) {
        String decryptDataString = DataCipher.INSTANCE.decrypt(ref);
        referrerData = decryptDataString;
        log("decryptDataString:"+decryptDataString);
    }

    private void queryInstallReferrer() {
        try {
            // The RemoteException from getInstallReferrer is caught and printed, and referrerData
            // is left unchanged.
            ReferrerDetails response = client.getInstallReferrer();
            String ref = response.getInstallReferrer();
            log("response ref:"+ref);
            decryptReferrer(ref);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private final InstallReferrerStateListener listener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
			switch(responseCode){
				case InstallReferrerClient.InstallReferrerResponse.OK: {
					log("onInstallReferrerSetupFinished ok");
					queryInstallReferrer();
					break;
				}
				case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
					log("onInstallReferrerSetupFinished ：API not available on the current Play Store app");
					break;
				case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
					log("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
					break;

				default:
					break;
            }

            // The connection is closed for every response code, including OK after the query
            // finishes.
            client.endConnection();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            log( "onInstallReferrerServiceDisconnected");
        }

    };

    private void log(String message) {
    }

    /**
     * Exceptions from building or connecting are swallowed, so start never throws.
     */
    private void connect() {
        try {
            client = InstallReferrerClient.newBuilder(ElreLixApp.getInstance()).build();
            client.startConnection(listener);
        }catch (Exception e){
        }
    }

    public void start() {
        // source is private and only ever set to "googleplay", so this condition always holds and
        // start always connects.
        if(!"apk".equals(source)) {
            connect();
        }
    }
}
