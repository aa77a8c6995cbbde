// Stand-in for the sectioned RecyclerView adapter library (package sectioned.recycler.adapter,
// obfuscated as e.a.a in the decompiled code), which is not served: one block of rows in a
// SectionManager list.
package sectioned.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class Section {

    /** Rows this section shows now. */
    public abstract int getItemCount();

    /** View type of a row, local to this section. */
    public abstract int getItemViewType(int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);
}
