/*
 * Decides trial eligibility and country membership. The trial check compares the current time with
 * a first-open timestamp stored in the main-process MMKV store. The country check tests the
 * device's mobile country code against a fixed list of 21 codes and caches the answer in a static
 * field for the rest of the process.
 */
package com.elrelix.security.trial;

import android.content.Context;

import com.elrelix.security.ElreLixApp;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.util.AppChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrialGate {
    private static List<String> mobileCountryCodes = new ArrayList<>(Arrays.asList("602","418","603","734","704","736","606","710","708","470","604","716","740","722","732","432","370","429","255","410","438"));
    public static Boolean cachedResult = null;
    private static long getFirstOpenTime() {
        // Returns -1 when the key has never been written.
        return MmkvStore.getInstance(ElreLixApp.getInstance()).getLong(true, "key_main_process_flutter_first_open_app_time", -1);
    }

    /**
     * 首次打开时间尚未存储时返回 true，否则判断是否仍在三天试用期内
     */
    public static boolean isWithinTrialPeriod() {
        long firstOpenAppTime = getFirstOpenTime();
        if(firstOpenAppTime == -1) { // 尚未存储首次打开时间，默认可试用
            return  true;
        }

        long  timeInterval = System.currentTimeMillis() - firstOpenAppTime;

        // The limit is 86,400,000 ms × 3 = 259,200,000 ms. For example, a time stored 2 days ago
        // gives 172,800,000 and returns true. A stored time more than 1 ms in the future makes the
        // interval below -1 and returns false.
        return timeInterval <= 1000 * 60 * 60 * 24 * 3L && timeInterval >= -1; // 三天
    }

    /**
     * Only the first call reads the country code. Later calls return the cached answer even if the
     * code has changed since.
     */
    public static boolean isInListedCountry(Context context) {
        if (cachedResult == null) {
            String country = AppChannel.getMcc(context);
            cachedResult = mobileCountryCodes.contains(country);
        }

        return cachedResult;
    }
}
