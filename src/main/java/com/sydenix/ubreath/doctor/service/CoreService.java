/*
 * Does no work itself: START_STICKY asks the system to recreate it after killing it, and it can't
 * be bound.
 */
package com.sydenix.ubreath.doctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * @function 主进程的常驻服务, 被系统回收后重新启动
 */
public class CoreService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
