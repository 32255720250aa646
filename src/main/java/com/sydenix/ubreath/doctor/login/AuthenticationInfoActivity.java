/*
 * Lets a doctor view and edit a working copy of their registration card and submit it for
 * verification. Startup seeds the copy from the card cached in ClientManager, then reloads the
 * card from the server and replaces the copy when that succeeds. Each row opens a child screen or
 * popup, and onActivityResult writes the returned value into the copy and redraws every row
 * through setUpView. An avatar change goes from camera or gallery to an external crop screen and
 * is uploaded at once, while Save checks the required fields and submits the whole copy. The
 * progress bar's visibility doubles as a busy flag that keeps requests from overlapping.
 */
package com.sydenix.ubreath.doctor.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DepartmentInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorPositionInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.core.data.HospitalInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.PhotoPopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.PickerPopwindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AuthenticationInfoActivity extends BaseActivity{

    /**
     * Request codes for startActivityForResult; each value is distinct so onActivityResult can
     * tell which child screen answered.
     */
    private final static int REQ_CODE_TAKE_PHOTO = 1;
    private final static int REQ_CODE_SELECT_PHOTO = 2;
    private final static int REQ_CODE_CLIP_PHOTO = 3;
    private final static int REQ_CODE_DOCTOR_VERIFY = 4;
    private final static int REQ_CODE_INPUT_NAME = 5;
    private final static int REQ_CODE_INPUT_GOODAT = 6;
    private final static int REQ_CODE_INPUT_INTRODUCE = 7;
    private final static int REQ_CODE_CHOOSE_HOSPITAL  = 8;
    private final static int REQ_CODE_EDIT_GOOD_AT = 9;
    private final static int REQ_CODE_CHOOSE_POSITION = 10;
    private final static int REQ_CODE_CHOOSE_DEPARTMENT = 11;

    /**
     * Permission requests are answered in onRequestPermissionsResult, not onActivityResult, so
     * sharing the value 1 with REQ_CODE_TAKE_PHOTO causes no clash.
     */
    private final static int REQ_PERMISSION_CAMERA = 1;

    /**
     * Working copy that every row edits and that Save sends. It starts as an empty record so
     * setUpView has an object to read when no card is cached; initData and a successful refresh
     * replace it with clone() of the cached card.
     */
    private DoctorRegisterInfo mDoctorInfo = new DoctorRegisterInfo(null);

    private LinearLayout backLayout;
    private TextView saveTextView;

    private RelativeLayout avatarLayout;
    private ImageView avatarImageView;

    private RelativeLayout doctorVerifyLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout sexLayout;
    private RelativeLayout hospitalLayout;
    private RelativeLayout departmentLayout;
    private RelativeLayout positionLayout;
    private RelativeLayout goodAtLayout;
    private RelativeLayout introduceLayout;

    private TextView doctorVerifyTextView;
    private TextView nameTextView;
    private TextView sexTextView;
    private TextView hospitalTextView;
    private TextView departmentTextView;
    private TextView positionTextView;
    private TextView goodAtTextView;
    private TextView briefTextView;

    /**
     * Besides showing progress, its VISIBLE state is the busy flag checked before the avatar popup
     * opens, a save starts or a portrait upload starts.
     */
    private ProgressBar waittingProgressBar;

    private PickerPopwindow sexPickerPop;
    private PhotoPopwindow photoPopwindow;

    /**
     * Destination given to the camera app by startTakePhoto and read back when REQ_CODE_TAKE_PHOTO
     * returns; null until a photo is first requested.
     */
    private File mTempAvatarFile;

    /**
     * Last bitmap decoded from a crop result, assigned even when decoding gives null.
     */
    private Bitmap mTempAvatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_info);
        // Views must be looked up before listeners attach to them and before initData calls
        // setUpView; the popups built by initPop are only used from click handlers, which run
        // after onCreate returns.
        initView();
        initAction();
        initData();
        initPop();
    }

    private void initView(){
        backLayout   = (LinearLayout) findViewById(R.id.ll_back);
        saveTextView = (TextView) findViewById(R.id.tv_save);

        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        avatarLayout    = (RelativeLayout) findViewById(R.id.rl_avatar);
        doctorVerifyLayout = (RelativeLayout) findViewById(R.id.rl_doctor_verify);
        nameLayout         = (RelativeLayout) findViewById(R.id.rl_name);
        sexLayout          = (RelativeLayout) findViewById(R.id.rl_sex);
        hospitalLayout     = (RelativeLayout) findViewById(R.id.rl_hospital);
        departmentLayout   = (RelativeLayout) findViewById(R.id.rl_department);
        positionLayout     = (RelativeLayout) findViewById(R.id.rl_position);
        goodAtLayout       = (RelativeLayout) findViewById(R.id.rl_goodAt);
        introduceLayout    = (RelativeLayout) findViewById(R.id.rl_introduce);

        doctorVerifyTextView = (TextView) findViewById(R.id.tv_doctor_verify);
        nameTextView         = (TextView) findViewById(R.id.tv_name);
        sexTextView          = (TextView) findViewById(R.id.tv_sex);
        hospitalTextView     = (TextView) findViewById(R.id.tv_hospital);
        departmentTextView   = (TextView) findViewById(R.id.tv_department);
        positionTextView     = (TextView) findViewById(R.id.tv_position);
        goodAtTextView       = (TextView) findViewById(R.id.tv_good_at);
        briefTextView        = (TextView) findViewById(R.id.tv_brief);

        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
    }

    private void initAction(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any request is running this shows a retry-later toast instead of opening
                // the photo popup.
                if (waittingProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    photoPopwindow.show(null, getWindow().getDecorView());
                }
            }
        });

        doctorVerifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The certificate screen's answer carries nothing read here; its branch in
                // onActivityResult only leads to a redraw.
                Intent intent = new Intent(AuthenticationInfoActivity.this, DoctorCertificateActivity.class);
                startActivityForResult(intent, REQ_CODE_DOCTOR_VERIFY);
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input screen gets the current name as starting text and a 20-character
                // limit; its reply comes back under the extra "input".
                Intent intent = new Intent(getBaseContext(), SingleLineTextInputActivity.class);
                intent.putExtra("hint", "请输入您的名字");
                intent.putExtra("default", mDoctorInfo.getName());
                intent.putExtra("max_length", 20);
                startActivityForResult(intent, REQ_CODE_INPUT_NAME);
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen entry arrives through the listener set in initPop.
                sexPickerPop.show(null, getWindow().getDecorView());
            }
        });

        hospitalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), HospitalsActivity.class);
                // Sends the current hospital id; the reply is also an id, which onActivityResult
                // resolves to a name through ClientManager. The department and position rows below
                // work the same way.
                intent.putExtra("hospital_id",mDoctorInfo.getHospitalId());
                startActivityForResult(intent, REQ_CODE_CHOOSE_HOSPITAL);
            }
        });

        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DepartmentsActivity.class);
                intent.putExtra("department_id",mDoctorInfo.getDepartmentId());
                startActivityForResult(intent, REQ_CODE_CHOOSE_DEPARTMENT);
            }
        });

        positionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DoctorPositionsActivity.class);
                intent.putExtra("position_id",mDoctorInfo.getPositionId());
                startActivityForResult(intent, REQ_CODE_CHOOSE_POSITION);
            }
        });

        goodAtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DoctorGoodAtActivity.class);
                // Replies with the extra "good_at" under REQ_CODE_EDIT_GOOD_AT.
                intent.putExtra("good_at", mDoctorInfo.getGoodAt());
                startActivityForResult(intent, REQ_CODE_EDIT_GOOD_AT);
            }
        });

        introduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free-text screen with a 200-character limit, seeded with the current
                // introduction; its reply comes back under "input".
                Intent intent = new Intent(getBaseContext(), TextInputActivity.class);
                intent.putExtra("hint", "您可以简单介绍下自己呢,例如就职的医院、科室、职称和个人履历等.");
                intent.putExtra("max_length", 200);
                intent.putExtra("default", mDoctorInfo.getIntroduce());
                intent.putExtra("title","简介");
                startActivityForResult(intent, REQ_CODE_INPUT_INTRODUCE);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs the required-field checks and, if they pass, submits the working copy.
                submitAuthenticationInfo();
            }
        });

    }

    private void initData(){
        // A cached card, if there is one, is shown at once; refreshDoctorInfo then fetches the
        // server version and redraws again when it arrives.
        DoctorRegisterInfo doctor = ClientManager.getInstance().getMyDoctorEcard();
        if (doctor != null){
            mDoctorInfo = doctor.clone();
        }
        setUpView();
        refreshDoctorInfo();
    }

    private void initPop(){
        // Entry order defines the stored code: the first entry is index 0 and the second is 1,
        // matching the switch in setUpView. Picking the second entry calls setSex(1), which
        // setUpView shows as 女.
        List<String> sexData = new ArrayList<>();
        sexData.add("男");
        sexData.add("女");
        sexPickerPop = new PickerPopwindow(getBaseContext(),"性别", sexData);
        // The initial highlight is the first entry whatever sex is stored.
        sexPickerPop.setSelected("男");
        sexPickerPop.setOnPopSelectedListener(new PickerPopwindow.OnItemSelectedListener() {
            @Override
            public void onSelected(String text) {

            }

            @Override
            public void onSelected(String text, int index) {
                // Only this index overload updates the record; the text-only and cancel callbacks
                // do nothing.
                mDoctorInfo.setSex(index);
                setUpView();
            }

            @Override
            public void onCancel() {

            }
        });

        photoPopwindow = new PhotoPopwindow(getBaseContext());
        photoPopwindow.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String tag) {
                // Only these two tags are acted on; any other tag is ignored.
                if ("take_photo".equals(tag)) {
                    // Runtime permission checks exist only from Android 6.0; older versions grant
                    // CAMERA at install and go straight to the camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(AuthenticationInfoActivity.this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
                            // Returning here defers the capture; onRequestPermissionsResult starts
                            // it if the user grants access.
                            return;
                        }
                    }
                    startTakePhoto();
                } else if ("select_photo".equals(tag)) {
                    // The picked image's Uri comes back in the result data and goes straight to
                    // the crop step.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQ_CODE_SELECT_PHOTO);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void startTakePhoto() {
        // 跳转到调用系统相机
        mTempAvatarFile = new File(Environment.getExternalStorageDirectory(),
                generatePhotoFileName());
        // The file is chosen before launch and handed to the camera through EXTRA_OUTPUT;
        // onActivityResult then reuses mTempAvatarFile to find the photo instead of reading it
        // from the result.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempAvatarFile));
        startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
    }

    private synchronized void refreshDoctorInfo(){
        // The screen stays busy until the load ends, whether it succeeds or fails.
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getInstance().loadMyDoctorEcard(new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                // On success the whole working copy is replaced by the loaded card, so the rows
                // show the server's state; a null card keeps the current copy but still redraws.
                DoctorRegisterInfo doctor = ClientManager.getInstance().getMyDoctorEcard();
                if (doctor != null){
                    mDoctorInfo = doctor.clone();
                }
                setUpView();
            }

            @Override
            public void onError(String errno) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCodeUtils.alert(errno,getBaseContext());
            }
        });
    }

    private synchronized void setUpView(){
        // The avatar is reloaded on every redraw, keyed by "doctor_" plus the record id.
        UserNickandAvatarLoader.with(getBaseContext())
                .client(HttpClientManager.getInstance().getClient())
                .key("doctor_" + mDoctorInfo.getId())
                .avatar(avatarImageView)
                .into(null);
        nameTextView.setText(mDoctorInfo.getName());
        if (mDoctorInfo.isVerified()){
            doctorVerifyTextView.setText("已认证");
        }else {
            doctorVerifyTextView.setText("未认证");
        }
        // Sex codes: 0 shows 男, 1 shows 女, and any other value, such as an unset one, shows an
        // empty label.
        switch (mDoctorInfo.getSex()){
            case 0:
                sexTextView.setText("男");
                break;
            case 1:
                sexTextView.setText("女");
                break;
            default:
                sexTextView.setText("");
                break;
        }

        // These rows show the display names stored next to the ids; the ids themselves are not
        // displayed.
        hospitalTextView.setText(mDoctorInfo.getHospital());
        departmentTextView.setText(mDoctorInfo.getDepartment());
        positionTextView.setText(mDoctorInfo.getPosition());
        goodAtTextView.setText(mDoctorInfo.getGoodAt());
        briefTextView.setText(mDoctorInfo.getIntroduce());
    }

    // 生成名字
    private String generatePhotoFileName() {
        // The quoted IMG is literal, so a name is IMG_ followed by an eight-digit date, an
        // underscore, a six-digit time and .jpg; two captures in the same second get the same
        // name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String date = dateFormat.format(Calendar.getInstance().getTimeInMillis());
        return date +".jpg";
    }

    private void startPhotoZoom(Uri uri) {
        // Hands the image to an external crop activity, whose answer comes back under
        // REQ_CODE_CLIP_PHOTO.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX , outputY : 剪裁图片的宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // scale and scaleUpIfNeeded let a smaller image be enlarged to fill the 200 by 200 output.
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // return-data asks for the cropped bitmap in the result extras under "data", which
        // onActivityResult reads when the result has no Uri.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQ_CODE_CLIP_PHOTO);
    }

    private synchronized void submitAuthenticationInfo(){
        // The busy check comes first, then the required fields in a fixed order, and only the
        // first missing one is reported: an empty name and an empty hospital give only the name
        // toast.
        if (waittingProgressBar.getVisibility() == View.VISIBLE){
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        }else {
            if (mDoctorInfo.getName() == null || mDoctorInfo.getName().length() == 0 ){
                Toast.makeText(getBaseContext(),"请输入姓名",Toast.LENGTH_SHORT).show();
            }else if (mDoctorInfo.getHospitalId() == null || mDoctorInfo.getHospitalId().length() == 0){
                Toast.makeText(getBaseContext(),"请输入医院",Toast.LENGTH_SHORT).show();
            }else if (mDoctorInfo.getDepartmentId() == null || mDoctorInfo.getDepartmentId().length() == 0){
                Toast.makeText(getBaseContext(),"请输入科室",Toast.LENGTH_SHORT).show();
            }else if (mDoctorInfo.getPositionId() == null || mDoctorInfo.getPositionId().length() == 0){
                Toast.makeText(getBaseContext(),"请输入职称",Toast.LENGTH_SHORT).show();
            }else if (mDoctorInfo.getGoodAt() == null || mDoctorInfo.getGoodAt().length() == 0){
                Toast.makeText(getBaseContext(),"请输入医生擅长",Toast.LENGTH_SHORT).show();
            }else if (mDoctorInfo.getIntroduce() == null || mDoctorInfo.getIntroduce().length() == 0){
                Toast.makeText(getBaseContext(),"请输入医生简介",Toast.LENGTH_SHORT).show();
            }else {
                // The busy flag stays on until a callback clears it, so a second Save tap
                // meanwhile only gets the busy toast.
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getInstance().submitDoctorRegisterInfo(mDoctorInfo, new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        waittingProgressBar.setVisibility(View.GONE);
                        handleSuccess();
                    }

                    @Override
                    public void onError(String errno) {
                        waittingProgressBar.setVisibility(View.GONE);
                        // Error code "10000" is handled exactly like success.
                        if ("10000".equals(errno)){
                            handleSuccess();
                        }else {
                            StateCodeUtils.alert(errno, getBaseContext());
                        }
                    }
                });
            }
        }

    }

    private void handleSuccess(){
        Toast.makeText(getBaseContext(),"提交成功",Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts LoginActivity in a fresh task and removes the activities
        // already in it, so Back cannot return to this form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }

    private void submitPortrait(Bitmap bmp){
        Log.e("AunthenticateA", "try to submitPortrait");
        // The portrait is uploaded on its own, apart from Save; while another request runs, a new
        // crop is shown but not uploaded.
        if (waittingProgressBar.getVisibility() == View.VISIBLE){
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        }else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().submitDoctorPortrait(bmp, new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(),"提交成功",Toast.LENGTH_SHORT).show();
                    // The redraw fetches the avatar row again through the loader.
                    setUpView(); // 刷新一下头像
                }

                @Override
                public void onError(String errno) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(errno,getBaseContext());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored completely and cause no redraw.
        if ( Activity.RESULT_OK == resultCode && mDoctorInfo != null){
            switch (requestCode) {
                // 如果是直接从相册获取
                case REQ_CODE_SELECT_PHOTO:
                    startPhotoZoom(data.getData());
                    break;
                // 如果是调用相机拍照时
                case REQ_CODE_TAKE_PHOTO:
                    // Only a capture started by startTakePhoto in this instance has a file to
                    // crop.
                    if (mTempAvatarFile != null) {
                        startPhotoZoom(Uri.fromFile(mTempAvatarFile));
                    }
                    break;
                // 取得裁剪后的图片
                case REQ_CODE_CLIP_PHOTO:
                    if (data != null) {
                        // A crop app answers either with a Uri to the saved image or, through
                        // return-data, with the bitmap in the extras; the Uri is tried first.
                        Uri mImageCaptureUri = data.getData();
                        if (mImageCaptureUri != null) {
                            try {
                                // Decoding failures are caught and reported with a toast instead
                                // of ending the activity.
                                Bitmap image = MediaStore.Images.Media.getBitmap(
                                        this.getContentResolver(), mImageCaptureUri);
                                mTempAvatarBitmap = image;
                                if (image != null) {
                                    // The preview is set before the upload, so the new avatar
                                    // shows even if submitPortrait refuses because another request
                                    // is running.
                                    avatarImageView.setImageBitmap(image);
                                    submitPortrait(image);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                Bitmap image = extras.getParcelable("data");
                                mTempAvatarBitmap = image;
                                if (image != null) {
                                    avatarImageView.setImageBitmap(image);
                                    submitPortrait(image);
                                }
                            }
                        }

                    }
                    break;
                case REQ_CODE_DOCTOR_VERIFY:
                    break;
                case REQ_CODE_INPUT_NAME:
                    // Text screens answer under "input"; the value is stored as returned, even if
                    // empty or null, and only Save's checks catch a missing one.
                    mDoctorInfo.setName(data.getStringExtra("input"));
                    break;
                case REQ_CODE_INPUT_GOODAT:
                    mDoctorInfo.setGoodAt(data.getStringExtra("input"));
                    break;
                case REQ_CODE_INPUT_INTRODUCE:
                    mDoctorInfo.setIntroduce(data.getStringExtra("input"));
                    break;
                case REQ_CODE_CHOOSE_HOSPITAL:
                    String hospitalId = data.getStringExtra("hospital_id");
                    // The chosen id is looked up through ClientManager; an unknown id leaves both
                    // the hospital name and id unchanged, so the pair stays consistent.
                    HospitalInfo hospitalInfo = ClientManager.getInstance().getHospital(hospitalId);
                    if (hospitalInfo != null){
                        mDoctorInfo.setHospital(hospitalInfo.getName());
                        mDoctorInfo.setHospitalId(hospitalInfo.getId());
                    }
                    break;
                case REQ_CODE_EDIT_GOOD_AT:
                    mDoctorInfo.setGoodAt(data.getStringExtra("good_at"));
                    break;
                case REQ_CODE_CHOOSE_DEPARTMENT:
                    String departmentId = data.getStringExtra("department_id");
                    // Same lookup as for hospitals: an unknown department id changes nothing.
                    DepartmentInfo departmentInfo = ClientManager.getInstance().getDepartment(departmentId);
                    if (departmentInfo != null){
                        mDoctorInfo.setDepartmentId(departmentInfo.getId());
                        mDoctorInfo.setDepartment(departmentInfo.getName());
                    }
                    break;
                case REQ_CODE_CHOOSE_POSITION:
                    String positionId = data.getStringExtra("position_id");
                    // Same lookup for positions: a null result keeps the previous name and id.
                    DoctorPositionInfo doctorPositionInfo = ClientManager.getInstance().getDoctorPosition(positionId);
                    if (doctorPositionInfo != null){
                        mDoctorInfo.setPosition(doctorPositionInfo.getName());
                        mDoctorInfo.setPositionId(doctorPositionInfo.getId());
                    }
                    break;
            }
            // Every accepted result redraws all rows from the working copy, whatever was changed.
            setUpView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored; if access is denied the form stays open and no capture
        // starts.
        switch (requestCode) {
            case REQ_PERMISSION_CAMERA:
                // an interrupted request delivers an empty result array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTakePhoto();
                }
                break;
        }
    }
}
