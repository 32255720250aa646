/*
 * Shows a full-screen message menu popup whose rows the caller hides or shows with the setters
 * before it is displayed. Each row click reports a fixed key ("resend", "forward", "copy",
 * "revoke" or "delete") to the listener and then dismisses. A tap on the mask view reports a
 * cancel instead. In both paths the listener is notified before dismissal.
 */
package com.sydenix.ubreath.doctor.widget.popwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydenix.ubreath.doctor.R;

/**
 * 聊天消息长按弹框
 */
public class EMMessageMenuPopWindow extends BasePopwindow implements View.OnClickListener {
    private View copyLayout,forwardLayout,resendLayout, deleteLayout,revokeLayout;
    private View maskView;

    public EMMessageMenuPopWindow(Context context) {

        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_emmessage_menu,null);
        pop = new PopupWindow(contentView);

        // Filling the parent lets the mask view cover everything outside the menu rows, so taps
        // there reach the cancel handler.
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        maskView = contentView.findViewById(R.id.v_mask);
        resendLayout = contentView.findViewById(R.id.ll_resent);
        forwardLayout = contentView.findViewById(R.id.ll_forward);
        copyLayout = contentView.findViewById(R.id.ll_copy);
        revokeLayout = contentView.findViewById(R.id.ll_revoke);
        deleteLayout = contentView.findViewById(R.id.ll_delete);
        initOnAction();
    }

    public void setCanResend(boolean isCanResend){
        resendLayout.setVisibility(isCanResend? View.VISIBLE : View.GONE);
    }
    public void setCanForward(boolean isCanForward){
        forwardLayout.setVisibility(isCanForward? View.VISIBLE : View.GONE);
    }
    public void setCanCopy(boolean isCanCopy){
        copyLayout.setVisibility(isCanCopy ? View.VISIBLE : View.GONE);
    }
    public void setCanRevoke(boolean isCanRevoke){
        revokeLayout.setVisibility(isCanRevoke ? View.VISIBLE : View.GONE);
    }
    /**
     * Toggles the delete row exactly like the other setters, GONE removing it from the menu's
     * layout.
     */
    public void setDeleteLayout(boolean isCanDelete){
        deleteLayout.setVisibility(isCanDelete ? View.VISIBLE : View.GONE);
    }

    /**
     * The five rows share this object as their listener and are told apart by id in onClick, while
     * the mask gets its own cancel handler.
     */
    private void initOnAction() {
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        resendLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        revokeLayout.setOnClickListener(this);
        copyLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    /**
     * The listener runs before dismiss, so it is notified while the popup is still showing.
     */
    private void cancel(){
        if(mListener != null){
            mListener.onCancel();
        }
        pop.dismiss();
    }

    private void select(String select){
        if(mListener != null){
            mListener.onSelected(select);
        }
        pop.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the five registered rows reach here; any other id falls through without notifying
        // or dismissing.
        switch (v.getId()){
            case R.id.ll_resent:
                select("resend");
                break;
            case R.id.ll_forward:
                select("forward");
                break;
            case R.id.ll_copy:
                select("copy");
                break;
            case R.id.ll_revoke:
                select("revoke");
                break;
            case R.id.ll_delete:
                select("delete");
                break;
        }
    }
}
