// Stand-in for bga-baseadapter's BGARVVerticalScrollHelper: smooth scrolling of a vertical RecyclerView.
package cn.bingoogolapple.baseadapter;

import androidx.recyclerview.widget.RecyclerView;

public class BGARVVerticalScrollHelper {
    private final RecyclerView mRecyclerView;

    private BGARVVerticalScrollHelper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public static BGARVVerticalScrollHelper newInstance(RecyclerView recyclerView) {
        return new BGARVVerticalScrollHelper(recyclerView);
    }

    public void smoothScrollToPosition(int position) {
        mRecyclerView.smoothScrollToPosition(position);
    }
}
