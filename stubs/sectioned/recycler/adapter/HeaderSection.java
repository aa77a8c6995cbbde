// Stand-in for the sectioned RecyclerView adapter library (package sectioned.recycler.adapter,
// obfuscated as e.a.a in the decompiled code; this class is e.a.a.b_2): a section of one row
// inflated from a layout and handed to a ViewBinder.
package sectioned.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HeaderSection extends Section {

    /** Fills the header row's views (e.a.a.b_2.b_3). */
    public interface ViewBinder {
        void onBindHeader(View header, ViewGroup parent);
    }

    private final int layoutRes;
    private final ViewBinder binder;

    public HeaderSection(int layoutRes, ViewBinder binder) {
        this.layoutRes = layoutRes;
        this.binder = binder;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        binder.onBindHeader(holder.itemView, (ViewGroup) holder.itemView.getParent());
    }
}
