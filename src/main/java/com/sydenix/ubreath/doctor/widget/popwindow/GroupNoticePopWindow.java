/*
 * Shows a group notice popup filled from a GroupNoticeInfo. show(notice, parent) stores the
 * notice, displays the window, writes title, doctor name, date and content into the views, then
 * calls update on the shown window. The OK button marks that notice as read through ClientManager
 * and dismisses. The "more" button reports "more" to the listener and dismisses. With a null
 * notice the views keep their previous text, and OK dismisses without marking anything.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;

import java.text.SimpleDateFormat;

/**
 * 群公告弹框
 */
public class GroupNoticePopWindow extends BasePopwindow {
    private Context mContext;
    private View contentView;
    /**
     * Formats dates as year-month-day in the device's default time zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
    private TextView titleTextView, timeTextView,doctorTextView,contentTextView,moreTextView,okTextView;
    private View maskView;

    private GroupNoticeInfo mGroupNotice;

    public GroupNoticePopWindow(Context context) {
        mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_group_notice,null);
        pop = new PopupWindow(contentView);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        initView();
        initOnAction();

    }

    private void initView() {
        titleTextView = (TextView) contentView.findViewById(R.id.tv_title);
        contentTextView = (TextView) contentView.findViewById(R.id.tv_content);
        doctorTextView = (TextView) contentView.findViewById(R.id.tv_doctor_name);
        timeTextView = (TextView) contentView.findViewById(R.id.tv_time);
        moreTextView = (TextView) contentView.findViewById(R.id.tv_more);
        okTextView = (TextView) contentView.findViewById(R.id.tv_ok);
    }

    private void initOnAction() {
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes false for this notice's id, which is how it is marked read; skipped when
                // no notice was given.
                if(mGroupNotice != null)ClientManager.getInstance().setGroupNoticeUnread(mGroupNotice.getId(),false);
                pop.dismiss();
            }
        });
        moreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null)mListener.onSelected("more");
                pop.dismiss();
            }
        });
    }

    private void setUpView(){
        if(mGroupNotice != null){
            titleTextView.setText(mGroupNotice.getTitle());
            doctorTextView.setText(mGroupNotice.getDoctorName());
            // The stored time is multiplied by 1000 to get milliseconds for the formatter, e.g. 1
            // becomes 1000 ms; the long literal keeps the product in long arithmetic.
            timeTextView.setText(mFormat.format(mGroupNotice.getTime() * 1000L));
            contentTextView.setText(mGroupNotice.getContent());
        }
    }

    /**
     * Left empty, so calling it shows nothing; notices are displayed only through the overload
     * that takes a GroupNoticeInfo.
     */
    @Override
    @Deprecated
    public void show(String title, View parent) {
    }

    public void show(GroupNoticeInfo notice , View parent){
        mGroupNotice = notice;
        pop.showAtLocation(parent,Gravity.BOTTOM,0,0);
        // Text is filled after the window is shown, and update then refreshes the displayed
        // window.
        setUpView();
        pop.update();
    }
}
