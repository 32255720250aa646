/*
 * Shows a doctor's profile for verification, lets the user edit name, sex, hospital, department,
 * title, specialty, introduction and avatar, and sends the result to the server. onCreate finds
 * the views, wires click listeners, loads the record, then builds the popups and starts loading
 * the picker option lists. Every edit goes into the single mDoctorInfo object, either from a
 * picker callback or from onActivityResult, and setUpView redraws all fields from it. The
 * visibility of the progress bar serves as a busy flag shared by the refresh and submit paths. The
 * avatar is uploaded on its own path right after cropping, separate from submitting the text
 * fields.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

/**
 * 医师信息认证提交页面
 */
public class VerifiyActivity extends BaseActivity {

    /**
     * View 定义
     */
    // 下边栏的取消按钮
    private TextView cancelTextView;
    // 下边栏的提交按钮
    private TextView submitTextView;
    // 头像
    private ImageView avatarImageView;
    // 认证状态
    private TextView verificationTextView;
    // 姓名
    private TextView nameTextView;
    // 性别
    private TextView sexTextView;
    // 医院
    private TextView hospitalTextView;
    // 科室
    private TextView departmentTextView;
    // 职称
    private TextView positionTextView;
    // 擅长
    private TextView goodAtTextView;
    // 简介
    private TextView introduceTextView;
    // 头像修改条
    private View avatarLayout;
    // 认证状态条
    private View verificationLayout;
    // 姓名修改条
    private View nameLayout;
    // 性别修改条
    private View sexLayout;
    // 医院修改条
    private View hospitalLayout;
    // 科室修改条
    private View departmentLayout;
    // 职称修改条
    private View positionLayout;
    // 擅长修改条
    private View goodAtLayout;
    // 简介修改条
    private View introduceLayout;
    // 网络加载进度条
    private ProgressBar waittingProgressBar;
    // 图片选择弹出框
    private PhotoPopwindow photoPop;
    // 性别选择弹出框
    private PickerPopwindow sexPickerPop;
    // 医院选择弹出框
    private PickerPopwindow hospitalPickerPop;
    // 科室选择弹出框
    private PickerPopwindow departmentPickerPop;
    // 职称选择弹出框
    private PickerPopwindow positionPickerPop;

    /**
     * 成员变量定义
     */
    // 当前用户信息
    private DoctorRegisterInfo mDoctorInfo;
    // 临时存储拍照得到的图片文件
    private File mTempAvatarFile;
    // 临时存储裁剪后的头像bitmap
    private Bitmap mTempAvatarBitmap;
    // 可供选择的医院列表
    private List<HospitalInfo> mHospitals = new ArrayList<HospitalInfo>();
    // 可供选择的科室列表
    private List<DepartmentInfo> mDepartments = new ArrayList<DepartmentInfo>();
    // 可供选择的医护人员职称列表
    private List<DoctorPositionInfo> mDoctorPositions = new ArrayList<DoctorPositionInfo>();


    /**
     * Request codes for startActivityForResult; each value is distinct so onActivityResult can
     * tell which child screen or system activity returned.
     */
    private static final int REQ_CODE_INPUT_NAME = 1;
    private static final int REQ_CODE_INPUT_INTRODUCE = 2;
    private static final int REQ_CODE_INPUT_GOODAT = 3;
    private static final int REQ_CODE_TAKE_PHOTO = 4;
    private static final int REQ_CODE_SELECT_PHOTO = 5;
    private static final int REQ_CODE_CLIP_PHOTO = 6;

