/*
 * Holds one strength-training exercise of a training plan, adding sets, load, repetitions, rest
 * interval, agonist muscle, stretching exercise id, machine number and two load records to the
 * fields kept by SubPlanoTreino. All values are plain strings. clone rebuilds the object through
 * the full constructor.
 */
package com.syrevan.Academia20.library;

public class Musculacao extends SubPlanoTreino{
	
	private String series,carga,repeticoes,intervalo,musculoAgonista,idExercicioAlongamento,numeroMaq,regCarga,regCargaRM;
	
	/**
	 * The fields shared with SubPlanoTreino go to the superclass constructor; the rest are stored
	 * here, with num_maq kept as numeroMaq.
	 */
	public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes,
			String intervalo, String figura, String especificacao, String idExercicio, String musculoAgonista, String idExercicioAlongamento, String num_maq, String observacoes,String regCarga,String regCargaRM) {					
		super(plano, nome, sequencia, figura, especificacao, idExercicio,observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.idExercicioAlongamento = idExercicioAlongamento;
		this.numeroMaq=num_maq;
		this.regCarga=regCarga;
		this.regCargaRM=regCargaRM;
	}

	public String getSeries() {
		return series;
	}

	public String getCarga() {
		return carga;
	}

	public String getRepeticoes() {
		return repeticoes;
	}

	public String getIntervalo() {
		return intervalo;
	}

	public String getMusculoAgonista() {
		return musculoAgonista;
	}

	public String getIdExercicioAlongamento() {
		return idExercicioAlongamento;
	}
	
	public String getNumeroMaquina() {
		return numeroMaq;
	}
	
	public String getRegCarga() {
		return regCarga;
	}
	
	public String getRegCargaRM() {
		return regCargaRM;
	}

	/**
	 * Only the load records, sets, load, repetitions and interval have setters; muscle, stretching
	 * id and machine number are fixed at construction.
	 */
	public void setRegCarga(String carga) {
		this.regCarga = carga;
	}
	
	public void setRegCargaRM(String cargaRM) {
		this.regCargaRM = cargaRM;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public void setCarga(String carga) {
		this.carga = carga;
	}

	public void setRepeticoes(String repeticoes) {
		this.repeticoes = repeticoes;
	}

	public void setIntervalo(String intervalo) {
		this.intervalo = intervalo;
	}
	
	@Override
	public Musculacao clone(){
	    return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(), this.getRepeticoes(),
	    		this.getIntervalo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(), 
	    		this.getIdExercicioAlongamento(), this.getNumeroMaquina(),super.getObservacoes(),this.getRegCarga(),this.getRegCargaRM());
	}
	
}
