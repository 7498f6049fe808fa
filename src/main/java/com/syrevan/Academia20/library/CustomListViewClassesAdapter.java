/*
 * Turns one day's group classes into list rows. The constructor copies that day's list twice: once
 * as the full set and once as the list on display. getView fills or reuses a row with the class
 * title, studio, start and end times, instructor photo and name, booking counters and
 * pre-reservation text. It wires clicks on the row back to the owning activity, and it sizes the
 * up-to-three counter boxes to a common width, moving boxes when they don't fit on one line.
 * filter stores its criteria in static fields shared by every instance, rebuilds the displayed
 * list from the full copy, and then tells the list view to redraw.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymListClassesActivity;
import com.syrevan.Academia20.VirtualGymListClassesActivity.ClassesItem;
import com.syrevan.Academia20.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.Academia20.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomListViewClassesAdapter extends BaseAdapter {

    /**
     * Format filter: 0 applies no format rule, 1 keeps classes with in-person capacity other than
     * zero, and 2 keeps classes with online capacity other than zero.
     */
    public static Integer filterFormatId = 0;
    /**
     * Class ids the user picked; when empty, every class id passes the id test in filter.
     */
    public static ArrayList<Integer> filterClasseId = new ArrayList<>();
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    public ImageLoaderImageProf imageLoader;
    private int lastPosition = -1;
    /**
     * Rows currently on display; getCount and getView read this list, and filter clears and
     * refills it.
     */
    ArrayList<ClassesItem> items = new ArrayList<ClassesItem>();
    /**
     * Unfiltered copy of the day's classes and the only source filter draws from, so clearing
     * items loses nothing.
     */
    ArrayList<ClassesItem> allItems = new ArrayList<ClassesItem>();
    LayoutInflater inflater;
    Context context;
    LinkedHashMap<String, ArrayList<ClassesItem>> arraylist;
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    int position;

    /**
     * Both lists take the entries for key dia. If the map has no list for that day, addAll throws
     * and the empty catch leaves both lists empty, so getCount returns 0 and getView is never
     * reached.
     */
    public CustomListViewClassesAdapter(Context context,
                                        LinkedHashMap<String, ArrayList<ClassesItem>> items, String dia, VirtualGymListClassesActivity virtualGymListClassesActivity) {
        try {
            this.items.addAll(items.get(dia));
            this.allItems.addAll(items.get(dia));

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.virtualGymListClassesActivity = virtualGymListClassesActivity;
            arraylist = items;
            // Built from the application context, so the loader holds no reference to the
            // activity.
            imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
        } catch (Exception ex) {

        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ClassesItem item = items.get(position);

        View vi = convertView;
        // A recycled row still carries the previous item's listeners, visibility and widths, which
        // is why every one of them is set again below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.item_list_class, null);

        ImageView imageViewEditClass = (ImageView) vi.findViewById(R.id.imageViewEditClass);
        imageViewEditClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startEditClass(item);
            }
        });

        // The edit and clone icons follow a static permission flag on the activity, read again
        // each time a row is bound.
        imageViewEditClass.setVisibility(VirtualGymListClassesActivity.canUpdateGroupClassesMap ? View.VISIBLE : View.GONE);

        ImageView imageViewCloneClass = (ImageView) vi.findViewById(R.id.imageViewCloneClass);
        imageViewCloneClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startCloneClass(item);
            }
        });
        imageViewCloneClass.setVisibility(VirtualGymListClassesActivity.canUpdateGroupClassesMap ? View.VISIBLE : View.GONE);

        RelativeLayout layout = (RelativeLayout) vi
                .findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageExercise = (ImageView) vi
                .findViewById(R.id.itemImageViewExercise);

        TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);

        TextView itemTextViewStudio = (TextView) vi
                .findViewById(R.id.itemTextViewStudio);

        TextView itemTextViewData = (TextView) vi
                .findViewById(R.id.itemTextViewData);

        TextView itemTextViewData2 = (TextView) vi
                .findViewById(R.id.itemTextViewData2);

        TextView itemProfessor = (TextView) vi
                .findViewById(R.id.itemProfessor);

        TextView itemTextViewSequence = (TextView) vi
                .findViewById(R.id.itemTextViewSequence);

        ImageView itemImageViewModalidade = (ImageView) vi
                .findViewById(R.id.itemImageViewModalidade);


        ImageView fotoProfs = (ImageView) vi
                .findViewById(R.id.fotoProf);



        final String numFunc = item.numFuncionario;
        // numFuncionario must be numeric; parsing it drops leading zeros, so "007" requests 7.jpg.
        final String fupURL = "https://cdn.example/images/gym/users/employees/"
                + Integer.parseInt(numFunc) + ".jpg";
        imageLoader.DisplayImage(fupURL, fotoProfs);

        fotoProfs.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the photo opens a zoomed view of the same URL the row loaded.
                LayoutUtilities.zoomPic(virtualGymListClassesActivity.getActivity(), fupURL);
            }
        });

        // Shows a fallback drawable when the item carries no bitmap.
        if (item.getImagem() == null)
            itemImageViewModalidade.setImageResource(R.drawable.no_group_classes_images);
        else
            itemImageViewModalidade.setImageBitmap(item.getImagem());

        ImageView itemImageViewInfo = (ImageView) vi.findViewById(R.id.itemImageViewInfo);
        ImageView itemImageViewFavoritos = (ImageView) vi
                .findViewById(R.id.itemImageViewFavoritos);

        TextView itemPreReservas = (TextView) vi
                .findViewById(R.id.itemPreReservas);

        txtTitle.setText(item.nomeAtividade);
        // hora is expected as HH:mm:ss and is shown as HH:mm.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("HH:mm");

        // The end time is the start plus duracao minutes: "18:30:00" with "45" gives 18:30 to
        // 19:15, and "23:30:00" with "60" rolls to 00:30. Only a ParseException from hora reaches
        // the catch. duracao must parse as an integer, and localAtividade must be non-empty for
        // the substring calls.
        try {
            Date horaInicio = DATE_FORMAT.parse(item.hora);

            Calendar cal = Calendar.getInstance();
            cal.setTime(horaInicio);
            cal.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date horaFim = cal.getTime();

            // Capitalises the first letter and lowercases the rest, so "SALA A" becomes "Sala a".
            itemTextViewStudio.setText(
                    String.format("%s%s",
                            item.localAtividade.substring(0, 1).toUpperCase(),
                            item.localAtividade.substring(1).toLowerCase()));

            itemTextViewData.setText(DATE_FORMAT2.format(horaInicio));
            itemTextViewData2.setText(DATE_FORMAT2.format(horaFim));
        } catch (ParseException e) {
            // If hora can't be parsed, the raw location is shown and both time fields are blanked.
            e.printStackTrace();
            itemTextViewStudio.setText(item.localAtividade);
            itemTextViewData.setText("");
            itemTextViewData2.setText("");
        }

        TextView textViewTipoOnline = vi.findViewById(R.id.textViewTipoOnline);
        try {
            // A missing or non-numeric online capacity is treated like zero and hides the online
            // tag.
            if (Integer.parseInt(item.lotacaoTotalOnline) == 0)
                textViewTipoOnline.setVisibility(View.GONE);
            else
                textViewTipoOnline.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            textViewTipoOnline.setVisibility(View.GONE);
        }

        TextView textViewTipoPres = vi.findViewById(R.id.textViewTipoPres);
        try {
            if (Integer.parseInt(item.lotacaoTotal) == 0)
                textViewTipoPres.setVisibility(View.GONE);
            else
                textViewTipoPres.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            textViewTipoPres.setVisibility(View.GONE);
        }

        itemPreReservas.setVisibility(View.VISIBLE);

        // Keeps only the text before the first " - ", so "Name - 12" shows "Name".
        itemProfessor.setText(item.professorResponsavel.split(" - ")[0]);
        itemTextViewSequence.setText(item.totalReservas + "/" + item.lotacao);

        // In mode 0, three cases: no pre-reservations made shows a fixed string; all of them
        // collected shows the count; otherwise both the made and collected counts are shown.
        if (VirtualGymListClassesActivity.modoPreReserva == 0)
        {
            if (Integer.parseInt(item.totalPreReservasEfetuadas) == 0)
                itemPreReservas.setText(R.string.classes_adapter_2);
            else {
                if (Integer.parseInt(item.totalPreReservasLevantadas) == Integer.parseInt(item.totalPreReservasEfetuadas))
                    itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_3), item.totalPreReservasEfetuadas));
                else if (Integer.parseInt(item.totalPreReservasEfetuadas) > 0)
                    itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_4), item.totalPreReservasEfetuadas, item.totalPreReservasLevantadas));
            }

        }
        else
        {
            // In the other mode, only the count of pre-reservations made matters: zero shows a
            // fixed string, anything else shows the count.
            if (Integer.parseInt(item.totalPreReservasEfetuadas) == 0)
                itemPreReservas.setText(R.string.classes_adapter_6);
            else
                itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_7), item.totalPreReservasEfetuadas));
        }

        // A non-empty item message overrides the pre-reservation text chosen above; message must
        // not be null.
        if (!item.message.equals(""))
        {
            itemPreReservas.setText(item.message);
        }

        // Looks up a drawable by name, for example code "B" gives level_b; getIdentifier returns 0
        // when no drawable matches.
        int resID2 = context.getResources().getIdentifier("level_" + item.code.toLowerCase(),
                "drawable", context.getPackageName());
        imageExercise.setImageResource(resID2);

        itemImageViewFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startHistoryChartsDetails(item);
            }
        });

        // One listener serves both the info icon and the whole row. It reads the time labels at
        // click time, so after a parse failure it passes " - ".
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startInfo(item, itemTextViewData.getText().toString() + " - " + itemTextViewData2.getText().toString());
            }
        };

        itemImageViewInfo.setOnClickListener(listener);
        vi.setOnClickListener(listener);

        LinearLayout relativeLayoutLiveReserves = vi.findViewById(R.id.relativeLayoutLiveReserves);
        LinearLayout relativeLayoutPreReserves = vi.findViewById(R.id.relativeLayoutPreReserves);
        LinearLayout relativeLayoutReserves = vi.findViewById(R.id.relativeLayoutReserves);

        TextView itemTextViewLiveReserves = vi.findViewById(R.id.itemTextViewLiveReserves);
        TextView itemTextViewPreReserves = vi.findViewById(R.id.itemTextViewPreReserves);
        TextView itemTextViewReserves = vi.findViewById(R.id.itemTextViewReserves);

        // Unlike the guarded tag check above, this parse has no catch, so lotacaoTotalOnline must
        // be numeric here.
        if (Integer.parseInt(item.lotacaoTotalOnline) == 0) {
            itemTextViewLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setVisibility(View.GONE);
        } else {
            itemTextViewLiveReserves.setVisibility(View.VISIBLE);
            relativeLayoutLiveReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder bob = new SpannableStringBuilder();
            bob.append("  ").append(item.totalReservasOnline).append("/").append(item.lotacaoTotalOnline);
            itemTextViewLiveReserves.setText(bob);
        }

        if (Integer.parseInt(item.lotacaoTotal) == 0) {
            itemTextViewReserves.setVisibility(View.GONE);
            relativeLayoutReserves.setVisibility(View.GONE);
        } else {
            itemTextViewReserves.setVisibility(View.VISIBLE);
            relativeLayoutReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder bob = new SpannableStringBuilder();
            bob.append("  ").append(item.totalReservas).append("/").append(item.lotacaoTotal);
            itemTextViewReserves.setText(bob);
        }


        // Uses <= 0, so a negative pre-reservation capacity also hides its box.
        if (Integer.parseInt(item.lotacaoTotalPreReservas) <= 0) {
            itemTextViewPreReserves.setVisibility(View.GONE);
            relativeLayoutPreReserves.setVisibility(View.GONE);
        } else {
            itemTextViewPreReserves.setVisibility(View.VISIBLE);
            relativeLayoutPreReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder bob = new SpannableStringBuilder();
            bob.append("  ").append(item.totalPreReservas).append("/").append(item.lotacaoTotalPreReservas);
            itemTextViewPreReserves.setText(bob);
        }

        // Label widths go back to WRAP_CONTENT before measuring, so a width widened for an earlier
        // item in a recycled row doesn't inflate the measurement.
        LinearLayout.LayoutParams itemTextViewLiveReservesParam = (LinearLayout.LayoutParams) itemTextViewLiveReserves.getLayoutParams();
        itemTextViewLiveReservesParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewLiveReserves.setLayoutParams(itemTextViewLiveReservesParam);

        LinearLayout.LayoutParams itemTextViewPreReservesParam = (LinearLayout.LayoutParams) itemTextViewPreReserves.getLayoutParams();
        itemTextViewPreReservesParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewPreReserves.setLayoutParams(itemTextViewPreReservesParam);

        LinearLayout.LayoutParams itemTextViewReservesParam = (LinearLayout.LayoutParams) itemTextViewReserves.getLayoutParams();
        itemTextViewReservesParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewReserves.setLayoutParams(itemTextViewReservesParam);

        // Hidden boxes keep width 0, and only visible boxes add to totalVisible.
        int wRelativeLayoutLiveReserves = 0;
        int wRelativeLayoutPreReserves = 0;
        int wRelativeLayoutReserves = 0;

        int totalVisible = 0;
        if (relativeLayoutLiveReserves.getVisibility() == View.VISIBLE)
        {
            // measure(0, 0) passes UNSPECIFIED specs, so the result is the box's natural content
            // width.
            relativeLayoutLiveReserves.measure(0, 0);       //must call measure!
            wRelativeLayoutLiveReserves = relativeLayoutLiveReserves.getMeasuredWidth();    //get width
            totalVisible++;
        }

        if (relativeLayoutPreReserves.getVisibility() == View.VISIBLE)
        {
            relativeLayoutPreReserves.measure(0, 0);       //must call measure!
            wRelativeLayoutPreReserves = relativeLayoutPreReserves.getMeasuredWidth();    //get width
            totalVisible++;
        }

        if (relativeLayoutReserves.getVisibility() == View.VISIBLE)
        {
            relativeLayoutReserves.measure(0, 0);       //must call measure!
            wRelativeLayoutReserves = relativeLayoutReserves.getMeasuredWidth();    //get width
            totalVisible++;
        }

        // Default chain, right to left: pre-reserves, then reserves to its left, then live to the
        // left of reserves. removeRule exists only from API 17, hence the version checks; on older
        // devices the rules left from a recycled row stay in place.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        params.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutPreReserves);
        relativeLayoutReserves.setLayoutParams(params); // set updated params

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();

        params1.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutReserves);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params1.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.removeRule(RelativeLayout.BELOW);
        }

        relativeLayoutLiveReserves.setLayoutParams(params1); // set updated params

        // The common width is the widest visible box, but never less than a third of the usable
        // width. For example, if 10dp is 30px on a 1080px screen, maxWidth is 1020 and checkWidth
        // is (1020 - 60) / 3 = 320.
        if (totalVisible != 0) {
            int finalMaxWidth = 0;

            if (wRelativeLayoutLiveReserves > finalMaxWidth)
                finalMaxWidth = wRelativeLayoutLiveReserves;

            if (wRelativeLayoutPreReserves > finalMaxWidth)
                finalMaxWidth = wRelativeLayoutPreReserves;

            if (wRelativeLayoutReserves > finalMaxWidth)
                finalMaxWidth = wRelativeLayoutReserves;

            // context must be an Activity; the cast gets the screen width in pixels.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)context).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            int maxWidth = (metrics.widthPixels - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10));
            int checkWidth = (maxWidth - LayoutUtilities.dp2px(context,10) - LayoutUtilities.dp2px(context, 10)) / 3;

            if (checkWidth > finalMaxWidth)
                finalMaxWidth = checkWidth;

            itemTextViewLiveReserves.measure(0, 0);       //must call measure!
            // Each label grows by the gap between its box and the common width, so the boxes end
            // up equal: a 200px box with a 320px target adds 120px. Hidden boxes measured 0, so
            // their labels get the full width added but stay GONE.
            itemTextViewLiveReservesParam.width = itemTextViewLiveReserves.getMeasuredWidth() + (finalMaxWidth - wRelativeLayoutLiveReserves);
            itemTextViewLiveReserves.setLayoutParams(itemTextViewLiveReservesParam);

            itemTextViewPreReserves.measure(0, 0);       //must call measure!
            itemTextViewPreReservesParam.width = itemTextViewPreReserves.getMeasuredWidth() + (finalMaxWidth - wRelativeLayoutPreReserves);
            itemTextViewPreReserves.setLayoutParams(itemTextViewPreReservesParam);

            itemTextViewReserves.measure(0, 0);       //must call measure!
            itemTextViewReservesParam.width = itemTextViewReserves.getMeasuredWidth() + (finalMaxWidth - wRelativeLayoutReserves);
            itemTextViewReserves.setLayoutParams(itemTextViewReservesParam);

            // Because checkWidth is at most (maxWidth - 20dp) / 3, three boxes at checkWidth plus
            // 20dp never exceed maxWidth. This check is therefore true only when some measured box
            // is wider than checkWidth. Using the example above, 3 × 320 + 60 = 1020 is not over
            // 1020.
            int currentwidth = (finalMaxWidth * totalVisible) + LayoutUtilities.dp2px(context, 10) + LayoutUtilities.dp2px(context, 10);

            // not enough room on one line: move the live reserves label below
            if (currentwidth > maxWidth) {
                // Fresh params drop the LEFT_OF chain and put the live box on its own line, under
                // the pre-reserves box and against the right edge.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.BELOW, R.id.relativeLayoutPreReserves);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params2.removeRule(RelativeLayout.LEFT_OF);
                }
                relativeLayoutLiveReserves.setLayoutParams(params2);
            }

            // With the pre-reserves box gone, the next box in the chain must anchor to the right
            // edge itself. If reserves is also gone, live takes the edge; otherwise reserves takes
            // it and live stays to its left.
            if (relativeLayoutPreReserves.getVisibility() == View.GONE) {
                if (relativeLayoutReserves.getVisibility() == View.GONE) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params2.removeRule(RelativeLayout.LEFT_OF);
                    }
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    relativeLayoutLiveReserves.setLayoutParams(params2); // set updated params
                } else {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params2.removeRule(RelativeLayout.LEFT_OF);
                    }
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    relativeLayoutReserves.setLayoutParams(params2); // set updated params
                }
            }
        }
        return vi;
    }

    /**
     * Saves the criteria into the static fields and rebuilds items from allItems. Example: format
     * 2 with ids [5] keeps class 5 only if its online capacity is not zero. A format other than 0,
     * 1 or 2 with matching ids shows nothing.
     */
    public void filter(Integer filterFormatIdInput, ArrayList<Integer> filterClasseIdInput) {
        filterFormatId = filterFormatIdInput;
        filterClasseId = filterClasseIdInput;

        items.clear();

        // With no format and no ids, everything is restored without checking each item.
        if (filterFormatId.equals(0) && filterClasseId.size() == 0) {
            items.addAll(allItems);
        } else {
            for (ClassesItem ci : allItems) {

                boolean show = false;

                // id_AtividadesGrupo must parse as an integer. The id list is matched by Integer
                // equality, and an empty list lets every id through to the format tests.
                if (filterClasseId.contains(Integer.valueOf(ci.id_AtividadesGrupo)) || filterClasseId.size() == 0) {
                    if (filterFormatId.equals(1) && Integer.parseInt(ci.lotacaoTotal) != 0)
                        show = true;
                    if (filterFormatId.equals(2) && Integer.parseInt(ci.lotacaoTotalOnline) != 0)
                        show = true;
                    if (filterFormatId.equals(0))
                        show = true;
                }

                if (show) {
                    items.add(ci);
                }
            }
        }

        // Makes the list view query getCount and getView again against the rebuilt items.
        notifyDataSetChanged();
    }
}
