/*
 * Builds and drives a weather-settings page inside a host activity, reading the activity, API
 * client and content layout from private fields of a manager object via reflection. `render`
 * disposes any earlier page for the same activity and registers a new Page in a per-activity map,
 * which `save` and `permissionResult` later look up. Inside a Page, the enable flag is patched
 * first, then location permission is requested, a location fix is collected and its coordinates
 * are posted. The returned weather is then shown. Turning GPS off instead posts a non-consent and
 * reloads weather. Shared flags `binding`, `busy` and `disposed`, plus a `generation` counter,
 * keep switch updates, stale callbacks and detached pages from acting.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class NativeWeatherSettings {
    /**
     * Request code passed to `requestPermissions`; the host activity must forward its permission
     * result to `permissionResult` with this code, or the locate flow stops after the system
     * dialog.
     */
    static final int REQUEST = 8643;
    /**
     * Holds at most one page per activity; entries are replaced by `render` and removed by
     * `dispose`.
     */
    static final WeakHashMap<Activity, Page> pages = new WeakHashMap<>();

    /**
     * Looks the field up only among those declared on the runtime class itself, so inherited
     * fields are not found and a NoSuchFieldException propagates to the caller.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The old page is disposed before the new one is built, so its location updates and pending
     * timeout stop before the shared content view is cleared. Any failure (missing field, wrong
     * type) is only logged, and if the constructor throws, no page stays registered.
     */
    public static void render(Object manager, JSONObject weather) {
        try {
            Activity activity = (Activity) field(manager, "context");
            Page previous = pages.remove(activity);
            if (previous != null) {
                previous.dispose();
            }
            Page page = new Page(manager, weather);
            pages.put(activity, page);
        } catch (Exception error) {
            Log.e("NativeWeather", "Cannot render weather", error);
        }
    }

    /**
     * Does nothing when no page was rendered for this activity; all errors are swallowed.
     */
    public static void save(Object manager) {
        try {
            Activity activity = (Activity) field(manager, "context");
            Page page = pages.get(activity);
            if (page != null) {
                page.save();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On denial the switch is reset through `setGps`, so the change listener stays quiet and no
     * consent-clearing request is sent.
     */
    public static void permissionResult(Activity activity, int code) {
        if (code != REQUEST) {
            return;
        }
        Page page = pages.get(activity);
        if (page != null) {
            if (page.permitted()) {
                page.locate();
            } else {
                page.setGps(false);
                page.feedback("");
            }
        }
    }

    static final class Page {
        final Activity activity;
        final NativeApiClient api;
        final LinearLayout body;
        final Handler handler = new Handler(Looper.getMainLooper());
        Switch enabled;
        Switch gps;
        TextView status;
        TextView weather;
        LocationManager manager;
        LocationListener observer;
        /**
         * True only while the GPS switch is being set from code, so the change listener can tell
         * that apart from a user tap.
         */
        boolean binding = false;
        /**
         * Set during an enable save, a location attempt or an upload; `saveEnabled` refuses to
         * start while it is set.
         */
        boolean busy = false;
        /**
         * Once set by a detach or by `render`, every pending callback returns early and `feedback`
         * shows nothing.
         */
        boolean disposed = false;
        // Bumped on every stop so stale location callbacks and timeouts are ignored.
        long generation = 0;

        /**
         * Requires the owner to have fields `context` (an Activity), `api` and `content` (a
         * LinearLayout); a missing field or a type mismatch throws out to `render`.
         */
        Page(Object owner, JSONObject data) throws Exception {
            activity = (Activity) field(owner, "context");
            api = (NativeApiClient) field(owner, "api");
            body = (LinearLayout) field(owner, "content");
            body.removeAllViews();
            // Null data becomes an empty object, so the defaults apply: the user switch is on and
            // enabled, and `location_mode` defaults to "ip", which leaves GPS off.
            JSONObject config = data == null ? new JSONObject() : data;
            LinearLayout card = card("\u5929\u6c14\u6388\u6743");
            enabled = toggle(card, "\u5141\u8bb8 AI \u8bfb\u53d6\u672c\u5730\u5929\u6c14");
            enabled.setChecked(config.optBoolean("user_enabled", true));
            // When `platform_enabled` is false, the user cannot change the enable switch, but its
            // checked state still comes from `user_enabled`.
            enabled.setEnabled(config.optBoolean("platform_enabled", true));
            gps = toggle(card, "\u4f7f\u7528 GPS \u5b9a\u4f4d\u67e5\u770b\u5929\u6c14");
            setGps("gps".equals(config.optString("location_mode", "ip")));
            card.addView(text("GPS\u7531\u4f60\u4e3b\u52a8\u6388\u6743\uff0c\u4ec5\u7528\u4e8e\u5f53\u524d\u4f4d\u7f6e\u5929\u6c14\uff1b\u5173\u95ed\u540e\u6062\u590d\u7f51\u7edcIP\u57ce\u5e02\u3002\u7cbe\u786e\u5b9a\u4f4d30\u5206\u949f\u540e\u9700\u91cd\u65b0\u66f4\u65b0\u3002", 13));
            button(card, "\u6388\u6743\u5e76\u66f4\u65b0\u5f53\u524d\u4f4d\u7f6e\u5929\u6c14", this::saveAndLocate);
            status = text(config.optBoolean("location_expired", false) ? "GPS\u4f4d\u7f6e\u5df2\u8fc7\u671f\uff0c\u8bf7\u66f4\u65b0\u5b9a\u4f4d" : "\u672a\u5f00\u542fGPS\u65f6\uff0c\u57ce\u5e02\u7531\u7f51\u7edcIP\u4f30\u7b97", 13);
            card.addView(status);
            LinearLayout current = card("\u5f53\u524d\u5929\u6c14\u4e0e\u6e29\u5ea6");
            weather = text("", 16);
            current.addView(weather);
            showWeather(config.optJSONObject("weather"));
            // The listener is attached only after the initial state is applied, so building the
            // page never triggers network calls.
            gps.setOnCheckedChangeListener((v, checked) -> {
                if (binding) {
                    return;
                }
                if (checked) {
                    saveAndLocate();
                } else {
                    stopLocation();
                    clearGps();
                }
            });
            // Removing the content view from its window disposes the page, which stops location
            // updates and timeouts tied to it.
            body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View view) {
                }

                public void onViewDetachedFromWindow(View view) {
                    dispose();
                }
            });
        }

        /**
         * Converts dp to pixels with rounding; at density 2.75, 16 becomes round(44.0) = 44.
         */
        int toPixels(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        TextView text(String value, int size) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(NativeAudioTheme.color("text", 0xffeeeeee));
            view.setPadding(0, toPixels(8), 0, toPixels(8));
            return view;
        }

        /**
         * Each card is appended to `body` in creation order with a 12dp bottom margin, so cards
         * appear in the order the constructor builds them.
         */
        LinearLayout card(String title) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(toPixels(16), toPixels(12), toPixels(16), toPixels(12));
            card.setBackground(NativeCloneRecorder.panel(activity, 16));
            TextView header = text(title, 17);
            header.setTypeface(null, Typeface.BOLD);
            header.setTextColor(NativeAudioTheme.color("accent", 0xff07c160));
            card.addView(header);
            LinearLayout.LayoutParams parameters =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.bottomMargin = toPixels(12);
            body.addView(card, parameters);
            return card;
        }

        Switch toggle(LinearLayout parent, String label) {
            Switch view = new Switch(activity);
            view.setText(label);
            view.setTextSize(16);
            view.setTextColor(NativeAudioTheme.color("text", 0xffeeeeee));
            view.setPadding(0, toPixels(10), 0, toPixels(10));
            parent.addView(view);
            return view;
        }

        void button(LinearLayout parent, String label, Runnable action) {
            TextView button = text(label, 16);
            button.setTextColor(NativeAudioTheme.color("accent", 0xff07c160));
            button.setMinHeight(toPixels(48));
            button.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(10));
            button.setBackground(NativeCloneRecorder.panel(activity, 12));
            button.setOnClickListener(v -> action.run());
            parent.addView(button);
        }

        /**
         * Raising `binding` around `setChecked` makes the change listener return early for this
         * programmatic change.
         */
        void setGps(boolean value) {
            binding = true;
            gps.setChecked(value);
            binding = false;
        }

        /**
         * Writes the message both to the status line and to a long toast; after disposal it does
         * neither.
         */
        void feedback(String message) {
            if (disposed) {
                return;
            }
            status.setText(message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Weather counts as valid only when `temperature_c` is present. The first line is the
         * source: a fixed GPS label when `location_source` is "gps", otherwise `city` with a
         * fallback. Next come the condition and temperature, then feels-like and humidity when
         * present, separated by middle dots. A low–high range line is added only when both bounds
         * exist. Example: temperature 21 and humidity 60 give "…21℃ · … 60%" with no range line.
         */
        void showWeather(JSONObject weatherData) {
            if (weatherData == null || !weatherData.has("temperature_c")) {
                weather.setText("\u6682\u65e0\u6709\u6548\u5929\u6c14\u6570\u636e\uff0c\u8bf7\u66f4\u65b0\u5929\u6c14");
                return;
            }
            String source = "gps".equals(weatherData.optString("location_source"))
                    ? "GPS\u5f53\u524d\u4f4d\u7f6e"
                    : weatherData.optString("city", "\u7f51\u7edc\u5b9a\u4f4d\u57ce\u5e02");
            String summary = source + "\n" + weatherData.optString("condition", "\u5929\u6c14\u672a\u77e5")
                    + " \u00b7 " + weatherData.optString("temperature_c") + "\u2103";
            if (weatherData.has("apparent_temperature_c")) {
                summary += " \u00b7 \u4f53\u611f " + weatherData.optString("apparent_temperature_c") + "\u2103";
            }
            if (weatherData.has("humidity_percent")) {
                summary += " \u00b7 \u6e7f\u5ea6 " + weatherData.optString("humidity_percent") + "%";
            }
            if (weatherData.has("low_c") && weatherData.has("high_c")) {
                summary += "\n\u4eca\u65e5 " + weatherData.optString("low_c")
                        + "\uff5e" + weatherData.optString("high_c") + "\u2103";
            }
            weather.setText(summary);
        }

        /**
         * With GPS on, the full save-and-locate chain runs; otherwise the enable flag is saved
         * first and GPS consent is cleared only after that save succeeds.
         */
        void save() {
            if (gps.isChecked()) {
                saveAndLocate();
            } else {
                saveEnabled(this::clearGps);
            }
        }

        /**
         * `busy` is cleared before the disposed check, so a response arriving after detach still
         * releases it. `after` runs only when the request succeeds on a live page, and a failure
         * to build or start the request also resets `busy`.
         */
        void saveEnabled(Runnable after) {
            if (busy) {
                feedback("");
                return;
            }
            try {
                busy = true;
                api.patch(NativePayloadProtection.decryptString(""),
                        new JSONObject().put("enabled", enabled.isChecked()), response -> {
                            busy = false;
                            if (disposed) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                feedback(response.message(""));
                                return;
                            }
                            if (after != null) {
                                after.run();
                            }
                        });
            } catch (Exception error) {
                busy = false;
                feedback("");
            }
        }

        /**
         * On a failed response the switch is turned back on without triggering the listener,
         * matching the server state that was kept. On success, current weather is fetched again
         * and shown.
         */
        void clearGps() {
            try {
                api.post(NativePayloadProtection.decryptString(""),
                        new JSONObject().put("consent", false), response -> {
                            if (disposed) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                setGps(true);
                                feedback(response.message(""));
                                return;
                            }
                            feedback("\u5929\u6c14\u8bbe\u7f6e\u5df2\u4fdd\u5b58\uff0cGPS\u5b9a\u4f4d\u5df2\u5173\u95ed");
                            api.get(NativePayloadProtection.decryptString(""), next -> {
                                if (!disposed && next.isSuccessful()) {
                                    showWeather(next.data.optJSONObject("weather"));
                                }
                            });
                        });
            } catch (Exception error) {
                feedback("");
            }
        }

        /**
         * GPS needs the enable switch; without it, GPS is forced off. Otherwise the switch is
         * shown on at once, and the permission step waits until the enable save succeeds.
         */
        void saveAndLocate() {
            if (!enabled.isChecked()) {
                setGps(false);
                feedback("\u8bf7\u5148\u5f00\u542f\u5929\u6c14\u6388\u6743");
                return;
            }
            setGps(true);
            saveEnabled(this::requestPermission);
        }

        /**
         * Either fine or coarse permission is enough to try locating.
         */
        boolean permitted() {
            return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * When permission is missing, the flow continues in `permissionResult` after the system
         * dialog closes.
         */
        void requestPermission() {
            if (permitted()) {
                locate();
                return;
            }
            status.setText("\u8bf7\u5728\u7cfb\u7edf\u5f39\u7a97\u4e2d\u6388\u6743\u5b9a\u4f4d");
            activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST);
        }

        @SuppressWarnings("MissingPermission")
        void locate() {
            // `stopLocation` bumps `generation` before the token is captured, so any listener or
            // timeout from an earlier attempt compares unequal and is ignored.
            stopLocation();
            busy = true;
            long token = generation;
            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            status.setText("\u6b63\u5728\u83b7\u53d6GPS\u4f4d\u7f6e\u2026");
            observer = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (disposed || generation != token) {
                        return;
                    }
                    stopLocation();
                    upload(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            try {
                boolean started = false;
                // Registers one observer with every enabled provider among GPS and network; the
                // first fix from either calls `stopLocation`, which unregisters it from both.
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, 0, 0, observer, Looper.getMainLooper());
                        started = true;
                    }
                }
                // When neither provider is enabled, nothing was registered, so the attempt is
                // abandoned and `busy` is cleared.
                if (!started) {
                    stopLocation();
                    feedback("\u8bf7\u5f00\u542f\u624b\u673a\u7cfb\u7edf\u5b9a\u4f4d\u670d\u52a1\u540e\u91cd\u8bd5");
                    return;
                }
                // After 25 seconds, the timeout acts only if no fix arrived in between; a fix runs
                // `stopLocation`, which changes `generation` and makes the check fail.
                handler.postDelayed(() -> {
                    if (!disposed && generation == token) {
                        stopLocation();
                        feedback("\u5b9a\u4f4d\u8d85\u65f6\uff0c\u8bf7\u5728\u4fe1\u53f7\u8f83\u597d\u7684\u4f4d\u7f6e\u91cd\u8bd5");
                    }
                }, 25000);
            } catch (SecurityException error) {
                stopLocation();
                setGps(false);
                feedback("\u5b9a\u4f4d\u6743\u9650\u672a\u6388\u4e88");
            }
        }

        /**
         * `busy` is raised again here because the preceding `stopLocation` cleared it, which keeps
         * `saveEnabled` refusing while the coordinates are uploaded.
         */
        void upload(Location location) {
            try {
                busy = true;
                status.setText("\u5b9a\u4f4d\u6210\u529f\uff0c\u6b63\u5728\u8bfb\u53d6\u5f53\u524d\u4f4d\u7f6e\u5929\u6c14\u2026");
                api.post(NativePayloadProtection.decryptString(""),
                        new JSONObject()
                                .put("consent", true)
                                .put("latitude", location.getLatitude())
                                .put("longitude", location.getLongitude()), response -> {
                            busy = false;
                            if (disposed) {
                                return;
                            }
                            String message;
                            // On success the weather card shows the returned data; on failure it
                            // shows a placeholder, and the status message comes from the response
                            // or a local fallback.
                            if (response.isSuccessful()) {
                                showWeather(response.data.optJSONObject("weather"));
                                message = "GPS\u5b9a\u4f4d\u5929\u6c14\u5df2\u66f4\u65b0\u5e76\u4fdd\u5b58\u6210\u529f";
                            } else {
                                weather.setText("\u5f53\u524d\u4f4d\u7f6e\u5929\u6c14\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5");
                                message = response.message("GPS\u5929\u6c14\u8bfb\u53d6\u5931\u8d25");
                            }
                            feedback(message);
                        });
            } catch (Exception error) {
                busy = false;
                feedback("");
            }
        }

        /**
         * Can be called when nothing is registered; the counter still advances, which invalidates
         * all outstanding tokens.
         */
        void stopLocation() {
            generation += 1;
            busy = false;
            if (manager != null && observer != null) {
                try {
                    manager.removeUpdates(observer);
                } catch (SecurityException ignored) {
                }
            }
            observer = null;
        }

        void dispose() {
            disposed = true;
            // The two-argument remove drops the entry only if it still maps to this page, so a
            // newer page registered by `render` is kept.
            pages.remove(activity, this);
            stopLocation();
            // Clears all pending timeout runnables posted on this page's handler.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
