// Stand-in for bga-baseadapter's BGAViewHolderHelper: finds a row's views and reports child clicks to the adapter.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BGAViewHolderHelper implements View.OnClickListener {
    private final BGARecyclerViewAdapter<?> mAdapter;
    private final BGARecyclerViewHolder mViewHolder;

    public BGAViewHolderHelper(BGARecyclerViewAdapter<?> adapter, BGARecyclerViewHolder viewHolder) {
        mAdapter = adapter;
        mViewHolder = viewHolder;
    }

    public <T extends View> T getView(int viewId) {
        return mViewHolder.itemView.findViewById(viewId);
    }

    public ImageView getImageView(int viewId) {
        return getView(viewId);
    }

    public TextView getTextView(int viewId) {
        return getView(viewId);
    }

    public BGAViewHolderHelper setText(int viewId, CharSequence text) {
        getTextView(viewId).setText(text);
        return this;
    }

    public BGAViewHolderHelper setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    /** A click on this child reaches the adapter's BGAOnItemChildClickListener. */
    public void setItemChildClickListener(int viewId) {
        getView(viewId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mAdapter.mOnItemChildClickListener != null) {
            mAdapter.mOnItemChildClickListener.onItemChildClick(mAdapter.mRecyclerView, v, mViewHolder.getAdapterPosition());
        }
    }
}
