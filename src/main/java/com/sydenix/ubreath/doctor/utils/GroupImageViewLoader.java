package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 群组头像加载器
 * Builds a group's avatar from its members' photos: one photo fills the square, 2 to 4 share a
 * 2x2 grid, 5 to 9 a 3x3 grid (only the first 9 are used), each drawn round on a light gray
 * ground. A null photo, or one that can't be had, shows the default user portrait. The
 * composite is cached in memory and on disk under "group_<groupId>_<key>", the key being the
 * group's photo checksum, so a changed member list makes a new one. Until the members' photos
 * have been downloaded the view shows a composite of what the memory cache already holds.
 */
public class GroupImageViewLoader extends ViewLoader<ImageView, Bitmap> {

    private static final int AVATAR_SIZE = 200;    // 合成头像边长
    private static final int MEMBER_SIZE = 200;    // 成员头像的加载尺寸, 与好友头像一致
    private static final int MAX_MEMBERS = 9;
    private static final int BACKGROUND_COLOR = 0xFFDDDDDD;

    private static Executor executor = Executors.newSingleThreadExecutor();

    private String mGroupId;
    private String[] mPhotos;

    public GroupImageViewLoader(Context context) {
        super(context);
    }

    public static GroupImageViewLoader with(Context context) {
        return new GroupImageViewLoader(context);
    }

    @Override
    public GroupImageViewLoader client(OkHttpClient client) {
        super.client(client);
        return this;
    }

    @Override
    public GroupImageViewLoader key(String key) {
        super.key(key);
        return this;
    }

    /**
     * The group and its members' photo keys or urls; null entries stand for members without a
     * photo.
     */
    public GroupImageViewLoader avatars(String groupId, String[] photos) {
        mGroupId = groupId;
        mPhotos = photos == null ? new String[0] : photos;
        return this;
    }

    @Override
    public void into(ImageView view) {
        if (view == null || mContext == null) {
            return;
        }
        if (mPhotos == null) {
            mPhotos = new String[0];
        }
        final String cacheKey = "group_" + mGroupId + "_" + mKey;
        // 复用的行只显示最后一次请求的头像
        view.setTag(cacheKey);

        Bitmap bmp = ImageCacheUtils.getBitmapFromCache(cacheKey);
        if (bmp != null) {
            view.setImageBitmap(bmp);
            return;
        }

        int count = Math.min(mPhotos.length, MAX_MEMBERS);
        Bitmap[] members = new Bitmap[count];
        boolean complete = true;
        for (int i = 0; i < count; i++) {
            if (hasPhoto(mPhotos[i])) {
                members[i] = memberLoader(mPhotos[i]).loadFromCache();
                if (members[i] == null) {
                    complete = false;
                }
            }
        }
        Bitmap composite = compose(members);
        view.setImageBitmap(composite);
        if (complete) {
            ImageCacheUtils.addBitmapToCache(cacheKey, composite);
        } else if (mClient != null) {
            new LoadGroupAvatarTask(view, cacheKey, count).executeOnExecutor(executor);
        }
    }

    /**
     * The loader for one member's photo, at the size and with the flags the friends' avatars use
     * (round), so the same cache entries serve both. A loader builds its cache key only once, so
     * each use takes a new one.
     */
    private ImageViewLoader memberLoader(String photo) {
        return ImageCacheUtils.with(mContext).localize().size(MEMBER_SIZE, MEMBER_SIZE)
                .client(mClient).key(photo).circle();
    }

    /**
     * As for ImageViewLoader, a null, empty or "null" key means no photo.
     */
    private boolean hasPhoto(String photo) {
        return photo != null && photo.length() > 0 && !"null".equalsIgnoreCase(photo);
    }

    /**
     * Draws the members' photos into the grid; a null entry gets the default portrait.
     */
    private Bitmap compose(Bitmap[] members) {
        Bitmap composite = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        canvas.drawColor(BACKGROUND_COLOR);

        int count = Math.max(1, members.length);
        int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        int gap = count == 1 ? 0 : AVATAR_SIZE / 40;
        int cell = (AVATAR_SIZE - gap * (columns + 1)) / columns;
        // 行数少于列数时上下居中
        int top = (AVATAR_SIZE - rows * cell - (rows - 1) * gap) / 2;

        Drawable defaultDrawable = mContext.getResources()
                .getDrawable(com.sydenix.ubreath.doctor.R.drawable.default_user_man);
        Rect dst = new Rect();
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int column = i % columns;
            // 最后一行不满时居中
            int inRow = row == rows - 1 ? count - row * columns : columns;
            int rowLeft = (AVATAR_SIZE - inRow * cell - (inRow - 1) * gap) / 2;
            int left = rowLeft + column * (cell + gap);
            int cellTop = top + row * (cell + gap);
            dst.set(left, cellTop, left + cell, cellTop + cell);

            Bitmap member = i < members.length ? members[i] : null;
            if (member != null && !member.isRecycled()) {
                canvas.drawBitmap(member, centerSquare(member), dst, null);
            } else if (defaultDrawable != null) {
                defaultDrawable.setBounds(dst);
                defaultDrawable.draw(canvas);
            }
        }
        return composite;
    }

    private Rect centerSquare(Bitmap bmp) {
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        int left = (bmp.getWidth() - side) / 2;
        int top = (bmp.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * Downloads the members' photos that were not in memory, then draws and caches the composite.
     * It is cached only if every photo came, so a failed download is tried again next time.
     */
    private class LoadGroupAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView mView;
        private String mCacheKey;
        private int mCount;

        LoadGroupAvatarTask(ImageView view, String cacheKey, int count) {
            mView = view;
            mCacheKey = cacheKey;
            mCount = count;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap[] members = new Bitmap[mCount];
            boolean complete = true;
            for (int i = 0; i < mCount; i++) {
                if (hasPhoto(mPhotos[i])) {
                    // 先读文件缓存, 没有再下载
                    members[i] = ImageCacheUtils.getBitmapFromCache(memberLoader(mPhotos[i]).getKey());
                    if (members[i] == null) {
                        members[i] = memberLoader(mPhotos[i]).load();
                    }
                    if (members[i] == null) {
                        complete = false;
                    }
                }
            }
            Bitmap composite = compose(members);
            if (complete) {
                ImageCacheUtils.addBitmapToCache(mCacheKey, composite);
            }
            return composite;
        }

        @Override
        protected void onPostExecute(Bitmap composite) {
            if (mCacheKey.equals(mView.getTag())) {
                mView.setImageBitmap(composite);
            }
        }
    }
}
