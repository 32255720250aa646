/*
 * Shows a questionnaire action popup offering multi-send, statistics, preview and cancel. One
 * MyClickListener instance is attached to all five views. Each click first dismisses the popup,
 * then maps the clicked view by identity to a key. The mask and the cancel row map to no key and
 * are reported as onCancel.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydenix.ubreath.doctor.R;

/**
 * 问卷弹框
 * 群发 统计 预览
 */
public class QuestionnairePopwindow extends BasePopwindow {
    private View maskView;
    private View multiSendLayout, statisticLayout, previewLayout,cancelLayout;

    public QuestionnairePopwindow(Context context) {

        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_questionnaire, null);
        pop = new PopupWindow(contentView);

        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        maskView = contentView.findViewById(R.id.v_mask);

        multiSendLayout = contentView.findViewById(R.id.ll_multi_sent);
        statisticLayout = contentView.findViewById(R.id.ll_statistic);
        previewLayout = contentView.findViewById(R.id.ll_preview);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);

        initOnAction();
    }


    private void initOnAction() {
        MyClickListener listener = new MyClickListener();
        maskView.setOnClickListener(listener);
        multiSendLayout.setOnClickListener(listener);
        statisticLayout.setOnClickListener(listener);
        previewLayout.setOnClickListener(listener);
        cancelLayout.setOnClickListener(listener);

    }


    private class MyClickListener implements View.OnClickListener {

        /**
         * Views are compared by reference, so only the exact fields set in the constructor match;
         * any other view leaves select null and is treated as cancel.
         */
        @Override
        public void onClick(View view) {
            pop.dismiss();
            String select = null;
            if (view == multiSendLayout) {
                select = "multi_send";
            } else if (view == statisticLayout) {
                select = "statistic";
            } else if (view == previewLayout) {
                select = "preview";
            }
            // With no listener set, every click still dismisses the popup because dismiss runs
            // first.
            if(mListener != null){
                if(select == null){
                    mListener.onCancel();
                }else {
                    mListener.onSelected(select);
                }
            }

        }
    }
}
