/*
 * Runs the app inside Robolectric and plays both of its hosts: boot brings up the application,
 * MainActivity and a created, bound CoreService, after which call, listen, nativeAd and newIntent
 * act as the Dart side and the launcher. Every reply, event, native-to-Dart call, started activity
 * and notification change becomes one text line in lines and on standard output, and tests assert
 * on those lines with has and waitFor. Only pump advances the main looper; between its turns
 * hostTurn delivers service starts, answers the VPN consent dialog and diffs notifications. boot
 * must run before anything else, close last.
 */
package com.elrelix.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.CoreServiceManager;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.core2.SecureStoreProvider;
import com.elrelix.security.referrer.ReferrerTracker;
import com.elrelix.security.repository.CounterRepository;
import com.elrelix.security.repository.ServiceStateRepository;
import com.elrelix.security.repository.StatsRepository;
import com.elrelix.security.trial.TrialGate;
import com.elrelix.security.service.ServiceActions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the app's hosts and no more. Android (boots ElreLixApp and MainActivity from
 * the manifest's launch intent, creates, binds and starts CoreService, shows the VPN consent
 * dialog and answers OK, installs the engine stand-ins as nativeLibraryDir) and the Dart side,
 * from a calls file (-Dcalls=FILE), one command a line. Tests use it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Channel names are short in calls files and printed lines; fullName adds this prefix and
     * shortName strips it, so kv_store and com.elrelix.security/kv_store name the same channel.
     */
    static final String PREFIX = "com.elrelix.security/";

    /** Every line printed, for tests to read. */
    public final List<String> lines = new ArrayList<>();
    /**
     * Set by boot; every other method assumes boot has run.
     */
    public Application app;
    public ActivityController<? extends Activity> mainController;
    public MainActivity activity;
    public FlutterEngine engine;
    /**
     * Only created; onBind is called once in boot, and onStartCommand by hostTurn for each start
     * intent the app sends.
     */
    public ServiceController<CoreService> core;
    /**
     * Notification id to "title: text" as hostTurn last saw it, so each turn prints only what
     * changed.
     */
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    /**
     * Every listening socket serve opened, closed by close so their accept threads end.
     */
    private final List<ServerSocket> servers = new ArrayList<>();
    /**
     * Raw form of the last successful reply: Base64 for bytes, the string itself for a String,
     * JSON text otherwise. Errors leave it unchanged. A calls-file line splices it in with $reply.
     */
    private String lastReply = "";
    /**
     * Set by close to stop all printing; volatile because print can run on threads other than the
     * one calling close.
     */
    private volatile boolean closing = false;
    /**
     * Start id passed to onStartCommand, counted up from 1 over the host's lifetime.
     */
    private int startId = 0;

    /**
     * After boot, each calls-file line that is not blank and does not start with # is trimmed and
     * run as a command in file order; an unknown command throws and ends the run.
     */
    @Test
    public void run() throws Exception {
        // The app's own stack traces go to a file, the hosts' lines to standard output.
        System.setErr(new PrintStream(new FileOutputStream("target/apphost-stderr.log")));
        boot();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                command(line.trim());
            }
        }
        // Gives late replies and events half a second to print, since close silences print first.
        pump(500);
        close();
    }

    void print(String line) {
        // After close, lines are dropped instead of recorded, so shutdown output never reaches
        // tests.
        if (closing) {
            return;
        }
        // Callbacks may print from other threads; has reads under the same lock.
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    /** Android's part: the package installer, then the launch from the manifest. */
    @SuppressWarnings("unchecked")
    public void boot() throws Exception {
        // The app's singletons outlive a test in Robolectric's shared sandbox: start each afresh.
        for (Class<?> singleton : new Class<?>[] {CoreServiceManager.class, CounterRepository.class,
                StatsRepository.class, ServiceStateRepository.class, MmkvStore.class, SecureStoreProvider.class}) {
            // CoreServiceManager keeps its instance in sInstance, the other five classes in
            // instance.
            ReflectionHelpers.setStaticField(singleton, singleton == CoreServiceManager.class ? "sInstance" : "instance", null);
        }
        // Cleared so the trial gate is worked out again for this boot.
        TrialGate.cachedResult = null;
        // ChannelsTest.referrer polls until this is non-empty, so a value left by an earlier test
        // would end its wait at once.
        ReferrerTracker.getInstance().referrerData = "";
        app = RuntimeEnvironment.getApplication();
        String nativeDir = System.getProperty("stubs.native", "stubs/native");
        // The stubs.native property, or stubs/native under the working directory, made absolute so
        // it does not depend on what later code resolves it against.
        app.getApplicationInfo().nativeLibraryDir = new java.io.File(nativeDir).getAbsolutePath();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity comes from the manifest through the package manager; setup takes
        // it through create, start and resume.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        mainController = Robolectric.buildActivity(main, launch).setup();
        // Throws ClassCastException if the launcher activity is not MainActivity.
        activity = (MainActivity) mainController.get();
        engine = activity.getFlutterEngine();
        // Each call the native side makes toward Dart prints as flutter, the short channel, the
        // method and JSON arguments, e.g. flutter firebase/analytics ad_paid {...}, which
        // AdReloadTest matches.
        engine.getDartExecutor().setDartListener((channel, method, arguments) ->
                print("flutter " + shortName(channel) + " " + method + " " + json(arguments)));
        core = Robolectric.buildService(CoreService.class).create();
        // Any bindService for CoreService receives the binder onBind returns for the core service
        // action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                core.get().onBind(new Intent(ServiceActions.coreServiceAction)));
        // One pass with no clock advance, so work posted during launch runs and hostTurn sees the
        // first starts and notifications.
        pump(0);
    }

    /** Stops the VPN engine's processes; nothing more is printed. */
    public void close() {
        // Set before the shutdown steps so none of their output is printed.
        closing = true;
        for (ServerSocket server : servers) {
            try {
                // Closing a server socket makes its blocked accept throw, which ends that serve
                // thread.
                server.close();
            } catch (IOException ignored) {
            }
        }
        core.get().requestStop(false);
        // Lets the stop request's posted work run.
        pump(300);
    }

    public boolean has(String fragment) {
        return has(0, fragment);
    }

    /** Whether a line printed from index from on holds every fragment. */
    public boolean has(int from, String... fragments) {
        // subList is a view of lines, so it is read under the lock print writes under. With from 5
        // and fragments a and b, only one line at index 5 or later holding both counts; two lines
        // holding one each do not.
        synchronized (lines) {
            return lines.subList(from, lines.size()).stream()
                    .anyMatch(line -> Arrays.stream(fragments).allMatch(line::contains));
        }
    }

    /** Pumps until a printed line holds fragment, at most ms. */
    public boolean waitFor(String fragment, long ms) {
        return waitFor(0, fragment, ms);
    }

    public boolean waitFor(int from, String fragment, long ms) {
        // Each round pumps 20 ms, so the looper and hostTurn keep running while waiting. The final
        // check is repeated so a line printed in the last pump still counts; on timeout it answers
        // false instead of throwing.
        long end = System.currentTimeMillis() + ms;
        while (!has(from, fragment) && System.currentTimeMillis() < end) {
            pump(20);
        }
        return has(from, fragment);
    }

    /** startVpn's "detail": one server a port on 127.0.0.1, region code R + port, batch k = i. */
    public static String detail(int... ports) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ports.length; i++) {
            list.put(new JSONObject().put("a", "127.0.0.1").put("r", ports[i]).put("p", "pw")
                    .put("region_code", "R" + ports[i]).put("region_uuid", "u" + ports[i]).put("k", i));
        }
        // The list is serialised into a string that is itself the value of detail, so the channel
        // receives JSON text inside JSON, and call turns only the outer object into a map.
        return new JSONObject().put("detail", new JSONObject().put("vpn_server_list", list).toString()).toString();
    }

    /** The Dart side's connect: listen, start, start again after consent, until state 4. */
    public void connect(int port) throws Exception {
        // The server must listen, and the listeners be registered, before startVpn, or its first
        // events would go unprinted.
        serve(port);
        listen("core_service/operate/restart/event");
        listen("core_service/state/event");
        listen("core_service/connected/event");
        call("core_service/operate", "startVpn", detail(port));
        // The first start can end by asking for consent; hostTurn answers OK during this wait, and
        // the restart event that follows is the cue to start again. Without that event in 3 s the
        // first start stands.
        if (waitFor("event core_service/operate/restart/event true", 3000)) {
            call("core_service/operate", "startVpn", detail(port));
        }
        // The result is ignored; callers check the lines themselves.
        waitFor("\"state\":4", 15000);
    }

    static String fullName(String channel) {
        return channel.startsWith(PREFIX) ? channel : PREFIX + channel;
    }

    static String shortName(String channel) {
        return channel.startsWith(PREFIX) ? channel.substring(PREFIX.length()) : channel;
    }

    public void command(String line) throws Exception {
        // At most four parts, so JSON arguments containing spaces stay whole in parts[3]; a line
        // with too few words throws ArrayIndexOutOfBoundsException.
        String[] parts = line.split("\\s+", 4);
        switch (parts[0]) {
            case "call":
                // If the previous reply was abc, {"input":"$reply"} is sent as {"input":"abc"}; no
                // argument text means null arguments.
                call(parts[1], parts[2], parts.length > 3 ? parts[3].replace("$reply", lastReply) : null);
                break;
            case "listen":
                listen(parts[1]);
                break;
            case "cancel":
                // Ends the stream listen opened on this channel.
                engine.getDartExecutor().cancel(fullName(parts[1]), null);
                break;
            case "nativeAd":
                // Split again into three because the asset JSON starts after the factory id.
                nativeAd(parts[1], new JSONObject(line.split("\\s+", 3)[2]));
                break;
            case "intent":
                // The integer goes into MainActivity's key_extra_action extra.
                newIntent(Integer.parseInt(parts[1]));
                break;
            case "wait":
                pump(Long.parseLong(parts[1]));
                break;
            case "serve":
                serve(Integer.parseInt(parts[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** A Dart-side call; waits up to 2 s for its reply, which is printed whenever it comes. */
    public String call(String channel, String method, String jsonArgs) throws JSONException {
        String name = shortName(channel);
        // One-element array so the callback can hand its text back to the wait loop below.
        String[] reply = new String[1];
        // The JSON object becomes nested Map and List values through fromJson.
        Object args = jsonArgs == null ? null : fromJson(new JSONObject(jsonArgs));
        engine.getDartExecutor().call(fullName(channel), method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // lastReply gets the raw form while the printed and returned text is json(result):
                // a String reply dark is stored as dark and returned quoted as "dark"; true stays
                // true.
                answer(result instanceof byte[] ? Base64.encodeToString((byte[]) result, Base64.NO_WRAP)
                        : result instanceof String ? (String) result : json(result), json(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                // Only the code is kept, so an empty code reads error "".
                answer(null, "error " + JSONObject.quote(code));
            }

            @Override
            public void notImplemented() {
                answer(null, "notImplemented");
            }

            private void answer(String value, String text) {
                if (value != null) {
                    lastReply = value;
                }
                // The text prints whenever the reply comes, even after the 2 s wait below has
                // returned null.
                reply[0] = text;
                print("reply " + name + " " + method + " " + text);
            }
        });
        long end = System.currentTimeMillis() + 2000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            pump(20);
        }
        return reply[0];
    }

    public void listen(String channel) {
        String name = shortName(channel);
        // The sink prints each event as event, the short channel and its JSON.
        boolean handled = engine.getDartExecutor().listen(fullName(channel), null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                print("event " + name + " " + json(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                print("event " + name + " error " + code);
            }

            @Override
            public void endOfStream() {
                print("event " + name + " end");
            }
        });
        // The executor answers false when no handler listens on the channel.
        if (!handled) {
            print("listen " + name + " unhandled");
        }
    }

    public NativeAdView nativeAd(String factoryId, JSONObject asset) {
        // Missing headline, body or callToAction keys give null; icon true gives a solid-colour
        // image, anything else none.
        NativeAd ad = new NativeAd(asset.optString("headline", null), asset.optString("body", null),
                asset.optString("callToAction", null),
                asset.optBoolean("icon") ? new NativeAd.Image(new ColorDrawable(0xFF1E88E5)) : null);
        NativeAdView view = GoogleMobileAdsPlugin.createNativeAd(engine, factoryId, ad);
        // NativeAdTest expects a null view, printed as none, once the activity is destroyed.
        if (view == null) {
            print("nativeAd " + factoryId + " none");
            return null;
        }
        // Each text asset prints as quoted text/visibility, e.g. headline="H"/visible
        // body=""/hidden; the icon prints its visibility alone.
        print("nativeAd " + factoryId + " headline=" + text(view.getHeadlineView()) + " body="
                + text(view.getBodyView()) + " callToAction=" + text(view.getCallToActionView())
                + " icon=" + visibility(view.getIconView()));
        return view;
    }

    private static String visibility(View view) {
        // Invisible and gone both read hidden.
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    private static String text(View view) {
        // The asset view must be a TextView or the cast throws; null text prints as "null".
        return JSONObject.quote(String.valueOf(((TextView) view).getText())) + "/" + visibility(view);
    }

    public void newIntent(int action) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("key_extra_action", action);
        mainController.newIntent(intent);
        pump(0);
    }

    /** A VPN server stand-in: accepts and holds connections on 127.0.0.1:port. */
    public void serve(int port) throws IOException {
        // Loopback only, backlog 50; a port in use throws here. Accepted sockets are kept in held
        // and never closed, so each client's connection stays open.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        List<Socket> held = new ArrayList<>();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    held.add(server.accept());
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon so a thread left blocked in accept cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the main looper for ms of real time, its clock keeping step, doing the hosts' part
     * between its turns.
     */
    public void pump(long ms) {
        // With ms 0 the do-while still makes one pass: due tasks and hostTurn run, but the looper
        // clock stays put. With ms 100, about ten passes each sleep 10 ms and advance the clock 10
        // ms, so delayed posts fall due near real time; slow work means fewer passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            hostTurn();
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the pump early, with the interrupt flag left cleared.
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // Runs tasks that came due from the advance and anything hostTurn posted.
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private void hostTurn() {
        Intent started;
        // Drains every service start; only CoreService starts reach onStartCommand, with flags 0
        // and the next startId, and the rest are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
                core.get().onStartCommand(started, 0, ++startId);
            }
        }
        List<Intent> consent = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        // Request code 1 marks a consent request; other for-result starts are taken off the queue
        // and ignored.
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode == 1) {
                consent.add(forResult.intent);
            }
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Intent intent = started;
            // Matched by identity: the consent intent appears as the same object in the activity's
            // for-result queue and the application's started-activity queue.
            if (consent.stream().anyMatch(c -> c == intent)) {
                // The VPN consent dialog: the user answers OK.
                print("activity VpnConsent OK");
                // A null prepare result makes later VpnService.prepare calls report consent as
                // given, so the next start does not ask again.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
                continue;
            }
            // Other starts print their short class name, or the action when there is no component,
            // plus the extras as JSON, null when absent.
            print("activity " + (started.getComponent() == null ? started.getAction()
                    : started.getComponent().getShortClassName()) + " " + json(started.getExtras()));
            if (started.getComponent() != null
                    && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                // A MainActivity start is redelivered to the running activity instead of creating
                // a second one.
                mainController.newIntent(started);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Bundle extras = sbn.getNotification().extras;
            // A missing title or text prints as null, e.g. null: followed by the text.
            now.put(sbn.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Prints ids that are new or changed, then vanished ids as cancelled. With id 7 showing A:
        // B, the first turn prints notification 7 A: B, an unchanged turn nothing, the turn after
        // it goes notification 7 cancelled.
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shownNotifications.get(entry.getKey()))) {
                print("notification " + entry.getKey() + " " + entry.getValue());
            }
        }
        for (int id : shownNotifications.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " cancelled");
            }
        }
        // The snapshot is replaced only after both comparisons.
        shownNotifications.clear();
        shownNotifications.putAll(now);
    }

    /**
     * Objects become HashMap and arrays ArrayList, recursively, and JSONObject.NULL becomes null;
     * strings, numbers and booleans pass through unchanged.
     */
    static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Success values as JSON; bytes as Base64 at the top level, as their size inside. */
    static String json(Object value) {
        // Only a top-level byte array becomes quoted Base64; nested ones become a size through
        // toJson.
        if (value instanceof byte[]) {
            return JSONObject.quote(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        }
        Object json = toJson(value);
        // Strings are quoted and escaped; objects and arrays print as JSON text, NULL as null. A
        // map holding a 1200-byte icon prints {"icon":"<1200 bytes>"}.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /**
     * Bundle and Map keys become string keys, List and Object[] become arrays, nested byte arrays
     * "<n bytes>", null JSONObject.NULL; anything else goes to put as it is.
     */
    private static Object toJson(Object value) {
        try {
            if (value instanceof Bundle) {
                JSONObject object = new JSONObject();
                for (String key : ((Bundle) value).keySet()) {
                    object.put(key, toJson(((Bundle) value).get(key)));
                }
                return object;
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            // Unchecked so the reply callbacks, which cannot throw JSONException, can use json.
            throw new IllegalStateException(e);
        }
        if (value instanceof Object[]) {
            return toJson(Arrays.asList((Object[]) value));
        }
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        return value == null ? JSONObject.NULL : value;
    }
}