    /**
     * 构造函数
     */
    public VerifiyActivity() {
        super();
        // Starts from an empty record so mDoctorInfo is non-null before any data arrives; initData
        // and refreshDoctorInfo replace it when a record is available.
        mDoctorInfo = new DoctorRegisterInfo(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifiy);
        // Restores the camera output path if the activity was recreated while the camera app was
        // open; without it, a REQ_CODE_TAKE_PHOTO result would hand a null file to Uri.fromFile.
        if ((savedInstanceState != null) && (savedInstanceState.getString("temp_avatar_file") != null)) {
            mTempAvatarFile = new File(savedInstanceState.getString("temp_avatar_file"));
        }

        // Order matters: initData calls setUpView, which writes into the views found by initView.
        // The listeners from initOnAction only touch the popup fields when clicked, by which time
        // initPop has created them.
        initView();
        initOnAction();
        initData();
        initPop();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 获取控件对象
        cancelTextView = (TextView) findViewById(R.id.tv_ignore);
        submitTextView = (TextView) findViewById(R.id.tv_submit);
        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        verificationTextView = (TextView) findViewById(R.id.tv_verification);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        sexTextView = (TextView) findViewById(R.id.tv_sex);
        hospitalTextView = (TextView) findViewById(R.id.tv_hospital);
        departmentTextView = (TextView) findViewById(R.id.tv_department);
        positionTextView = (TextView) findViewById(R.id.tv_position);
        goodAtTextView = (TextView) findViewById(R.id.tv_good_at);
        introduceTextView = (TextView) findViewById(R.id.tv_introduce);
        // 获取修改条对象
        avatarLayout = (View) findViewById(R.id.rl_avatar);
        verificationLayout = (View) findViewById(R.id.rl_verification);
        nameLayout = (View) findViewById(R.id.rl_name);
        sexLayout = (View) findViewById(R.id.rl_sex);
        hospitalLayout = (View) findViewById(R.id.rl_hospital);
        departmentLayout = (View) findViewById(R.id.rl_department);
        positionLayout = (View) findViewById(R.id.rl_position);
        goodAtLayout = (View) findViewById(R.id.rl_good_at);
        introduceLayout = (View) findViewById(R.id.rl_introduce);
        // 获取网络加载进度条
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
    }

