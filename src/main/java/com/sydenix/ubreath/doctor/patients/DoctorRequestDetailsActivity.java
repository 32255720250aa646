/*
 * Shows one incoming friend request from a doctor, picked by the "request_id" intent extra, and
 * lets the user accept or ignore it. onCreate binds the views, wires the click handlers and then
 * reads the request and doctor from ClientManager. If the doctor is not cached there,
 * loadDoctorInfo fetches it and calls setUpView again to fill the profile. The progress bar's
 * visibility acts as a shared busy flag: accept and refuse show it while their call runs, and all
 * three network actions return early while it is visible. A successful accept or refuse sets
 * RESULT_OK and closes the screen.
 */
package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRequestInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

/**
 * The layout R.layout.activity_doctor_request must contain every id looked up in initView, because
 * findViewById returns null for a missing id and the field would then fail when first used.
 */
public class DoctorRequestDetailsActivity extends Activity {

    /**
     * Besides showing progress, its visibility is read by loadDoctorInfo, acceptRequest and
     * refuseRequest as the in-flight flag.
     */
    private ProgressBar waittingProgressBar;
    private TextView departmentPositionTextView;
    private TextView hospitalTextView;
    private TextView goodAtTextView;
    private TextView descriptionTextView;
    private TextView nameTextView;
    private ImageView avatarImageView;

    private ImageView backImageView;
    private TextView titleTextView;

    private TextView acceptButton;
    private TextView ignoreButton;

    private View goodAtLayout;
    private View descriptionLayout;

    /**
     * These 21 images form a weekly grid of morning, afternoon and evening slots; setUpView shows
     * an image when the doctor holds clinic in that slot.
     */
    private ImageView amSunImageView;
    private ImageView amSatImageView;
    private ImageView amFriImageView;
    private ImageView amThuImageView;
    private ImageView amWedImageView;
    private ImageView amTueImageView;
    private ImageView amMonImageView;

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
     * Holds the accept and ignore buttons; it is shown only while the request is still in the
     * WAITTING state.
     */
    private View operationLayout;

