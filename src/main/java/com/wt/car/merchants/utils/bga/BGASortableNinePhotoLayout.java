package com.wt.car.merchants.utils.bga;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * 九宫格图片：可删除、可添加（"+"）、可长按拖动排序，点击事件交给 Delegate
 */
public class BGASortableNinePhotoLayout extends RecyclerView {
    private static final int SPAN_COUNT = 3;
    private ArrayList<String> mData = new ArrayList<>();
    private int mMaxItemCount = 9;
    private boolean mEditable = true;
    private boolean mPlusEnable = true;
    private boolean mSortable = true;
    private Delegate mDelegate;
    private final PhotoAdapter mAdapter = new PhotoAdapter();

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public BGASortableNinePhotoLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGASortableNinePhotoLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setNestedScrollingEnabled(false);
        setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
        setAdapter(mAdapter);
        new ItemTouchHelper(new SortCallback()).attachToRecyclerView(this);
    }

    public void setMaxItemCount(int maxItemCount) {
        mMaxItemCount = maxItemCount;
        mAdapter.notifyDataSetChanged();
    }

    public int getMaxItemCount() {
        return mMaxItemCount;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        mAdapter.notifyDataSetChanged();
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setPlusEnable(boolean plusEnable) {
        mPlusEnable = plusEnable;
        mAdapter.notifyDataSetChanged();
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    public boolean isSortable() {
        return mSortable;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 在末尾追加图片，null 时不变
     */
    public void addMoreData(ArrayList<String> photos) {
        if (photos != null) {
            mData.addAll(photos);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 替换全部图片，null 时清空
     */
    public void setData(ArrayList<String> photos) {
        mData = photos == null ? new ArrayList<String>() : new ArrayList<>(photos);
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<String> getData() {
        return mData;
    }

    public void removeItem(int position) {
        mData.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 已有图片数量（不含"+"）
     */
    public int getItemCount() {
        return mData.size();
    }

    private boolean isPlusItem(int position) {
        return position == mData.size();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            boolean showPlus = mEditable && mPlusEnable && mData.size() < mMaxItemCount;
            return mData.size() + (showPlus ? 1 : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 正方形格子：图片 + 右上角删除标记
            FrameLayout cell = new FrameLayout(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            cell.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            cell.addView(text, new FrameLayout.LayoutParams(-1, -1));
            TextView del = new TextView(getContext());
            del.setText("×");
            del.setTextColor(Color.WHITE);
            del.setBackgroundColor(0x99000000);
            del.setGravity(Gravity.CENTER);
            cell.addView(del, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView text = (TextView) cell.getChildAt(1);
            View del = cell.getChildAt(2);
            if (isPlusItem(position)) {
                Glide.with(getContext()).clear(image);
                image.setImageDrawable(null);
                text.setText("+");
                text.setTextSize(32);
                text.setTextColor(Color.parseColor("#999999"));
                text.setBackgroundColor(Color.parseColor("#EEEEEE"));
                del.setVisibility(GONE);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDelegate != null) {
                            mDelegate.onClickAddNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), mData);
                        }
                    }
                });
                return;
            }
            final String model = mData.get(position);
            Glide.with(getContext()).load(model).into(image);
            text.setText(null);
            text.setBackgroundColor(Color.TRANSPARENT);
            del.setVisibility(mEditable ? VISIBLE : GONE);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onClickNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), model, mData);
                    }
                }
            });
            del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), model, mData);
                    }
                }
            });
        }
    }

    /**
     * 编辑且可排序时长按拖动图片交换位置（"+"不参与）
     */
    private class SortCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isLongPressDragEnabled() {
            return mEditable && mSortable && mData.size() > 1;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            if (isPlusItem(viewHolder.getAdapterPosition())) {
                return 0;
            }
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder source, @NonNull ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (isPlusItem(to)) {
                return false;
            }
            mData.add(to, mData.remove(from));
            mAdapter.notifyItemMoved(from, to);
            if (mDelegate != null) {
                mDelegate.onNinePhotoItemExchanged(BGASortableNinePhotoLayout.this, from, to, mData);
            }
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
        }
    }

    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models);
    }
}
