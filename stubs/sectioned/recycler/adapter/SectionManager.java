// Stand-in for the sectioned RecyclerView adapter library (package sectioned.recycler.adapter,
// obfuscated as e.a.a in the decompiled code; PagingController is e.a.a.c_2.e_2): keeps an
// ordered list of sections and shows them one after another in one RecyclerView adapter.
package sectioned.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SectionManager {

    /** Global view types are the section's registry index times this, plus its local type. */
    private static final int TYPE_STRIDE = 1000;

    private final List<Section> sections = new ArrayList<>();
    /** Every section ever shown, so that view types stay stable while sections come and go. */
    private final List<Section> registry = new ArrayList<>();
    private Adapter adapter;

    public void addSection(Section section) {
        insertSection(section, sections.size());
    }

    /** Puts the section at index, moving it there if it is already shown. */
    public void insertSection(Section section, int index) {
        sections.remove(section);
        sections.add(Math.min(index, sections.size()), section);
        register(section);
        notifyChanged();
    }

    public void removeSection(Section section) {
        if (sections.remove(section)) {
            notifyChanged();
        }
    }

    public List<Section> getSections() {
        return sections;
    }

    public RecyclerView.Adapter buildAdapter() {
        if (adapter == null) {
            adapter = new Adapter();
        }
        return adapter;
    }

    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getItemCount();
        }
        return count;
    }

    /** The section that shows the given list position, or null. */
    public Section getSectionForPosition(int position) {
        for (Section section : sections) {
            int count = section.getItemCount();
            if (position < count) {
                return position >= 0 ? section : null;
            }
            position -= count;
        }
        return null;
    }

    /** The position inside its section of the given list position, or -1. */
    public int getPositionInSection(int position) {
        for (Section section : sections) {
            int count = section.getItemCount();
            if (position < count) {
                return position >= 0 ? position : -1;
            }
            position -= count;
        }
        return -1;
    }

    private void register(Section section) {
        if (!registry.contains(section)) {
            registry.add(section);
            if (section instanceof AdapterSection) {
                ((AdapterSection) section).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        notifyChanged();
                    }

                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        notifyChanged();
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        notifyChanged();
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        notifyChanged();
                    }

                    @Override
                    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                        notifyChanged();
                    }
                });
            }
        }
    }

    private void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return SectionManager.this.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            Section section = getSectionForPosition(position);
            return registry.indexOf(section) * TYPE_STRIDE
                    + section.getItemViewType(getPositionInSection(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Section section = registry.get(viewType / TYPE_STRIDE);
            return section.onCreateViewHolder(parent, viewType % TYPE_STRIDE);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            getSectionForPosition(position).onBindViewHolder(holder, getPositionInSection(position));
        }
    }

    /**
     * Maps a position of the whole list to the position in the wrapped adapter of the
     * AdapterSection that shows it, for row clicks.
     */
    public static class PagingController {
        private final SectionManager manager;

        public PagingController(SectionManager manager) {
            this.manager = manager;
        }

        /** The adapter position of the row at the given list position, or -1 for other rows. */
        public int getItemPosition(int position) {
            Section section = manager.getSectionForPosition(position);
            if (section instanceof AdapterSection) {
                return ((AdapterSection) section).toAdapterPosition(manager.getPositionInSection(position));
            }
            return -1;
        }
    }
}
