/*
 * Implementations fill a row view from an order, given its position and selection.
 */
package nn.util.custom;

import android.view.View;

import nn.srv.Ord;

public interface orderViewHolder {

    void show(View root, Ord m, int position, boolean selected);
}
