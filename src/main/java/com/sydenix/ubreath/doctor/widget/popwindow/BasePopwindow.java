/*
 * Base for bottom-anchored popups: a subclass must create pop before show is called, and choices
 * are reported through the two-method listener; show here ignores its title.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 基类
 */
public abstract class BasePopwindow {
    protected PopupWindow pop;
    protected OnPopSelectedListener mListener;
    public interface OnPopSelectedListener {
        void onSelected(String select);
        void onCancel();
    }

    public void show(String title,View parent){
        pop.showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    public void setOnPopSelectedListener(OnPopSelectedListener listener){
        mListener = listener;
    }


}
