package kr.co.cytevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kr.co.cytevik.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Android does around the app, played for Robolectric: a fresh process (CommonUtil's statics
 * as loaded, the SDK's content provider created), the launcher, and an activity stack that starts
 * what the app starts, finishes what it finishes and hands activity results back, while the app's
 * background threads run. Intents for other apps (browser, settings, market, gallery, camera) are
 * kept in external; answer hands back the result of one started for a result. The device is
 * online: network callbacks hear of its default network, and URL content comes as a stream.
 */
public class AppHost {
    /** The setting that puts a server first in CommonUtil's server list. */
    public static final String SERVER_SETTING = "label.server";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    /** Run on each screen once it is created, before it starts (what a test stands in for). */
    public Consumer<Activity> created = screen -> { };
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<Intent, Activity> askedForResult = new IdentityHashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> toldOfNetwork = new HashSet<>();

    static {
        // Android's URLConnection.getContent() answers the stream for every type; the JVM's turns images into AWT sources
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error setBefore) {
            // by an earlier sandbox: the JVM keeps one
        }
    }

    public AppHost(String server) {
        if (server == null) System.clearProperty(SERVER_SETTING);
        else System.setProperty(SERVER_SETTING, server);
        freshStatics(CommonUtil.class);
        freshCache(FileProvider.class, "sCache");
        app.getContentResolver().acquireContentProviderClient("kr.co.cytevik.sdkinitprovider").close();
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
    }

    /** Starts a screen from an intent, as the app's own screens start it. */
    public Activity open(Intent intent) {
        return start(intent, null, -1);
    }

    /** The other app that an intent in external went to finishes with a result, handed back as Android does. */
    public void answer(Intent sent, int resultCode, Intent data) {
        shadowOf(askedForResult.remove(sent)).receiveResult(sent, resultCode, data);
        step();
    }

    /** The activity stack, bottom first. */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) screens.add(controller.get());
        return screens;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user taps what shows text: in the dialog on top if one shows, else on the top screen. */
    public void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView();
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + top());
        view.performClick();
        step();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; top is " + top());
            step();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> screen, long timeoutMs) {
        waitUntil(() -> screen.isInstance(top()), timeoutMs);
        return (T) top();
    }

    /** Runs the app until nothing has started or finished for quietMs. */
    public void settle(long quietMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            if (step()) quietSince = System.currentTimeMillis();
        }
    }

    /** One turn: main-thread work, then the starts and finishes it asked for. True if any. */
    public boolean step() {
        // a network callback is told at once of the default network
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (toldOfNetwork.add(callback)) callback.onAvailable(connectivity.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0 && i < stack.size(); i--) {
            Activity activity = stack.get(i).get();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                start(next.intent, activity, next.requestCode);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        if (!changed) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return changed;
    }

    private Activity start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> screen = null;
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                screen = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                screen = null;
            }
        }
        if (screen == null) {
            external.add(intent);
            if (requestCode >= 0) askedForResult.put(intent, caller);
            return null;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) finish(stack.size() - 1);
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        created.accept(controller.get());
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        stack.add(controller);
        callers.add(requestCode >= 0 ? caller : null);
        requestCodes.add(requestCode);
        return controller.get();
    }

    private void finish(int index) {
        boolean wasTop = index == stack.size() - 1;
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity caller = callers.remove(index);
        requestCodes.remove(index);
        Activity finished = controller.get();
        if (wasTop) controller.pause().stop();
        controller.destroy();
        if (caller != null && !caller.isDestroyed()) {
            ShadowActivity shadow = shadowOf(finished);
            shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
    }

    /** A new process: a static cache empty (FileProvider's holds the last test's data folder). */
    private static void freshCache(Class<?> type, String name) {
        try {
            Field cache = type.getDeclaredField(name);
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process: the class's static fields as its static initializer leaves them. */
    private static void freshStatics(Class<?> type) {
        String resource = type.getName().replace('.', '/') + ".class";
        ClassLoader parent = type.getClassLoader();
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(type.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = parent.getResourceAsStream(resource)) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        try {
            Class<?> copy = Class.forName(type.getName(), true, fresh);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
                Field initial = copy.getDeclaredField(field.getName());
                initial.setAccessible(true);
                field.setAccessible(true);
                field.set(null, initial.get(null));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
