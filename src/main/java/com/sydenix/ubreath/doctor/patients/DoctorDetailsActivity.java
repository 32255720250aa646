/*
 * Shows a doctor's profile screen. onCreate binds the views, wires the clicks and builds the
 * popup, then initData looks the doctor up by the "doc_id" extra: first through
 * ClientManager.getDoctorFriend, and when that yields null, through an asynchronous
 * loadDoctorDetails call. setUpView fills in the header, the optional expertise and introduction
 * sections, and a grid of seven days by three slots from mDoctor, so it may run twice: once with
 * the cached result and again when loading succeeds. The bottom action either opens a chat with
 * the doctor or sends a friend request. The progress bar's visibility serves as the busy flag for
 * both network calls.
 */
package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.popwindow.RemindPopwindow;

public class DoctorDetailsActivity extends BaseActivity {
    private ImageView backImageView;
    private ImageView avatarImageView;
    private TextView titleTextView;
    /**
     * Popup that confirms a sent friend request; only requestDoctorFriend's success path shows it.
     */
    private RemindPopwindow remindPop;

    private TextView nameTextView;
    private TextView departmentPositionTextView;
    private TextView hospitalTextView;
    private TextView goodAtTextView;
    private TextView descriptionTextView;
    private View goodAtLayout;
    private View descriptionLayout;
    /**
     * Label set by setUpView from isMyDoctor; the click handler branches on the same flag, so
     * label and action stay in step.
     */
    private TextView funcButton;
    /**
     * Row hidden for the user's own profile or when opened from a chat; nothing in this class
     * makes it visible again.
     */
    private View funcLayout;

    /**
     * Visible while a network call is pending; requestDoctorFriend reads it to refuse overlapping
     * requests.
     */
    private ProgressBar waittingProgressBar;

    /**
     * Clinic grid icons, one per weekday and slot, shown when the matching clinic-hours character
     * is '1'.
     */
    private ImageView amMonImageView;
    private ImageView amTueImageView;
    private ImageView amWedImageView;
    private ImageView amThuImageView;
    private ImageView amFriImageView;
    private ImageView amSatImageView;
    private ImageView amSunImageView;

    private ImageView pmMonImageView;
    private ImageView pmTueImageView;
    private ImageView pmWedImageView;
    private ImageView pmThuImageView;
    private ImageView pmFriImageView;
    private ImageView pmSatImageView;
    private ImageView pmSunImageView;

    private ImageView evMonImageView;
    private ImageView evTueImageView;
    private ImageView evWedImageView;
    private ImageView evThuImageView;
    private ImageView evFriImageView;
    private ImageView evSatImageView;
    private ImageView evSunImageView;

