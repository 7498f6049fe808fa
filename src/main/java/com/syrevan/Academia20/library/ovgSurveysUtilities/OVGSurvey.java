/*
 * Value holder that pairs a survey id with the id of the opening event that should trigger it.
 */
package com.syrevan.Academia20.library.ovgSurveysUtilities;

public class OVGSurvey {

    int idQuestionariosOVG;
    int fk_idAberturaQuestionarioOVG;

    public OVGSurvey(int idQuestionariosOVG, int fk_idAberturaQuestionarioOVG) {
        this.idQuestionariosOVG = idQuestionariosOVG;
        this.fk_idAberturaQuestionarioOVG = fk_idAberturaQuestionarioOVG;
    }
}
