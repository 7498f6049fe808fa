/*
 * Shows one exercise of the plan held by the ListaPlanoTreino singleton, chosen by the plan
 * identifier, plan type and sequence in the launching extras. showExercise redraws every view from
 * the current exercise, and previous and next replace that exercise and call it again.
 * showExercise also sets seconds and musculoAgonista, which the timer button and the information
 * dialog read later. The timer button configures CountdownTimerService through its static fields
 * and starts or stops it. timerReceiver, registered for the activity's lifetime, shows the
 * remaining seconds and resets the button when the service reports that it stopped.
 */
package com.syrevan.Academia20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syrevan.Academia20.library.Alongamentos;
import com.syrevan.Academia20.library.CardioFitness;
import com.syrevan.Academia20.library.CountdownTimerService;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.Musculacao;
import com.syrevan.Academia20.library.SubPlanoTreino;
import com.syrevan.Academia20.library.TreinoFuncional;

/**
 * One exercise of the member's plan, opened from the exercise list: picture, prescribed values and
 * notes, the information dialog (picture, video, explanation, muscles), a rest countdown run by
 * CountdownTimerService for exercises with an interval in seconds, and the previous and next
 * exercise of the same plan.
 */
public class VirtualGymMainActivity extends CustomAppCompatActivity {

    /**
     * Singleton shared across the app; every lookup and previous or next step here goes through
     * it.
     */
    private ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private SubPlanoTreino exercicio;
    /**
     * Plan identifier from the extras; it is passed with every previous or next lookup so the
     * steps stay within one plan.
     */
    private char plano;
    /** Rest interval of the exercise shown, 0 when it has none. */
    private int seconds;
    private String musculoAgonista;
    /**
     * Decides whether the next tap stops or starts the service. It starts false on each creation,
     * is set on start, and is cleared only by the receiver's stop message.
     */
    private boolean timerRunning = false;

    private ImageView imageViewExercise;
    private TextView textViewExerciseName;
    private TextView textViewMaquina;
    private TextView textViewCampos;
    private TextView textViewObservacoes;
    private TextView textViewTimer;
    private Button buttonTimer;
    private View linearLayoutTimer;

