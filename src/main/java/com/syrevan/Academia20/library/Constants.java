/*
 * Static configuration shared across the app. It holds gym names, web service paths built as a
 * script name plus a method query, CDN image and chart URLs, integer tables, class-name tags for
 * exercise types, MIME types and the preferences file name. Most values are compile-time constants
 * that javac inlines into callers. BASE_URL and the URLs derived from it are instead computed once
 * when the class initialises.
 */
package com.syrevan.Academia20.library;

import android.content.Context;

public class Constants{

    //GYM
    public static final String GYM_NAME = "DemoGym";
    /**
     * Lowercased into BASE_URL's host.
     */
    public static final String WEB_SERVICES_GYM_NAME = "DemoGym";
    /**
     * Inserted unchanged, case kept, into the CDN and chart URL paths below.
     */
    public static final String AMAZON_GYM_NAME = "DemoGym";
    public static final String GYM_NAME_SHORT = "DemoGym";

    private static void showAlertDialogMessage(Context context, String title, String message){
    }

    public static void updateGymName(Context context, String clubCode, String message){
    }

    public static void updateGymName(Context context, String clubCode, String GYM_NAME, String GYM_NAME_LONG){
    }

    //WEB SERVICES
    public static final String BASE_URL = System.getProperty("academia20.baseUrl", "https://" + WEB_SERVICES_GYM_NAME.toLowerCase() + ".fitnessportal.example/");
    /**
     * Relative paths with no host of their own.
     */
    public static final String TRAINING_PLAN_URL = "api.php";
    public static final String LOGIN_URL = "apiUsers.php?method=loginUserEmployee";
    public static final String REGIST_URL = "apiUsers.php?method=insertUser";
    public static final String USERS_URL = "apiUsers.php";
    /**
     * Unlike the other relative paths, these two begin with a slash.
     */
    public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
    public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
    /**
     * Derived endpoints join a script path and a method query. For example, USERS_URL gives
     * "apiUsers.php?method=getLastPhysicConditionEvaluation". Since "?" is already present, any
     * further parameter has to be added with "&".
     */
    public static final String URL_GET_LAST_PHYSICALCONDICTION = USERS_URL + "?method=getLastPhysicConditionEvaluation";
    public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = TRAINING_PLAN_URL + "?method=getHistoricOfEvolutionsByParameter";
    public static final String URL_GET_ALL_NOTIFICATIONS = USERS_URL + "?method=getAllNotificationsOfEmployee";
    public static final String URL_GET_DETAILS_NOTIFICATIONS = USERS_URL + "?method=getAllNotificationDetails";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = USERS_URL + "?method=getAllNotificationDetailsOfEmployeeBySubject";
    public static final String URL_GET_NUMBER_OF_NOTIFICATIONS = USERS_URL + "?method=getNumberOfUnreadNotificationsOfEmployee";
    public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS = TRAINING_PLAN_URL + "?method=updateRegistInHistoricOfEvolutions";
    public static final String URL_NOTIFICATION_READED = USERS_URL + "?method=setNotificationAsReaded";
    public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE = USERS_URL + "?method=deleteNotificationOfClientOrEmployee";
    public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = USERS_URL + "?method=deleteAllNotificationOfClientOrEmployeeBySubject";
    public static final String URL_FINALIZE_TRAINING_PLAN = TRAINING_PLAN_URL + "?method=finishTrainingPlanOfClient";
    /**
     * Task endpoints follow the same script plus method pattern on apiTasks.php.
     */
    public static final String TASKS_URL = "apiTasks.php";
    public static final String UPDATE_RESPONSIBLE_OF_TASK = TASKS_URL + "?method=updateResponsibleOfTask";
    public static final String CLOSE_TASK = TASKS_URL + "?method=closeTask";
    public static final String CANCEL_TASK = TASKS_URL + "?method=forceToCloseTask";
    public static final String TASKS_UPDATE_OBSERVATIONS = TASKS_URL + "?method=updateObservationOfTask";
    public static final String GETALLGYMSOFEMPLOYEES = USERS_URL + "?method=getAllGymsOfEmployees";

    //AMAZON
    public static final String AMAZON_IMAGES_URL = "https://cdn.fitnessportal.example/images/"+AMAZON_GYM_NAME+"/exercises/";
    public static final String AMAZON_USER_IMAGES_URL = "https://cdn.fitnessportal.example/images/" + AMAZON_GYM_NAME + "/users/";
    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.fitnessportal.example/images/" + AMAZON_GYM_NAME + "/group_classes/mobile/";
    public static final String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.fitnessportal.example/images/" + AMAZON_GYM_NAME + "/users/employees/";
    public static final String CREATE_USER_URL = "aws_sdk/aws-php-sample/sample_upload_mobile.php";
    public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
    public static final String UPDATE_USER_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile.php";

    //NOTIFICATIONS
    public static final String URL_POST_SEND_NOTIFICATION = Constants.USERS_URL + "?method=sendNotificationToClientOrEmployee";
    public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION = Constants.USERS_URL + "?method=sendNotificationToMultipleClients";

    //URL CHARTS BODYBUILDING
    public static final String URL_MUSCULACAO_CHARTS = "http://www.fitnessportal.example/portal"+ AMAZON_GYM_NAME +"/charts/areaChart/indexMusculacao.php";

    //URL CHARTS GENERAL
    public static final String URL_GERAL_CHARTS = BASE_URL + "charts/index.php";

    //URL CHARTS FUNCTIONALTRAINING
    public static final String URL_TREINOFUNCIONAL_CHARTS = "http://www.fitnessportal.example/portal"+ AMAZON_GYM_NAME +"/charts/areaChart/indexTreinoFuncional.php";

