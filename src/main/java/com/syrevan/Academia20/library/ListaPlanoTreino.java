package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the exercises of all plans in one list, each tagged with its plan char; every lookup below
 * scans that list in insertion order.
 */
public class ListaPlanoTreino {
    private static ListaPlanoTreino singletonInstance;
    private ArrayList<SubPlanoTreino> planoTreino;

    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;
    private ArrayList<EvolucaosPlanoTreino> evolucoesFinalizarPlanoTreino;

    /**
     * The no-argument constructor leaves the evolutions map null until setEvolucoesPlanoTreino is
     * called.
     */
    @SuppressLint("UseSparseArrays")
    public ListaPlanoTreino() {
        planoTreino = new ArrayList<>();
        evolucoesFinalizarPlanoTreino = new ArrayList<>();
    }

    /* Métodos usandos no singleton*/
    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }


    /**
     * Clears the shared instance so the next getSingletonInstance call builds a fresh, empty one.
     */
    public void removeSingletonInstance(){
        singletonInstance = null;
    }


    /**
     * Copies the given list, so later changes to the caller's list do not reach this one; the
     * finish list stays null until first use.
     */
    public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> exercicio) {
        planoTreino = new ArrayList<SubPlanoTreino>(exercicio);
    }

    public void insereExercicio(SubPlanoTreino exercicio) {
        planoTreino.add(exercicio);
    }

    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evs) {
        evolucoesPlanoTreino = evs;
    }

    public void addEvolucoesFinalizarPlanoTreino(EvolucaosPlanoTreino e) {
        // Created on demand because the list-copy constructor leaves it null.
        if (evolucoesFinalizarPlanoTreino == null)
            evolucoesFinalizarPlanoTreino = new ArrayList<>();

        evolucoesFinalizarPlanoTreino.add(e);
    }

    public void clearEvolucoesFinalizarPlanoTreino(EvolucaosPlanoTreino e){
        if (evolucoesFinalizarPlanoTreino == null)
            evolucoesFinalizarPlanoTreino = new ArrayList<>();

        evolucoesFinalizarPlanoTreino.clear();

    }

    public ArrayList<EvolucaosPlanoTreino> getEvolucoesFinalizarPlanoTreino() {
        if (evolucoesFinalizarPlanoTreino == null)
            evolucoesFinalizarPlanoTreino = new ArrayList<>();

        return evolucoesFinalizarPlanoTreino;
    }

    /**
     * Keeps the order of planoTreino; an unknown plan gives an empty list, not null.
     */
    public ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();

        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano)
                listaExercicios.add(exercicio);

        return listaExercicios;
    }

    public int receberTotalExerciciosPorPlano(char plano){
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();

        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano)
                listaExercicios.add(exercicio);

        return listaExercicios.size();

    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();

        // Stretches are excluded by exact simple class name, so a renamed or subclassed stretch
        // class would slip through.
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano && !exercicio.getClass().getSimpleName().equals("Alongamentos"))
                listaExercicios.add(exercicio);

        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPorIndice(int index) {
        return planoTreino.get(index);
    }

    /**
     * Função que recebe o exercicio pelo seu ID, tipo e plano
     *
     * @param nomeClasse  Nome da classe
     * @param plano       ID do plano atual
     * @param idExercicio ID do exercicio
     * @return {@link SubPlanoTreino} Retorna o exercicio encontrado, ou null caso não exista.
     */
    public SubPlanoTreino receberExercicioPorId(String nomeClasse, char plano, String idExercicio) {
        // Class name matches exactly while the id match ignores case; returns the first hit.
        for (SubPlanoTreino treino : planoTreino)
            if (treino.getClass().getSimpleName().equals(nomeClasse) && treino.getPlano() == plano)
                if (treino.getIdExercicio().equalsIgnoreCase(idExercicio))
                    return treino;

        return null;
    }


    /**
     * Função que recebe o exercicio seguinte
     *
     * @param sequenciaAtual Número da sequencia atual
     * @param plano          ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o exercicio seguinte da sequencia. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberProximoExercicio(int sequenciaAtual, char plano) {
        // Returns the first exercise in list order with a higher sequence, not the lowest higher
        // one, so the list must be sorted by sequence. Past the last one it wraps to the first,
        // e.g. sequence 5 of 5 gives sequence 1.
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano && (Integer.parseInt(exercicio.getSequencia()) > sequenciaAtual)) {
                return exercicio;
            }
        // May still be null when the plan has no exercises.
        return receberPrimeiroExercicio(plano);
    }

    /**
     * Função que recebe o exercicio seguinte por tipo de SuperClasse
     *
     * @param sequenciaAtual Número da sequencia atual
     * @param plano          ID do plano atual
     * @param nomeClasse     Nome da classe
     * @return {@link SubPlanoTreino} Retorna o exercicio seguinte da sequencia do tipo. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberProximoExercicio(String nomeClasse, int sequenciaAtual, char plano) {
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano() == plano && (Integer.parseInt(exercicio.getSequencia()) > sequenciaAtual))
                return exercicio;

        return receberPrimeiroExercicio(nomeClasse, plano);
    }

    /**
     * Função que recebe o exercicio anterior
     *
     * @param sequeciaAtual Número da sequencia atual
     * @param plano         ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o exercicio anterior da sequencia. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberAnteriorExercicio(int sequeciaAtual, char plano) {
        SubPlanoTreino encExercicio = null;
        // Keeps the last lower match, which is the closest previous one only when the list is
        // sorted by sequence. Before the first it wraps to the last.
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano && (Integer.parseInt(exercicio.getSequencia()) < sequeciaAtual))
                encExercicio = exercicio;

        return encExercicio == null ? receberUltimoExercicio(plano) : encExercicio;
    }

    /**
     * Função que recebe o exercicio anterior
     * @param nomeClasse    Nome da classe
     * @param sequeciaAtual Número da sequencia atual
     * @param plano         ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o exercicio anterior por tipo. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberAnteriorExercicio(String nomeClasse, int sequeciaAtual, char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano() == plano && (Integer.parseInt(exercicio.getSequencia()) < sequeciaAtual))
                encExercicio = exercicio;

        return encExercicio == null ? receberUltimoExercicio(nomeClasse, plano) : encExercicio;
    }

    /**
     * Função que recebe o primeiro exercicio
     *
     * @param plano ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o primeiro exercicio da sequencia. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberPrimeiroExercicio(char plano) {
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano)
                return exercicio;

        return null;
    }

    /**
     * Função que recebe o primeiro exercicio por tipo
     *
     * @param plano ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o primeiro exercicio da sequencia por tipo. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberPrimeiroExercicio(String nomeClasse, char plano) {
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano() == plano)
                return exercicio;

        return null;
    }

    /**
     * Função que recebe o último exercicio
     *
     * @param plano ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o último exercicio da sequencia. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberUltimoExercicio(char plano) {
        SubPlanoTreino ultimo = null;

        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano)
                ultimo = exercicio;

        return ultimo;
    }

    /**
     * Função que recebe o último exercicio por tipo
     *
     * @param nomeClasse Nome da classe
     * @param plano      ID do plano atual
     * @return {@link SubPlanoTreino} Retorna o último exercicio da sequencia por tipo. Caso não midda atribuit-lhe o retorno a {@link SubPlanoTreino}, utilize o método instanceof para testar se é de facto uma instancia dessa classe
     */
    public SubPlanoTreino receberUltimoExercicio(String nomeClasse, char plano) {
        SubPlanoTreino ultimo = null;

        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano() == plano)
                ultimo = exercicio;

        return ultimo;
    }

    /**
     * Função que recebe o ID do exercicio pelo seu nome.
     *
     * @param nomeExercicio Nome do exercicio
     * @return {@link String} Retorna o ID do primeiro exercicio com esse nome, ou null caso não exista.
     */
    public String receberIdExerciciosPorNome(String nomeExercicio) {
        // TextUtils.equals treats two nulls as equal, so a null name matches an exercise with no
        // name.
        for (SubPlanoTreino exercicio : planoTreino)
            if (TextUtils.equals(exercicio.getNome(), nomeExercicio))
                return exercicio.getIdExercicio();

        return null;
    }

    /**
     * &
     * <p>
     * Função que retorno a quantidade de exercicios por tipo na sequencia.
     *
     * @param plano ID do plano atual
     * @return {@link int} Retorna a quantidade exercicios na sequencia por tipo.
     */
    public int receberExerciciosPorTipo(String nomeClasse, char plano) {
        int conta = 0;
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano() == plano)
                conta++;

        return conta;
    }

    /**
     * Método para retornar a quantidade de exercicios por plano na sequencia de exercicios
     *
     * @param plano ID do plano atual
     * @return {@link int} Retorna a quantidade exercicios na sequencia por plano.
     */
    public int receberExerciciosPorPlano(char plano) {
        int conta = 0;
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getPlano() == plano)
                conta++;

        return conta;
    }

    /**
     * Método para retornar a especificação do exercio
     *
     * @param nome Nome do exercicio
     * @return {@link ArrayList<String>}  Retorna a especificação e o músculo agonista do exercicio, ou null caso não exista.
     */
    public ArrayList<String> receberEspecificacaoExercicios(String nome) {
        ArrayList<String> array = new ArrayList<>();
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getNome().equals(nome)) {
                array.add(exercicio.getEspecificacao());

                //Enviar string primário
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    TreinoFuncional exeTF = (TreinoFuncional) exercicio;
                    array.add(exeTF.getMusculoAgonista());
                } else if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                    Musculacao exeM = (Musculacao) exercicio;
                    array.add(exeM.getMusculoAgonista());
                } else { // Alongamento
                    Alongamentos exeA = (Alongamentos) exercicio;
                    array.add(exeA.getMusculoAgonista());
                }
                // Holds two entries: the specification first, then the agonist muscle. Only the
                // first exercise with this name is used.
                return array;
            }

        return null;
    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String nomeClasse, char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();

        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getPlano() == plano)
                listaExercicios.add(exercicio);

        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPelaSequencia(String nomeClasse, char plano, String sequencia) {
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getPlano() == plano)
                if (exercicio.getSequencia().equalsIgnoreCase(sequencia))
                    return exercicio;

        return null;
    }

    /**
     * Searches across all plans, so the same name and sequence in two plans returns the one listed
     * first.
     */
    public SubPlanoTreino receberExerciciosPelaSequenciaNome(String nomeClasse, String nome, String sequencia) {
        for (SubPlanoTreino exercicio : planoTreino)
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse))
                    if (exercicio.getNome().equalsIgnoreCase(nome))
                        if (exercicio.getSequencia().equalsIgnoreCase(sequencia))
                            return exercicio;

        return null;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public SubPlanoTreino receberExercicioPorIndice(int index) {
        return planoTreino.get(index);
    }

    public int receberTamanho() {
        return planoTreino.size();
    }
}
