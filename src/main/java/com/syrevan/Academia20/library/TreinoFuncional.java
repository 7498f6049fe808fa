/*
 * Holds one functional-training exercise: the prescribed series, load, repetitions, interval and
 * time, the agonist muscle and the last registered load and repetitions, on top of the common
 * fields handed to SubPlanoTreino. All are strings as read from the answer and have only getters
 * here.
 */
package com.syrevan.Academia20.library;

public class TreinoFuncional extends SubPlanoTreino{

	private String series,carga,repeticoes,intervalo,tempo,musculoAgonista,regCarga,regRepeticoes;

	/**
	 * Arguments are positional and tempo follows intervalo; the loader passes the answer's keys in
	 * this exact order.
	 */
	public TreinoFuncional(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo,
			String tempo, String figura, String especificacao, String idExercicio, String musculoAgonista, String observacoes, String regCarga, String regRepeticoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.tempo = tempo;
		this.musculoAgonista = musculoAgonista;
		this.regCarga = regCarga;
		this.regRepeticoes = regRepeticoes;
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

	public String getTempo() {
		return tempo;
	}

	public String getMusculoAgonista() {
		return musculoAgonista;
	}

	public String getRegCarga() {
		return regCarga;
	}

	public String getRegRepeticoes() {
		return regRepeticoes;
	}

	@Override
	public TreinoFuncional clone(){
		return new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(), this.getRepeticoes(),
				this.getIntervalo(), this.getTempo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(),
				super.getObservacoes(), this.getRegCarga(), this.getRegRepeticoes());
	}

}
