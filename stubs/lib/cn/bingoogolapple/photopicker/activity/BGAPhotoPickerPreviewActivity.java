// Stand-in for bga-photopicker's BGAPhotoPickerPreviewActivity: the preview with a check per photo and a confirm;
// however it closes, the result intent carries the photos still selected (RESULT_OK after the confirm).
package cn.bingoogolapple.photopicker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class BGAPhotoPickerPreviewActivity extends BGAPhotoPreviewActivity {
    private static final String EXTRA_SELECTED_PHOTOS = "EXTRA_SELECTED_PHOTOS";
    private static final String EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT";

    private ArrayList<String> mSelectedPhotos;
    private CheckBox mCheck;

    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, BGAPhotoPickerPreviewActivity.class);
        }

        public IntentBuilder previewPhotos(ArrayList<String> previewPhotos) {
            mIntent.putStringArrayListExtra(EXTRA_PREVIEW_PHOTOS, previewPhotos);
            return this;
        }

        public IntentBuilder selectedPhotos(ArrayList<String> selectedPhotos) {
            mIntent.putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, selectedPhotos);
            return this;
        }

        public IntentBuilder maxChooseCount(int maxChooseCount) {
            mIntent.putExtra(EXTRA_MAX_CHOOSE_COUNT, maxChooseCount);
            return this;
        }

        public IntentBuilder currentPosition(int currentPosition) {
            mIntent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
            return this;
        }

        /** Only changes the real library's confirm label. */
        public IntentBuilder isFromTakePhoto(boolean isFromTakePhoto) {
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }

    public static ArrayList<String> getSelectedPhotos(Intent intent) {
        return intent.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSelectedPhotos = new ArrayList<>(getIntent().getStringArrayListExtra(EXTRA_SELECTED_PHOTOS));
        mCheck = new CheckBox(this); // before super.onCreate, which already calls showPosition
        super.onCreate(savedInstanceState);
        // The result holds mSelectedPhotos itself, so it follows every later change, back press included.
        Intent result = new Intent().putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, mSelectedPhotos);
        setResult(RESULT_CANCELED, result);
        int max = getIntent().getIntExtra(EXTRA_MAX_CHOOSE_COUNT, 1);
        mCheck.setText("选择");
        mCheck.setTextColor(Color.WHITE);
        mCheck.setOnClickListener(v -> {
            String photo = mPhotos.get(mPager.getCurrentItem());
            if (!mSelectedPhotos.remove(photo) && mSelectedPhotos.size() < max) {
                mSelectedPhotos.add(photo);
            }
            showPosition(mPager.getCurrentItem());
        });
        mBar.addView(mCheck);
        TextView confirm = new TextView(this);
        confirm.setText("完成");
        confirm.setTextColor(Color.WHITE);
        confirm.setPadding(40, 0, 0, 0);
        confirm.setOnClickListener(v -> {
            setResult(RESULT_OK, result);
            finish();
        });
        mBar.addView(confirm);
    }

    @Override
    protected void showPosition(int position) {
        super.showPosition(position);
        mCheck.setChecked(mSelectedPhotos.contains(mPhotos.get(position)));
    }
}
