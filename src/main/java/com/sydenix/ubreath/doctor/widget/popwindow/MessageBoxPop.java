/*
 * Shows a confirmation popup with a message and OK/cancel buttons. The setters return this, so one
 * expression can configure the box before show sets the message text and displays it at the
 * bottom. OK reports "ok" to the listener, and cancel calls onCancel. Both buttons dismiss first
 * and then notify. The two text colours are read once in the constructor, and setCancelDefault
 * only swaps which button gets which.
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

/**
 * 消息框，通知用户是否执行某些操作
 */
public class MessageBoxPop extends BasePopwindow {
    private TextView messageTextView, okTextView,cancelTextView;
    private View splitView;
    private View contentView;
    /**
     * Resolved from resources once here so the colour setters need no Context.
     */
    private int grayColor, blueColor;

    public MessageBoxPop(Context context){

        contentView = LayoutInflater.from(context).inflate(R.layout.pop_message_box,null);
        pop = new PopupWindow(contentView);

        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        blueColor = context.getResources().getColor(R.color.wordblue);
        grayColor = context.getResources().getColor(R.color.wordgray);
        initView();
        initOnAction();
    }

    /**
     * Single-button mode hides both the cancel button and its divider; passing false restores
     * both.
     */
    public MessageBoxPop setSingleButton(boolean isSingleButton){
        if(isSingleButton){
            cancelTextView.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }else{
            cancelTextView.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        }
        return this;
    }
    /**
     * A null argument keeps the layout's existing label instead of clearing it.
     */
    public MessageBoxPop setOk(String ok){
        if(ok != null)okTextView.setText(ok);
        return this;
    }
    public MessageBoxPop setCancel(String cancel){
        if(cancel != null)cancelTextView.setText(cancel);
        return this;
    }
    /**
     * The default button is shown in blue and the other in gray; true makes cancel the blue one.
     */
    public MessageBoxPop setCancelDefault(boolean cancelDefault){
        if(cancelDefault){
            cancelTextView.setTextColor(blueColor);
            okTextView.setTextColor(grayColor);
        }else{
            okTextView.setTextColor(blueColor);
            cancelTextView.setTextColor(grayColor);
        }
        return this;
    }

    /**
     * The title parameter is used as the message body, not as a heading.
     */
    @Override
    public void show(String title, View parent) {
        messageTextView.setText(title);
        pop.showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    private void initView() {
        messageTextView = (TextView) contentView.findViewById(R.id.tv_message);
        okTextView = (TextView) contentView.findViewById(R.id.tv_ok);
        cancelTextView = (TextView) contentView.findViewById(R.id.tv_cancel);
        splitView = contentView.findViewById(R.id.v_split);
    }

    private void initOnAction() {
        // Dismiss runs before the listener, so the popup is already gone when onCancel fires.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
                if(mListener != null){
                    mListener.onCancel();
                }
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
                if(mListener != null){
                    mListener.onSelected("ok");
                }
            }
        });
    }
}
