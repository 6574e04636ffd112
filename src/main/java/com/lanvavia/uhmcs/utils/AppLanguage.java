/*
 * Picks the app's display language when the user has not saved one. resolve either accepts a
 * supported system language at once, or starts a single background country lookup over HTTP and
 * also posts a timed fallback on the main thread. Whichever of the two reaches apply first commits
 * a language, marks the app ready, and may recreate the resumed activity. Callers that must wait
 * for the language queue work through whenReady, and markReady runs that queue on the main thread.
 * The country and locale mapping helpers reduce every input to one of en, es, th, zh or zh-HK.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanvavia.uhmcs.activity.StartActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AppLanguage {
    private static final String TAG = "AppLanguage";
    /**
     * Total time for all country requests; it is checked only before each URL starts, so one
     * request can run up to its own 700 ms timeout past it.
     */
    private static final long LOOKUP_BUDGET_MS = 1500L;
    /**
     * Delay before apply runs with no country. 3200 ms is more than the 1500 ms budget plus one
     * 700 ms call timeout.
     */
    private static final long SAFETY_MS = 3200L;
    /** The system property app.country.urls, comma-separated, replaces these. */
    private static final String COUNTRY_URLS = "https://1.1.1.1/cdn-cgi/trace,https://get.geojs.io/v1/ip/country";
    /**
     * Codes are space-padded and matched as " XX ", so only whole two-letter codes match: " PE "
     * is found, but "EM" (spanning "ES MX") is not.
     */
    private static final String ES_COUNTRIES = " ES MX AR CO CL PE VE EC GT CU BO DO HN PY SV NI CR PA UY GQ PR ";
    private static final String ZH_HANS_COUNTRIES = " CN ";
    private static final String ZH_HANT_COUNTRIES = " HK MO TW ";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor; markReady clears pending and drains this list under the same
     * lock, so no runnable can be added after the drain and be left behind.
     */
    private static final List<Runnable> WAITERS = new ArrayList<>();
    /**
     * Set once by resolve, so at most one lookup thread, fallback timer and lifecycle watcher
     * exist per process.
     */
    private static final AtomicBoolean LOOKUP_STARTED = new AtomicBoolean(false);
    /**
     * Lets only the first call to apply do any work, whether it comes from the lookup result or
     * from the safety timer.
     */
    private static final AtomicBoolean FINISHED = new AtomicBoolean(false);

    /**
     * Starts false, so whenReady runs callbacks at once until resolve actually starts a lookup.
     */
    private static volatile boolean pending;
    /**
     * Last resumed activity, tracked only after a lookup starts; apply may recreate it.
     */
    private static volatile Activity resumed;

    private AppLanguage() {
    }

    public static String fromSystem() {
        return fromLocale(systemLocale());
    }

    /**
     * A zh locale with the Hant script, or with country HK, MO or TW, gives zh-HK; any other zh
     * gives zh. Other locales are mapped by language alone, so es-MX gives es and fr-FR falls back
     * to en.
     */
    static String fromLocale(Locale locale) {
        if (locale == null) return "en";
        String language = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.US);
        if ("zh".equals(language)) {
            String script = locale.getScript() == null ? "" : locale.getScript();
            String country = locale.getCountry() == null ? "" : locale.getCountry().toUpperCase(Locale.US);
            if ("Hant".equalsIgnoreCase(script) || "HK".equals(country) || "MO".equals(country) || "TW".equals(country)) {
                return "zh-HK";
            }
            return "zh";
        }
        return supported(language);
    }

    public static boolean isReady() {
        return !pending;
    }

    /**
     * Runs the callback synchronously on the caller's thread while holding the lock if no lookup
     * is pending. Otherwise it is queued and later run by markReady on the main thread.
     */
    public static void whenReady(Runnable runnable) {
        if (runnable == null) return;
        synchronized (WAITERS) {
            if (!pending) {
                runnable.run();
                return;
            }
            WAITERS.add(runnable);
        }
    }

    public static String normalize(String language) {
        return supported(language);
    }

    /**
     * A saved language or a missing application ends waiting with no lookup. A system language
     * that maps to zh, zh-HK, es or th is committed directly. Only a system language that maps to
     * en triggers the country lookup. Any throwable clears pending so waiters are not stuck.
     */
    public static void resolve(Application application) {
        try {
            if (application == null || UserUtils.getInstance().hasSavedLanguage()) {
                pending = false;
                return;
            }
            String systemLanguage = fromSystem();
            if ("zh".equals(systemLanguage)
                    || "zh-HK".equals(systemLanguage)
                    || "es".equals(systemLanguage)
                    || "th".equals(systemLanguage)) {
                UserUtils.getInstance().commitAutoLanguage(application, systemLanguage);
                Log.i(TAG, "use system language " + systemLanguage);
                pending = false;
                return;
            }
            // A repeated call while a lookup is already running returns here and leaves pending as
            // it is.
            if (!LOOKUP_STARTED.compareAndSet(false, true)) {
                return;
            }
            pending = true;
            watchActivities(application);
            // Fallback: apply with a null country, which languageFor resolves from the system
            // country or the stored language.
            MAIN.postDelayed(() -> apply(application, null), SAFETY_MS);
            Thread thread = new Thread(() -> lookup(application), "app-language");
            // As a daemon thread, it does not keep the process alive if the network hangs.
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable e) {
            Log.w(TAG, "resolve failed", e);
            pending = false;
        }
    }

    /**
     * Runs on the background thread. It tries each URL in order until one yields a country or the
     * budget runs out. The result, or null, is then always posted to the main thread.
     */
    private static void lookup(Application application) {
        String country = null;
        try {
            long deadline = SystemClock.elapsedRealtime() + LOOKUP_BUDGET_MS;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(700, TimeUnit.MILLISECONDS)
                    .readTimeout(700, TimeUnit.MILLISECONDS)
                    .callTimeout(700, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            // The property value is split on commas with no trimming, so URLs in it must not carry
            // spaces around the commas.
            for (String url : System.getProperty("app.country.urls", COUNTRY_URLS).split(",")) {
                if (SystemClock.elapsedRealtime() >= deadline) break;
                country = requestCountry(client, url);
                if (country != null) break;
            }
        } catch (Throwable e) {
            Log.i(TAG, "country lookup failed");
        }
        // Copied into an effectively final local so the lambda can capture it.
        String result = country;
        MAIN.post(() -> apply(application, result));
    }

    /**
     * Runs on the main thread. The commit and locale update happen before markReady, so waiters
     * see the new language. Any failure still calls markReady.
     */
    private static void apply(Application application, String country) {
        if (!FINISHED.compareAndSet(false, true)) {
            return;
        }
        try {
            String autoLanguage = languageFor(country);
            Log.i(TAG, "auto language " + autoLanguage + " country=" + (country == null ? "-" : country));
            boolean applied = UserUtils.getInstance().commitAutoLanguage(application, autoLanguage);
            LocaleContextUtils.applyStoredLocale(application);
            // resumed is read before markReady runs the waiters.
            Activity current = resumed;
            markReady();
            // The activity is recreated only if the commit reports a change, the activity is still
            // alive, and it is not a StartActivity.
            if (applied && current != null && !current.isFinishing() && !current.isDestroyed()
                    && !(current instanceof StartActivity)) {
                try {
                    current.recreate();
                } catch (Throwable e) {
                    Log.w(TAG, "recreate after language failed", e);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "apply language failed", e);
            markReady();
        }
    }

    /**
     * Tries the looked-up country, then the system locale's country, then the stored language. For
     * example, country "mx" gives es; a null or malformed country with system country TW gives
     * zh-HK.
     */
    private static String languageFor(String country) {
        if (country != null) {
            String language = fromCountry(country);
            if (language != null) return language;
        }
        String systemCountry = systemCountry();
        if (systemCountry != null) {
            String language = fromCountry(systemCountry);
            if (language != null) return language;
        }
        return normalize(UserUtils.getInstance().getLanguage());
    }

    /**
     * The queue is copied and cleared under the lock but run outside it, so a waiter can call
     * whenReady (which now runs immediately) without deadlock. A failing waiter is logged and the
     * rest still run.
     */
    private static void markReady() {
        List<Runnable> waiters;
        synchronized (WAITERS) {
            pending = false;
            waiters = new ArrayList<>(WAITERS);
            WAITERS.clear();
        }
        for (Runnable runnable : waiters) {
            try {
                runnable.run();
            } catch (Throwable e) {
                Log.w(TAG, "language waiter failed", e);
            }
        }
    }

    /**
     * Only the resumed and destroyed callbacks do anything, to keep resumed current.
     */
    private static void watchActivities(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one tracked, so a later
                // activity's resume is not lost.
                if (resumed == activity) resumed = null;
            }
        });
    }

    /**
     * Input is trimmed and uppercased, so " tw" gives zh-HK. Anything that is not two letters
     * gives null. CN gives zh, TH gives th, the Spanish list gives es, and every other valid code
     * gives en.
     */
    static String fromCountry(String countryCode) {
        if (countryCode == null) return null;
        String country = countryCode.trim().toUpperCase(Locale.US);
        if (country.length() != 2 || !Character.isLetter(country.charAt(0)) || !Character.isLetter(country.charAt(1))) {
            return null;
        }
        if (ZH_HANS_COUNTRIES.contains(" " + country + " ")) return "zh";
        if (ZH_HANT_COUNTRIES.contains(" " + country + " ")) return "zh-HK";
        if ("TH".equals(country)) return "th";
        if (ES_COUNTRIES.contains(" " + country + " ")) return "es";
        return "en";
    }

    /**
     * Underscores become hyphens, so "zh_TW", "zh-rHK" and "zh-Hant-HK" all give zh-HK, while
     * "zh-Hans-CN" gives zh. Unknown languages and null give en.
     */
    private static String supported(String language) {
        if (language == null) return "en";
        String value = language.trim().toLowerCase(Locale.US).replace('_', '-');
        if ("zh-hk".equals(value) || "zh-mo".equals(value) || "zh-tw".equals(value) || "zh-rhk".equals(value)
                || "zh-hant".equals(value) || value.startsWith("zh-hant-")) {
            return "zh-HK";
        }
        if (value.startsWith("zh")) return "zh";
        if (value.startsWith("es")) return "es";
        if (value.startsWith("th")) return "th";
        if (value.startsWith("en")) return "en";
        return "en";
    }

    private static String systemCountry() {
        Locale locale = systemLocale();
        if (locale == null) return null;
        String country = locale.getCountry();
        // An empty country, which a language-only locale has, gives null.
        return country != null && country.length() == 2 ? country : null;
    }

    /**
     * Uses the first locale of the system configuration. If the list is empty or reading it
     * throws, it falls back to Locale.getDefault().
     */
    private static Locale systemLocale() {
        try {
            Configuration configuration = Resources.getSystem().getConfiguration();
            if (configuration.getLocales() != null
                    && !configuration.getLocales().isEmpty()) {
                return configuration.getLocales().get(0);
            }
        } catch (Throwable ignored) {
        }
        return Locale.getDefault();
    }

    /**
     * Only IOException is caught here; other throwables propagate to lookup, which ends the whole
     * loop.
     */
    private static String requestCountry(OkHttpClient client, String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            // Reads at most 512 bytes through peekBody, which is enough for the short country
            // replies.
            return countryCode(response.peekBody(512).string());
        } catch (IOException e) {
            Log.i(TAG, "country lookup failed");
            return null;
        }
    }

    /**
     * Accepts two formats. In a key/value trace such as "ip=…\nloc=US\n…", the letters after
     * "loc=" give "US" only if there are exactly two. Otherwise the first line must be exactly two
     * letters, as in "DE\n". Case is kept here; fromCountry uppercases it.
     */
    private static String countryCode(String body) {
        if (body == null) return null;
        String value = body.trim();
        int loc = value.indexOf("loc=");
        if (loc >= 0) {
            String rest = value.substring(loc + "loc=".length()).trim();
            int end = 0;
            while (end < rest.length() && Character.isLetter(rest.charAt(end))) end++;
            if (end == 2) return rest.substring(0, 2);
        }
        // Falls through here when no loc= is present, or when loc= is followed by a letter run
        // that is not two letters long.
        int lineEnd = value.indexOf('\n');
        if (lineEnd >= 0) {
            value = value.substring(0, lineEnd).trim();
        }
        if (value.length() == 2 && Character.isLetter(value.charAt(0)) && Character.isLetter(value.charAt(1))) {
            return value;
        }
        return null;
    }
}
