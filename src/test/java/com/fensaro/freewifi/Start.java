/*
 * Prints, and asserts nothing, so the run passes whenever no step throws; its output is the text
 * of the launcher screen and, if that screen starts another activity, of that one too. show and
 * print walk each window's view tree depth first, parents before children.
 */
package com.fensaro.freewifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric (README: the start command). It does what Android does before
 * an app's first screen and Robolectric does not, installing the manifest's content providers,
 * launches the MAIN/LAUNCHER activity, and prints what that screen shows and the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // The providers are loaded by class name and registered under the authority the manifest
        // gives each one.
        for (ProviderInfo provider : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        // The package needs a MAIN/LAUNCHER activity for this intent to name a component.
        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and making it visible, as a real
        // launch does.
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        show(screen);
        // Only the first activity the screen started is followed; with none, the run ends after
        // the first screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            return;
        }
        ResolveInfo target = packageManager.resolveActivity(next, 0);
        // An explicit component is used as is; an implicit intent is resolved through the package
        // manager instead.
        String name = next.getComponent() != null ? next.getComponent().getClassName() : target.activityInfo.name;
        System.out.println("opens next: " + name);
        show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), next).setup().get());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with all its children, so only what a user could
        // see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so an empty EditText with hint "Email"
            // prints "EditText: (Email)", and one without a hint prints "(null)".
            System.out.println(view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