    /**
     * initData finishes the activity when no request matches the id, so the handlers below run
     * only with a request loaded.
     */
    private DoctorRequestInfo mRequest;
    private String mDoctorId;
    /**
     * Stays null until it is found in the cache or loadDoctorInfo succeeds; setUpView skips every
     * doctor field while it is null.
     */
    private DoctorInfo mDoctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_request);

        initView();

        initOnAction();

        initData();
    }

    private void initView() {
        waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);

        backImageView = (ImageView)findViewById(R.id.iv_back);
        titleTextView = (TextView)findViewById(R.id.tv_title);

        avatarImageView = (ImageView)findViewById(R.id.iv_avatar);
        nameTextView = (TextView)findViewById(R.id.tv_name);
        departmentPositionTextView = (TextView)findViewById(R.id.tv_department_position);
        hospitalTextView = (TextView)findViewById(R.id.tv_hospital);
        goodAtTextView = (TextView)findViewById(R.id.tv_good_at);
        descriptionTextView = (TextView)findViewById(R.id.tv_desc);

        goodAtLayout = findViewById(R.id.ll_good_at);
        descriptionLayout = findViewById(R.id.ll_desc);

        acceptButton = (TextView)findViewById(R.id.bt_accept);
        ignoreButton = (TextView)findViewById(R.id.bt_ignore);

        operationLayout = findViewById(R.id.ll_operation);

        amMonImageView = (ImageView)findViewById(R.id.iv_mon_am);
        amTueImageView = (ImageView)findViewById(R.id.iv_tue_am);
        amWedImageView = (ImageView)findViewById(R.id.iv_wed_am);
        amThuImageView = (ImageView)findViewById(R.id.iv_thu_am);
        amFriImageView = (ImageView)findViewById(R.id.iv_fri_am);
        amSatImageView = (ImageView)findViewById(R.id.iv_sat_am);
        amSunImageView = (ImageView)findViewById(R.id.iv_sun_am);

        pmMonImageView = (ImageView)findViewById(R.id.iv_mon_pm);
        pmTueImageView = (ImageView)findViewById(R.id.iv_tue_pm);
        pmWedImageView = (ImageView)findViewById(R.id.iv_wed_pm);
        pmThuImageView = (ImageView)findViewById(R.id.iv_thu_pm);
        pmFriImageView = (ImageView)findViewById(R.id.iv_fri_pm);
        pmSatImageView = (ImageView)findViewById(R.id.iv_sat_pm);
        pmSunImageView = (ImageView)findViewById(R.id.iv_sun_pm);

        evMonImageView = (ImageView)findViewById(R.id.iv_mon_ev);
        evTueImageView = (ImageView)findViewById(R.id.iv_tue_ev);
        evWedImageView = (ImageView)findViewById(R.id.iv_wed_ev);
        evThuImageView = (ImageView)findViewById(R.id.iv_thu_ev);
        evFriImageView = (ImageView)findViewById(R.id.iv_fri_ev);
        evSatImageView = (ImageView)findViewById(R.id.iv_sat_ev);
        evSunImageView = (ImageView)findViewById(R.id.iv_sun_ev);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each exit path pairs finish with this backin/backout transition so the screen
                // always closes with the same animation.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DoctorIntroduceActivity.class);
                // The full introduction goes to DoctorIntroduceActivity under the "doc_desc" key;
                // this row only shows it inline.
                intent.putExtra("doc_desc", mDoctor.getIntroduce());
                startActivity(intent);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRequest();
            }
        });

        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseRequest();
            }
        });
    }

    private void initData() {
        String requestId = getIntent().getStringExtra("request_id");
        // The cached request is cast to DoctorRequestInfo; a null result means the id is unknown,
        // so the screen closes at once.
        mRequest = (DoctorRequestInfo) ClientManager.getInstance().getFriendRequest(requestId);
        if (mRequest == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
            return;
        }

        mDoctorId = mRequest.getDoctorId();
        mDoctor = ClientManager.getInstance().getDoctorFriend(mDoctorId);

        // Runs before any loading so the accept and ignore buttons reflect the request state at
        // once, even while the doctor profile is still unknown.
        setUpView();

        // A network fetch is made only when the doctor is not already in ClientManager's cache.
        if (mDoctor == null) {
            loadDoctorInfo();
        }
    }

    /**
     * Called once from initData and again from the load callback, so it must overwrite every view
     * it touches rather than assume a fresh layout.
     */
    private synchronized void setUpView() {
        if (mRequest == null) {
            return;
        }

        if (mRequest.getState() == BaseRequestInfo.RequestState.WAITTING) {
            operationLayout.setVisibility(View.VISIBLE);
        } else {
            operationLayout.setVisibility(View.GONE);
        }

        if (mDoctor != null) {
            // Avatar and nickname are filled by UserNickandAvatarLoader under the key "doctor_"
            // plus the doctor id, while the title bar gets the name directly.
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + mDoctor.getId())
                    .avatar(avatarImageView)
                    .into(nameTextView);

            titleTextView.setText(mDoctor.getName());
            departmentPositionTextView.setText(mDoctor.getDepartment() + "  " + mDoctor.getPosition());
            hospitalTextView.setText(mDoctor.getHospital());

            String goodAtStr = mDoctor.getGood_at();
            // A null or empty value hides the whole row, label included, instead of showing a
            // blank field.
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

            // 21 flags, three per day (morning, afternoon, evening) from Monday to Sunday
            String clinicTime = mDoctor.getClinicHours();
            // A null string or one shorter than 21 characters is replaced by all zeros, which
            // hides every slot; a longer string uses only its first 21 characters.
            if (clinicTime == null || clinicTime.length() < 21) {
                clinicTime = "000000000000000000000";
            }
            // Day k uses characters 3k to 3k+2: the first is morning, the second afternoon, the
            // third evening, and only '1' counts as on duty. For example "010000000000000000001"
            // shows Monday afternoon and Sunday evening only.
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
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each empty slot's space, so the grid columns stay aligned.
     */
    private void setUpClinicTime(boolean checked, ImageView view) {
        if (checked) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private synchronized void loadDoctorInfo() {
        // Returns without fetching while accept or refuse is in flight; the profile then stays
        // empty until the screen is opened again.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        ClientManager.getInstance().loadDoctorDetails(mDoctorId, new ParametersCallback<DoctorInfo>() {
            @Override
            public void onSuccess(DoctorInfo result) {
                // The bar is hidden on both outcomes so a later accept or refuse is not blocked.
                waittingProgressBar.setVisibility(View.GONE);

                mDoctor = result;
                // Re-renders with the fetched doctor, filling the profile and clinic grid that the
                // first setUpView call skipped.
                setUpView();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);

                // StateCodeUtils turns the returned state code into a user alert; the screen stays
                // open so the user can retry.
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    private synchronized void acceptRequest() {
        // A second tap while a call is running shows a busy toast and starts nothing.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        // Made visible before the call starts, so the busy check above blocks a repeated accept or
        // an ignore until the callback hides it.
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getInstance().acceptFriendRequest(mRequest, new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);

                // The toast uses the application context, which outlives this activity as it
                // finishes on the following lines.
                Toast.makeText(getApplicationContext(), "已接受", Toast.LENGTH_SHORT).show();

                // RESULT_OK tells the activity that started this one that the request was handled.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);

                // On failure the bar is hidden and the buttons stay usable, so the user can try
                // again.
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    /**
     * Mirrors acceptRequest step for step, but sends refuseFriendRequest for the ignore button and
     * shows a different toast.
     */
    private synchronized void refuseRequest() {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getInstance().refuseFriendRequest(mRequest, new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "已忽略", Toast.LENGTH_SHORT).show();

                // The same RESULT_OK is returned for ignore as for accept, so the caller cannot
                // tell the two outcomes apart from the result code.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);

                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }
}
