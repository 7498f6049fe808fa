/*
 * A stretching entry of a training plan. It adds series, time and agonist muscle to the common
 * fields that the constructor hands to SubPlanoTreino. Series and time can be changed after
 * construction; the agonist muscle cannot. clone builds a fresh instance from the current values.
 */
package com.syrevan.Academia20.library;

public class Alongamentos extends SubPlanoTreino{
    private String series;
    private String tempo;
    private String musculoAgonista;

    public Alongamentos(char plano, String nome, String sequencia, String especie, String tempo, String figura, String discClinica, String imageAddress, String musculoAgonista, String Observacoes ){
        super(plano,nome,sequencia,figura,discClinica,imageAddress, Observacoes);
        // The constructor parameter named especie is what ends up in series.
        this.series = especie;
        this.tempo = tempo;
        this.musculoAgonista = musculoAgonista;
    }

    public String getSeries(){
        return series;
    }
    
    public String getTempo(){
        return tempo;
    }
    
    public String getMusculoAgonista(){
        return musculoAgonista;
    }
    
    public void setSeries(String s){
        this.series = s;
    }
    
    public void setTempo(String tempo){
        this.tempo = tempo;
    }
    
    /**
     * Passes the getters in the constructor's argument order, so getEspecificacao fills
     * discClinica and getIdExercicio fills imageAddress. A field added later must be handled here
     * too, or copies will lose it.
     */
    @Override
    public Alongamentos clone() {
        return new Alongamentos(super.getPlano(),super.getNome(),
                super.getSequencia(),getSeries(), getTempo(), super.getFigura(),
                super.getEspecificacao(),super.getIdExercicio(),getMusculoAgonista(),
                super.getObservacoes());
    }

}
