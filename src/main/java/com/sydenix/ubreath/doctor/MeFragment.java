/*
 * Builds the profile page: three rows open their screens directly, the settings row opens
 * SettingActivity for a result, and the name and avatar are reloaded each time the fragment
 * resumes.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.selfinfo.ClinicTimeActivity;
import com.sydenix.ubreath.doctor.selfinfo.DoctorBaseInfoActivity;
import com.sydenix.ubreath.doctor.selfinfo.QuickResponseActivity;
import com.sydenix.ubreath.doctor.selfinfo.SettingActivity;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

/**
 * @function 我的: 个人资料, 门诊时间, 快捷回复, 设置
 */
public class MeFragment extends Fragment
{
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_me, container, false);
        MainActivity.fitStatusBar(mView.findViewById(R.id.v_status));
        // Each of these rows starts its screen with the zoom transition and expects no result.
        setOnClick(R.id.rl_base_info, DoctorBaseInfoActivity.class);
        setOnClick(R.id.rl_clinic_time, ClinicTimeActivity.class);
        setOnClick(R.id.rl_quick_response, QuickResponseActivity.class);
        mView.findViewById(R.id.rl_setting).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Started through the activity rather than the fragment, so the result reaches
                // MainActivity.onActivityResult with REQ_CODE_SETTING unchanged instead of the
                // support library's fragment-encoded request code.
                getActivity().startActivityForResult(new Intent(getActivity(), SettingActivity.class),
                        MainActivity.REQ_CODE_SETTING);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Done in onResume rather than onCreateView, so the name and avatar are looked up again
        // each time the fragment resumes.
        String userId = ClientManager.getInstance().getUserId();
        // Looks the doctor up by "doctor_" plus the current user id; the avatar goes into
        // iv_avatar and the name into tv_name.
        UserNickandAvatarLoader.with(getActivity()).client(HttpClientManager.getInstance().getClient())
                .key("doctor_" + userId)
                .avatar((ImageView) mView.findViewById(R.id.iv_avatar))
                .into((TextView) mView.findViewById(R.id.tv_name));
    }

    /**
     * id must name a view inside mView, so this is only valid after onCreateView has inflated it.
     */
    private void setOnClick(int id, final Class<?> activity)
    {
        mView.findViewById(id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), activity));
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }
}
