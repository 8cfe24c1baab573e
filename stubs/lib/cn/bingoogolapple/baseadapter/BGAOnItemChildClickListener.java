// Stand-in for bga-baseadapter's BGAOnItemChildClickListener: a click on a registered child view of a row.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnItemChildClickListener {
    void onItemChildClick(ViewGroup parent, View childView, int position);
}
