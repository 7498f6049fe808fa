package com.syrevan.Academia20.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymListExercisesActivity;
import com.syrevan.Academia20.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListViewTrainingClassesAdapter extends BaseExpandableListAdapter
{
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> _listDataChild;
    ImageView fotoProfs;
    private RelativeLayout relativeLayoutBackground;
    public ImageLoaderImageProf imageLoader;
    private HashMap<Integer, String> arrayOfColor;

    /*Gera as Cores das linhas mediante as valores abaixo, sendo Começa com um valor inicial, tendo como meta o valor End*/
    int startValueColor = 90; /*Valor de inicio de cor de fundo do RelativeLayout*/
    int endValueColor = 50; /*Valor final de cor de fundo do RelativeLayout*/
    int valueColor = startValueColor; /*Esta variável a começar tem o valor da linha inicial, que depois vai sendo a abrir ou a fechar de acordo com o seu percurso*/
    int sumValueColor = 20;/*Valor somado a acada row da tabela*/
    private boolean isUp = true; /*booleano para tabelas cores*/
    View lastView; /*Esta variavel guarda a ultima view que foi expandida*/
    View lastViewObs; /*Esta variavel guarda a ultima view que foi expandida*/

    /**
     * Keeps references to the caller's header list and child map; every group title in the header
     * list needs an entry in the child map, or getChild and getChildrenCount fail on the null
     * lookup.
     */
    public CustomExpandableListViewTrainingClassesAdapter(Context context, List<String> listDataHeader,
                                                          HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> listChildData)
    {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        arrayOfColor = new HashMap<>(); /*Array que irá conter as cores geradas*/
        lastView = null; /*A ultima view inicialmente é inicializada com null*/
        lastViewObs = null; /*A ultima view inicialmente é inicializada com null*/
        // Uses the application context so the loader does not keep the Activity alive, and empties
        // the loader's cache each time a new adapter is built.
        imageLoader=new ImageLoaderImageProf(context.getApplicationContext());
        imageLoader.clearCache();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are found through the header title, so two groups with the same title share one
        // child list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final VirtualGymListExercisesActivity.ListViewItemClasses childText = (VirtualGymListExercisesActivity.ListViewItemClasses) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_child, null);
        }

        // The color cache is keyed by this 1-based child index only, not by group, so the same
        // index in every group gets the same shade.
        int positionValue = childPosition + 1; /*As posições começam sempre por 0, então + 1*/

        TextView itemTextViewTitle = (TextView) convertView.findViewById(R.id.itemTextViewTitle);
        ImageView view = (ImageView) convertView.findViewById(R.id.itemImageViewModalidade);
        TextView itemProfessor = (TextView) convertView.findViewById(R.id.itemProfessor);
        TextView itemTextViewData = (TextView) convertView.findViewById(R.id.itemTextViewData);
        ImageView imageExercise = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);
        fotoProfs = (ImageView) convertView.findViewById(R.id.fotoProf);
        ImageView itemImageViewInfo = (ImageView) convertView.findViewById(R.id.itemImageViewInfo);
        itemImageViewInfo.setVisibility(View.GONE);
        final LinearLayout txtObservacoesLL = (LinearLayout) convertView.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView) convertView.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) convertView.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = (TextView) convertView.findViewById(R.id.itemTextViewObservacoes);
        final RelativeLayout relativeLayoutBackground = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBackground);

        // A shade is computed only the first time an index is seen. Binding order therefore fixes
        // the colors, and cached indices never move valueColor.
        if (!arrayOfColor.containsKey(positionValue))/*Se o id não for encontrado, o código vai para dentro do if, e ali irá calcular pois a cor não pôde ser reutilizada, pois não foi encontrada*/
        {
            /**
             * Este algoritmo da a alternar entre um valor inicial e um valor final
             */
            if (valueColor == startValueColor)
            {
                isUp = false;/*Quer dizer que vai diminuir*/
            }
            else if (valueColor == endValueColor)
            {
                isUp = true;/*Quer dizer que vai aumentar*/
            }
            if (isUp && positionValue != 1) /*a primeira linha mantém o valor atual*/
            {
                valueColor += sumValueColor; /*Vai aumentando*/
            }
            else if (!isUp && positionValue != 1)/*a primeira linha mantém o valor atual*/
            {
                valueColor -= sumValueColor; /*Vai diminuindo*/
            }

            // Converts a percentage to a 0-255 byte. For example, 90 gives 229.5, which rounds to
            // 230 ("e6"), 70 gives 179 ("b3") and 50 gives 128 ("80").
            float floatColor = (float) (valueColor / 100.0 * 255.0); /*Conversão da intensidade da cor em percentagem para o valor de 0 a 255, ex: 70% cinza*/
            int decimalColorParse = Math.round(floatColor); /*Arredonda para inteiro*/
            String hexaColor = Integer.toHexString(decimalColorParse); /*Conversão para hexadecimal*/
            String colorStr = _context.getResources().getString(R.string.gymColor);/*Cor do ginásio definida nos recursos*/

            // The two computed hex digits come before the resource color. With a six-digit
            // gymColor they form the alpha byte of an #AARRGGBB string. Color.parseColor throws if
            // the total length is not a valid form.
            String hexaColorParse = ("#"+hexaColor+colorStr).toUpperCase();/*Cor hexadecimal*/
            relativeLayoutBackground.setBackgroundColor(Color.parseColor(hexaColorParse)); /*Define a cor do background do relativeLayout*/

            arrayOfColor.put(positionValue, hexaColorParse);/*Guarda a posição e a cor gerada para posteriormente ser reutilizada*/
        }
        else /*Se o id for encontrado, quer dizer que a cor já foi gerada portanto a cor será reutilizada tendo em contra o ID*/
        {
            String value = arrayOfColor.get(positionValue);
            relativeLayoutBackground.setBackgroundColor(Color.parseColor(value)); /*Define a cor do background do relativeLayout*/
        }

        itemTextViewTitle.setText(childText.descricaoAula);
        itemProfessor.setText(String.format(_context.getString(R.string.training_classes_adapter_1), childText.nickname));

        //colocar imagem certa na lista
        int resID2 = _context.getResources().getIdentifier(("level_" + childText.code.toLowerCase()), "drawable", _context.getPackageName());
        imageExercise.setImageResource(resID2);

        SimpleDateFormat DATE_FORMAT_COMPLETE_HOUR = new SimpleDateFormat("HH:mm:ss"); //Formato da data
        SimpleDateFormat DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm");
        Date horaInicioAula = null;
        try
        {
            // hora must be "HH:mm:ss". On a parse failure the row shows only the location, without
            // a time range.
            horaInicioAula = DATE_FORMAT_COMPLETE_HOUR.parse(childText.hora);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if (horaInicioAula != null)
        {
            Calendar cal0 = Calendar.getInstance();
            cal0.setTime(horaInicioAula);
            // duracao is whole minutes. For example, 18:30:00 with "45" shows "18:30 - 19:15".
            // Integer.parseInt throws on a non-numeric or empty value.
            cal0.add(Calendar.MINUTE, Integer.parseInt(childText.duracao));
            Date horaFimAula = cal0.getTime(); /*Hora de fim da aula*/
            String aux = childText.localAtividade + " | " + DATE_FORMAT_HOUR_MINUTS.format(horaInicioAula) + " - " + DATE_FORMAT_HOUR_MINUTS.format(horaFimAula);
            itemTextViewData.setText(aux);
        }
        else
        {
            String aux = childText.localAtividade;
            itemTextViewData.setText(aux);
        }

        //fotoStaffMember
        String imageUrl = "https://cdn.fitnessapp.example/media/images/club/users/employees/"+ Integer.parseInt(childText.numFuncionario) + ".jpg";/*URL da imagem do funcionário*/
        // numFuncionario must parse as an integer; parseInt also drops leading zeros from the file
        // name.
        imageLoader.DisplayImage(imageUrl, fotoProfs); /*Coloca a imagem no fotoProfs*/
        /**
         * Meter a label de colapsar ou expandir/TextView Descrição
         * */
        if(childText.observacoes.equals(""))
        {
           /*está vazio*/
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        }
        else
        {
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(childText.observacoes);
        }

        // Every bind resets the panel to collapsed, because recycled views may still show another
        // row's expanded state.
        itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);
        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The expanded or collapsed state is read back from the label text, so this check
                // depends on how training_classes_adapter_3 relates to the two label strings.
                if (itemTextViewObservacoesLabel.getText().toString().contains(_context.getString(R.string.training_classes_adapter_3))) {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_4);

                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);

                } else {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);

                }

                // Only one notes panel stays open: the one expanded before is collapsed when a
                // different one is clicked. lastView and lastViewObs are always set together, so
                // lastViewObs is non-null here.
                if (lastView != null) {
                    if (lastView != txtObservacoesLL) {

                        lastViewObs.setVisibility(View.GONE);
                        TextView itemTextViewObservacoesLabel1 = (TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel);
                        ImageView itemTextViewObservacoesIV2 = (ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV);

                        itemTextViewObservacoesLabel1.setText(R.string.training_classes_adapter_2);
                        itemTextViewObservacoesIV2.setImageResource(R.drawable.icon_arrow_down);
                    }
                }
                lastView = txtObservacoesLL; /*A ultima view será colocada com esta view, para depois serem zeradas/resetadas as anteriores expandidas*/
                lastViewObs = txtObservacoes; /*A ultima view será colocada com esta view, para depois serem zeradas/resetadas as anteriores expandidas*/
            }
        }
        );

        return convertView;
    }

    /*Este metodo serve para personalizar as margens de uma view*/
    private void setMargins(View view, int left, int top, int right, int bottom)
    {
        // Changes margins only when the layout params support them; otherwise it does nothing.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        ImageView imageViewUp = (ImageView) convertView.findViewById(R.id.imageViewUp);
        ImageView imageViewDown = (ImageView) convertView.findViewById(R.id.imageViewDown);
        LinearLayout linearLayoutMarginTopGroup = (LinearLayout) convertView.findViewById(R.id.linearLayoutMarginTopGroup);

        // Hides the top spacer for the first group only, so the list starts without a gap.
        if (groupPosition == 0) /*Se for a primeira zona a aparecer*/
        {
            linearLayoutMarginTopGroup.setVisibility(View.GONE);
        }
        else if (groupPosition >= 1) /*Se não for a primeira zona a aparecer*/
        {
            linearLayoutMarginTopGroup.setVisibility(View.VISIBLE);
        }

        if (isExpanded)
        {
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        }
        else
        {
            imageViewUp.setVisibility(View.GONE);
            imageViewDown.setVisibility(View.VISIBLE);
        }

        // Header titles are shown in upper case using the default locale.
        lblListHeader.setText(headerTitle.toUpperCase());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
