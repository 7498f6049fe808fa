/*
 * Holds one bookable slot or booked task as a plain record of public fields that callers read and
 * write directly. The four constructors each fill a different subset: a staff schedule slot, a
 * full reservation with member and staff numbers, a bare time range, or a range that tracks how
 * many places are taken. Any field a constructor does not set keeps its declared default. The two
 * static comparators sort lists by registration time or by start time.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.Comparator;

public class Reservation {

    public int idReservation;
    public Calendar start;
    public Calendar end;
    public Calendar regist;
    public int duration;
    public int state;
    public String mFrequency = null;
    /**
     * Only the six-argument constructor sets this and maxReservations; reservations built any
     * other way keep 0 taken out of 9999 places.
     */
    public int nReservations = 0;
    public int maxReservations = 9999;
    public boolean definitive = true;
    public boolean entrie = false;
    public boolean sendNotification = false;
    public boolean hasEntry = false;
    public String entryDate = "";
    public String tipoSocio = "";
    /**
     * Starts at status 1 unless a caller assigns another value after construction.
     */
    public Integer fk_idStatusClientes = 1;
    public String descStatusCliente = "";
    public String corStatusCliente = "";
    public String origin;
    public Integer originalPosition;
    public int idRelacaoTipoTarefaDuracao;
    public int fk_numSocio;
    public int fk_numFuncionario;
    public String nome;


    public String tipoTarefa;
    public String fk_idTipoTarefa;
    public String data_tarefa;
    public String hora_tarefa;
    public String estadoTarefa;
    public String funcionarioAtribuidor;
    public String hasApp;

    public String numeroTelemovel;
    public String email;

    public String fk_idTarefas;
    public String dataFimTarefa;
    public String obs;
    public String fk_idStatusGlobalTarefas;
    public int id;
    public String dataBloqueioPreReservasMobile;
    public String corTarefa;
    public int confirmadoPorProf;
    public int idHorarioFuncionarios;

    /**
     * Returns -1 when the first regist is earlier, 0 when equal and 1 otherwise. Only the
     * nine-argument constructor sets regist, so every reservation passed in needs a non-null
     * regist.
     */
    public static Comparator<Reservation> orderByRegist = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation tarefa,
                           Reservation tarefa2) {

            // Example: regist at 10:00 against 10:30 gives -1, 10:30 against 10:00 gives 1, and
            // 10:00 against 10:00 gives 0.
            return tarefa.regist.before(tarefa2.regist) ? -1 : tarefa.regist.equals(tarefa2.regist) ? 0 : 1;

        }

    };

    /**
     * Same three-way rule as orderByRegist but on start, which all four constructors set.
     */
    public static Comparator<Reservation> orderByStart = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation row1,
                           Reservation row2) {

            return row1.start.before(row2.start) ? -1 : row1.start.equals(row2.start) ? 0 : 1;

        }

    };


    /**
     * Slot taken from a staff schedule, so it stores idHorarioFuncionarios and leaves
     * idReservation at 0 and regist null.
     */
    public Reservation(int idHorarioFuncionarios, Calendar start, Calendar end, int duration,int state) {
        this.idHorarioFuncionarios = idHorarioFuncionarios;
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
    }

    /**
     * The only constructor that sets regist, so it is the only one whose objects can be sorted
     * with orderByRegist.
     */
    public Reservation(int idReservation, Calendar regist, Calendar start, Calendar end, int idRelacaoTipoTarefaDuracao, int duration, int state, int fk_numSocio, int fk_numFuncionario) {
        this.idReservation = idReservation;
        this.regist = regist;
        this.start = start;
        this.end = end;
        this.idRelacaoTipoTarefaDuracao = idRelacaoTipoTarefaDuracao;
        this.duration = duration;
        this.state = state;
        this.fk_numSocio = fk_numSocio;
        this.fk_numFuncionario = fk_numFuncionario;
    }

    public Reservation(Calendar start, Calendar end, int duration, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
    }

    /**
     * Capacity-aware range: nReservations places taken out of maxReservations.
     */
    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
    }

    /**
     * Returns null until setFrequency has been called.
     */
    public String getFrequency() {
        return mFrequency;
    }

    public void setFrequency(String frequency) {
        mFrequency = frequency;
    }

}
