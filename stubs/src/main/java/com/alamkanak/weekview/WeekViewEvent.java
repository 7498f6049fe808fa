/*
 * Stand-in for the week-view library com.alamkanak.weekview (android-week-view), in the modified
 * form this project uses: the published 1.2.6 lacks the members the code calls, so the package is
 * the project's own small week view.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One block of the week view, with the details of the task, availability or room booking it
 * stands for.
 */
public class WeekViewEvent {

    private long mId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private int mColor;
    private HashMap<String, String> mTaskDetails = new HashMap<>();
    private Reservation mReservation;

    /**
     * Drawn over the other events of its day across the whole day column, instead of sharing the
     * column with the events it overlaps.
     */
    public boolean overap = false;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.mId = id;
        this.mName = name;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        this.mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        this.mEndTime = endTime;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * True when the event runs from midnight to midnight over one or more whole days.
     */
    public boolean isAllDay() {
        // Worked out from the times here, while the published library's WeekViewEvent returns an
        // all-day flag stored on the event. For example, 00:00:00 one day to 00:00:00 two days
        // later is 172800000 ms, a whole multiple of 86400000, so the result is true.
        long length = mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis();
        return length > 0 && length % (24L * 60 * 60 * 1000) == 0
                && mStartTime.get(Calendar.HOUR_OF_DAY) == 0 && mStartTime.get(Calendar.MINUTE) == 0 && mStartTime.get(Calendar.SECOND) == 0;
    }

    /**
     * Never null; the setTaskDetails methods add their keys to it.
     */
    public HashMap<String, String> getTaskDetails() {
        return mTaskDetails;
    }

    /**
     * A task ("T") or task prevision ("TT").
     */
    public void setTaskDetails(String type, String idTipoTarefa, String tipoTarefa, String nome, String numSocio, String gestorCliente,
                               String statusTarefa, String corStatusTarefa, String responsavel, String idConfirmacao, String corConfirmacao,
                               String observacoes, String dataFinalTarefa, String idTarefa, String data_tarefa, String hora_tarefa,
                               String showDateTime, String numFuncionarioResponsavel, String cargoResponsavel, String temCodigo, String temPt,
                               String temDataHora, String finalizarMobile, String codigo, String fk_idStatusTarefa, String numeroTelemovel,
                               String email, String hasApp, String profiles, String idStatusClientes, String dataInscricao,
                               String dataUltimaEntrada, String dataDeNascimento, String isPT, String archived) {
        mTaskDetails.put("type", type);
        mTaskDetails.put("idTipoTarefa", idTipoTarefa);
        mTaskDetails.put("tipoTarefa", tipoTarefa);
        mTaskDetails.put("nome", nome);
        mTaskDetails.put("numSocio", numSocio);
        mTaskDetails.put("gestorCliente", gestorCliente);
        mTaskDetails.put("statusTarefa", statusTarefa);
        mTaskDetails.put("corStatusTarefa", corStatusTarefa);
        mTaskDetails.put("responsavel", responsavel);
        mTaskDetails.put("idConfirmacao", idConfirmacao);
        mTaskDetails.put("corConfirmacao", corConfirmacao);
        mTaskDetails.put("observacoes", observacoes);
        mTaskDetails.put("dataFinalTarefa", dataFinalTarefa);
        mTaskDetails.put("idTarefa", idTarefa);
        mTaskDetails.put("data_tarefa", data_tarefa);
        mTaskDetails.put("hora_tarefa", hora_tarefa);
        mTaskDetails.put("showDateTime", showDateTime);
        mTaskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        mTaskDetails.put("cargoResponsavel", cargoResponsavel);
        mTaskDetails.put("temCodigo", temCodigo);
        mTaskDetails.put("temPt", temPt);
        mTaskDetails.put("temDataHora", temDataHora);
        mTaskDetails.put("finalizarMobile", finalizarMobile);
        mTaskDetails.put("codigo", codigo);
        mTaskDetails.put("fk_idStatusTarefa", fk_idStatusTarefa);
        mTaskDetails.put("numeroTelemovel", numeroTelemovel);
        mTaskDetails.put("email", email);
        mTaskDetails.put("hasApp", hasApp);
        mTaskDetails.put("profiles", profiles);
        mTaskDetails.put("idStatusClientes", idStatusClientes);
        mTaskDetails.put("dataInscricao", dataInscricao);
        mTaskDetails.put("dataUltimaEntrada", dataUltimaEntrada);
        mTaskDetails.put("dataDeNascimento", dataDeNascimento);
        mTaskDetails.put("isPT", isPT);
        mTaskDetails.put("archived", archived);
    }

    /**
     * A staff availability ("AG").
     */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String nickname, String titulo,
                               String cargoResponsavel, String numFuncionarioResponsavel, String observacoes) {
        mTaskDetails.put("type", type);
        mTaskDetails.put("idtipoHorario", idtipoHorario);
        mTaskDetails.put("tipoHorario", tipoHorario);
        mTaskDetails.put("nickname", nickname);
        mTaskDetails.put("titulo", titulo);
        mTaskDetails.put("cargoResponsavel", cargoResponsavel);
        mTaskDetails.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        mTaskDetails.put("observacoes", observacoes);
    }

    /**
     * A blocked slot ("B"); employees, taskTypes and scheduleTypes are ";"-joined id lists.
     */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String titulo, String observacoes,
                               String employees, String taskTypes, String scheduleTypes, String id) {
        mTaskDetails.put("type", type);
        mTaskDetails.put("idtipoHorario", idtipoHorario);
        mTaskDetails.put("tipoHorario", tipoHorario);
        mTaskDetails.put("titulo", titulo);
        mTaskDetails.put("observacoes", observacoes);
        mTaskDetails.put("employees", employees);
        mTaskDetails.put("taskTypes", taskTypes);
        mTaskDetails.put("scheduleTypes", scheduleTypes);
        mTaskDetails.put("id", id);
    }

    public Reservation getReservation() {
        return mReservation;
    }

    public void setReservation(Reservation reservation) {
        this.mReservation = reservation;
    }
}