    /**
     * Null until the cache lookup or the network load supplies it; every click handler and
     * setUpView check for null first.
     */
    private DoctorInfo mDoctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_details);
        // initView must run first because every later step dereferences the fields it assigns.
        initView();
        initOnAction();
        initPop();
        initData();
    }

    private void initView() {
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        backImageView = (ImageView) findViewById(R.id.iv_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        departmentPositionTextView = (TextView) findViewById(R.id.tv_department_position);
        hospitalTextView = (TextView) findViewById(R.id.tv_hospital);
        goodAtTextView = (TextView) findViewById(R.id.tv_good_at);
        descriptionTextView = (TextView) findViewById(R.id.tv_desc);
        goodAtLayout = findViewById(R.id.ll_good_at);
        descriptionLayout = findViewById(R.id.ll_desc);

        funcButton = (TextView) findViewById(R.id.bt_function);
        funcLayout = findViewById(R.id.ll_function);

        amMonImageView = (ImageView) findViewById(R.id.iv_mon_am);
        amTueImageView = (ImageView) findViewById(R.id.iv_tue_am);
        amWedImageView = (ImageView) findViewById(R.id.iv_wed_am);
        amThuImageView = (ImageView) findViewById(R.id.iv_thu_am);
        amFriImageView = (ImageView) findViewById(R.id.iv_fri_am);
        amSatImageView = (ImageView) findViewById(R.id.iv_sat_am);
        amSunImageView = (ImageView) findViewById(R.id.iv_sun_am);

        pmMonImageView = (ImageView) findViewById(R.id.iv_mon_pm);
        pmTueImageView = (ImageView) findViewById(R.id.iv_tue_pm);
        pmWedImageView = (ImageView) findViewById(R.id.iv_wed_pm);
        pmThuImageView = (ImageView) findViewById(R.id.iv_thu_pm);
        pmFriImageView = (ImageView) findViewById(R.id.iv_fri_pm);
        pmSatImageView = (ImageView) findViewById(R.id.iv_sat_pm);
        pmSunImageView = (ImageView) findViewById(R.id.iv_sun_pm);

        evMonImageView = (ImageView) findViewById(R.id.iv_mon_ev);
        evTueImageView = (ImageView) findViewById(R.id.iv_tue_ev);
        evWedImageView = (ImageView) findViewById(R.id.iv_wed_ev);
        evThuImageView = (ImageView) findViewById(R.id.iv_thu_ev);
        evFriImageView = (ImageView) findViewById(R.id.iv_fri_ev);
        evSatImageView = (ImageView) findViewById(R.id.iv_sat_ev);
        evSunImageView = (ImageView) findViewById(R.id.iv_sun_ev);

    }

    private void initOnAction() {
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        // Opens the full introduction; setUpView hides this row when the introduction is empty, so
        // a click always has text to pass.
        descriptionLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDoctor != null) {
                    Intent intent = new Intent(getBaseContext(), DoctorIntroduceActivity.class);
                    intent.putExtra("doc_desc", mDoctor.getIntroduce());
                    startActivity(intent);
                }
            }
        });

        funcButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDoctor != null) {
                    if (mDoctor.isMyDoctor()) {
                        Intent intent = new Intent();
                        // Chat id uses the same "doctor_" prefix that setUpView passes as the
                        // avatar loader key.
                        String huanxinId = "doctor_" + mDoctor.getId();
                        intent.setClass(getBaseContext(), ChatActivity.class);
                        intent.putExtra("userId", huanxinId);
                        startActivity(intent);
                        // Finishing here means leaving the chat does not return to this screen.
                        finish();
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    } else {
                        // Not yet this user's doctor, so a tap sends a friend request instead of
                        // opening a chat.
                        requestDoctorFriend();
                    }
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();

        // Opened from a chat: the action row is hidden, and because setUpView only ever hides it,
        // it stays hidden.
        if (getIntent().getBooleanExtra("from_chat", false)) {
            funcLayout.setVisibility(View.GONE);
        }

        String doctorId = intent.getStringExtra("doc_id");

        // Without a "doc_id" extra nothing is loaded and the views keep their layout defaults.
        if (doctorId != null) {
            mDoctor = ClientManager.getInstance().getDoctorFriend(doctorId);

            // Renders the cached doctor at once; with a null mDoctor it does nothing, and the
            // network result is rendered later by onSuccess.
            setUpView();

            if (mDoctor == null) {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getInstance().loadDoctorDetails(doctorId, new ParametersCallback<DoctorInfo>() {

                    @Override
                    public void onSuccess(DoctorInfo result) {
                        waittingProgressBar.setVisibility(View.GONE);
                        mDoctor = result;
                        setUpView();
                    }

                    @Override
                    public void onError(String state) {
                        waittingProgressBar.setVisibility(View.GONE);
                        // mDoctor stays null on error, so the click handlers do nothing.
                        StateCodeUtils.alert(state, getBaseContext());
                    }
                });
            }
        }
    }

    private void initPop() {
        remindPop = new RemindPopwindow(getBaseContext());
    }

    private synchronized void setUpView() {
        if (mDoctor != null) {
            // Avatar and name view are filled by the loader under the key "doctor_<id>", while the
            // title takes getName directly.
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient()).key("doctor_" + mDoctor.getId()).avatar(avatarImageView)
                    .into(nameTextView);
            titleTextView.setText(mDoctor.getName());
            departmentPositionTextView.setText(mDoctor.getDepartment() + "  " + mDoctor.getPosition());
            hospitalTextView.setText(mDoctor.getHospital());
            String goodAtStr = mDoctor.getGood_at();
            // Both branches set visibility explicitly because setUpView can run again with
            // different data.
            if (goodAtStr == null || goodAtStr.length() == 0) {
                goodAtLayout.setVisibility(View.GONE);
            } else {
                goodAtTextView.setText(goodAtStr);
                goodAtLayout.setVisibility(View.VISIBLE);
            }

            String descriptionStr = mDoctor.getIntroduce();
            if (descriptionStr == null || descriptionStr.length() == 0) {
                descriptionLayout.setVisibility(View.GONE);
            } else {
                descriptionTextView.setText(descriptionStr);
                descriptionLayout.setVisibility(View.VISIBLE);
            }

            String clinicTime = mDoctor.getClinicHours();
            // Clinic hours are 21 flag characters, three per day from Monday to Sunday, in
            // morning, afternoon, evening order. A null or shorter value is replaced by all '0',
            // which hides every icon; a longer value uses only its first 21 characters.
            if (clinicTime == null || clinicTime.length() < 21) {
                clinicTime = "000000000000000000000";
            }

            // For example, a value starting "110" shows Monday's morning and afternoon icons and
            // makes the evening one invisible.
            String mondayTime = clinicTime.substring(0, 3);
            setUpClinicTime(mondayTime.charAt(0) == '1', amMonImageView);
            setUpClinicTime(mondayTime.charAt(1) == '1', pmMonImageView);
            setUpClinicTime(mondayTime.charAt(2) == '1', evMonImageView);

            String tuesdayTime = clinicTime.substring(3, 6);
            setUpClinicTime(tuesdayTime.charAt(0) == '1', amTueImageView);
            setUpClinicTime(tuesdayTime.charAt(1) == '1', pmTueImageView);
            setUpClinicTime(tuesdayTime.charAt(2) == '1', evTueImageView);

            String wednesdayTime = clinicTime.substring(6, 9);
            setUpClinicTime(wednesdayTime.charAt(0) == '1', amWedImageView);
            setUpClinicTime(wednesdayTime.charAt(1) == '1', pmWedImageView);
            setUpClinicTime(wednesdayTime.charAt(2) == '1', evWedImageView);

            String thursdayTime = clinicTime.substring(9, 12);
            setUpClinicTime(thursdayTime.charAt(0) == '1', amThuImageView);
            setUpClinicTime(thursdayTime.charAt(1) == '1', pmThuImageView);
            setUpClinicTime(thursdayTime.charAt(2) == '1', evThuImageView);

            String fridayTime = clinicTime.substring(12, 15);
            setUpClinicTime(fridayTime.charAt(0) == '1', amFriImageView);
            setUpClinicTime(fridayTime.charAt(1) == '1', pmFriImageView);
            setUpClinicTime(fridayTime.charAt(2) == '1', evFriImageView);

            String saturdayTime = clinicTime.substring(15, 18);
            setUpClinicTime(saturdayTime.charAt(0) == '1', amSatImageView);
            setUpClinicTime(saturdayTime.charAt(1) == '1', pmSatImageView);
            setUpClinicTime(saturdayTime.charAt(2) == '1', evSatImageView);

            String sundayTime = clinicTime.substring(18, 21);
            setUpClinicTime(sundayTime.charAt(0) == '1', amSunImageView);
            setUpClinicTime(sundayTime.charAt(1) == '1', pmSunImageView);
            setUpClinicTime(sundayTime.charAt(2) == '1', evSunImageView);

            // Own profile: the action row is hidden. Otherwise the label is picked by isMyDoctor,
            // matching the branch taken on click.
            if (mDoctor.getId().equals(ClientManager.getInstance().getUserId())) {
                funcLayout.setVisibility(View.GONE);
            } else {
                if (mDoctor.isMyDoctor()) {
                    funcButton.setText("发起聊天");
                } else {
                    funcButton.setText("添加为我的好友");
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each icon's layout space, so the grid cells stay in place.
     */
    private void setUpClinicTime(boolean checked, ImageView view) {
        if (checked) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private synchronized void requestDoctorFriend() {
        if (mDoctor != null) {
            // A visible bar means another call, such as the initial load, is still pending, so a
            // toast is shown instead of sending a second request.
            if (waittingProgressBar.getVisibility() == View.VISIBLE) {
                Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getInstance().addDoctorRequest(mDoctor.getId(), new CommonCallback() {

                    @Override
                    public void onSuccess() {
                        waittingProgressBar.setVisibility(View.GONE);
                        remindPop.update("请求已发送", getWindow().getDecorView());
                        // RESULT_OK tells a caller that started this screen for a result that a
                        // request went out.
                        setResult(Activity.RESULT_OK);
                    }

                    @Override
                    public void onError(String state) {
                        waittingProgressBar.setVisibility(View.GONE);
                        // On error the bar is hidden and no result is set.
                        StateCodeUtils.alert(state, getBaseContext());
                    }
                });

            }
        }
    }
}
