/*
 * Holds one training plan's summary for a client: its id, assigning teacher, scheme number, dates,
 * body measures, objective and parameter ids and notes. Plans sort by scheme number from highest
 * to lowest through compareTo.
 */
package com.syrevan.Academia20.library;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingPlanInfo implements Serializable, Comparable<TrainingPlanInfo> {
        public Integer id_planoTreino,peso,altura,numEsquema,fk_numFuncionarioAtribuidor;
        public String professor,inicio,fim,nomePlano,observacoes,observacoesProfessor;
        public ArrayList<Integer> objectivos,parametros;
        public boolean archived = false;


        /**
         * The two lists are kept as passed, so later changes to them by the caller show in this
         * object.
         */
        public TrainingPlanInfo(Integer id_planoTreino,String professor, Integer numEsquema, ArrayList<Integer> objectivos, String inicio, String fim, Integer peso, Integer altura,ArrayList<Integer> parametros, String observacoes,String observacoesProfessor,String nomePlano,Integer fk_numFuncionarioAtribuidor) {
            this.numEsquema = 0;
            this.id_planoTreino = id_planoTreino;
            this.professor = professor;
            this.numEsquema = numEsquema;
            this.objectivos = objectivos;
            this.inicio = inicio;
            this.fim = fim;
            this.peso = peso;
            this.altura = altura;
            this.parametros = parametros;
            this.observacoes = observacoes;
            this.observacoesProfessor = observacoesProfessor;
            this.nomePlano = nomePlano;
            this.fk_numFuncionarioAtribuidor = fk_numFuncionarioAtribuidor;
        }

        /**
         * Orders by numEsquema in descending order: 5 against 3 returns -1, so in a sorted list
         * the plan with scheme 5 comes before the one with 3, and equal numbers return 0. Both
         * numEsquema values must be non-null, or unboxing throws.
         */
        @Override
        public int compareTo(@NonNull TrainingPlanInfo trainingPlanInfo) {
            if(this.numEsquema > trainingPlanInfo.numEsquema) {
                return -1;
            }

            if(this.numEsquema.equals(trainingPlanInfo.numEsquema)) {
                return 0;
            }

            return 1;
        }
    }