    /**
     * 初始化事件处理函数
     */
    private void initOnAction() {
        // 取消按钮
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                // Closes the page with the same backward transition as the other back controls.
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        // 修改头像
        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every popup is shown anchored to the window's decor view.
                photoPop.show(null, getWindow().getDecorView());
            }
        });

        // 修改用户名
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name entry opens a single-line input screen with a 20-character limit; the text
                // comes back in the "input" extra, read under REQ_CODE_INPUT_NAME.
                Intent intent = new Intent(getBaseContext(), SingleLineTextInputActivity.class);
                intent.putExtra("hint", "请输入真实姓名");
                intent.putExtra("max_length", 20);
                startActivityForResult(intent, REQ_CODE_INPUT_NAME);
            }
        });

        // 修改性别
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexPickerPop.show(null, getWindow().getDecorView());
            }
        });

        // 修改医院
        hospitalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hospitalPickerPop.show(null, getWindow().getDecorView());
            }
        });

        // 修改科室
        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                departmentPickerPop.show(null, getWindow().getDecorView());
            }
        });

        // 修改职称
        positionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positionPickerPop.show(null, getWindow().getDecorView());
            }
        });

        // 修改擅长
        goodAtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Specialty and introduction both use the multi-line input screen with a
                // 50-character limit; each has its own request code so the result lands in the
                // right field.
                Intent intent = new Intent(getBaseContext(), TextInputActivity.class);
                intent.putExtra("hint", "请输入擅长");
                intent.putExtra("max_length", 50);
                startActivityForResult(intent, REQ_CODE_INPUT_GOODAT);
            }
        });

        // 修改简介
        introduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TextInputActivity.class);
                intent.putExtra("hint", "请输入医生简介");
                intent.putExtra("max_length", 50);
                startActivityForResult(intent, REQ_CODE_INPUT_INTRODUCE);
            }
        });

        // 提交按钮
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                submitVerificationInfo();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Shows the cached record at once if there is one. Edits are made on the clone it returns,
        // not on the object held by ClientManager.
        DoctorRegisterInfo doctor = ClientManager.getInstance().getMyDoctorEcard();
        if (doctor != null) {
            mDoctorInfo = doctor.clone();
        }

        // Draws the cached values first, then asks the server for a fresh record, which overwrites
        // mDoctorInfo when it arrives.
        setUpView();
        refreshDoctorInfo();
    }

    /**
     * 初始化弹出窗口
     */
    private void initPop() {
        List<String> sexData = new ArrayList<String>();
        sexData.add("男");
        sexData.add("女");
        // The list order matters: item index 0 is male and 1 is female, matching the sex codes
        // that setUpView decodes.
        sexPickerPop = new PickerPopwindow(getBaseContext(), "性别", sexData);
        sexPickerPop.setSelected("男");
        sexPickerPop.setOnPopSelectedListener(new PickerPopwindow.OnItemSelectedListener() {

            @Override
            public void onSelected(String item) {
            }

            @Override
            public void onSelected(String item, int index) {
                // Stores the picker index directly as the sex code. For example, choosing "女"
                // gives index 1, and setUpView shows 1 as "女".
                mDoctorInfo.setSex(index);
                setUpView();
            }

            @Override
            public void onCancel() {
            }
        });

        // Starts with no items; setUpHospitals fills them once loadHospitals succeeds, so until
        // then nothing can be chosen.
        hospitalPickerPop = new PickerPopwindow(getBaseContext(), "医院", null);
        hospitalPickerPop.setOnPopSelectedListener(new PickerPopwindow.OnItemSelectedListener() {

            @Override
            public void onSelected(String item) {
            }

            @Override
            public void onSelected(String item, int index) {
                // The index is valid in mHospitals only because setUpHospitals builds the picker
                // items from that same list in the same order. The id is stored as well as the
                // name, because submitVerificationInfo checks the id.
                HospitalInfo hospital = mHospitals.get(index);
                mDoctorInfo.setHospital(hospital.getName());
                mDoctorInfo.setHospitalId(hospital.getId());
                setUpView();
            }

            @Override
            public void onCancel() {
            }
        });

        departmentPickerPop = new PickerPopwindow(getBaseContext(), "科室", null);
        departmentPickerPop.setOnPopSelectedListener(new PickerPopwindow.OnItemSelectedListener() {

            @Override
            public void onSelected(String item) {
            }

            @Override
            public void onSelected(String item, int index) {
                // Same index pairing as the hospital picker, with the items built from
                // mDepartments by setUpDepartments.
                DepartmentInfo department = mDepartments.get(index);
                mDoctorInfo.setDepartment(department.getName());
                mDoctorInfo.setDepartmentId(department.getId());
                setUpView();
            }

            @Override
            public void onCancel() {
            }
        });

        positionPickerPop = new PickerPopwindow(getBaseContext(), "职称", null);
        positionPickerPop.setOnPopSelectedListener(new PickerPopwindow.OnItemSelectedListener() {

            @Override
            public void onSelected(String item) {
            }

            @Override
            public void onSelected(String item, int index) {
                // The index pairs with mDoctorPositions as built by setUpDoctorPositions. Both the
                // id, which submit requires, and the name, which is displayed, are copied.
                DoctorPositionInfo doctorPosition = mDoctorPositions.get(index);
                mDoctorInfo.setPositionId(doctorPosition.getId());
                mDoctorInfo.setPosition(doctorPosition.getName());
                setUpView();
            }

            @Override
            public void onCancel() {
            }
        });

        // The three option lists load independently and in any order. On error the callback does
        // nothing, so that picker keeps whatever items it already had.
        ClientManager.getInstance().loadHospitals(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpHospitals();
            }

            @Override
            public void onError(String state) {
            }
        });

        ClientManager.getInstance().loadDepartments(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpDepartments();
            }

            @Override
            public void onError(String state) {
            }
        });

        ClientManager.getInstance().loadDoctorPositions(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpDoctorPositions();
            }

            @Override
            public void onError(String state) {
            }
        });

        photoPop = new PhotoPopwindow(getBaseContext());
        photoPop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String string) {
                if ("take_photo".equals(string)) {
                    // The camera is told to write the full-size image to a timestamped file at the
                    // external storage root. The path is kept in a field, and in saved state, so
                    // the REQ_CODE_TAKE_PHOTO result can find it.
                    mTempAvatarFile = new File(Environment.getExternalStorageDirectory(), generatePhotoFileName());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempAvatarFile));
                    startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
                } else if ("select_photo".equals(string)) {
                    // Gallery selection returns the chosen image's URI through data.getData(),
                    // which onActivityResult passes on to cropping.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQ_CODE_SELECT_PHOTO);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 设置医院弹出框中选项
     */
    private synchronized void setUpHospitals() {
        List<String> hospitals = new ArrayList<String>();
        // Replaces the list reference with the manager's current list, then rebuilds the picker
        // items from it in the same order, so picker indices line up with mHospitals.
        mHospitals = ClientManager.getInstance().getHospitals();
        for (int i = 0; i < mHospitals.size(); i++) {
            hospitals.add(mHospitals.get(i).getName());
        }
        hospitalPickerPop.setData(hospitals);
    }

    /**
     * 设置科室弹出框中选项
     */
    private synchronized void setUpDepartments() {
        List<String> departments = new ArrayList<String>();
        mDepartments = ClientManager.getInstance().getDepartments();
        for (int i = 0; i < mDepartments.size(); i++) {
            departments.add(mDepartments.get(i).getName());
        }
        departmentPickerPop.setData(departments);
    }

    /**
     * 设置职称弹出框中选项
     */
    private synchronized void setUpDoctorPositions() {
        List<String> positions = new ArrayList<String>();
        mDoctorPositions = ClientManager.getInstance().getDoctorPositions();
        for (int i = 0; i < mDoctorPositions.size(); i++) {
            positions.add(mDoctorPositions.get(i).getName());
        }
        positionPickerPop.setData(positions);
    }

    /**
     * 从服务器端刷新医师信息
     */
    private synchronized void refreshDoctorInfo() {
        // A visible progress bar means a refresh or a submit is in flight. Both methods return
        // early in that case, so only one of them runs at a time.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getInstance().loadMyDoctorEcard(new CommonCallback() {
            @Override
            public void onSuccess() {
                // The bar is hidden in both outcomes; otherwise it would stay visible and block
                // every later refresh and submit.
                waittingProgressBar.setVisibility(View.GONE);
                DoctorRegisterInfo doctor = ClientManager.getInstance().getMyDoctorEcard();
                if (doctor != null) {
                    // The server copy replaces mDoctorInfo as a whole, so any edits made on the
                    // page before this response arrives are discarded.
                    mDoctorInfo = doctor.clone();
                }
                setUpView();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 设置视图
     */
    private synchronized void setUpView() {
        if (mDoctorInfo == null) {
            return;
        }
        // The avatar is fetched by a cache key built from the doctor id. For example, id "42"
        // gives the key "doctor_42", so after a portrait upload a redraw reloads the avatar under
        // the same key.
        UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient()).key("doctor_" + mDoctorInfo.getId()).avatar(avatarImageView).into(null);
        nameTextView.setText(mDoctorInfo.getName());
        if (mDoctorInfo.isVerified()) {
            verificationTextView.setText("已认证");
        } else {
            verificationTextView.setText("未认证");
        }
        // 0 为男，1 为女
        switch (mDoctorInfo.getSex()) {
            // Sex code 0 shows "男" and 1 shows "女". Any other value, such as the sex of a record
            // that has not been filled in, shows an empty field.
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
        hospitalTextView.setText(mDoctorInfo.getHospital());
        departmentTextView.setText(mDoctorInfo.getDepartment());
        positionTextView.setText(mDoctorInfo.getPosition());
        goodAtTextView.setText(mDoctorInfo.getGoodAt());
        introduceTextView.setText(mDoctorInfo.getIntroduce());
    }

    /**
     * 裁剪图片
     */
    private void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square crop (aspect 1:1) scaled to 200×200. "return-data"
        // requests the bitmap in the result extras under "data", which the REQ_CODE_CLIP_PHOTO
        // branch reads when no URI is returned.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQ_CODE_CLIP_PHOTO);
    }

    /**
     * 产生拍照得到图片的文件名
     */
    private String generatePhotoFileName() {
        // The quotes make IMG literal, so names look like IMG_ followed by date digits, an
        // underscore and time digits to the second, then .jpg. Two photos taken in the same second
        // get the same name.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return format.format(Long.valueOf(Calendar.getInstance().getTimeInMillis())) + ".jpg";
    }

    /**
     * 提交认证信息
     */
    private synchronized void submitVerificationInfo() {
        // Shares the busy flag with refreshDoctorInfo, so a tap during a refresh or an earlier
        // submit is ignored.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // Required fields are checked in this order: name, then the ids of hospital, department
        // and title, then specialty and introduction. The first one that is missing or empty shows
        // a toast and stops the submit. Sex and avatar are not checked.
        if ((mDoctorInfo.getName() == null) || (mDoctorInfo.getName().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mDoctorInfo.getHospitalId() == null) || (mDoctorInfo.getHospitalId().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入医院", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mDoctorInfo.getDepartmentId() == null) || (mDoctorInfo.getDepartmentId().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入科室", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mDoctorInfo.getPositionId() == null) || (mDoctorInfo.getPositionId().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入职称", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mDoctorInfo.getGoodAt() == null) || (mDoctorInfo.getGoodAt().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入医生擅长", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mDoctorInfo.getIntroduce() == null) || (mDoctorInfo.getIntroduce().length() == 0)) {
            Toast.makeText(getBaseContext(), "请输入医生简介", Toast.LENGTH_SHORT).show();
            return;
        }

        // Marks the page busy before the request so repeated taps are dropped until a callback
        // clears the bar.
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getInstance().submitDoctorRegisterInfo(mDoctorInfo, new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "提交成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                // The server's state code is passed to StateCodeUtils.alert, which chooses the
                // message.
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output path so onCreate can restore it if the activity is destroyed
        // while the camera is open.
        if (mTempAvatarFile != null) {
            outState.putString("temp_avatar_file", mTempAvatarFile.getAbsolutePath());
        }
    }

    // 响应 Activity 事件

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were cancelled or failed are ignored entirely, and so is the final redraw.
        if ((resultCode == RESULT_OK) && (mDoctorInfo != null)) {
            switch (requestCode) {
                case REQ_CODE_INPUT_NAME:
                    // Text results arrive in the "input" extra, and this line relies on a data
                    // Intent being present.
                    mDoctorInfo.setName(data.getStringExtra("input"));
                    break;
                case REQ_CODE_INPUT_GOODAT:
                    mDoctorInfo.setGoodAt(data.getStringExtra("input"));
                    break;
                case REQ_CODE_INPUT_INTRODUCE:
                    mDoctorInfo.setIntroduce(data.getStringExtra("input"));
                    break;
                case REQ_CODE_TAKE_PHOTO:
                    // The camera has already written the image to mTempAvatarFile; its file URI is
                    // sent on to cropping.
                    startPhotoZoom(Uri.fromFile(mTempAvatarFile));
                    break;
                case REQ_CODE_SELECT_PHOTO:
                    // The gallery's content URI goes straight to the crop step.
                    startPhotoZoom(data.getData());
                    break;
                case REQ_CODE_CLIP_PHOTO:
                    // The crop result may come as a URI, which is decoded through the content
                    // resolver, or as a bitmap in the "data" extra. The URI is preferred when both
                    // could be present.
                    if (data != null) {
                        Uri mImageCaptureUri = data.getData();
                        if (mImageCaptureUri != null) {
                            try {
                                Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                        mImageCaptureUri);
                                mTempAvatarBitmap = image;
                                if (image != null) {
                                    avatarImageView.setImageBitmap(image);
                                }
                            } catch (Exception e) {
                                // Load failures are printed and shown, nothing is submitted, and
                                // the avatar view keeps its previous image.
                                e.printStackTrace();
                                mTempAvatarBitmap = null;
                                Toast.makeText(getBaseContext(), "头像加载失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                Bitmap image = extras.getParcelable("data");
                                mTempAvatarBitmap = image;
                                if (image != null) {
                                    avatarImageView.setImageBitmap(image);
                                }
                            }
                        }
                    }
                    // The upload runs only when a bitmap is held. After a decode failure the catch
                    // block clears the field, so nothing is sent.
                    if (mTempAvatarBitmap != null) {
                        ClientManager.getInstance().submitDoctorPortrait(mTempAvatarBitmap, new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getBaseContext(), "提交成功", Toast.LENGTH_SHORT).show();
                                // Redraws after a successful upload so the avatar loader fetches
                                // the new portrait under the doctor's key.
                                setUpView();
                            }

                            @Override
                            public void onError(String state) {
                                StateCodeUtils.alert(state, getBaseContext());
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            // Redraws after every successful result so that name, specialty and introduction edits
            // appear at once.
            setUpView();
        }
    }
}
