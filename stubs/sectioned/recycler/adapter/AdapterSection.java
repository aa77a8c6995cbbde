// Stand-in for the sectioned RecyclerView adapter library (package sectioned.recycler.adapter,
// obfuscated as e.a.a in the decompiled code): a section whose rows are those of a wrapped
// RecyclerView adapter, from its item firstItem on.
package sectioned.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class AdapterSection extends Section {

    private final RecyclerView.Adapter adapter;
    private final int sectionId;
    private final int firstItem;

    /**
     * @param sectionId tells this section apart from others in the same list
     * @param firstItem the first item of the adapter to show (0 shows them all)
     */
    public AdapterSection(RecyclerView.Adapter adapter, int sectionId, int firstItem) {
        this.adapter = adapter;
        this.sectionId = sectionId;
        this.firstItem = firstItem;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public int getSectionId() {
        return sectionId;
    }

    /** Position in the wrapped adapter of a row of this section. */
    public int toAdapterPosition(int position) {
        return position + firstItem;
    }

    @Override
    public int getItemCount() {
        return Math.max(0, adapter.getItemCount() - firstItem);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(toAdapterPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, toAdapterPosition(position));
    }
}
