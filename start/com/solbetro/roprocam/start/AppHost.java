// AppHost: the start of the app under Robolectric, following Android's part: activity stack, results, started services.
package com.solbetro.roprocam.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppHost {
    /** An activity on the stack, the page that started it and how (a request code below 0: no result). */
    record Page(ActivityController<? extends Activity> controller, Page parent, IntentForResult started) {}

    private final List<Page> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller().get();
    }

    /** Starts the first activity, as the launcher does. */
    public void launch(Intent intent) {
        open(new IntentForResult(intent, -1), null);
    }

    /** Lets background threads run, idles the main looper by the same time and follows the app. */
    public void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Starts what the app asked to start and closes what it finished, until nothing is left. */
    private void follow() {
        for (boolean again = true; again && !stack.isEmpty(); shadowOf(Looper.getMainLooper()).idle()) {
            again = false;
            IntentForResult started;
            while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                open(started, stack.get(stack.size() - 1));
                again = true;
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
                again = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller().get().isFinishing()) {
                    close(stack.get(i));
                    again = true;
                }
            }
        }
    }

    /** The app's class that an intent names, or null (printed) for one outside the app. */
    private static Class<?> appClass(Intent intent) {
        if (intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                return Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // outside
            }
        }
        System.out.println("opened outside the app: " + intent);
        return null;
    }

    @SuppressWarnings("unchecked")
    private void open(IntentForResult started, Page parent) {
        Class<?> cls = appClass(started.intent);
        if (cls != null) {
            if (parent != null) {
                parent.controller().pause();
            }
            stack.add(new Page(Robolectric.buildActivity((Class<? extends Activity>) cls, started.intent).setup(), parent, started));
            if (parent != null) {
                parent.controller().stop();
            }
        }
    }

    /** Closes a finished activity; the top one hands its result to its starter and the page below comes back. */
    private void close(Page page) {
        boolean top = stack.indexOf(page) == stack.size() - 1;
        stack.remove(page);
        if (top) {
            page.controller().pause();
            Activity done = page.controller().get();
            if (page.started().requestCode >= 0 && stack.contains(page.parent())) {
                shadowOf(page.parent().controller().get()).receiveResult(page.started().intent,
                        shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).controller().restart().resume();
            }
            page.controller().stop();
        }
        page.controller().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> cls = appClass(intent);
        if (cls != null) {
            services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<? extends Service>) c, intent).create())
                    .startCommand(0, 1);
        }
    }

    /** Finishes every activity, top first, and stops the services. */
    public void end() {
        stack.forEach(page -> page.controller().get().finish());
        while (!stack.isEmpty()) {
            close(stack.get(stack.size() - 1));
        }
        services.values().forEach(ServiceController::destroy);
    }
}
