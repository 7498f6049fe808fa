/*
 * Lists a training record's values as rows in a ListView, each with the value, its unit
 * abbreviation and an icon. getView reuses rows through a ViewHolder kept in the view tag, chooses
 * the icon by matching iconName against six known drawable names, and makes a tap show the
 * record's descricao as a short toast.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.Academia20.R;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutinflater;
    private List<SubPlanoTreino.Record> listItem;

    public CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> listItem)
    {
        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }

    @Override
    public int getCount()
    {
        return listItem.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the Record, so callers that want the data must index
        // listItem.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final SubPlanoTreino.Record item = listItem.get(position);

        ViewHolder listViewHolder;

        // The row is inflated and its two views looked up only for a new row; recycled rows get
        // them back from the tag, which avoids findViewById on every scroll.
        if (convertView == null)
        {
            listViewHolder = new ViewHolder();

            convertView = layoutinflater.inflate(R.layout.list_item_record_value, parent,false);

            listViewHolder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
            listViewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);

            convertView.setTag(listViewHolder);
        }
        else
        {
            listViewHolder = (ViewHolder) convertView.getTag();
        }

        // Value and unit are joined with one space, e.g. registo 12 and abreviatura kg give 12 kg.
        listViewHolder.textViewValue.setText(item.registo+" "+item.abreviatura);
        /*Icones*/
        if(item.iconName.equals("icon_distancia"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }
        else if(item.iconName.equals("food_plan_icon"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        }
        else if(item.iconName.equals("icon_freq_card"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }
        else if(item.iconName.equals("icon_reps_tf"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }
        else if(item.iconName.equals("icon_carga_rm"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }
        else if(item.iconName.equals("icon_carga"))
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        }
        else
        {
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        // A new listener is set on every bind so a recycled row shows the descricao of the record
        // it now holds, not of the one it held before.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Toast.makeText(context,item.descricao,Toast.LENGTH_SHORT).show();
            }
        });
        return convertView;
    }

    static class ViewHolder
    {
        TextView textViewValue;
        ImageView imageViewIcon;
    }
}
