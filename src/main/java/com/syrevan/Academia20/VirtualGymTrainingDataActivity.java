/*
 * Builds a read-only summary of a member's training plan from state other screens left behind. It
 * reads the plan fields from the preferences and the exercises from the ListaPlanoTreino
 * singleton. Nothing is fetched, so stale or empty state shows as such. Exercises without a last
 * record are skipped, and an empty-state label appears when none remain.
 */
package com.syrevan.Academia20;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.SubPlanoTreino;

import java.util.ArrayList;

/**
 * The member's training data as the exercise list loaded it: the plan and member values stored in
 * the preferences, and the last registered values of each exercise of the plan (ListaPlanoTreino).
 */
public class VirtualGymTrainingDataActivity extends CustomAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_data);

        // Defaults to 0 when the extra is missing; it is used only in the subtitle.
        int numSocio = getIntent().getIntExtra("numSocio", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.training_data_title);
        getSupportActionBar().setSubtitle(String.format(getString(R.string.training_data_member_format), numSocio));

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        TextView textViewPlanData = findViewById(R.id.textViewPlanData);
        // Missing keys become empty strings; the plan format receives six values in this order.
        textViewPlanData.setText(String.format(getString(R.string.format_n_esquema), prefs.getString("numEsquema", "")) + "\n"
                + String.format(getString(R.string.training_data_plan_format), prefs.getString("inicioPlano", ""), prefs.getString("fimPlano", ""),
                prefs.getString("idade", ""), prefs.getString("sexo", ""), prefs.getString("dataDeNascimento", ""), prefs.getString("massa_gorda", "")));

        // One row per exercise with registered values: "<plan label> A - name" and a line per value.
        ArrayList<String> rows = new ArrayList<>();
        ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
        // The loop walks every exercise the singleton holds, by index up to receberTamanho.
        for (int i = 0; i < planoTreino.receberTamanho(); i++) {
            SubPlanoTreino exercicio = planoTreino.receberExercicioPorIndice(i);
            // A null last record means the exercise has no registered values, so it gets no row.
            if (exercicio.getLastRecord() == null)
                continue;
            StringBuilder row = new StringBuilder(getString(R.string.training_plan_list_exercicses_label) + " " + exercicio.getPlano() + " - " + exercicio.getNome());
            for (SubPlanoTreino.Record record : exercicio.getLastRecord())
                row.append("\n").append(record.descricao).append(": ").append(record.registo).append(" ").append(record.abreviatura);
            rows.add(row.toString());
        }

        ListView listViewLastRecords = findViewById(R.id.listViewLastRecords);
        listViewLastRecords.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The label shows only when no exercise had records.
        findViewById(R.id.textViewNoRegists).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
