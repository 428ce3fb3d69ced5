package com.fensaro.freewifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executor;

/** Does the host's part for the tests: a fresh WorkManager that runs work at enqueue, a clean process state, and a launch from the launcher. */
final class TestHost {
    private static WorkManagerImpl workManager;

    static void reset() {
        Context app = RuntimeEnvironment.getApplication();
        final Executor inline = Runnable::run;
        final SerialExecutor background = new SerialExecutor(inline);
        TaskExecutor taskExecutor = new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public Executor getMainThreadExecutor() {
                return inline;
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public SerialExecutor getBackgroundExecutor() {
                return background;
            }
        };
        workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(inline).build(), taskExecutor, true);
        WorkManagerImpl.setDelegate(workManager);
        FirebaseAuth.getInstance().signOut();
        User.getInstance().signout();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Utility.permission = true;
    }

    static void close() {
        workManager.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    static WorkManagerImpl workManager() {
        return workManager;
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as the launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
    }
}
