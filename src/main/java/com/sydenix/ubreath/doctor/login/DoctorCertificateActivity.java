/*
 * Lets a doctor attach a certificate image and upload it through ClientManager. Tapping the image
 * opens a PhotoPopwindow: "take_photo" checks the camera permission on Android 6.0 and later and
 * then has the camera write to a timestamped file, while "select_photo" opens the gallery.
 * onActivityResult sends either source to a 200 by 200 crop request, then stores the cropped
 * bitmap in mVerifyBookBitmap and previews it. submitPotrait uploads that bitmap and closes the
 * screen on success, and the progress bar's visibility acts as the busy flag that blocks new picks
 * and repeat submits.
 */
package com.sydenix.ubreath.doctor.login;

import android.Manifest;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.PhotoPopwindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 提交审核材料-职业证书
 */
public class DoctorCertificateActivity extends BaseActivity {
    private final static int  REQ_CODE_TAKE_PHOTO  = 1;               // 拍照
    private final static int  REQ_CODE_SELECT_PHOTO = 2;               // 选取相册
    private final static int  REQ_CODE_CLIP_PHOTO = 3;                 // 裁剪图片
    /**
     * Request code for the camera permission dialog, matched in onRequestPermissionsResult; it is
     * separate from the activity request codes above.
     */
    private final static int  REQ_PERMISSION_CAMERA = 0x01;

