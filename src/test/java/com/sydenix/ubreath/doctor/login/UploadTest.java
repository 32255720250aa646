package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import standin.backend.BackendServer;

/** Own avatar, practising certificate: gallery pick, crop, upload to the storage stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppHarness {

    /** Taps the image row, picks a gallery photo and feeds back the cropped bitmap. */
    static void pickAndCrop(Activity screen, int row, int color) {
        click(screen, row);
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rl_select_photo).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(color);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** The centre pixel of the image the stand-in stored under the doctor's field. */
    static int stored(String doctor, String field) throws Exception {
        String key = BackendServer.state().row("doctors", doctor).getString(field);
        return ImageIO.read(new ByteArrayInputStream(BackendServer.state().image(key))).getRGB(100, 100);
    }

    static boolean shows(ImageView view, int color) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(100, 100) == color;
    }

    @Test
    public void uploadsAvatarAndShowsTheServedImage() throws Exception {
        // Doctor 5 (rejected for now) has a name: the avatar row only shows users with a name.
        BackendServer.state().setAuthenticate("5", 2);
        try {
            AuthenticationInfoActivity form = AuthenticationInfoTest.form("13800000005", "认证未通过,请重新填写认证信息");
            pickAndCrop(form, R.id.rl_avatar, Color.RED);
            waitForToast("提交成功");
            assertEquals(Color.RED, stored("5", "photo"));
            // The row then reloads the avatar: getNameandPhoto gives the new key, the stand-in
            // serves its bytes, and the loader cuts them round (unlike the cropped bitmap).
            ImageView avatar = form.findViewById(R.id.iv_avatar);
            waitUntil("served avatar", () -> shows(avatar, Color.RED)
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) != Color.RED);
        } finally {
            BackendServer.state().setAuthenticate("5", 3);
        }
    }

    @Test
    public void uploadsCertificateOnlyWithAnImage() throws Exception {
        AuthenticationInfoActivity form = AuthenticationInfoTest.form("13800000004", "请填写认证信息");
        click(form, R.id.rl_doctor_verify);
        DoctorCertificateActivity certificate = next(form, DoctorCertificateActivity.class);
        click(certificate, R.id.tv_submit);
        waitForToast("请选择一张图片");
        pickAndCrop(certificate, R.id.iv_certificate, Color.BLUE);
        assertTrue(shows(certificate.findViewById(R.id.iv_certificate), Color.BLUE));
        click(certificate, R.id.tv_submit);
        waitForToast("提交成功");
        assertTrue(certificate.isFinishing());
        assertEquals(Color.BLUE, stored("4", "certificate"));
    }
}
