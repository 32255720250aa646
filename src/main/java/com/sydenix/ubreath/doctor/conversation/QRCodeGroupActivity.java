/*
 * Looks up the cached group for the "group_id" extra and shows its name and a QR code of the
 * group's server link, or closes at once if the group is unknown. createCode turns the text into a
 * ZXing bit matrix and copies it pixel by pixel into a bitmap.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 群二维码页面
 * Extra "group_id" (the server group id). The code encodes the group's page
 * /Home/Index/get_erweima?type=2&id=<group id>, as a doctor's e-card encodes type=1 with the
 * doctor's id (MyECardActivity). Like the other group screens it closes at once when the group is
 * not cached.
 */
public class QRCodeGroupActivity extends BaseActivity {

    /**
     * Requested width and height of the code in pixels; ZXing scales the matrix to fit this size.
     */
    private static final int QR_SIZE = 480;

    private ImageView backImageView;
    private TextView groupNameTextView;
    private ImageView qrCodeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_group);

        backImageView = (ImageView) findViewById(R.id.iv_back);
        groupNameTextView = (TextView) findViewById(R.id.tv_group_name);
        qrCodeImageView = (ImageView) findViewById(R.id.iv_qrcode);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        String groupId = getIntent().getStringExtra("group_id");
        GroupInfo group = ClientManager.getInstance().getChatGroup(groupId);
        if (group == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            groupNameTextView.setText(group.getGroupName());
            // If encoding fails, createCode returns null and the image view is left without a
            // bitmap.
            qrCodeImageView.setImageBitmap(createCode(HttpClientManager.URL
                    + "/Home/Index/get_erweima?type=2&id=" + groupId));
        }
    }

    /**
     * Draws the QR code of the text, dark modules black on white; null if it cannot be encoded.
     */
    private Bitmap createCode(String text) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A quiet zone of one module around the code instead of ZXing's wider default border.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);

            // The matrix size is read back rather than assumed to be QR_SIZE, because the writer
            // can return a larger matrix when the code does not fit the requested size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: with width 480, module (x 3, y 2) lands at index 2 * 480 + 3
                    // = 963; set modules become opaque black and unset ones opaque white.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because pixels holds exactly one full row per line.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
