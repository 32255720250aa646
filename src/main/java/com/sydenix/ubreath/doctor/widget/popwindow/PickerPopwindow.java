/*
 * Shows a titled single-choice picker popup built around a MyPickerView. The constructor runs
 * initView, which creates pop and finds the views, before initOnAction and initData, which both
 * use those views. OK reads the picker's selected string and index. If the listener also
 * implements OnItemSelectedListener it gets both values; otherwise it gets only the string. Cancel
 * and the mask report onCancel. In both paths the listener is notified before the popup is
 * dismissed.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.widget.MyPickerView;

import java.util.List;

/**
 * 选择框
 */
public class PickerPopwindow extends BasePopwindow {

    private Context mContext;
    private View maskView;
    private TextView cancelTextView,okTextView, titleTextView;
    private MyPickerView dataPickerView;

    private String mTitle;
    private List<String> mData;

    /**
     * The order matters: initView must run first because the next two calls use the views and the
     * popup it creates.
     */
    public PickerPopwindow(Context context,String title,List<String> data){
        mContext = context;
        mTitle = title;
        mData = data;
        initView();
        initOnAction();
        initData();
    }

    /**
     * A null title keeps the one set in the constructor; a non-null one replaces it before the
     * base class shows the window.
     */
    @Override
    public void show(String title, View parent) {
        if(title != null){
            titleTextView.setText(title);
        }
        super.show(title, parent);
    }

    public void setSelected(String selected){
        dataPickerView.setSelected(selected);
    }
    /**
     * Goes straight to the picker; mData keeps the list given to the constructor.
     */
    public void setData(List<String> data){
        dataPickerView.setData(data);
    }

    private void initView(){
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_picker,null);
        pop = new PopupWindow(contentView);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        maskView = contentView.findViewById(R.id.v_mask);
        cancelTextView = (TextView) contentView.findViewById(R.id.tv_ignore);
        okTextView = (TextView) contentView.findViewById(R.id.tv_ok);
        titleTextView = (TextView) contentView.findViewById(R.id.tv_title);
        dataPickerView = (MyPickerView) contentView.findViewById(R.id.pv_data);

    }

    private void initOnAction(){
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        };
        maskView.setOnClickListener(cancelClickListener);
        cancelTextView.setOnClickListener(cancelClickListener);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelected(dataPickerView.getSelected(),dataPickerView.getSelectedIndex());

            }
        });
    }

    private void initData(){
        titleTextView.setText(mTitle);
        // With null data the picker is left without data set here.
        if(mData != null)dataPickerView.setData(mData);
    }

    private void onCancel(){
        if(mListener != null){
            mListener.onCancel();
        }
        pop.dismiss();
    }
    /**
     * A listener implementing OnItemSelectedListener gets only the two-argument call, and its
     * one-argument onSelected is not invoked here.
     */
    private void onSelected(String select,int position){
        if(mListener != null){
            if(mListener instanceof OnItemSelectedListener){
                ((OnItemSelectedListener)mListener).onSelected(select,position);
            }else {
                mListener.onSelected(select);
            }
        }
        pop.dismiss();
    }

    /**
     * Extends the base listener so it can be passed to setOnPopSelectedListener; implementers
     * still provide onSelected(String) and onCancel.
     */
    public interface OnItemSelectedListener extends OnPopSelectedListener{
        void onSelected(String select,int position);
    }

}
