// Stand-in for bga-baseadapter's BGARecyclerViewHolder: a row holding its BGAViewHolderHelper.
package cn.bingoogolapple.baseadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BGARecyclerViewHolder extends RecyclerView.ViewHolder {
    protected final BGAViewHolderHelper mViewHolderHelper;

    public BGARecyclerViewHolder(BGARecyclerViewAdapter<?> adapter, View itemView) {
        super(itemView);
        mViewHolderHelper = new BGAViewHolderHelper(adapter, this);
    }

    public BGAViewHolderHelper getViewHolderHelper() {
        return mViewHolderHelper;
    }
}
