/*
 * Models an anamnesis form question: its id, its text and a sort key, plus a list of answer
 * records of the nested static type. A new question starts with no answers, and callers add them
 * afterwards. Answers built for a new fill-in carry only a question type and the answer text.
 * Answers built for an update also carry the identifiers, the sex code and a placeholder.
 */
package com.syrevan.Academia20.library;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Questions sort ascending by order; questions of the same order compare as equal.
 */
public class FichaAnamnese implements Comparable<FichaAnamnese> {

    public Integer idAnamnesePerguntas,
                order;

    public String pergunta;

    public ArrayList<FichaAnamneseRespostas> respostas;

    public FichaAnamnese(Integer idAnamnesePerguntas, String pergunta,  Integer order) {
        this.idAnamnesePerguntas = idAnamnesePerguntas;
        this.pergunta = pergunta;
        // Starts empty rather than null, so callers can add answers right after construction.
        this.respostas = new ArrayList<>();
        this.order = order;
    }


    @Override
    public int compareTo(@NonNull FichaAnamnese FichaAnamnese) {
        // Both order values are unboxed, so every question being sorted needs a non-null order;
        // orders 2 and 5 give a negative result.
        return Integer.compare(this.order, FichaAnamnese.order);
    }


    public static class FichaAnamneseRespostas{
        public Integer fk_idTipoPergunta,
                fk_idTipoAnamnese,
                        sexo,
                idAnamneseQuestionarioClientes,
                idAnamneseRespostas;

        public String placeHolder,
                resposta;

        //caso seja realizado um novo preenchimento da ficha de anamnese (inserção)
        public FichaAnamneseRespostas(Integer fk_idTipoPergunta, String resposta) {
            this.fk_idTipoPergunta = fk_idTipoPergunta;
            this.resposta = resposta;
        }

        //caso seja para atualizar respostas da ficha de anamnese (update)
        public FichaAnamneseRespostas(Integer fk_idTipoPergunta, Integer fk_idTipoAnamnese, Integer sexo, Integer idAnamneseQuestionarioClientes, Integer idAnamneseRespostas, String placeHolder, String resposta) {
            this.fk_idTipoPergunta = fk_idTipoPergunta;
            this.fk_idTipoAnamnese = fk_idTipoAnamnese;
            this.sexo = sexo;
            this.idAnamneseQuestionarioClientes = idAnamneseQuestionarioClientes;
            this.idAnamneseRespostas = idAnamneseRespostas;
            this.placeHolder = placeHolder;
            this.resposta = resposta;
        }
    }
}
