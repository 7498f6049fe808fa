/*
 * Holds one physical assessment record as public fields filled by the constructor. nextDate is not
 * set by the constructor and stays null until its setter is called.
 */
package com.syrevan.Academia20.library;

public class Inquiry {

    public Integer
            idAvaliacaoFisica,
            fk_numFuncionario,
            sex,
            fk_idTiposAvaliacaoFisica;

    public String
            dataRegisto,
            nickname,
            obj, ati, notes, nextDate,
            type1, type2;

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }


    public Inquiry(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes, int fk_idTiposAvaliacaoFisica, String type1, String type2) {

        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto = dataRegisto;
        this.fk_numFuncionario = fk_numFuncionario;
        this.nickname = nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati = ati;
        this.notes = notes;
        // The int parameter is boxed here, so unlike the other Integer fields this one cannot be
        // null right after construction.
        this.fk_idTiposAvaliacaoFisica = fk_idTiposAvaliacaoFisica;
        this.type1 = type1;
        this.type2 = type2;


    }
}