    /**
     * Remaining seconds from the service, or its stop ("STOPPED", or no value).
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("VALUE");
            // A missing value is treated like STOPPED; otherwise the value is shown as seconds,
            // for example 45 becomes 45''.
            if (value == null || value.equals("STOPPED")) {
                timerRunning = false;
                buttonTimer.setText(R.string.exercise_main_start_rest);
                textViewTimer.setText("");
            } else {
                textViewTimer.setText(value + "''");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise_main);

        Bundle b = getIntent().getExtras();
        // getExtras is used without a null check, so the screen must be launched with these
        // extras.
        plano = b.getChar("resultPlan");
        exercicio = planoTreino.receberExerciciosPelaSequencia(b.getString("resultTypePlan"), plano, b.getString("resultFromExercises"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.training_plan_list_exercicses_label) + " " + plano);
        getSupportActionBar().setSubtitle(String.format(getString(R.string.training_data_member_format), b.getString("numSocio")));

        imageViewExercise = findViewById(R.id.imageViewExercise);
        textViewExerciseName = findViewById(R.id.textViewExerciseName);
        textViewMaquina = findViewById(R.id.textViewMaquina);
        textViewCampos = findViewById(R.id.textViewCampos);
        textViewObservacoes = findViewById(R.id.textViewObservacoes);
        textViewTimer = findViewById(R.id.textViewTimer);
        buttonTimer = findViewById(R.id.buttonTimer);
        linearLayoutTimer = findViewById(R.id.linearLayoutTimer);

        View.OnClickListener showInfo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExerciseInfo();
            }
        };
        imageViewExercise.setOnClickListener(showInfo);
        findViewById(R.id.imageButtonInfo).setOnClickListener(showInfo);

        buttonTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches use the same explicit intent, so stopService ends the instance
                // started earlier.
                Intent timerService = new Intent(getApplicationContext(), CountdownTimerService.class);
                if (timerRunning) {
                    stopService(timerService);
                } else {
                    // The service reads its settings from these static fields, so they must be set
                    // before startService. The plan type is the exercise's class simple name, such
                    // as Musculacao.
                    CountdownTimerService.nomeExercicio = exercicio.getNome();
                    CountdownTimerService.label = getString(R.string.exercise_main_rest);
                    CountdownTimerService.seconds = seconds;
                    CountdownTimerService.tipoPlanoTreino = exercicio.getClass().getSimpleName();
                    CountdownTimerService.idExercicio = exercicio.getIdExercicio();
                    startService(timerService);
                    // The flag and label change at once, without waiting for the service's first
                    // broadcast.
                    timerRunning = true;
                    buttonTimer.setText(R.string.CountdownTimerService_2);
                }
            }
        });

        findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sequence is stored as text and parsed here; the result becomes the current
                // exercise and the whole screen is redrawn. A countdown already running keeps the
                // exercise it was started with.
                exercicio = planoTreino.receberAnteriorExercicio(Integer.parseInt(exercicio.getSequencia()), plano);
                showExercise();
            }
        });

        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as previous, but asks the list for the exercise after this sequence number.
                exercicio = planoTreino.receberProximoExercicio(Integer.parseInt(exercicio.getSequencia()), plano);
                showExercise();
            }
        });

        // Registered here and unregistered in onDestroy, so updates also arrive while the screen
        // is in the background, and the views are updated even then.
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, new IntentFilter(CountdownTimerService.TIME_INFO));

        showExercise();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the screen from the current exercise; the values shown depend on its type, with the
     * same labels as the exercise list.
     */
    private void showExercise() {
        // Label prefixes that the values are appended to, one line per value.
        String serie = getString(R.string.edit_train_plan_60);
        String repeticoes = getString(R.string.edit_train_plan_61);
        String carga = getString(R.string.edit_train_plan_62);
        String intervalo = getString(R.string.edit_train_plan_63);
        String tempo = getString(R.string.edit_train_plan_56);
        // Defaults for types that lack a machine or an interval: empty text hides the machine
        // line, and an empty interval hides the timer.
        String campos = "";
        String maquina = "";
        String valorIntervalo = "";
        // Reset so a cardio exercise does not carry over the muscle of the exercise shown before
        // it.
        musculoAgonista = null;

        // Four types are handled; any other subclass leaves campos empty but still shows name,
        // notes and picture.
        if (exercicio instanceof TreinoFuncional) {
            TreinoFuncional exe = (TreinoFuncional) exercicio;
            campos = serie + exe.getSeries() + "\n" + repeticoes + exe.getRepeticoes() + "\n" + carga + exe.getCarga()
                    + "\n" + intervalo + exe.getIntervalo() + "\n" + tempo + exe.getTempo();
            valorIntervalo = exe.getIntervalo();
            musculoAgonista = exe.getMusculoAgonista();
        } else if (exercicio instanceof Musculacao) {
            Musculacao exe = (Musculacao) exercicio;
            // Machine number "0" means no machine.
            if (!exe.getNumeroMaquina().equals("0"))
                maquina = String.format(getString(R.string.edit_train_plan_73), exe.getNumeroMaquina());
            campos = serie + exe.getSeries() + "\n" + repeticoes + exe.getRepeticoes() + "\n" + carga + exe.getCarga()
                    + "\n" + intervalo + exe.getIntervalo();
            valorIntervalo = exe.getIntervalo();
            musculoAgonista = exe.getMusculoAgonista();
        } else if (exercicio instanceof CardioFitness) {
            CardioFitness exe = (CardioFitness) exercicio;
            campos = getString(R.string.edit_train_plan_65) + exe.getVelocidade() + "\n" + tempo + exe.getTempo()
                    + "\n" + getString(R.string.edit_train_plan_67) + exe.getInclinacaoNivel() + "\n" + getString(R.string.edit_train_plan_68) + exe.getFCT();
        } else if (exercicio instanceof Alongamentos) {
            Alongamentos exe = (Alongamentos) exercicio;
            campos = serie + exe.getSeries() + "\n" + tempo + exe.getTempo();
            musculoAgonista = exe.getMusculoAgonista();
        }

        textViewExerciseName.setText(exercicio.getSequencia() + ". " + exercicio.getNome());
        textViewMaquina.setText(maquina);
        textViewMaquina.setVisibility(maquina.isEmpty() ? View.GONE : View.VISIBLE);
        textViewCampos.setText(campos);
        // The text "-" counts as no observation, as in the list.
        String observacoes = exercicio.getObservacoes();
        textViewObservacoes.setText(observacoes);
        textViewObservacoes.setVisibility(observacoes.isEmpty() || observacoes.equals("-") ? View.GONE : View.VISIBLE);

        // A non-empty URL is loaded with Picasso; otherwise the exercise's own bitmap is shown.
        if (exercicio.imageUrl != null && !exercicio.imageUrl.isEmpty()) {
            Picasso.get().load(exercicio.imageUrl).into(imageViewExercise);
        } else {
            imageViewExercise.setImageBitmap(exercicio.getImageExercise());
        }

        // The rest countdown is offered only when the interval is a whole number of seconds.
        try {
            // For example, "60" gives 60 and shows the timer, and " 45 " gives 45 after trimming.
            // "1m", "0" or the empty default of cardio and stretching gives 0 and hides it.
            seconds = Integer.parseInt(valorIntervalo.trim());
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        linearLayoutTimer.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the information dialog on the first tab the exercise has: its picture, else its video
     * (the picture is the video's thumbnail), else its explanation.
     */
    private void showExerciseInfo() {
        // Empty strings become null, so absence is passed to the dialog as null throughout.
        String image = exercicio.imageUrl == null || exercicio.imageUrl.isEmpty() ? null : exercicio.imageUrl;
        String video = exercicio.getVideo();
        // The pair is picture then video. For example, with no picture but a video the pair is
        // {null, video} and the dialog opens on tabVideo.
        String[] videoOptions = video == null || video.isEmpty() ? null : new String[]{image, video};
        String active = image != null ? "tabImage" : videoOptions != null ? "tabVideo" : "tabExp";
        String musculos = musculoAgonista == null || musculoAgonista.isEmpty() ? null : musculoAgonista;

        LayoutUtilities.showExerciseInfoDialog(this, active, image, videoOptions, exercicio.getEspecificacao(), musculos);
    }
}
