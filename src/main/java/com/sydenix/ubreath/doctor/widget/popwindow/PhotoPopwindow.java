/*
 * Shows an avatar source popup with take-photo, pick-photo and cancel choices. Taps on the mask
 * view and on the cancel row share one listener that reports onCancel. The two photo rows report
 * "take_photo" or "select_photo" to onSelected. Each path dismisses the popup before notifying the
 * listener, and a missing listener just dismisses.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydenix.ubreath.doctor.R;

/**
 * 设置头像弹框
 */
public class PhotoPopwindow extends BasePopwindow {
    private Context mContext;
    private View maskView;
    private View takePhotoLayout,selectPhotoLayout,cancelLayout;

    public PhotoPopwindow(Context context) {
        mContext = context;
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_photo,null);
        maskView = contentView.findViewById(R.id.v_mask);
        takePhotoLayout = contentView.findViewById(R.id.rl_take_photo);
        selectPhotoLayout = contentView.findViewById(R.id.rl_select_photo);
        cancelLayout = contentView.findViewById(R.id.rl_cancel);

        pop = new PopupWindow(contentView);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        initOnAction();
    }

    private void initOnAction() {
        // One instance serves both the mask and the cancel row, so any tap outside the two photo
        // rows counts as cancel.
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        };
        maskView.setOnClickListener(cancelClickListener);
        cancelLayout.setOnClickListener(cancelClickListener);
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelected("take_photo");
            }
        });
        selectPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelected("select_photo");

            }
        });
    }

    /**
     * Dismisses first, then notifies; with no listener set, tapping only closes the popup.
     */
    private void onCancel(){
        pop.dismiss();
        if(mListener != null){
            mListener.onCancel();
        }
    }
    /**
     * The key string is the only thing passed on; callers compare it against the two literals used
     * above.
     */
    private void onSelected(String select){
        pop.dismiss();
        if(mListener != null){
            mListener.onSelected(select);
        }
    }


}
