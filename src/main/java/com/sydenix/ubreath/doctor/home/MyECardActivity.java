/*
 * Shows the signed-in doctor's electronic business card and lets the doctor share it or save it as
 * an image. setUpView first fills the card from the copy cached in ClientManager, and refreshEcard
 * then reloads it from the server; on success the views and the QR code are rebuilt. mRegister is
 * the shared state: setUpView sets it, and the QR code, sharing and saving all read it. The share
 * button opens a popup whose choice becomes a numeric share type for ShareManager. The save button
 * renders the card layout to a JPEG, registers it with the gallery, and shows a popup that can
 * open the saved file.
 */
package com.sydenix.ubreath.doctor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ShareManager;
import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.MessageBoxPop;
import com.sydenix.ubreath.doctor.widget.popwindow.SharePopWindow;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MyECardActivity extends BaseActivity{

    /**
     * Size requested from the QR encoder; createCode crops the quiet border away, so the final
     * bitmap is usually smaller than 220 by 220.
     */
    private static final int QR_WIDTH = 220;
    private static final int QR_HEIGHT = 220;

    private TextView cancelTextView;

    private ImageView avatarImageView;

    private TextView nameTextView;

    private TextView departAndProfessTextView;

    private TextView hospitalTextView;

    private ImageView qrCodeImageView;

    private LinearLayout shareToPatientLayout;

    private LinearLayout saveToAlbumLayout;

    private DoctorRegisterInfo mRegister;

    private SharePopWindow mSharePop;

    private MessageBoxPop mMessageBoxPop;

    private View ecardLayout;

    /**
     * Most recently saved card image; null until the first successful save, and read by the
     * message popup to open the file.
     */
    private File mImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ecard);
        // Views must be looked up before initAction attaches listeners to them. showQRCode runs
        // last because it needs mRegister, which setUpView sets inside initData.
        initView();
        initAction();
        initData();
        initPop();
        showQRCode();
    }

    private void initView(){
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        avatarImageView = (ImageView) findViewById(R.id.iv_doctor_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        departAndProfessTextView = (TextView) findViewById(R.id.tv_depart_and_profess);
        hospitalTextView = (TextView) findViewById(R.id.tv_hospital);
        shareToPatientLayout = (LinearLayout) findViewById(R.id.ll_share_to_patient);
        saveToAlbumLayout = (LinearLayout) findViewById(R.id.ll_save_to_album);
        ecardLayout = findViewById(R.id.ll_ecard);
    }

    private void initAction(){
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
        shareToPatientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to the window's decor view so the popup can show over the whole screen.
                mSharePop.show(null, getWindow().getDecorView());
            }
        });
        saveToAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MyECardActivity.this){
                    // Enabling and building the drawing cache makes getDrawingCache return a
                    // bitmap of the card as drawn, QR code included.
                    ecardLayout.setDrawingCacheEnabled(true);
                    ecardLayout.buildDrawingCache();
                    Bitmap bm = ecardLayout.getDrawingCache();
                    saveImageToGallery(getApplicationContext(), bm);
                }
            }
        });
    }

    private void initData(){
        setUpView();
        refreshEcard();
    }

    private void initPop(){
        mMessageBoxPop = new MessageBoxPop(getBaseContext());
        mMessageBoxPop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String selected) {
                // open file
                if (mImageFile != null){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(mImageFile), "image/*");
                    startActivity(intent);
                }
            }

            @Override
            public void onCancel() {
            }
        });
        mSharePop = new SharePopWindow(getBaseContext());
        mSharePop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String selected) {
                // No card has been loaded yet, so there is nothing to share.
                if (mRegister == null) {
                    return;
                }
                String title = mRegister.getName() + "的电子名片";
                String content = "用优呼吸app扫描可以加我为医生";
                String photo = null;
                String url = HttpClientManager.URL + "/Home/Index/get_erweima?type=1&id=" + mRegister.getId();
                if (mRegister.getPhoto() != null && mRegister.getPhoto().startsWith("http://")){
                    photo = mRegister.getPhoto();
                }
                // Maps the popup choice to a share type: "qq" gives 1, "zone" 2, "weixin" 3 and
                // "moments" 4. Any other string keeps 0.
                int shareType = 0;
                if ("qq".equals(selected)){
                    shareType = 1;
                } else if ("zone".equals(selected)){
                    shareType = 2;
                } else if ("weixin".equals(selected)){
                    shareType = 3;
                } else if ("moments".equals(selected)){
                    shareType = 4;
                }
                ShareManager.getInstance().share(url, title, content, photo, shareType, MyECardActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showQRCode(){
        // With no cached card, the QR code stays blank until refreshEcard succeeds and calls this
        // method again.
        if (mRegister != null){
            String url = HttpClientManager.URL + "/Home/Index/del_erweima?type=1&id=" + mRegister.getId();
            createCode(url);
        }
    }

    private void createCode(String url) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // Encodes the URL as UTF-8 so that non-ASCII characters in it survive.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // The rectangle is {left, top, width, height} of the set modules. The result matrix is
            // one cell wider and taller than that width and height: a reported width of 196 gives
            // 197.
            int[] rec = bitMatrix.getEnclosingRectangle();
            int resWidth = rec[2] + 1;
            int resHeight = rec[3] + 1;

            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
            resMatrix.clear();
            // Copies each module shifted by the left and top offsets, so the code starts at (0, 0)
            // with no margin.
            for (int i = 0; i < resWidth; i++) {
                for (int j = 0; j < resHeight; j++) {
                    if (bitMatrix.get(i + rec[0], j + rec[1])) {
                        resMatrix.set(i, j);
                    }
                }
            }

            int width = resMatrix.getWidth();
            int height = resMatrix.getHeight();
            int[] pixels = new int[width * height];
            // Builds the pixels row by row as opaque black for set modules and opaque white
            // otherwise. The index is y * width + x, so with width 197 the pixel (3, 2) lands at
            // 397.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (resMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrCodeImageView = (ImageView) findViewById(R.id.iv_qrcode);
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private synchronized void refreshEcard() {
        // After a successful server reload, setUpView reads the updated cache and the QR code is
        // regenerated from the new id. An error state is only shown as an alert.
        ClientManager.getInstance().loadMyDoctorEcard(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpView();
                showQRCode();
            }

            @Override
            public void onError(String state) {
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    private synchronized void setUpView(){
        // Reads the cached card. When it is null, every view keeps its current content.
        mRegister = ClientManager.getInstance().getMyDoctorEcard();
        if (mRegister != null){
            // The avatar and name are loaded asynchronously by the loader, keyed by "doctor_" plus
            // the id.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + mRegister.getId())
                    .avatar(avatarImageView)
                    .into(nameTextView);
            // Department and position are joined by a single space.
            departAndProfessTextView.setText(mRegister.getDepartment() + " " + mRegister.getPosition());
            hospitalTextView.setText(mRegister.getHospital());
        }
    }

    private void saveImageToGallery(Context context, Bitmap bmp) {
        // Saves into a "UBreath" folder under the external storage root, which is created if it is
        // missing.
        File appDir = new File(Environment.getExternalStorageDirectory(), "UBreath");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The file name is the current time in milliseconds, so each save creates a new file.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 100. If opening or writing the file fails, the method returns early,
            // so neither mImageFile nor the popup is updated.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Also copies the file into the system image store, with the doctor's name in the
            // title. The returned URI is only logged, and a failure here does not stop the steps
            // below.
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), mRegister.getName() + "的电子名片",
                    "欢迎使用优呼吸");
            Log.e("MyEcardActivity", "ecard uri = " + url);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Records the saved file for the popup's open action, then asks the media scanner to index
        // it so the gallery lists it.
        mImageFile = new File(file.getPath());
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mImageFile)));
        mMessageBoxPop.show("电子名片已保存到相册,请前往相册查看", getWindow().getDecorView());
    }

}
