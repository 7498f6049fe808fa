/*
 * Draws a horizontal row of text tabs and tracks the selected one by its index in activePos,
 * starting at the first tab. Each bind paints the selected tab bold white on the active background
 * and the others grey on the inactive one, with a left icon from the TabItem when it has both icon
 * ids. A click hands the index to TabsInterface.action, then records it and rebinds all rows;
 * TabsInterface also supplies the Activity used to load and size the icons.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevan.Academia20.R;

import java.util.ArrayList;

public class CustomHorizontalTabsAdapter extends RecyclerView.Adapter<CustomHorizontalTabsAdapter.ViewHolderTabs>
{
    public ArrayList<TabItem> tabs;
    /**
     * An index, not an id: if tabs is reordered or shortened, this still points at the same slot.
     */
    public int activePos = 0;
    TabsInterface tabsInterface;

    public CustomHorizontalTabsAdapter(ArrayList<TabItem> tabs, TabsInterface tabsInterface)
    {
        this.tabs = tabs;
        this.tabsInterface = tabsInterface;
    }

    @Override
    public ViewHolderTabs onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_item, parent, false);
        return new ViewHolderTabs(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderTabs holder, @SuppressLint("RecyclerView") final int position)
    {
        final TabItem item = tabs.get(position);
        holder.textViewDesc.setText(item.desc);

        if (position == activePos)
        {
            holder.textViewDesc.setBackgroundResource(R.drawable.active_tabs_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            holder.textViewDesc.setTextColor(Color.WHITE);
            // An icon is shown only when both ids are set; with either one null the drawables are
            // cleared so a recycled view does not keep an old icon.
            if(item.resActive!=null && item.resInactive!=null){
                // The icon is sized to 16 dp converted to pixels for the current screen.
                LayoutUtilities.setLeftDrawable(tabsInterface.getActivity(), holder.textViewDesc, item.resActive, LayoutUtilities.dp2px(tabsInterface.getActivity(),16));
            }else{
                holder.textViewDesc.setCompoundDrawables(null, null, null, null);
            }
        }
        else
        {
            holder.textViewDesc.setBackgroundResource(R.drawable.deactive_tabs_background);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            holder.textViewDesc.setTextColor(Color.parseColor("#b4b4b4"));
            if(item.resActive!=null && item.resInactive!=null){
                LayoutUtilities.setLeftDrawable(tabsInterface.getActivity(), holder.textViewDesc, item.resInactive, LayoutUtilities.dp2px(tabsInterface.getActivity(),16));
            }else{
                holder.textViewDesc.setCompoundDrawables(null, null, null, null);
            }
        }

        holder.vi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // action runs before activePos changes, so during the callback activePos still
                // names the previously selected tab; a tap on the current tab still calls action
                // and rebinds.
                tabsInterface.action(position);
                activePos = position;
                notifyDataSetChanged();
            }
        });
        // The separator is hidden only after the last tab, e.g. with 3 tabs positions 0 and 1 show
        // it and position 2 does not.
        int visible = position<getItemCount()-1? View.VISIBLE : View.GONE;
        holder.viewSeparator.setVisibility(visible);
    }

    @Override
    public int getItemCount()
    {
        return tabs.size();
    }

    public interface TabsInterface
    {
        void action(int position);
        Activity getActivity();
    }

    public static class TabItem
    {
        public String desc;
        Integer resActive,resInactive;

        TipoFiltros tipoFiltros;
        /**
         * Stays 0 for items built without an id; none of these constructors sets tipoFiltros.
         */
        Integer id = 0;

        public TabItem(Integer id,String desc,Integer resActive,Integer resInactive)
        {
            this.id = id;
            this.desc = desc;
            this.resActive = resActive;
            this.resInactive = resInactive;
        }

        public TabItem(String desc,Integer resActive,Integer resInactive)
        {
            this.desc = desc;
            this.resActive = resActive;
            this.resInactive = resInactive;
        }

        public TabItem(String desc)
        {
            this.desc = desc;
        }
    }

    class ViewHolderTabs extends RecyclerView.ViewHolder
    {
        TextView textViewDesc;
        View vi;
        View viewSeparator;

        public ViewHolderTabs(View itemView)
        {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
            viewSeparator = vi.findViewById(R.id.viewSeparator);
        }
    }
}