    //URL CHARTS CARDIOFITNESS
    public static final String URL_CARDIO_CHARTS = "http://www.fitnessportal.example/portal"+ AMAZON_GYM_NAME + "/charts/areaChart/indexCardio.php";

    //GROUP CLASSES URL
    public static final String URL_GROUP_CLASSES_HISTORY_CHARTS = BASE_URL + "charts/groupClasses/historyAssiduityMobile.php";
    /**
     * The group-class endpoints repeat the script name as a literal instead of building on a
     * shared constant.
     */
    public static final String URL_GET_ALL_GROUP_CLASSES_FUNC = "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
    public static final String URL_GROUP_CLASSES_BLOCK_CLIENT = "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
    public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
    public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE = "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
    public static final String URL_GROUP_CLASSES_REMOVE_RESERVE = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
    public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID = "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";
    /**
     * Neither final nor unmodifiable. Code anywhere can replace the array or change its element,
     * and every reader sees the change.
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = {"Arena"};

    /**
     * Twenty W_MAX_ and twenty MAX_ constants share suffixes 25 to 65 in steps of ten, each with
     * letters B, G, E and W. For every matching name the W_MAX_ value is higher, for example 31
     * against 24 for B_MG_25. As inlined constants, changing one means recompiling every class
     * that uses it.
     */
    public static final int W_MAX_B_MG_25 = 31;
    public static final int W_MAX_G_MG_25 = 25;
    public static final int W_MAX_E_MG_25 = 19;
    public static final int W_MAX_W_MG_25 = 28;
    public static final int W_MAX_B_MG_35 = 33;
    public static final int W_MAX_G_MG_35 = 25;
    public static final int W_MAX_E_MG_35 = 20;
    public static final int W_MAX_W_MG_35 = 29;
    public static final int W_MAX_B_MG_45 = 36;
    public static final int W_MAX_G_MG_45 = 29;
    public static final int W_MAX_E_MG_45 = 23;
    public static final int W_MAX_W_MG_45 = 32;
    public static final int W_MAX_B_MG_55 = 38;
    public static final int W_MAX_G_MG_55 = 31;
    public static final int W_MAX_E_MG_55 = 25;
    public static final int W_MAX_W_MG_55 = 34;
    public static final int W_MAX_B_MG_65 = 38;
    public static final int W_MAX_G_MG_65 = 32;
    public static final int W_MAX_E_MG_65 = 26;
    public static final int W_MAX_W_MG_65 = 35;
    public static final int MAX_B_MG_25 = 24;
    public static final int MAX_G_MG_25 = 16;
    public static final int MAX_E_MG_25 = 10;
    public static final int MAX_W_MG_25 = 20;
    public static final int MAX_B_MG_35 = 24;
    public static final int MAX_G_MG_35 = 20;
    public static final int MAX_E_MG_35 = 15;
    public static final int MAX_W_MG_35 = 22;
    public static final int MAX_B_MG_45 = 29;
    public static final int MAX_G_MG_45 = 23;
    public static final int MAX_E_MG_45 = 18;
    public static final int MAX_W_MG_45 = 25;
    public static final int MAX_B_MG_55 = 30;
    public static final int MAX_G_MG_55 = 25;
    public static final int MAX_E_MG_55 = 20;
    public static final int MAX_W_MG_55 = 27;
    public static final int MAX_B_MG_65 = 30;
    public static final int MAX_G_MG_65 = 25;
    public static final int MAX_E_MG_65 = 21;
    public static final int MAX_W_MG_65 = 27;
    public static final int RED_COLOR = 35;
    public static final int GREEN_COLOR = 35;
    public static final int BLUE_COLOR = 27;

    //VAR CONSTANTS BODYBUILDING
    public static final String CLASS_PLANO_MUSCULACAO = "Musculacao";
    /**
     * The TIPO_ values are uppercase labels with accented letters and differ from the matching
     * CLASS_ names.
     */
    public static final String TIPO_PLANO_MUSCULACAO = "MUSCULAÇÃO";
    public static final String EVOLUTION_BODYBUILDING_URL = TRAINING_PLAN_URL + "?method=addBodyBuildingEvolutions";

    //VAR CONSTANTS FUNCTIONALTRAINING
    public static final String CLASS_PLANO_TREINO_FUNCIONAL = "TreinoFuncional";
    public static final String TIPO_PLANO_TREINO_FUNCIONAL = "TREINO FUNCIONAL";
    public static final String EVOLUTION_FUNCTIONALTRAINING_URL = TRAINING_PLAN_URL + "?method=addFunctionalTrainingEvolutions";

    //VAR CONSTANTS CARDIOFITNESS
    public static final String CLASS_PLANO_CARDIO = "CardioFitness";
    public static final String TIPO_PLANO_CARDIO = "CARDIO FITNESS";
    public static final String EVOLUTION_CARDIO_URL = TRAINING_PLAN_URL + "?method=addCardioEvolutions";

    //VAR CONSTANTS ALONGAMENTOS
    public static final String CLASS_PLANO_ALONGAMENTOS = "Alongamentos";
    public static final String TIPO_PLANO_ALONGAMENTOS = "ALONGAMENTOS";

    //MESSAGE TYPES OF RESULT DATA
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_PDF = "application/pdf";

    //GCM NotificationS
    public static final String GCM_ADD_REGID_URL = "apiPushNotifications.php?method=addEmployeeGCM";

    //GLOBAL VARS //SHARED PREFERENCES FILE
    public static final String PREFS_NAME = "com.ovg_manager";
}
