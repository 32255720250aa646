/*
 * Records each uncaught crash to a file and then forwards it. The constructor installs this
 * handler as the process default and keeps the handler that was there before. On a crash,
 * saveCrashInfo writes the report first, then the earlier handler gets the same thread and
 * exception.
 */
package com.sydenix.ubreath.doctor.crash;

import android.content.Context;
import android.util.Log;

import com.sydenix.ubreath.doctor.UbreathApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @function 未捕获异常处理: 把崩溃信息写入 files/crash 目录, 再交给系统原来的处理器
 */
public class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "UncaughtCrashHandler";
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public UncaughtCrashHandler(Context context)
    {
        mContext = context;
        // This must be read before the next line replaces it; otherwise the handler would forward
        // to itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // The report is written before forwarding, because the earlier handler may end the
        // process.
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex)
    {
        // The name has one-second resolution, so a second crash within the same second overwrites
        // the first file.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File dir = new File(mContext.getFilesDir(), "crash");
        // The result is ignored; if the directory can't be made, the FileWriter throws and the
        // catch below logs it.
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".txt"))))
        {
            UbreathApplication application = UbreathApplication.getInstance();
            // The application instance may not exist yet if the crash happens early in start-up,
            // so version and network are then left out.
            if (application != null)
            {
                writer.println("version: " + application.getApkVersion());
                writer.println("network: " + application.getNetworkState());
            }
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveCrashInfo", e);
        }
    }
}
