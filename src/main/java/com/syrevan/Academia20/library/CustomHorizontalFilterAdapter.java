/*
 * Shows a horizontal row of filter labels built from a list of TipoFiltros and keeps one of them
 * marked as active by its idTiposFiltro, not by its position. Binding styles the matching label
 * bold on the active background and the others plain on a transparent one. A click on another
 * label stores its id, rebinds every row, reports the item through FilterInterface and may scroll
 * the shared LinearLayoutManager so the picked label is better in view.
 */
package com.syrevan.Academia20.library;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevan.Academia20.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters>
{
    /**
     * Items in display order; the adapter reads this list directly, so changes made by its owner
     * appear only after a notify call.
     */
    ArrayList<TipoFiltros> filterItems;
    LinearLayoutManager linearLayoutManager;
    int activeID;
    FilterInterface filterInterface;

    public
    CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TipoFiltros> filterItems,
                                  FilterInterface filterInterface)
    {
        this.linearLayoutManager = linearLayoutManager;
        this.filterItems = filterItems;
        this.filterInterface = filterInterface;
        // The first item starts active, so the list must hold at least one item or get(0) throws.
        activeID = filterItems.get(0).idTiposFiltro; /*VA BUSCAR O PRIMEIRO ID*/
    }

    @Override
    public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
        return new ViewHolderFilters(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderFilters holder, final int position)
    {
        final TipoFiltros item = filterItems.get(position);
        holder.textViewDesc.setText(item.descricao);

        if (item.idTiposFiltro == activeID) {
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        } else {
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }
        // The size is in raw pixels, so 45 px looks smaller on denser screens.
        holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label that is already active does nothing and fires no callback.
                if (activeID != item.idTiposFiltro) {
                    activeID = item.idTiposFiltro;
                    notifyDataSetChanged();
                    filterInterface.onFilterClick(item);
                    // A label in the first or last visible slot may be cut off, so the list is
                    // scrolled; for the last slot it is brought to the start edge with a 1 px
                    // offset.
                    if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPosition(position);
                    }
                    else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder
    {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View itemView)
        {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    public interface FilterInterface
    {
        void onFilterClick(TipoFiltros filterItem);
    }
}