    private LinearLayout      backLayout;                              // 返回
    private TextView          submitTextView;                          // 确认提交
    private ImageView         doctorVerifyBookImageView;               // 验证图片的imageview
    private ProgressBar       waittingProgressBar;                     // 等待进度条
    private PhotoPopwindow    photoPopwindow;                          // 拍照/选取信息的modle
    /**
     * Set only when a crop result is handled; while null, submitting just asks the user to choose
     * an image.
     */
    private Bitmap            mVerifyBookBitmap;                       // 验证图片(转成Bitmap)
    /**
     * Kept as a field because the camera writes to this file and returns no data, so
     * onActivityResult needs it to find the photo.
     */
    private File              mTempAvatarFile;                         // 相机拍照时，原始的图片文件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_certificate);
        initView();
        initAction();
        initPop();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        submitTextView = (TextView) findViewById(R.id.tv_submit);
        doctorVerifyBookImageView = (ImageView) findViewById(R.id.iv_certificate);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
    }

    /**
     * 初始化事件
     */
    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPotrait();
            }
        });
        doctorVerifyBookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new image cannot be picked while an upload is pending.
                if ( waittingProgressBar.getVisibility() == View.VISIBLE ) {
                    Toast.makeText( getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT ).show();
                } else {
                    photoPopwindow.show( null, getWindow().getDecorView() );
                }
            }
        });

    }

    private void initPop() {
        photoPopwindow = new PhotoPopwindow( getBaseContext() );
        photoPopwindow.setOnPopSelectedListener( new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String result) {
                if ( "take_photo".equals( result ) ) {
                    // Runtime permission checks only apply from API 23; on older systems the
                    // camera opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA );
                        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
                            // Returns without opening the camera; startTakePhoto runs later from
                            // onRequestPermissionsResult once the grant arrives.
                            ActivityCompat.requestPermissions( DoctorCertificateActivity.this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
                            return;
                        }
                    }
                    startTakePhoto();
                } else if ( "select_photo".equals( result ) ) {
                    Intent pickIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                    // setDataAndType keeps the external images collection as the data and limits
                    // the type to images.
                    pickIntent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*" );
                    startActivityForResult( pickIntent, REQ_CODE_SELECT_PHOTO );
                }
            }

            // Dismissing the popup needs no action.
            @Override
            public void onCancel() {
            }
        });
    }

    // 拍照并保存到临时的文件中
    private void startTakePhoto() {
        // The file sits at the root of external storage and its name changes once per second, so
        // two shots in the same second map to the same file.
        mTempAvatarFile = new File( Environment.getExternalStorageDirectory(), generatePhotoFileName() );
        Intent takePhotoIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // With EXTRA_OUTPUT set, the camera writes the full-size image to this file URI instead of
        // returning it in the result intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempAvatarFile));
        startActivityForResult(takePhotoIntent, REQ_CODE_TAKE_PHOTO);
    }

    private String generatePhotoFileName() {
        // The quoted 'IMG' is literal text, so names take the form IMG_yyyyMMdd_HHmmss.jpg, built
        // from the current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "'IMG'_yyyyMMdd_HHmmss" );
        return dateFormat.format( Calendar.getInstance().getTimeInMillis() ) + ".jpg";
    }

    /**
     * 裁剪图片
     */
    private void startPhotoZoom( Uri uri ) {
        // Requests a 200 by 200 crop with return-data set, so the crop app may hand back the
        // bitmap itself in the "data" extra; the REQ_CODE_CLIP_PHOTO branch reads that extra when
        // no URI comes back.
        Intent cropPicIntent = new Intent( "com.android.camera.action.CROP" );
        cropPicIntent.setDataAndType(uri, "image/*");// 设置裁剪
        // 设置裁剪时的一些参数
        cropPicIntent.putExtra( "crop", "true" );
        cropPicIntent.putExtra( "outputX", 200 );
        cropPicIntent.putExtra( "outputY", 200 );
        cropPicIntent.putExtra( "scale", true );
        cropPicIntent.putExtra( "scaleUpIfNeeded", true );
        cropPicIntent.putExtra( "return-data", true );
        cropPicIntent.putExtra( "noFaceDetection", true );
        startActivityForResult( cropPicIntent, REQ_CODE_CLIP_PHOTO );
    }

    /**
     * 提交验证图片到服务器存储
     */
    public synchronized void submitPotrait() {
        // A missing image is reported before the busy state; only when both checks pass is the
        // progress bar shown as the lock.
        if ( mVerifyBookBitmap == null ) {
            Toast.makeText( getBaseContext(), "请选择一张图片", Toast.LENGTH_SHORT ).show();
        } else if ( waittingProgressBar.getVisibility() == View.VISIBLE ) {
            Toast.makeText( getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT ).show();
        } else {
            waittingProgressBar.setVisibility( View.VISIBLE );
            ClientManager.getInstance().submitAuthenticatePhoto( mVerifyBookBitmap, new CommonCallback() {
                @Override
                public void onSuccess() {
                    // Success hides the bar, then closes the screen with the same animation as the
                    // back button.
                    waittingProgressBar.setVisibility( View.GONE );
                    Toast.makeText( getApplicationContext(), "提交成功", Toast.LENGTH_SHORT ).show();
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    // On failure the bar is hidden so the user can retry, and the state string
                    // goes to StateCodeUtils.alert.
                    waittingProgressBar.setVisibility( View.GONE );
                    StateCodeUtils.alert( state, getBaseContext() );
                }
            });
        }

    }


    @Override
    protected void onActivityResult( int requestCode,  int resultCode, Intent data ) {
        switch (requestCode) {
            // resultCode is not consulted here; any returned intent has its URI sent to the crop
            // step.
            case REQ_CODE_SELECT_PHOTO:// 取相册，裁剪
                // 取消选择时没有返回数据
                if ( data != null ) {
                    final Uri selectPhotoUri = data.getData();
                    startPhotoZoom( selectPhotoUri );
                }
                break;
            case REQ_CODE_TAKE_PHOTO:// 取拍照，裁剪
                // The camera result carries no data because EXTRA_OUTPUT was set, so success is
                // judged by resultCode alone and the file named in startTakePhoto is cropped.
                if ( resultCode == RESULT_OK && mTempAvatarFile != null ) {
                    startPhotoZoom(Uri.fromFile( mTempAvatarFile ));
                }
                break;
            case REQ_CODE_CLIP_PHOTO:// 处理裁剪结果
                // Crop apps answer in one of two ways: a URI to the cropped image, or the bitmap
                // itself in the "data" extra because return-data was requested; both are handled.
                if ( data != null ) {
                    Uri mImageCaptureUri = data.getData();
                    if( mImageCaptureUri != null ){
                        Bitmap image;
                        try {
                            image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
                            // The field is assigned before the null check, so a null bitmap here
                            // also clears any earlier image.
                            mVerifyBookBitmap = image;
                            if(image != null){
                                doctorVerifyBookImageView.setImageBitmap( image );
                            }
                        } catch (Exception e) {
                            // A load failure is only logged; it throws before the assignment, so
                            // the previous image stays.
                            e.printStackTrace();
                        }

                    } else {
                        Bundle extras = data.getExtras();
                        if ( extras != null ) {
                            Bitmap image = extras.getParcelable( "data" );
                            // As above, a missing "data" extra sets the field to null and discards
                            // any earlier image.
                            mVerifyBookBitmap = image;
                            if( image != null ) {
                                doctorVerifyBookImageView.setImageBitmap( image );
                            }
                        }
                    }

                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_CAMERA: {
                // An empty grantResults means the request was interrupted; only an explicit grant
                // of the single requested permission starts the camera, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTakePhoto();
                }
                return;
            }
        }
    }
}
