/*
 * A cardio exercise entry. It pairs prescribed values (tempo, velocidade, inclination or level,
 * FCT) with three recorded values for distance, calories and heart rate. The shared plan fields go
 * to SubPlanoTreino through super. All seven class fields have setters, so an entry can be edited
 * or filled with results after it is built. clone copies the current state into a new instance.
 */
package com.syrevan.Academia20.library;

public class CardioFitness extends SubPlanoTreino{
    private String tempo;
    private String velocidade;
    /**
     * Read through getInclinacaoNivel and written through setInclinacaiNivel; the two names
     * differ.
     */
    private String inclinacaiNivel;
    private String FCT;
    private String regDistancia;
    private String regCalorias;
    private String regFrequenciaCardiaca;
    
    /**
     * The three recorded values come last, after Observacoes, unlike the order in which the fields
     * are declared. clone follows this constructor order.
     */
    public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade, String inclinNivel, String FCT, String figura, String discClinica, String imageAddress, String Observacoes, String regDistancia, String regCalorias, String regFrequenciaCardiaca){
        super(plano,nome,sequencia,figura,discClinica,imageAddress, Observacoes);
        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaiNivel = inclinNivel;
        this.FCT = FCT;
        // Recorded values may be set here or later through their setters.
        this.regDistancia = regDistancia;
        this.regCalorias = regCalorias;
        this.regFrequenciaCardiaca = regFrequenciaCardiaca;
    }

    public String getTempo(){
        return tempo;
    }

    public String getVelocidade(){
        return velocidade;
    }

    public String getInclinacaoNivel(){
        return inclinacaiNivel;
    }
    public String getFCT(){
        return FCT;
    }
    
    public String getRegDistancia(){
        return regDistancia;
    }
    
    public String getRegCalorias(){
        return regCalorias;
    }
    
    public String getRegFrequenciaCardiaca(){
        return regFrequenciaCardiaca;
    }
    
    public void setRegFrequenciaCardiaca(String r){
        this.regFrequenciaCardiaca = r;
    }
    
    public void setRegDistancia(String r){
        this.regDistancia = r;
    }
    
    public void setRegCalorias(String r){
        this.regCalorias = r;
    }

    public void setTempo(String s){
        this.tempo = s;
    }

    public void setVelocidade(String s){
        this.velocidade = s;
    }

    public void setInclinacaiNivel(String s){
        this.inclinacaiNivel = s;
    }

    public void setFCT(String s){
        this.FCT = s;
    }

    /**
     * Uses getters in the constructor's parameter order, so getEspecificacao fills discClinica and
     * getIdExercicio fills imageAddress. Since all parameters are Strings, a misordered argument
     * would compile silently.
     */
    @Override
    public CardioFitness clone() {
        return new CardioFitness(super.getPlano(),super.getNome(),
                super.getSequencia(),getTempo(), getVelocidade(), getInclinacaoNivel(),
                getFCT(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(),
                super.getObservacoes(), getRegDistancia(), getRegCalorias(), getRegFrequenciaCardiaca());
    }

}
