/*
 * Holds one exercise of a training plan with its display data, completion state and recorded
 * results, for concrete subclasses to extend. Entries sort by their sequence string read as a
 * number. Registered observers are notified each time the exercise image is set.
 */
package com.syrevan.Academia20.library;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino>
{
    private char plano;
    private String nome;
    private String sequencia;
    private String figura;
    private String especificacao;
    private String idExercicio;
    private String observacoes;
    /**
     * Entries start collapsed.
     */
    private boolean colapsed = true;

    private String video;
    private Integer id_planoExercicio;
    private Boolean finalizado;
    private Date datafinalizado;

    private Bitmap imageExercise;

    public String imageUrl;

    public Integer exerciseMainCategory;

    /**
     * Null until the first addLastRecord call, so getLastRecord can return null.
     */
    private ArrayList<Record> lastRecord;

    /**
     * Plain holder for one recorded result, with all fields set together by the constructor.
     */
    public static class Record
    {
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String registo;
        public Integer idEvolucoesTreino;
        public String descricao;
        public String iconName;
        public String abreviatura;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura)
        {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }
    }

    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    public void addLastRecord(Record record) {

        if(lastRecord == null)
            lastRecord = new ArrayList<>();

        this.lastRecord.add(record);
    }

    /**
     * video, id_planoExercicio, finalizado, datafinalizado, the image and the records are not set
     * here and start null.
     */
    public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes) {
        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.figura = figura;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
    }

    /**
     * Redeclared abstract so each subclass must return its own copy, typed as SubPlanoTreino.
     */
    @Override
    abstract public SubPlanoTreino clone ();

    public char getPlano()
    {
        return plano;
    }

    public String getNome()
    {
        return nome;
    }

    public String getSequencia()
    {
        return sequencia;
    }

    public void setSequencia(String sequencia)
    {
        this.sequencia = sequencia;
    }

    public String getFigura() {
        return figura;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public boolean isColapsed() {
        return colapsed;
    }

    public void setColapsed(boolean colapsed)
    {
        this.colapsed = colapsed;
    }

    public String getVideo() {
        return video;
    }

    public Integer getId_planoExercicio()
    {
        return id_planoExercicio;
    }

    public void setId_planoExercicio(Integer id_planoExercicio)
    {
        this.id_planoExercicio = id_planoExercicio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Date getDatafinalizado() {
        return datafinalizado;
    }

    public void setDatafinalizado(Date datafinalizado) {
        this.datafinalizado = datafinalizado;
    }

    /**
     * Compares sequencia numerically, so 9 sorts before 10, where a string comparison would put 10
     * first; a null or non-numeric sequence on either side throws NumberFormatException.
     */
    @Override
    public int compareTo(@NonNull SubPlanoTreino o)
    {
        return Integer.compare(Integer.parseInt(this.sequencia), Integer.parseInt(o.sequencia));
    }

    /**
     * setChanged must come before notifyObservers, or Observable skips the notification; observers
     * receive a null argument.
     */
    public void setImageExercise(Bitmap bmp)
    {
        this.imageExercise = bmp;

        setChanged();
        notifyObservers();
    }

    public Bitmap getImageExercise()
    {
        return imageExercise;
    }
}
