/*
 * Base Application that sets up the app's infrastructure in a fixed order when the process starts,
 * then hands over to subclasses through onAppReady. onCreate first registers with
 * ComponentProvider, then sets platform flags and an exit handler. Next it installs an assert
 * handler that shows a notification and calls the framework onCreate. It builds the CacheModule
 * and only then calls onAppReady, so subclasses can rely on component being set.
 */
package com.velledex.cacheengine;

import android.app.Application;
import android.content.Context;

import com.velledex.utilities.Platform;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import app.core.Preconditions2;
import app.activation.AppNotifications;
import app.resources3.DrawableIds;
import androidx.multidex.MultiDex;
import com.velledex.cacheengine.manager.UiHelper;

/**
 * Lists the fields an ACRA crash report carries. It takes effect only if ACRA.init runs, which
 * onCreate does only when isAcraEnabled returns true.
 */
@ReportsCrashes(mailTo = "problemreport@reports.example", customReportContent = {
        ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
        ReportField.STACK_TRACE, ReportField.LOGCAT
})

public abstract class CacheFrontApplication extends Application implements ComponentHost
{
    public CacheModule component;

    //--------------------------------------------------------------------------------------------
    // Handle crashes enabled (ACRA) or not
    @SuppressWarnings("unused")
    public boolean isAcraEnabled()
    {
        // Returns false here, so ACRA stays off and assert failures only show a notification; a
        // subclass can override this to turn ACRA on.
        return false;
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes from secondary dex
        // files can load on older Android versions.
        MultiDex.install(this);
    }

    //--------------------------------------------------------------------------------------------
    // Called from onCreate. Used to do any additional stuff from derived class
    public abstract void onAppReady();

    // Handle assert failure
    public final Boolean reportAssertFailure(Exception exception)
    {
        AppNotifications.showNotification(this, UiHelper.NotificationType.ASSERT_FAILED,
                "Assert Failed", exception.getMessage(), 0, false,
                DrawableIds.ic_notify_silhouette);

        if (isAcraEnabled())
        {
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.handleException(exception, false);
        }
        return true;
    }

    @Override
    public void onCreate()
    {
        // Registration comes first because services find their host through ComponentProvider
        // using the application context.
        ComponentProvider.INSTANCE.register(this);
        CacheInitializer.detectPlatform(this);
        CacheInitializer.prefsFileName = null;
        Platform.setSdk(false);
        Platform.setExitHandler(cause -> killProcess(cause));

        // Set up ACRA
        if (isAcraEnabled())
        {
            ACRA.init(this);
        }

        // Set up assert failure watcher
        Preconditions2.setAssertHandler(exception -> reportAssertFailure((Exception) exception));

        // standard stuff
        super.onCreate();

        // Init infrastructure
        component = CacheInitializer.initModule(this);

        // Do all any final initialization from derived classes
        onAppReady();
    }

    public static void killProcess(Throwable cause)
    {
        // The cause is ignored; the process kills itself by its own pid.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
