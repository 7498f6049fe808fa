/*
 * A group class entry of a training plan. It keeps weekday, hour, duration, calorie cost,
 * location, nickname, employee number, short description, code and total capacity, all as strings.
 * The shared plan fields go to SubPlanoTreino through super. There are no setters, so every value
 * is fixed at construction. clone rebuilds an equal object through the same seventeen-argument
 * constructor.
 */
package com.syrevan.Academia20.library;

public class AulasGrupo extends SubPlanoTreino{
    private String diaSemana;
    private String hora;
    private String duracao;
    private String gastoCalorico;
    private String localAtividade;
    private String nickname;
    private String numFuncionario;
    private String descricao_breve;
    private String code;
    /**
     * Kept as text; nothing here checks that it holds a number.
     */
    private String lotacaoTotal;
    
    /**
     * Argument order matters: the three SubPlanoTreino values figura, discClinica and imageAddress
     * are spread between class-specific ones. clone relies on exactly this order.
     */
    public AulasGrupo(char plano, String nome, String sequencia, String diaSemana,
                      String hora, String duracao, String gastoCalorico, String localAtividade,
                      String nickname, String numFuncionario, String figura, String descricao_breve,
                      String code, String lotacaoTotal, String discClinica, String imageAddress, String Observacoes ){
        super(plano,nome,sequencia,figura,discClinica,imageAddress, Observacoes);
        this.diaSemana = diaSemana;
        this.hora = hora;
        this.duracao = duracao;
        this.gastoCalorico = gastoCalorico;
        this.localAtividade = localAtividade;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.descricao_breve = descricao_breve;
        this.code = code;
        this.lotacaoTotal = lotacaoTotal;
    }
    
    public String getdiaSemana(){
        return diaSemana;
    }
    public String getNumFuncionario(){
        return numFuncionario;
    }
    public String getHora(){
        return hora;
    }
    public String getDuracao(){
        return duracao;
    }
    public String getGastoCalorico(){
        return gastoCalorico;
    }
    public String getLocalAtividade(){
        return localAtividade;
    }
    public String getNickname(){
        return nickname;
    }
    public String getDescricaoBreve(){
        return descricao_breve;
    }
    public String getCode(){
        return code;
    }
    public String getLotacaoTotal() {
        return lotacaoTotal;
    }
    
    /**
     * Rebuilds the object by calling the constructor with each getter in the matching position.
     * Because every argument is a String, swapping two neighbours still compiles but puts values
     * in the wrong fields. Any change to the constructor's order must be mirrored here.
     */
    @Override
    public AulasGrupo clone() {
        return new AulasGrupo(super.getPlano(),super.getNome(),
                super.getSequencia(),getdiaSemana(), getHora(), getDuracao(),
                getGastoCalorico(), getLocalAtividade(), getNickname(),
                getNumFuncionario(), super.getFigura(), getDescricaoBreve(),
                getCode(), getLotacaoTotal(), super.getEspecificacao(),
                super.getIdExercicio(), super.getObservacoes());
    }
}
