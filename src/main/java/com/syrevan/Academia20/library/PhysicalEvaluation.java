/*
 * Plain data holder for one physical evaluation record, with public fields read and written
 * directly; the constructor fills every field except nextDate, which stays null until setNextDate
 * is called.
 */
package com.syrevan.Academia20.library;

public class PhysicalEvaluation {

    public Integer idAvaliacaoFisica;
    public String dataRegisto;
    public Integer fk_numFuncionario;
    public String nickname;
    public Integer sex;
    public String obj;
    public String ati;
    public String notes;
    public Integer fk_idTiposAvaliacaoFisica;
    public String nextDate;


    /**
     * fk_idTiposAvaliacaoFisica arrives as an int and is autoboxed into the Integer field, so that
     * argument can never be null.
     */
    public PhysicalEvaluation(Integer idAvaliacaoFisica, String dataRegisto,Integer fk_numFuncionario,String nickname ,Integer sex, String obj, String ati, String notes,int fk_idTiposAvaliacaoFisica)
    {
        this.idAvaliacaoFisica=idAvaliacaoFisica;
        this.dataRegisto=dataRegisto;
        this.fk_numFuncionario=fk_numFuncionario;
        this.nickname=nickname;
        this.sex=sex;
        this.obj=obj;
        this.ati=ati;
        this.notes=notes;
        this.fk_idTiposAvaliacaoFisica=fk_idTiposAvaliacaoFisica;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
