/*
 * Shared constants for the app: access-area ids, activity request and result codes, and media base
 * URLs that system properties can override. It also holds two mutable flags and lists of string
 * resources whose positions serve as indexes for repetition settings. WEEK_DAYS stays empty until
 * setWEEKDAYS is called with a context.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.content.Context;

import com.syrevan.Academia20.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ConstantsNew {

    //ACCESS AREAS (sent as fk_idOperacoesUtilizador)
    public static final int GERAL_ACCESS = 1;
    public static final int CLIENTS_MANAGMENT_ACCESS = 2;
    public static final int TASKS_MANAGMENT_ACCESS = 3;
    public static final int NOTIFICATION_ACCESS = 4;
    public static final int SCHEDULE_ACCESS = 5;
    public static final int GROUP_CLASSES_ACCESS = 6;
    public static final int OTHER_RESERVES_ACCESS = 7;
    public static final int TRAINING_PLAN_ACCESS = 8;
    public static final int PHYS_EVAL_ACCESS = 9;

    //REQUEST AND RESULT CODES
    public static final Integer PRE_RESERVES_REQUEST_CODE = 3000;
    public static final Integer PRE_RESERVES_REQUEST_SUCCESS = 3001;
    public static final int OPEN_BLOCK_DETAILS_REQUEST_CODE = 4000;
    /**
     * Result codes telling the screen that opened the block details whether to reload.
     */
    public static final int OPEN_BLOCK_DETAILS_RELOAD = 4001;
    public static final int OPEN_BLOCK_DETAILS_NO_RELOAD = 4002;

    //URLS
    public static final String IMAGE_EXERCISES_URL = System.getProperty("academia20.imageExercisesUrl", "https://cdn.fitnessportal.example/");
    /**
     * Built at class initialization from Constants.AMAZON_GYM_NAME.
     */
    public static final String AMAZON_USER_IMAGES_URL_MESSAGEES = System.getProperty("academia20.messagesMediaUrl", "https://cdn.fitnessportal.example/images/" + Constants.AMAZON_GYM_NAME + "/messages/");

    //FLAGS
    public static boolean canUpdateClubPreDefinedPlans = false;
    public static boolean canMediaFullScreenOpen = true;

    //REPETITIONS (string resource ids, in the order the repetition indexes use)
    /**
     * Index 0 daily, 1 weekly, 2 monthly, 3 yearly, 4 days after conclusion, 5 custom.
     */
    public static final List<Integer> allReps = Arrays.asList(R.string.todos_os_dias, R.string.rep_weekly, R.string.rep_monthly,
            R.string.todos_os_anos, R.string.rep_after_conclusion, R.string.rep_custom);
    /**
     * Index 0 Monday .. 6 Sunday.
     */
    public static final List<Integer> allWeekDays = Arrays.asList(R.string.monday_ext, R.string.tuesday_ext, R.string.wednesday_ext,
            R.string.thursday_ext, R.string.friday_ext, R.string.saturday_ext, R.string.sunday_ext);
    /**
     * Index 0 first .. 3 fourth, 4 last.
     */
    public static final List<Integer> allWeekDaysMonthlyRep = Arrays.asList(R.string.rep_first, R.string.rep_second,
            R.string.rep_third, R.string.rep_fourth, R.string.last);
    /**
     * Index 0 weeks, 1 months.
     */
    public static final List<Integer> allCustomTypes = Arrays.asList(R.string.rep_weeks, R.string.rep_months);

    /**
     * Weekday names in the language of the given context, 1 = Monday .. 7 = Sunday.
     */
    @SuppressLint("UseSparseArrays")
    public static final HashMap<Integer, String> WEEK_DAYS = new HashMap<>();

    /**
     * Must run before WEEK_DAYS is read. Index 0, Monday, becomes key 1. Calling it again
     * overwrites the same seven keys in the given context's language.
     */
    public static void setWEEKDAYS(Context context) {
        for (int i = 0; i < allWeekDays.size(); i++)
            WEEK_DAYS.put(i + 1, context.getString(allWeekDays.get(i)));
    }
}
