/*
 * List adapter for an autocomplete dropdown whose rows are AutoCompleteItem entries. getView shows
 * a normal item as its name, capitalised status, member type and number and an optional club, and
 * passes taps to the host through AutoCompleteInterface.itemChoosed. An error item hides that
 * layout, shows its nome as HTML and cannot be tapped. The adapter works on the caller's own list:
 * update appends to it and clear empties it, each followed by notifyDataSetChanged.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.R;

import java.util.ArrayList;

public class CustomAutoCompleteAdapter extends BaseAdapter {
    ArrayList<AutoCompleteItem> autoCompleteItems;
    Context context;
    LayoutInflater inflater;

    /**
     * Callbacks to the host; within this adapter only itemChoosed is invoked, from a normal row's
     * click.
     */
    public static interface AutoCompleteInterface {
        public void textChanged(String newText);
        public void itemChoosed(AutoCompleteItem item);
        public void filterClosed();
    }

    AutoCompleteInterface classInterface;
    /**
     * All fields, including status, tipoSocio, clube and error, go through the Parcel.
     */
    public static class AutoCompleteItem implements Parcelable {
        public int numSocio;
        public String nome;
        public String descricao;
        public String tipoSocio;
        public String clube = "";
        public String status = "";
        public Boolean error = false;


        /**
         * Leaves tipoSocio null and status and clube at their empty defaults, so the row shows no
         * club.
         */
        public AutoCompleteItem(int numSocio, String name, String descricao){
            this.numSocio = numSocio;
            this.nome = name;
            this.descricao = descricao;
        }
        public AutoCompleteItem(int numSocio, String name, String descricao, String status, String tipoSocio, String clube){
            this.numSocio = numSocio;
            this.nome = name;
            this.descricao = descricao;
            this.status = status;
            this.tipoSocio = tipoSocio;
            this.clube = clube;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other misreads every later field.
         */
        protected AutoCompleteItem(Parcel in) {
            numSocio = in.readInt();
            nome = in.readString();
            descricao = in.readString();
            status = in.readString();
            tipoSocio = in.readString();
            clube = in.readString();
            // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
            error = in.readByte() != 0;
        }

        public static final Creator<AutoCompleteItem> CREATOR = new Creator<AutoCompleteItem>() {
            @Override
            public AutoCompleteItem createFromParcel(Parcel in) {
                return new AutoCompleteItem(in);
            }

            @Override
            public AutoCompleteItem[] newArray(int size) {
                return new AutoCompleteItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(numSocio);
            dest.writeString(nome);
            dest.writeString(descricao);
            dest.writeString(status);
            dest.writeString(tipoSocio);
            dest.writeString(clube);
            dest.writeByte((byte) (error ? 1 : 0));
        }

        /**
         * Error items keep numSocio at 0 and carry the message in nome, which getView renders as
         * HTML.
         */
        public AutoCompleteItem(String error) {
            this.error = true;
            this.nome = error;
        }
    }

    /**
     * Keeps a reference to the given list rather than a copy, so update and clear also change the
     * caller's list.
     */
    public CustomAutoCompleteAdapter(ArrayList<AutoCompleteItem> autoCompleteItems, Context context, AutoCompleteInterface classInterface){
        this.autoCompleteItems = autoCompleteItems;
        this.context = context;
        this.classInterface = classInterface;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return autoCompleteItems.size();
    }

    @Override
    public Object getItem(int position) {
        return autoCompleteItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change after update or clear.
        return position;
    }

    /**
     * Caches a row's child views in the view's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView textView;
        TextView textViewStatus;
        TextView textViewNumSocio;
        TextView textViewClube;
        ImageView imageViewTextViewClubeSeparator;
        RelativeLayout relativeLayoutMain;
        TextView textViewError;
        LinearLayout linearLayoutError;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder listViewHolder;
        final AutoCompleteItem item = autoCompleteItems.get(position);

        // Only a new row is inflated; a recycled convertView brings its holder back through
        // getTag.
        if(convertView == null) {
            listViewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.autocompleteitem, parent, false);
            listViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
            listViewHolder.textViewStatus = (TextView) convertView.findViewById(R.id.textViewStatus);
            listViewHolder.textViewNumSocio = (TextView) convertView.findViewById(R.id.textViewNumSocio);
            listViewHolder.textViewClube = (TextView) convertView.findViewById(R.id.textViewClube);
            listViewHolder.imageViewTextViewClubeSeparator = (ImageView) convertView.findViewById(R.id.imageViewTextViewClubeSeparator);

            listViewHolder.relativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutMain);
            listViewHolder.textViewError = (TextView) convertView.findViewById(R.id.textViewError);
            listViewHolder.linearLayoutError = (LinearLayout) convertView.findViewById(R.id.linearLayoutError);

            convertView.setTag(listViewHolder);
        }
        else {
            listViewHolder = (ViewHolder) convertView.getTag();
        }

        // Normal rows need non-null status and clube. Both default to empty strings.
        if(!item.error) {
            listViewHolder.relativeLayoutMain.setVisibility(View.VISIBLE);
            listViewHolder.linearLayoutError.setVisibility(View.GONE);

            listViewHolder.textView.setText(item.nome);
            // Capitalises the first letter and lowercases the rest, e.g. ACTIVE becomes Active; a
            // value of one character or none is shown unchanged.
            if (item.status.length() > 1) {
                String temp = item.status.substring(0, 1).toUpperCase() + item.status.substring(1).toLowerCase();
                listViewHolder.textViewStatus.setText(temp);
            } else {
                listViewHolder.textViewStatus.setText(item.status);
            }


            // e.g. tipoSocio A with numSocio 42 shows as A nº 42.
            listViewHolder.textViewNumSocio.setText(item.tipoSocio + " nº " + item.numSocio);
            if (item.clube.length() > 1) {
                String temp = item.clube.substring(0, 1).toUpperCase() + item.clube.substring(1).toLowerCase();
                listViewHolder.textViewClube.setText(temp);
            } else {
                listViewHolder.textViewClube.setText(item.clube);
            }


            // An empty club hides both the club text and its separator image.
            listViewHolder.textViewClube.setVisibility(item.clube.length() == 0 ? View.GONE : View.VISIBLE);
            listViewHolder.imageViewTextViewClubeSeparator.setVisibility(item.clube.length() == 0 ? View.GONE : View.VISIBLE);

            // The listener is set on every bind because a recycled row may still hold another
            // item's listener; it captures this position's item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    classInterface.itemChoosed(item);
                }
            });
        }
        else {
            listViewHolder.relativeLayoutMain.setVisibility(View.GONE);
            listViewHolder.linearLayoutError.setVisibility(View.VISIBLE);
            listViewHolder.textViewError.setText(Html.fromHtml(item.nome));
            // Clears a listener that a recycled normal row may still carry, so error rows cannot
            // be chosen.
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Appends rather than replaces; call clear first to show only the new items.
     */
    public void update(ArrayList<AutoCompleteItem> items){
        autoCompleteItems.addAll(items);
        this.notifyDataSetChanged();
    }

    public void clear(){
        autoCompleteItems.clear();
        this.notifyDataSetChanged();
    }
}
