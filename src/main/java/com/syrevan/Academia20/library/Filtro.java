/*
 * Carries one filter entry: an id, a description and an active flag set by the constructor. The
 * permission, task and hierarchy fields are left for callers to set and start as 0, false, empty
 * lists or null.
 */
package com.syrevan.Academia20.library;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class Filtro implements Comparable<Filtro> {
    public Integer id;
    public String desc;
    public Boolean active;

    public ArrayList<String> allowedSchedules = new ArrayList<>();
    public Integer hasTaskSpaceConfig = 0;
    public Integer podeAlternar = 0, isWorkflowTask = 0, hasSubTasks = 0, isRepeatable = 0;
    public Boolean blockable = false;

    public Boolean add, edit, remove;
    public Integer editInt, addInt, removeInt;

    public Integer addTask, cancelTask, reopenTask;

    public Integer addTime, editTime, removeTime;

    public Integer editTaskEmp;
    public Integer editTaskHour;


    public ArrayList<Integer> pais = new ArrayList<>();
    public ArrayList<Integer> filhos = new ArrayList<>();

    boolean expanded = false;

    public Filtro(Integer id, String desc, Boolean active) {
        this.id = id;
        this.desc = desc;
        this.active = active;
    }

    @Override
    public int compareTo(@NonNull Filtro filtro2) {
        // Never returns 0, so two filters with equal ids still count as different; ids 3 and 7
        // give -1, and ids 7 and 3 give 1.
        return (this.id > filtro2.id ? 1 : -1);
    }

}
