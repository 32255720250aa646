/*
 * Builds a full-screen share chooser popup from the pop_share layout, with four share target rows,
 * a cancel text and a mask view. The constructor must inflate the layout before looking up views,
 * and look up views before attaching listeners, because each step uses the fields set by the one
 * before. Every click first dismisses the popup and then notifies mListener if it is set. Cancel
 * and mask clicks call onCancel, and the four rows call onSelected with a key string.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.R;

/**
 * The pop and mListener fields used below come from BasePopwindow.
 */
public class SharePopWindow extends BasePopwindow {

    private View contentView;
    private LinearLayout weiXinLayout;
    private LinearLayout qqLayout;
    private LinearLayout momentsLayout;
    private LinearLayout qqZoneLayout;
    private TextView cancelTextView;
    private View maskView;


    /**
     * The order matters: initView reads contentView set by onCreateView, and initAction needs the
     * views found by initView.
     */
    public SharePopWindow(Context context){
        onCreateView(context);
        initView();
        initAction();
    }

    private void onCreateView(Context context){
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_share,null);
        // Both dimensions are MATCH_PARENT, so the layout, including the mask view, fills the
        // window. The final true argument already makes the popup focusable.
        pop = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        pop.setFocusable(true);
    }

    private void initView(){
        weiXinLayout = (LinearLayout) contentView.findViewById(R.id.ll_share2weixin);
        qqLayout = (LinearLayout) contentView.findViewById(R.id.ll_share2qq);
        momentsLayout = (LinearLayout) contentView.findViewById(R.id.ll_share2moments);
        qqZoneLayout = (LinearLayout) contentView.findViewById(R.id.ll_share2qqzone);
        cancelTextView = (TextView) contentView.findViewById(R.id.tv_cancel);
        maskView = contentView.findViewById(R.id.v_mask);
    }

    private void initAction(){

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                if(mListener != null){
                    mListener.onCancel();
                }
            }
        });

        // A tap on the mask is treated exactly like cancel.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                if(mListener != null){
                    mListener.onCancel();
                }
            }
        });

        // One listener instance serves all four rows and tells them apart by view id.
        ItemClickListener okListener = new ItemClickListener();
        weiXinLayout.setOnClickListener(okListener);
        qqLayout.setOnClickListener(okListener);
        momentsLayout.setOnClickListener(okListener);
        qqZoneLayout.setOnClickListener(okListener);
    }

    private class ItemClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The popup is dismissed even when no listener is set.
            pop.dismiss();
            if(mListener != null){
                // The keys sent are "weixin", "qq", "moments" and "zone". An unknown id does
                // nothing beyond the dismissal.
                switch (v.getId()){
                    case R.id.ll_share2weixin:
                        mListener.onSelected("weixin");
                        break;
                    case R.id.ll_share2qq:
                        mListener.onSelected("qq");
                        break;
                    case R.id.ll_share2moments:
                        mListener.onSelected("moments");
                        break;
                    case R.id.ll_share2qqzone:
                        mListener.onSelected("zone");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
