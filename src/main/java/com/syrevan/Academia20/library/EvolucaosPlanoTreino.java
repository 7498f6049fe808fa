/*
 * A plain holder with public fields for one training evolution measure, including its description,
 * abbreviation, answer type and regex, and optionally the training group it belongs to. The longer
 * constructor fills the group relation fields and leaves resposta null. The shorter one leaves the
 * group fields null and sets resposta to an empty string.
 */
package com.syrevan.Academia20.library;

public class EvolucaosPlanoTreino {
    public String regex;
    public String tipoResposta;
    public String abreviatura;
    public String descricaoEvolucao;
    public Integer idEvolucoesTreino;
    public String chartIndex;
    public String descricaoGrupoTreino;
    public Integer idGruposPlanoTreino;
    public Integer idRelacaoEvolucaoGruposTreino;
    public String iconName;
    /**
     * The only field that neither constructor takes as a parameter: it is null after the
     * ten-argument constructor and "" after the five-argument one.
     */
    public String resposta;

    public EvolucaosPlanoTreino(Integer idRelacaoEvolucaoGruposTreino, Integer idGruposPlanoTreino, String descricaoGrupoTreino,
                                String chartIndex, Integer idEvolucoesTreino, String descricaoEvolucao,
                                String iconName, String abreviatura, String tipoResposta, String regex) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino  = descricaoGrupoTreino;
        this.chartIndex = chartIndex;
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
    }

    /**
     * Leaves idRelacaoEvolucaoGruposTreino, idGruposPlanoTreino, descricaoGrupoTreino, chartIndex
     * and iconName null.
     */
    public EvolucaosPlanoTreino(Integer idEvolucoesTreino, String descricaoEvolucao, String abreviatura, String tipoResposta, String regex) {
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
        resposta = "";
    }

}
