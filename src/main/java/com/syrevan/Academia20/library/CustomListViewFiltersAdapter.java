/*
 * Shows a tree of Filtro items as a flat, indented list of checkboxes. filterArray rebuilds the
 * visible list from allItems: an item is shown if it has no parents or if its id is in
 * filhosAtivos. Clicking a row expands or collapses its children. Checking a box writes the state
 * into the shared filtro map and into Filtro.active, and passes it down to every descendant. It
 * also sets DinamicFilterDialog.hasChanges.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.syrevan.Academia20.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomListViewFiltersAdapter extends BaseAdapter {
	Context context;
	private List<Filtro> allItems;
	private List<Filtro> items;
	/**
	 * Ids of the child items that are currently visible, filled when a parent expands and emptied
	 * when it collapses.
	 */
	public ArrayList<Integer> filhosAtivos = new ArrayList<Integer>();
	/**
	 * When true, checking any box first clears every filter, so at most one branch stays selected.
	 */
	public Boolean onlySelection = false;
	LayoutInflater inflater;
	private final HashMap<Integer, Boolean> filtro;

	public CustomListViewFiltersAdapter(Context activity, List<Filtro> items, HashMap<Integer, Boolean> filtro) {
		context = activity;
		this.allItems = items;
		filterArray();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.filtro = filtro;
	}

	// keeps only the root filters and the children of expanded ones
	private void filterArray() {
		// The same list object is cleared and refilled on each rebuild, so the reference returned
		// by getListFiltro stays current.
		if (items == null)
			items = new ArrayList<Filtro>();
		items.clear();
		for (Filtro f : allItems) {
			if (f.pais.size() == 0 || filhosAtivos.contains(f.id))
				items.add(f);
		}
	}

	public List<Filtro> getListFiltro() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filtro getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Recursively copies item.active to every descendant, matched by id through each filhos list,
	 * in both the map and the items; it redraws only if item has children.
	 */
	private void toogleChilds(Filtro item) {
		if (item.filhos.size() > 0) {
			for (Filtro aux : allItems)
				if (item.filhos.contains(aux.id)) {
					filtro.put(aux.id, item.active);
					aux.active = item.active;
					if (aux.filhos.size() > 0)
						toogleChilds(aux);

				}
			notifyDataSetChanged();
		}
	}

	// hides the children of item and collapses every expanded descendant
	private void collapseChilds(Filtro item) {
		// Removes only the direct children's ids here; the recursion removes deeper ids for
		// descendants that were expanded.
		filhosAtivos.removeAll(item.filhos);
		for (Filtro aux : allItems)
			if (item.filhos.contains(aux.id) && aux.expanded) {
				aux.expanded = false;
				collapseChilds(aux);
			}
	}

	@Override
	public View getView(int position, View vi, ViewGroup viewGroup) {

		final Filtro item = (Filtro) items.get(position);
		vi = inflater.inflate(R.layout.item_filter, null);
		// The depth comes from the '>' separators in desc; for example "A>B>C" splits into 3
		// parts, giving 100 px of left padding and the label "C".
		String[] descSplit = item.desc.split(">");
		vi.setPadding((descSplit.length - 1) * 50, 0, 0, 0);
		CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkboxFilter);
		checkBox.setText(descSplit[descSplit.length - 1]);
		checkBox.setChecked(item.active);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked) {

				// if it is to only permit selection, resets all
				if (onlySelection)
					for (Filtro aux : allItems) {
						filtro.put(aux.id, false);
						aux.active = false;
					}

				filtro.put(item.id, checked);
				item.active = checked;

				toogleChilds(item);

				// With no children, toogleChilds does not redraw, so this refresh is what shows
				// the other boxes being unchecked.
				if (onlySelection)
					notifyDataSetChanged();

				// impacts to the main list, notify it need to reflect a new
				// filter
				DinamicFilterDialog.hasChanges = true;
			}
		});

		ImageView imageViewExpand = (ImageView) vi.findViewById(R.id.imageViewExpand);
		imageViewExpand.setVisibility((item.filhos.size() > 0) ? View.VISIBLE : View.GONE);

		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Collapsing removes the ids of all descendants from filhosAtivos, and the
				// visible list is rebuilt either way.
				item.expanded = !item.expanded;
				// Collapsing hides the whole subtree and expanding shows only the direct children;
				// the visible list is then rebuilt.
				if (!item.expanded)
					collapseChilds(item);
				else
					filhosAtivos.addAll(item.filhos);
				filterArray();
				notifyDataSetChanged();

			}
		});

		return vi;
	}

}
