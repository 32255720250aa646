/*
 * Every start command also starts CoreService, which delivers another start command if CoreService
 * is already running; START_STICKY keeps this service restartable too.
 */
package com.sydenix.ubreath.doctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * @function 守护服务, 每次启动时确保 CoreService 在运行
 */
public class DaemonService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startService(new Intent(this, CoreService.class));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
