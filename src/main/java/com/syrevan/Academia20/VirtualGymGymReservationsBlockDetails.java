/*
 * Shows the people booked into one room time block and lets staff manage them. The block arrives
 * through intent extras, getRoomBlockDetails posts it to the server, and the reply is split into
 * pre-reservations, reservations, entries without reservation and a waiting list, each shown by
 * its own CustomAdapter behind a horizontal tab. Tapping a row's card sets that Reservation's
 * sendNotification flag, which is the selection that the toolbar icons and menu items use to
 * notify, remove or mark presence on the current tab. Every change is a server call that ends by
 * reloading the block through getRoomBlockDetails, which rebuilds the tabs and all four adapters.
 * When the server reports a status outside 200–299, the pending request is recorded in
 * requestToReload and replayed from onTokenChange, and finishActivity tells the caller whether
 * anything changed.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.CircleTransform;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.NotificationsUtilites;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.StringUtils;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so a refused request can be repeated after the token is renewed,
 * ManagerUtilities.Observer for the client-menu callbacks, and TabsInterface so action(position)
 * hears which tab was tapped.
 */
public class VirtualGymGymReservationsBlockDetails extends CustomAppCompatActivity implements TokenObserver, ManagerUtilities.Observer, CustomHorizontalTabsAdapter.TabsInterface {


    /**
     * One progress dialog shared by every request. getRoomBlockDetails shows it and its reply
     * dismisses it, so an action that ends in a reload leaves it up until the reload answers;
     * onDestroy dismisses it if it is still showing.
     */
    private ProgressBuilder progressDialog;
    ImageView imageViewFilterList;
    ImageView imageViewFotoFunc;
    TextView textViewTypeHistory;
    TextView textViewTypeHistory2;
    TextView textViewClose;
    private EditText inputSearch;
    private ImageView imageViewCancelSearch;
    TextView textViewNomeAtividade;
    TextView textViewEstudio;
    TextView textViewData;
    TextView textViewHora;
    TextView textViewHoraFinal;
    TextView textViewLotation;
    /**
     * dateFormatDataBase ('yyyy-MM-dd HH:mm:ss') is the format of every date exchanged with the
     * server: dataInicio, dataFim and the row dates are parsed with it, and new booking times are
     * written with it. The other formats only render those values for display.
     */
    private SimpleDateFormat dateFormatDataBase;
    private SimpleDateFormat dateFormatDisplay;
    private SimpleDateFormat dateFormatDateDataBase;
    private SimpleDateFormat dateFormatDateDisplay;
    private SimpleDateFormat dateFormatHourDisplay;
    private SimpleDateFormat dateFormatDisplayDayExt;
    /**
     * Start of the block as a server-format string from the intent. It keys the load request,
     * feeds the header and the add screen, and is returned to the caller in finishActivity.
     */
    String dataInicio;
    private ListView listReserves;
    private SharedPreferences prefs;
    private ImageView imageViewCheckAllAsPresent;
    private RelativeLayout relativeLayoutSearch;
    private CheckBox checkBoxSelectAll;
    /**
     * State of the presence toolbar icon. changebuttonCheckAllAsPresent sets it from a tap, and
     * checkIfCanCheck recomputes it on the reservations tab from the rows' confirmadoPorProf
     * values, so the icon always ends up matching the data.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    private Boolean buttonSelectAllChecked = false;
    private Subject mAccessTokenUtilities;

    /**
     * Tag of the visible tab: tag1 pre-reservations, tag2 reservations, tag3 entries without
     * reservation, tag4 waiting list. Every per-tab action picks its adapter by comparing this
     * string, and setTabhostAndAdapter switches it to tag2 when the pre-reservation tab is not
     * built.
     */
    String selectedTab = "tag1";
    /**
     * Set just before the search box is emptied in code, so the text watcher filters at once
     * instead of waiting for the one-second debounce; the watcher resets it after each change.
     */
    boolean statusSearchCanceled = false;
    /**
     * Overwritten by each load reply. With value 1, or with at least one pre-reservation loaded,
     * the pre-reservation tab is built.
     */
    int modoPreReserva = 1;

    /**
     * tabs and tabsTags are filled side by side, so a tab position maps to its tag;
     * action(position) relies on that to set selectedTab.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs = new ArrayList<CustomHorizontalTabsAdapter.TabItem>();
    RecyclerView listViewFilterCategories;
    /**
     * One adapter per tab, all recreated from the four lists on each successful load.
     * customAdapterReserves is the one revertConfirmOperation redraws, since only reservation rows
     * carry presence controls.
     */
    CustomAdapter customAdapterPreReserves;
    CustomAdapter customAdapterReserves;
    CustomAdapter customAdapterEntries;
    CustomAdapter customAdapterWaitList;
    String dataFim;
    int fk_idGinasio;
    /**
     * Reservation type from the intent; it is sent with loads and bookings, and with value 4 the
     * entries tab is added.
     */
    int idTiposReserva;
    String descricao;
    int maxLotation;
    private ImageView imageViewSendNotification;
    private ImageView imageViewRemoveAll;
    /**
     * Filter state shared with DinamicFilterDialog: dynamicFilterKeys lists the options of each
     * filter key, dynamicFilter holds each option's on/off value by option id, and allFilters says
     * which filter types are active. CustomAdapter.filter reads dynamicFilter and allFilters each
     * time it runs.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    private ArrayList<TipoFiltros> allFilters;
    ArrayList<String> tabsTags = new ArrayList<String>();
    /**
     * Lists from the last load. Each adapter copies these Reservation references at construction,
     * so a flag set through an adapter (selection or presence) changes the same object held here,
     * and setAdapter can clear selections through these lists.
     */
    ArrayList<Reservation> listPreReservations;
    ArrayList<Reservation> listReservations;
    ArrayList<Reservation> listEntries;
    ArrayList<Reservation> listWaitList;
    /**
     * Sizes of the four lists at load time. They go into the tab labels and the header count and
     * do not follow the search or filter options.
     */
    int preReserves;
    int reserves;
    int entries;
    int waitList;

    /**
     * Debounce for the search box: resetDisconnectTimer removes and re-posts searchCallback one
     * second ahead on every keystroke, so filter runs once typing pauses. Typing three letters 200
     * ms apart runs filter only once, one second after the third letter.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        public void run() {
            filter();
        }
    };
    /**
     * HH:mm starts of the block's slots, taken from the reply's blockDetails and handed to
     * AddReservationActivity.
     */
    ArrayList<String> listStartDates;
    /**
     * Capacity and current booking total from the intent; their difference caps a
     * multiple-reservation request in showAddReservationsDialog.
     */
    int lotacao = 0;
    int totalReservas = 0;


    /**
     * Binds the views, builds the date formats and installs the toolbar listeners. onCreate runs
     * it first because setBarraPrincipal and the load both use the views and the formats it
     * creates.
     */
    private void importarAssets() {

        textViewClose = findViewById(R.id.textViewClose);
        textViewTypeHistory2 = findViewById(R.id.textViewTypeHistory2);
        listViewFilterCategories = findViewById(R.id.listViewFilterCategories);
        textViewTypeHistory = findViewById(R.id.textViewTypeHistory);
        imageViewFilterList = findViewById(R.id.imageViewFilterList);
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the live filter maps; when it confirms, confirmInterface
                // runs filter() on the visible tab with whatever values the maps then hold.
                new DinamicFilterDialog(confirmInterface, VirtualGymGymReservationsBlockDetails.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            }
        });
        imageViewFotoFunc = findViewById(R.id.imageViewFotoFunc);
        textViewNomeAtividade = findViewById(R.id.textViewNomeAtividade);
        textViewData = findViewById(R.id.textViewData);
        textViewHora = findViewById(R.id.textViewHora);
        textViewHoraFinal = findViewById(R.id.textViewHoraFinal);
        textViewLotation = findViewById(R.id.textViewLotation);
        textViewEstudio = findViewById(R.id.textViewEstudio);
        inputSearch = findViewById(R.id.inputSearch);
        imageViewCancelSearch = findViewById(R.id.imageViewCancelSearch);
        relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
        listReserves = findViewById(R.id.listReserves);

        // Preferences supplying the staff number sent with loads and bookings; the access token is
        // read from the same file right before each request.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormatDateDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
        dateFormatHourDisplay = new SimpleDateFormat("HH:mm");
        // Long day format with the localized 'of' label quoted as literal text between day, month
        // and year.
        dateFormatDisplayDayExt = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");

        checkBoxSelectAll = findViewById(R.id.checkBoxSelectAll);
        // Select-all marks or clears every row currently listed in the visible tab (the filtered
        // list, not all loaded rows), then recomputes which toolbar icons may show.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changebuttonSelectAll(b);
                checkIfCanCheck();
            }
        });

        imageViewCheckAllAsPresent = findViewById(R.id.imageViewCheckAllAsPresent);
        // Each tap flips the icon state and asks, through changePresentStatus, to set presence to
        // the new state for the selected rows, or for every listed row when none is selected.
        imageViewCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changebuttonCheckAllAsPresent(!buttonCheckAllAsPresentChecked);
            }
        });


        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close label only hides the search bar; the typed text and the filtered list
                // stay as they are.
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });

        imageViewSendNotification = findViewById(R.id.imageViewSendNotification);
        // Opens a dialog whose SMS, e-mail and app buttons call sendNotificationByType with types
        // 1, 2 and 3, plus a red cancel button; any error while building it is printed and
        // ignored.
        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymGymReservationsBlockDetails.this);
                    ArrayList<String> buttonsString = new ArrayList<String>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                    ArrayList<String> buttonsTextColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();
                    ArrayList<Integer> buttonsLeftDrawable = new ArrayList<Integer>();

                    buttonsString.add(getString(R.string.send_sms));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(1);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.lotacao_mobile_18);


                    buttonsString.add(getString(R.string.send_email));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(2);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.mail_18);


                    buttonsString.add(getString(R.string.send_app));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(3);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.notification_18);

                    buttonsString.add(getString(R.string.cancel));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(VirtualGymGymReservationsBlockDetails.this);
                    LayoutUtilities.showMessageDialog(inflater, getString(R.string.notificar_clientes), getString(R.string.notificar_clientes_message), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, buttonsLeftDrawable, false);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        imageViewRemoveAll = findViewById(R.id.imageViewRemoveAll);
        // Removes every selected row of the visible tab after a yes/no dialog.
        imageViewRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymGymReservationsBlockDetails.this);
                    ArrayList<String> buttonsString = new ArrayList<String>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                    ArrayList<String> buttonsTextColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

                    buttonsString.add(getString(R.string.yes));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selected rows are collected first and handled afterwards; each one
                            // then opens its own confirmation dialog, so three selected
                            // reservations ask three times and every accepted one sends its own
                            // delete request followed by a reload.
                            ArrayList<Reservation> itemsToRemove = new ArrayList<Reservation>();
                            CustomAdapter adapter = null;
                            if (selectedTab.equals("tag1")) {
                                adapter = customAdapterPreReserves;
                            } else if (selectedTab.equals("tag2")) {
                                adapter = customAdapterReserves;
                            } else if (selectedTab.equals("tag3")) {
                                adapter = customAdapterEntries;
                            } else if (selectedTab.equals("tag4")) {
                                adapter = customAdapterWaitList;
                            }
                            for (Reservation item : adapter.items) {
                                if (item.sendNotification) {
                                    itemsToRemove.add(item);
                                }
                            }

                            for (Reservation item : itemsToRemove) {
                                // Waiting-list rows go to the waiting-list endpoint through
                                // deleteWaitList; rows of every other tab go through
                                // deleteReservation.
                                if (selectedTab.equals("tag4")) {
                                    deleteWaitList(item);
                                } else {
                                    deleteReservation(item);
                                }
                            }
                            customDialog.dismiss();
                        }
                    });

                    buttonsString.add(getString(R.string.cancel));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(VirtualGymGymReservationsBlockDetails.this);
                    LayoutUtilities.showMessageDialog(inflater, getString(R.string.remover_notificacoes), getString(R.string.remover_notificacoes_messange), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * The rotated attach icon stands for the checked state. The flag changes before the user
     * answers the presence dialog, and checkIfCanCheck later resets it from the rows' real
     * presence values.
     */
    private void changebuttonCheckAllAsPresent(Boolean buttonCheckAllAsPresentChecked) {
        this.buttonCheckAllAsPresentChecked = buttonCheckAllAsPresentChecked;
        if (this.buttonCheckAllAsPresentChecked) {
            imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
            imageViewCheckAllAsPresent.setRotation(45f);
        } else {
            imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
            imageViewCheckAllAsPresent.setRotation(0f);
        }

        // The adapter is looked up only so the call is skipped when no tab matches;
        // changePresentStatus resolves the adapter again itself.
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) {
            adapter = customAdapterWaitList;
        }
        if (adapter != null) {
            changePresentStatus(this.buttonCheckAllAsPresentChecked, false);
        }
    }

    /**
     * Sets sendNotification on each listed row of the current tab to the given value and redraws,
     * so every row's check mark follows the select-all box.
     */
    private void changebuttonSelectAll(Boolean buttonSelectAllChecked) {
        this.buttonSelectAllChecked = buttonSelectAllChecked;

        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) {
            adapter = customAdapterWaitList;
        }
        if (adapter != null) {
            List<Reservation> items = adapter.getItems();
            for (Reservation r : items) {
                r.sendNotification = this.buttonSelectAllChecked;
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Recomputes the toolbar from the current tab's selection. The notify and remove icons show
     * only when the tab has rows and at least one is selected; the presence icon can show only on
     * the reservations tab; with no matching adapter all three hide.
     */
    public void checkIfCanCheck() {
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) {
            adapter = customAdapterWaitList;
        }

        int totalChecked = 0;
        if (adapter != null) {
            for (Reservation aux : adapter.items) {
                if (aux.sendNotification) {
                    totalChecked++;
                }
            }
        }

        if (adapter != null && selectedTab.equals("tag2")) {
            imageViewCheckAllAsPresent.setVisibility(adapter.getCount() == 0 || totalChecked == 0 ? View.GONE : View.VISIBLE);
            imageViewSendNotification.setVisibility(adapter.getCount() == 0 || totalChecked == 0 ? View.GONE : View.VISIBLE);
            imageViewRemoveAll.setVisibility(adapter.getCount() == 0 || totalChecked == 0 ? View.GONE : View.VISIBLE);

            // The presence icon reads as checked when every listed row has confirmadoPorProf 1:
            // three rows with three present give checked, two present give unchecked. An empty
            // list counts as all present, but the icon is hidden then because the count is zero.
            int countPresents = 0;
            for (Reservation r: adapter.getItems()) {
                if (r.confirmadoPorProf == 1) {
                    countPresents++;
                }
            }
            if (adapter.getItems().size() == countPresents) {
                this.buttonCheckAllAsPresentChecked = true;
            } else {
                this.buttonCheckAllAsPresentChecked = false;
            }

            if (this.buttonCheckAllAsPresentChecked) {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
                imageViewCheckAllAsPresent.setRotation(45f);
            } else {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
                imageViewCheckAllAsPresent.setRotation(0f);
            }

        } else if (adapter != null) {
            imageViewCheckAllAsPresent.setVisibility(View.GONE);
            imageViewSendNotification.setVisibility(adapter.getCount() == 0 || totalChecked == 0 ? View.GONE : View.VISIBLE);
            // Entries have no reservation to remove, as on their rows.
            imageViewRemoveAll.setVisibility(adapter.getCount() == 0 || totalChecked == 0 || selectedTab.equals("tag3") ? View.GONE : View.VISIBLE);
        } else {
            imageViewCheckAllAsPresent.setVisibility(View.GONE);
            imageViewSendNotification.setVisibility(View.GONE);
            imageViewRemoveAll.setVisibility(View.GONE);
        }

        // Rebuilds the options menu, whose visible items depend on selectedTab.
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the tab strip and all four adapters from the freshly loaded lists.
     * getRoomBlockDetails calls it after every successful load, so it must run after the lists and
     * counts are filled.
     */
    private void setTabhostAndAdapter() {
        tabs = new ArrayList<CustomHorizontalTabsAdapter.TabItem>();
        tabsTags = new ArrayList<String>();

        // Without pre-reservation mode and with no pre-reservations the first tab is left out and
        // the view moves to reservations. Tab order is then tag1 when kept, tag2, tag4, and tag3
        // last when idTiposReserva is 4.
        if (modoPreReserva == 1 || preReserves != 0) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_1), preReserves), R.drawable.lotacao_mobile_branco, R.drawable.lotacao_mobile_b4b4b4));
            tabsTags.add("tag1");
        } else {
            selectedTab = "tag2";
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_2), reserves), R.drawable.lotacao_total_branco, R.drawable.lotacao_total_b4b4b4));
        tabsTags.add("tag2");

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList), R.drawable.lista_espera_branco, R.drawable.lista_espera_b4b4b4));
        tabsTags.add("tag4");

        if (idTiposReserva == 4) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_3), entries), R.drawable.sem_reservas_branco, R.drawable.sem_reservas_b4b4b4));
            tabsTags.add("tag3");
        }

        // SetTabhost
        int i = 0;
        // Finds the position of the selected tag for the highlight: with tabs [tag1, tag2, tag4]
        // and selectedTab tag4 the loop stops at 2.
        if (!selectedTab.equals("")) {
            for (String tab : tabsTags) {
                if (tab.equals(selectedTab)) {
                    break;
                }
                i++;
            }
        }

        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        CustomHorizontalTabsAdapter adapter = new CustomHorizontalTabsAdapter(tabs, this);
        adapter.activePos = i;
        listViewFilterCategories.setAdapter(adapter);
        listViewFilterCategories.setLayoutManager(horizontalLayoutManager);

        // Each new adapter copies the lists as they are now, which is why these are built only
        // after parsing; the old adapters and their filtered views are discarded.
        customAdapterPreReserves = new CustomAdapter(1);
        customAdapterReserves = new CustomAdapter(2);
        customAdapterEntries = new CustomAdapter(3);
        customAdapterWaitList = new CustomAdapter(4);

        // Shows the selected tab's adapter with all selections cleared, then sets the toolbar
        // icons for those rows.
        setAdapter();
        checkIfCanCheck();

        // The cancel cross sets statusSearchCanceled before clearing the text, so the watcher
        // filters immediately and drops any pending delayed filter.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cancel cross is visible only while the box holds text.
                if (s.length() > 0) {
                    imageViewCancelSearch.setVisibility(View.VISIBLE);
                } else {
                    imageViewCancelSearch.setVisibility(View.GONE);
                }
                // A change made by code filters at once and removes the pending callback; a typed
                // change restarts the one-second wait. The flag is reset after every change, so
                // only the single change that follows setting it skips the wait.
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;
            }
        });

    }

    /**
     * Clears every row's selection in all four lists before a tab is shown, so selections never
     * carry across tab switches or reloads, then attaches the tab's adapter with its title and
     * loaded count.
     */
    private void setAdapter() {
        for (Reservation r : listPreReservations) {
            r.sendNotification = false;
        }
        for (Reservation r : listReservations) {
            r.sendNotification = false;
        }
        for (Reservation r : listEntries) {
            r.sendNotification = false;
        }
        for (Reservation r : listWaitList) {
            r.sendNotification = false;
        }

        if (selectedTab.equals("tag1")) {
            listReserves.setAdapter(customAdapterPreReserves);
            textViewTypeHistory.setText(R.string.pre_reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(preReserves));
        } else if (selectedTab.equals("tag2")) {
            listReserves.setAdapter(customAdapterReserves);
            textViewTypeHistory.setText(R.string.reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(reserves));
        } else if (selectedTab.equals("tag3")) {
            listReserves.setAdapter(customAdapterEntries);
            textViewTypeHistory.setText(R.string.entradas_sem_reserva_desc);
            textViewTypeHistory2.setText(String.valueOf(entries));
        } else if (selectedTab.equals("tag4")) {
            listReserves.setAdapter(customAdapterWaitList);
            textViewTypeHistory.setText(R.string.lista_de_espera_desc);
            textViewTypeHistory2.setText(String.valueOf(waitList));
        }

    }

    /**
     * Restarts the one-second countdown to filter().
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Cancels a pending filter() without running it.
     */
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Hides the soft keyboard from the focused view's window. With no focused view getCurrentFocus
     * returns null, the call throws, and the catch prints and ignores it.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(VirtualGymGymReservationsBlockDetails.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the default filter state: a presence filter (type 1, key 'presencas', active) and an
     * entry filter (type 2, key 'entrada', inactive), each with options 1 and 2 switched on, so no
     * row is hidden until the filter dialog changes them.
     */
    public void configFilters() {

        allFilters = new ArrayList<TipoFiltros>();
        TipoFiltros tipoFiltros;
        tipoFiltros = new TipoFiltros(1, getString(R.string.presencas), "presencas", "null");
        tipoFiltros.active = true;
        allFilters.add(tipoFiltros);

        dynamicFilterKeys = new HashMap<String, List<Filtro>>();
        List<Filtro> auxFilters = new ArrayList<Filtro>();
        auxFilters.add(new Filtro(1, getString(R.string.presentes), true));
        auxFilters.add(new Filtro(2, getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas", auxFilters);

        dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();
        HashMap<Integer, Boolean> auxFilters2 = new HashMap<>();
        auxFilters2.put(1, true);
        auxFilters2.put(2, true);
        dynamicFilter.put("presencas", auxFilters2);

        dynamicSelectAll = new HashMap<String, Boolean>();
        dynamicSelectAll.put("presencas", true);

        tipoFiltros = new TipoFiltros(2, getString(R.string.entradas), "entrada", "null");
        tipoFiltros.active = false;
        allFilters.add(tipoFiltros);

        List<Filtro> auxFilters1 = new ArrayList<Filtro>();
        auxFilters1.add(new Filtro(1, getString(R.string.com_entradas), true));
        auxFilters1.add(new Filtro(2, getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada", auxFilters1);

        HashMap<Integer, Boolean> auxFilters21 = new HashMap<>();
        auxFilters21.put(1, true);
        auxFilters21.put(2, true);
        dynamicFilter.put("entrada", auxFilters21);
        dynamicSelectAll.put("entrada", true);

    }

    /**
     * Confirming the filter dialog re-runs the current search on the visible tab; going back
     * changes nothing.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {
        }
    };

    /**
     * Re-filters only the visible tab's adapter with the current search text; the other tabs keep
     * their lists until they are shown and cleared.
     */
    private void filter() {
        if (selectedTab.equals("tag1")) {
            customAdapterPreReserves.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag2")) {
            customAdapterReserves.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag3")) {
            customAdapterEntries.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag4")) {
            customAdapterWaitList.filter(inputSearch.getText().toString());
        }
    }

    /**
     * Order matters here: views and formats first, then default filters, then the extras that the
     * header and the load need. Without extras nothing is loaded or shown, and the four lists stay
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);

        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        int screenConfig = getResources().getConfiguration().screenLayout;
        // Screens of the large size class or above are locked to landscape; every smaller screen
        // is locked to portrait.
        if ((screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        importarAssets();

        configFilters();
        // The block is described only by these extras: dataInicio and dataFim in server format,
        // gym id, reservation type, description and the capacity figures.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            dataInicio = b.getString("dataInicio");
            dataFim = b.getString("dataFim");
            fk_idGinasio = b.getInt("fk_idGinasio");
            maxLotation = b.getInt("maxLotation");
            idTiposReserva = b.getInt("idTiposReserva");
            descricao = b.getString("descricao");
            lotacao = b.getInt("lotacao");
            totalReservas = b.getInt("totalReservas");

            setBarraPrincipal();
            getRoomBlockDetails();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);

    }

    /**
     * Fills the header from the extras, with hours as HH:mm and the day as dd/MM of dataFim: a
     * block from 18:00 to 19:15 shows 18:00 and 19:15. If a date does not parse, the catch leaves
     * the day and hour fields unset while the name and capacity are still filled.
     */
    private void setBarraPrincipal() {
        textViewNomeAtividade.setText(LayoutUtilities.capitalize(descricao));
        String horaInicio;
        String horaFim;
        String day2;
        try {
            horaInicio = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataInicio));
            horaFim = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataFim));
            dateFormatDisplayDayExt.format(dateFormatDataBase.parse(dataFim));
            SimpleDateFormat display = new SimpleDateFormat("dd/MM");
            day2 = display.format(dateFormatDataBase.parse(dataFim));
            textViewData.setText(day2);
            textViewHora.setText(horaInicio);
            textViewHoraFinal.setText(horaFim);
            long diff = ((dateFormatDataBase.parse(dataFim).getTime() - dateFormatDataBase.parse(dataInicio).getTime()) / 60000) % 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        textViewLotation.setText(LayoutUtilities.capitalize(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1), String.valueOf(maxLotation))));
        textViewEstudio.setText(LayoutUtilities.capitalize(descricao));
    }


    /**
     * Menu items by tab: pre-reservations hide the guest and presence items, reservations show
     * them, entries hide the add item, and the waiting list shows add but hides guest and presence
     * items. The filter item stays hidden, and an item missing from the menu is ignored by the
     * empty catch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);
        try {
            menu.findItem(R.id.showAddReservation).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(false);
            if (selectedTab.equals("tag1")) {
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            } else if (selectedTab.equals("tag2")) {
                menu.findItem(R.id.itemAddGuest).setVisible(true);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
                menu.findItem(R.id.checkAsPresent).setVisible(true);
                menu.findItem(R.id.checkAsNotPresent).setVisible(true);
            } else if (selectedTab.equals("tag3")) {
                menu.findItem(R.id.showAddReservation).setVisible(false);
            }
            if (selectedTab.equals("tag4")) {
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
                menu.findItem(R.id.showAddReservation).setVisible(true);
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
            }
        } catch (Exception e) {
        }
        return true;

    }

    /**
     * Home and the three add items are handled here and return true; every other id is handled and
     * then also passed to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finishActivity();
        } else if (id == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
        } else if (id == R.id.itemAdd) {
            showAddReservationsDialog(false);
        } else if (id == R.id.itemAddMultipleGuest) {
            showAddReservationsDialog(true, true);
        } else {
            // The search item only toggles the search bar's visibility; the text and filtered list
            // stay.
            if (id == R.id.action_search) {
                if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                } else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.sendSms) {
                sendNotificationByType(1);
            } else if (id == R.id.sendEmail) {
                sendNotificationByType(2);
            } else if (id == R.id.sendNotification) {
                sendNotificationByType(3);
            } else if (id == R.id.checkAsPresent) {
                changePresentStatus(true, false);
            } else if (id == R.id.checkAsNotPresent) {
                changePresentStatus(false, false);
            } else if (id == R.id.action_filter) {
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Result code reported to the caller. Successful confirmations, deletions and additions switch
     * it to the reload value so the caller knows to refresh.
     */
    int activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD;

    /**
     * Back and home both end here, returning dataInicio with activityResult so the caller can tell
     * which block was open and whether it changed.
     */
    private void finishActivity() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("dataInicio", dataInicio);
        setResult(activityResult, resultIntent);
        finish();
    }

    /**
     * Dismisses a progress dialog that is still up when the activity is destroyed; any error while
     * doing so is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null) {
                progressDialog.dismissProgressDialog();
            }

        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Reloads the block from the server and rebuilds the screen. The lists are cleared before the
     * request, so no stale rows remain, and cleared again on success before the new rows are
     * parsed.
     */
    private void getRoomBlockDetails() {
        if (listPreReservations == null) {
            listPreReservations = new ArrayList<Reservation>();
        } else {
            listPreReservations.clear();
        }
        if (listReservations == null) {
            listReservations = new ArrayList<Reservation>();
        } else {
            listReservations.clear();
        }
        if (listEntries == null) {
            listEntries = new ArrayList<Reservation>();
        } else {
            listEntries.clear();
        }
        if (listWaitList == null) {
            listWaitList = new ArrayList<Reservation>();
        } else {
            listWaitList.clear();
        }

        if (listStartDates == null) {
            listStartDates = new ArrayList<String>();
        } else {
            listStartDates.clear();
        }

        progressDialog.showProgressDialog();
        // Request body: roomDates holds one {dataInicio, dataFim} pair, followed by the gym id,
        // the reservation type and the staff number from preferences, which is an empty string
        // when none is stored.
        JSONObject jsonInput = new JSONObject();
        try {
            JSONArray roomDates = new JSONArray();
            JSONObject roomDatesRow = new JSONObject();
            roomDatesRow.put("dataInicio", dataInicio);
            roomDatesRow.put("dataFim", dataFim);
            roomDates.put(roomDatesRow);
            jsonInput.put("roomDates", roomDates);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // Each request copies the access token from preferences into the shared RestClient first,
        // so a token renewed elsewhere is used; the literal default is used when none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlockDetails", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The dialog is dismissed only while the activity is not finishing.
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismissProgressDialog();
                    }
                }
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A JSON status outside 200–299 means the token was refused: the activity
                    // registers as observer, records request 1 and calls generateAccessToken, and
                    // onTokenChange repeats the load with the outcome. A reply without a status
                    // field skips this check.
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // successGetRoomBlockDetails arrives as a string; a missing key or a
                    // non-number throws and shows the no-communication alert.
                    int res = Integer.parseInt(jsonResponse.getString("successGetRoomBlockDetails"));
                    if (res == 1) {
                        listPreReservations.clear();
                        listReservations.clear();
                        listEntries.clear();
                        listWaitList.clear();
                        listStartDates.clear();
                        JSONArray reservations = new JSONArray();
                        if (jsonResponse.has("getRoomBlockDetails")) {
                            JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                            // modoPreReserva decides in setTabhostAndAdapter whether the
                            // pre-reservation tab is built.
                            modoPreReserva = getRoomBlockDetails.getInt("modoPreReserva");
                            if (getRoomBlockDetails.has("reservations")) {
                                reservations = getRoomBlockDetails.getJSONArray("reservations");
                            }
                        }

                        // Each row is sorted by its ids: a pre-reservation id puts it in the pre
                        // list and a reservation id in the reservations list, so a row with both
                        // lands in both; a presence record with neither becomes an entry; a
                        // waiting-list id with none of the others goes to the waiting list. A row
                        // matching none is dropped.
                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject row = reservations.getJSONObject(i);
                            int idPreReservasTipoHorario = row.getInt("idPreReservasTipoHorario");
                            int idReservasTipoHorario = row.getInt("idReservasTipoHorario");
                            int id_registoPresencas = row.getInt("id_registoPresencas");
                            int idPreReservasTipoHorarioListaEspera = 0;
                            // A JSON null waiting-list id reads back as the string 'null', and the
                            // id then stays 0.
                            if (!row.getString("idPreReservasTipoHorarioListaEspera").equals("null")) {
                                idPreReservasTipoHorarioListaEspera = row.getInt("idPreReservasTipoHorarioListaEspera");
                            }
                            Date start = null;
                            Date end = null;
                            Date regist = null;

                            try {
                                regist = dateFormatDataBase.parse(row.getString("data_registo"));
                                start = dateFormatDataBase.parse(row.getString("data_reserva"));
                                end = dateFormatDataBase.parse(row.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Rows whose booking start or end does not parse are skipped entirely.
                            if (start != null && end != null) {

                                // Duration in whole minutes: 18:00 to 19:15 gives 75. The confirm
                                // button later matches it against the known durations.
                                int duration = (int) ((end.getTime() - start.getTime()) / 60000);
                                Calendar calStart = new GregorianCalendar();
                                calStart.setTime(start);
                                Calendar calEnd = new GregorianCalendar();
                                calEnd.setTime(end);
                                Calendar calRegist = new GregorianCalendar();
                                calRegist.setTime(regist);

                                if (idPreReservasTipoHorario != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, duration, 0, 0, 0);
                                    reservation.descStatusCliente = row.getString("descStatusCliente");
                                    reservation.corStatusCliente = row.getString("corStatusCliente");
                                    reservation.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                                    reservation.tipoSocio = row.getString("tipoSocio");

                                    // definitive false marks a pre-reservation: its row shows the
                                    // confirm button instead of the presence check, and deletion
                                    // sends modoReserva 1.
                                    reservation.definitive = false;
                                    reservation.id = idPreReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes")) {
                                        reservation.obs = row.getString("observacoes");
                                    }
                                    if (row.has("origem")) {
                                        reservation.origin = row.getString("origem");
                                    }
                                    if (row.has("funcionarioAtribuidor")) {
                                        // An empty assigning-staff name leaves the field unset,
                                        // which hides that label in the row.
                                        if (!row.getString("funcionarioAtribuidor").equals("")) {
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                                        }

                                    }
                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }


                                    // confirmadoPorProf arrives as a string; 1 means marked
                                    // present and drives both the row check and the presence
                                    // filter.
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listPreReservations.add(reservation);
                                }
                                if (idReservasTipoHorario != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, duration, 0, 0, 0);
                                    reservation.descStatusCliente = row.getString("descStatusCliente");
                                    reservation.corStatusCliente = row.getString("corStatusCliente");
                                    reservation.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                                    reservation.tipoSocio = row.getString("tipoSocio");
                                    // definitive true shows the presence check instead of the
                                    // confirm button, and deletion sends modoReserva 2.
                                    reservation.definitive = true;
                                    reservation.id = idReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes")) {
                                        reservation.obs = row.getString("observacoes");
                                    }
                                    if (row.has("origem")) {
                                        reservation.origin = row.getString("origem");
                                    }
                                    if (row.has("funcionarioAtribuidor")) {
                                        if (!row.getString("funcionarioAtribuidor").equals("")) {
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                                        }
                                    }
                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listReservations.add(reservation);
                                }

                                if (idReservasTipoHorario == 0 && idPreReservasTipoHorario == 0 && id_registoPresencas != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, duration, 0, 0, 0);
                                    reservation.descStatusCliente = row.getString("descStatusCliente");
                                    reservation.corStatusCliente = row.getString("corStatusCliente");
                                    reservation.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                                    reservation.tipoSocio = row.getString("tipoSocio");
                                    // Only rows with no reservation id reach this branch, so
                                    // entries keep id 0; their rows hide the remove, block and
                                    // confirm controls.
                                    reservation.entrie = true;
                                    reservation.id = idReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes")) {
                                        reservation.obs = row.getString("observacoes");
                                    }
                                    if (row.has("origem")) {
                                        reservation.origin = row.getString("origem");
                                    }
                                    if (row.has("funcionarioAtribuidor")) {
                                        if (!row.getString("funcionarioAtribuidor").equals("")) {
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                                        }
                                    }
                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listEntries.add(reservation);
                                }

                                if (idReservasTipoHorario == 0 && idPreReservasTipoHorario == 0 && id_registoPresencas == 0 && idPreReservasTipoHorarioListaEspera != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, duration, 0, 0, 0);
                                    reservation.descStatusCliente = row.getString("descStatusCliente");
                                    reservation.corStatusCliente = row.getString("corStatusCliente");
                                    reservation.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                                    reservation.tipoSocio = row.getString("tipoSocio");
                                    reservation.entrie = false;
                                    // Waiting-list rows carry the waiting-list id, which
                                    // deleteWaitListAux sends back to remove them.
                                    reservation.id = idPreReservasTipoHorarioListaEspera;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes")) {
                                        reservation.obs = row.getString("observacoes");
                                    }
                                    if (row.has("origem")) {
                                        reservation.origin = row.getString("origem");
                                    }
                                    if (row.has("funcionarioAtribuidor")) {
                                        if (!row.getString("funcionarioAtribuidor").equals("")) {
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                                        }
                                    }
                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listWaitList.add(reservation);
                                }

                            }
                        }


                        JSONArray blockDetails = new JSONArray();
                        if (jsonResponse.has("getRoomBlockDetails")) {
                            JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                            if (getRoomBlockDetails.has("blockDetails")) {
                                blockDetails = getRoomBlockDetails.getJSONArray("blockDetails");
                            }
                        }

                        // Slot starts are kept as HH:mm; a slot whose start is missing or does not
                        // parse is skipped without a message.
                        for (int i = 0; i < blockDetails.length(); i++) {
                            JSONObject row = blockDetails.getJSONObject(i);

                            try {
                                listStartDates.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(row.getString("start"))));
                            } catch (Exception e) {

                            }


                        }


                        // Counts are taken after parsing and before the tabs are rebuilt, because
                        // the tab labels and the header show them.
                        preReserves = listPreReservations.size();
                        reserves = listReservations.size();
                        entries = listEntries.size();
                        waitList = listWaitList.size();

                        setTabhostAndAdapter();

                    } else {
                        // A refusal shows the server's own title and message; any exception while
                        // reading the reply shows the no-communication alert instead.
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure dismisses the dialog and shows the no-communication alert; the
                // lists stay empty because they were cleared before the request.
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Turns a pre-reservation into a booking by posting addGenericReservation with modoReserva 2
     * and the timing and club checks flagged off. date is 'yyyy-MM-dd' and hour 'HH:mm'; the end
     * is the start plus duration minutes.
     */
    public void confirmPreReservation(int fk_numSocio, String date, String hour, int fk_idOpcoesReserva, int duration, String obs) {
        String success = "successAddGenericReservation";
        String url = "apiCalendarAndSchedule.php?method=addGenericReservation";
        progressDialog.showProgressDialog();

        String data_reserva = date + " " + hour;
        String dataFimReserva;
        Calendar calendarAux = Calendar.getInstance();
        try {
            // ':00' is appended to match the server format. Hour 23:30 with 60 minutes gives an
            // end of 00:30 on the following day. A date that does not parse returns before any
            // request is sent.
            calendarAux.setTime(dateFormatDataBase.parse(data_reserva + ":00"));
        } catch (ParseException e1) {
            return;
        }
        calendarAux.add(Calendar.MINUTE, duration);
        dataFimReserva = dateFormatDataBase.format(calendarAux.getTime());


        JSONObject jsonInput = new JSONObject();
        JSONObject jsonInputAux = new JSONObject();
        try {
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonInput.put("fk_numSocio", fk_numSocio);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            jsonInput.put("ignoreTimingValidation", 1);
            jsonInput.put("ignoreIndicativeOfClub", 1);
            jsonInput.put("modoReserva", 2);
            jsonInput.put("data_reserva", data_reserva);
            jsonInput.put("dataFimReserva", dataFimReserva);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
            // Observations are sent only when the row has some.
            if (obs != null) {
                jsonInput.put("observacoes", obs);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        final String finalSuccess = success;
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Any reply carrying the success key, title and message shows that message,
                    // marks the caller for reload and reloads the block, whatever the success
                    // value is; a reply lacking them shows the no-communication alert.
                    int res = Integer.parseInt(jsonResponse.getString(finalSuccess));

                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");

                    showAlertDialogMessage(title, message);
                    progressDialog.dismissProgressDialog();
                    activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;

                    getRoomBlockDetails();

                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });


    }

    /**
     * Client-menu callbacks from ManagerUtilities; this screen takes no action on any of them.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

    }


    /**
     * Called by the tab strip with the tapped position, mapped to a tag through tabsTags.
     * selectedTab is set first so the selection clear applies to the new tab; the search box is
     * then emptied with the immediate-filter flag, so the new tab is filtered with the active
     * filter options.
     */
    @Override
    public void action(int position) {
        selectedTab = tabsTags.get(position);
        changebuttonSelectAll(false);
        setAdapter();

        statusSearchCanceled = true;
        inputSearch.setText("");
        hideKeyboard();
        checkIfCanCheck();
    }

    /**
     * Supplies this activity to the progress dialog and to helpers that ask for it.
     */
    @Override
    public Activity getActivity() {
        return VirtualGymGymReservationsBlockDetails.this;
    }


    /**
     * List adapter for one tab. type 1–4 picks the source list (pre-reservations, reservations,
     * entries, waiting list) once, at construction; allItems keeps that snapshot while items is
     * the filtered subset shown, and filter rebuilds items from allItems.
     */
    class CustomAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ArrayList<Reservation> allItems;
        ArrayList<Reservation> items;
        int type = 1;

        public CustomAdapter(int type) {
            this.type = type;
            allItems = new ArrayList<Reservation>();
            items = new ArrayList<Reservation>();
            if (type == 1) {
                this.items.addAll(listPreReservations);
            } else if (type == 2) {
                this.items.addAll(listReservations);
            } else if (type == 3) {
                this.items.addAll(listEntries);
            } else if (type == 4) {
                this.items.addAll(listWaitList);
            }

            // allItems holds the same Reservation objects as items, so flags changed on a shown
            // row survive a later change of filter.
            allItems.addAll(items);
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Reservation getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the live filtered list itself; callers that set flags on its rows change exactly
         * the rows on screen.
         */
        public List<Reservation> getItems() {
            return items;
        }

        /**
         * Rebuilds items from allItems: a row passes when it matches the search and both the
         * presence and entry options. The presence options apply only on the reservations tab; the
         * entry options apply on any tab once that filter type is active.
         */
        public void filter(String searchTerm) {
            boolean presente = true;
            boolean ausente = true;
            boolean withEntries = true;
            boolean wOutEntries = true;

            for (TipoFiltros tp : allFilters) {
                if (tp.active && tp.idTiposFiltro == 1 && selectedTab.equals("tag2")) {
                    presente = dynamicFilter.get("presencas").get(1);
                    ausente = dynamicFilter.get("presencas").get(2);
                }
                if (tp.active && tp.idTiposFiltro == 2) {
                    withEntries = dynamicFilter.get("entrada").get(1);
                    wOutEntries = dynamicFilter.get("entrada").get(2);
                }
            }

            // The search is lower-cased and split on single spaces, and each word becomes a quoted
            // lookahead: 'ana silva' gives ^(?=.*\Qana\E)(?=.*\Qsilva\E).*$, which matches 'silva
            // ana maria'. Two spaces in a row give an empty word, whose lookahead matches any
            // name.
            String[] terms = searchTerm.toLowerCase().split(" ");

            // every search word must appear in the name, in any order
            StringBuilder regex = new StringBuilder("^");
            for (String str : terms)
                regex.append("(?=.*" + Pattern.quote(str) + ")");
            regex.append(".*$");

            // A search that isInteger accepts is also compared with the member number: '123'
            // matches member 123 even when no name contains it.
            int numSocioSearch = 0;
            if (VirtualGymCalendarActivity.isInteger(searchTerm)) {
                numSocioSearch = Integer.parseInt(searchTerm);
            }

            items.clear();
            // An empty search keeps every row that passes the option checks.
            if (searchTerm.equals("")) {
                for (Reservation r : allItems) {
                    if ((presente && r.confirmadoPorProf == 1) || (ausente && r.confirmadoPorProf == 0)) {
                        if ((withEntries && r.hasEntry) || (wOutEntries && !r.hasEntry)) {
                            items.add(r);
                        }
                    }
                }

            } else {
                for (Reservation r : allItems) {
                    boolean found = false;

                    // The row's name is lower-cased and passed through StringUtils.stripAccents
                    // before matching; the search text is only lower-cased.
                    if (StringUtils.stripAccents(r.nome.toLowerCase()).matches(regex.toString())) {
                        found = true;
                    } else if (numSocioSearch != 0 && r.fk_numSocio == numSocioSearch) {
                        found = true;
                    }

                    if (found) {
                        if ((presente && r.confirmadoPorProf == 1) || (ausente && r.confirmadoPorProf == 0)) {
                            if ((withEntries && r.hasEntry) || (wOutEntries && !r.hasEntry)) {
                                items.add(r);
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Inflates a fresh row on every call without reusing convertView, then sets every field
         * and listener from the item; because nothing is reused, each control's visibility is set
         * on every path.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Reservation item = items.get(position);
            View vi = inflater.inflate(R.layout.item_list_user_reserve, null);
            vi.setEnabled(false);
            ImageView buttonBlock = vi.findViewById(R.id.buttonBlock);
            ImageView buttonUnBlock = vi.findViewById(R.id.buttonUnBlock);
            ImageView buttonRemove = vi.findViewById(R.id.buttonRemove);
            ImageView buttonConfirm = vi.findViewById(R.id.buttonConfirm);
            TextView textBlock = vi.findViewById(R.id.textBlock);
            ImageView imageViewBlock = vi.findViewById(R.id.imageViewBlock);
            ImageView checkBoxGroupClasses = vi.findViewById(R.id.checkBoxGroupClasses);
            TextView checkBoxGroupClassesLabel = vi.findViewById(R.id.checkBoxGroupClassesLabel);
            ImageView imageViewCheckBoxGroupClasses = vi.findViewById(R.id.imageViewCheckBoxGroupClasses);
            View imageViewOpenSeparator = vi.findViewById(R.id.imageViewOpenSeparator);
            ImageView imageUser = vi.findViewById(R.id.itemImageViewExercise);
            LinearLayout linearLayoutDuration = vi.findViewById(R.id.linearLayoutDuration);
            linearLayoutDuration.setVisibility(View.VISIBLE);
            TextView textViewStart = vi.findViewById(R.id.textViewStart);
            TextView textViewEnd = vi.findViewById(R.id.textViewEnd);
            TextView textViewDuration = vi.findViewById(R.id.textViewDuration);

            // Start, end and minutes come from the item's calendars: 18:00 to 19:15 shows 75.
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
            textViewStart.setText(hour.format(item.start.getTime()));
            textViewEnd.setText(hour.format(item.end.getTime()));

            final long milliseconds1 = item.start.getTimeInMillis();
            final long diffInMinutes = (item.end.getTimeInMillis() - milliseconds1) / (60 * 1000) ;
            textViewDuration.setText(String.format(getString(R.string.min_label), diffInMinutes));

            LinearLayout linearLayoutButtons = vi.findViewById(R.id.linearLayoutButtons);
            // The presence button is removed and added back so it becomes the last child of the
            // button row.
            linearLayoutButtons.removeView(checkBoxGroupClasses);
            checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
            checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
            linearLayoutButtons.addView(checkBoxGroupClasses);

            TextView textViewNSocio = vi.findViewById(R.id.textViewNSocio);
            textViewNSocio.setText(String.valueOf(item.fk_numSocio));

            // For member number 1000000 the number, status text, status icon and separator are
            // hidden and the name is shown unshortened.
            textViewNSocio.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);

            final TextView itemTextViewNome = vi.findViewById(R.id.itemTextViewNome);
            String nome = item.nome;
            if (item.fk_numSocio != 1000000) {
                try {
                    String[] nomeSplit = item.nome.split(" ");
                    // Shows only the first and last name. A name with one word is shown as it
                    // is, and an empty word falls into the catch and the full name stays.
                    if (nomeSplit.length > 1) {
                        String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                        String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                        nome = primeiroNome + " " + segundoNome;
                    }
                } catch (Exception e) {
                }
            }
            itemTextViewNome.setText(nome);
            final TextView itemTextViewStatus = vi.findViewById(R.id.itemTextViewStatus);
            itemTextViewStatus.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            String status = item.descStatusCliente;
            // The status is shown in sentence case, so 'ACTIVE' becomes 'Active'; a one-letter
            // status is left as it is.
            if (item.descStatusCliente.length() > 1) {
                status = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
            }
            itemTextViewStatus.setText(status);
            if (item.corStatusCliente != null) {
                try {
                    // The color arrives as 'rgb(r,g,b)': 'rgb(12,200,30)' gives red 12, green 200
                    // and blue 30. Any parse failure keeps the layout's text color.
                    String[] rgb = item.corStatusCliente.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(rgb[0]);
                    int g = Integer.parseInt(rgb[1]);
                    int b = Integer.parseInt(rgb[2]);
                    itemTextViewStatus.setTextColor(Color.rgb(r, g, b));
                } catch (Exception e) {

                }

            }

            // After layout, the name gets right padding equal to the status label's measured width
            // plus 31 dp, reserving room for the status beside it.
            itemTextViewStatus.post(new Runnable() {
                public void run() {
                    itemTextViewStatus.measure(0, 0);       //must call measure!
                    int widht = itemTextViewStatus.getMeasuredWidth() + LayoutUtilities.dp2px(VirtualGymGymReservationsBlockDetails.this, 31);
                    itemTextViewNome.setPadding(0, 0, widht, 0);
                }
            });


            ImageView imageViewClientStatus = vi.findViewById(R.id.imageViewClientStatus);
            imageViewClientStatus.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            // Ids 2, 3, 4 and 5 pick their own drawables; any other id keeps cliente_ativo.
            int res = R.drawable.cliente_ativo;
            if (item.fk_idStatusClientes.equals(2)) {
                res = R.drawable.cliente_pendente;
            } else if (item.fk_idStatusClientes.equals(3)) {
                res = R.drawable.cliente_suspenso;
            } else if (item.fk_idStatusClientes.equals(4)) {
                res = R.drawable.cliente_sleeper;
            } else if (item.fk_idStatusClientes.equals(5)) {
                res = R.drawable.cliente_inativo;
            }
            imageViewClientStatus.setImageResource(res);


            ImageView imageViewSeparator1 = vi.findViewById(R.id.imageViewSeparator1);
            imageViewSeparator1.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);


            // Registration shown as an abbreviated weekday plus day, month and time: in an English
            // locale a Monday gives 'Mon., ' followed by the lower-cased 'dd de MMM às HH:mm:ss'
            // text.
            SimpleDateFormat simpleDateFormatRegist = new SimpleDateFormat("d/M/yy HH:mm");
            TextView textViewDateReg = vi.findViewById(R.id.textViewDateReg);
            SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat simpleDateFormatDisplay1 = new SimpleDateFormat("EEEE");
            SimpleDateFormat simpleDateFormatDisplay2 = new SimpleDateFormat("dd 'de' MMM '\u00e0s' HH:mm:ss");
            String s1 = simpleDateFormatDisplay1.format(item.regist.getTime()).substring(0, 1).toUpperCase() + simpleDateFormatDisplay1.format(item.regist.getTime()).substring(1, 3).toLowerCase() + "., ";
            String s2 = simpleDateFormatDisplay2.format(item.regist.getTime()).toLowerCase();
            textViewDateReg.setText(s1 + s2);


            final TextView itemTextViewEntDate = vi.findViewById(R.id.itemTextViewEntDate);
            final ImageView imageViewEntDate = vi.findViewById(R.id.imageViewEntDate);
            ImageView imageViewSendNotification = vi.findViewById(R.id.imageViewSendNotification);
            final TextView itemTextViewFuncionarioAtribuidor = vi.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
            ImageView itemImageViewClientOptions = vi.findViewById(R.id.itemImageViewClientOptions);
            // The options icon opens the client menu with the same shortened name and
            // sentence-case status as the row; any error there is ignored.
            itemImageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String nome = item.nome;
                        try {
                            String[] nomeSplit = item.nome.split(" ");
                            if (nomeSplit.length > 1) {
                                String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                                String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                                nome = primeiroNome + " " + segundoNome;
                            }
                        } catch (Exception e) {
                        }

                        String descStatusCliente = "";
                        if (item.descStatusCliente.length() > 1) {
                            descStatusCliente = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
                        } else {
                            descStatusCliente = item.descStatusCliente;
                        }
                        ManagerUtilities managerUtilities = new ManagerUtilities(VirtualGymGymReservationsBlockDetails.this, inflater, VirtualGymGymReservationsBlockDetails.this);
                        managerUtilities.showClientMenu(item.fk_numSocio, nome, item.tipoSocio, item.fk_idStatusClientes, descStatusCliente, item.corStatusCliente);
                    } catch (Exception e) {

                    }

                }
            });
            ImageView imageViewObs = vi.findViewById(R.id.imageViewObs);
            // The observations icon is reset first, then shown only for text that is neither empty
            // nor the string 'null'; tapping it shows the text in a dialog with an OK button.
            imageViewObs.setVisibility(View.GONE);
            imageViewObs.setOnClickListener(null);
            if (item.obs != null) {
                if (!item.obs.equals("") && !item.obs.equals("null")) {
                    imageViewObs.setVisibility(View.VISIBLE);
                    imageViewObs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builderAux = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);

                            builderAux.setMessage(item.obs);

                            builderAux.setCancelable(true);

                            builderAux.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alertAux = builderAux.create();
                            alertAux.show();
                        }
                    });
                }
            }

            // The entry time is hidden when there is none and on the entries tab; otherwise it is
            // reformatted like the registration date, falling back to the raw text when it does
            // not parse.
            if (item.entryDate.equals("") || type == 3) {
                itemTextViewEntDate.setVisibility(View.GONE);
                imageViewEntDate.setVisibility(View.GONE);
            } else {
                itemTextViewEntDate.setVisibility(View.VISIBLE);
                imageViewEntDate.setVisibility(View.VISIBLE);
                itemTextViewEntDate.setVisibility(View.VISIBLE);
                imageViewEntDate.setVisibility(View.VISIBLE);

                String data = item.entryDate;
                try {
                    Date inicio = simpleDateFormatDataBase.parse(item.entryDate);
                    String ss1 = simpleDateFormatDisplay1.format(inicio).substring(0, 1).toUpperCase() + simpleDateFormatDisplay1.format(inicio).substring(1, 3).toLowerCase() + "., ";
                    String ss2 = simpleDateFormatDisplay2.format(inicio).toLowerCase();
                    data = ss1 + ss2;
                } catch (ParseException e) {
                }
                final String finalData = data;
                itemTextViewEntDate.setText(String.format(getString(R.string.client_reserve_entry), data));

                // After layout, text that wraps to more than one line is replaced with the compact
                // wording around the same date.
                itemTextViewEntDate.post(new Runnable() {
                    public void run() {
                        if (itemTextViewEntDate.getLineCount() > 1) {
                            itemTextViewEntDate.setText(String.format(getString(R.string.client_reserve_compact), finalData));
                        }
                    }
                });

            }


            // Controls per row kind: waiting-list rows show remove and hide presence; entries hide
            // remove, block, presence and confirm; reservations show presence and hide confirm;
            // pre-reservations hide presence and show confirm.
            if (selectedTab.equals("tag4")) {
                buttonRemove.setVisibility(View.VISIBLE);
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
            } else if (item.entrie) {
                buttonRemove.setVisibility(View.GONE);
                buttonBlock.setVisibility(View.GONE);
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else if (item.definitive) {
                checkBoxGroupClasses.setVisibility(View.VISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.VISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.VISIBLE);
                imageViewOpenSeparator.setVisibility(View.VISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else {
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.VISIBLE);
            }

            if (buttonConfirm.getVisibility() == View.VISIBLE) {
                buttonConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = 0;
                        // The booking option is looked up by duration: the index of item.duration
                        // in durationsListStatic is used in idOpcoesReservaListStatic, so the two
                        // static lists must be parallel. Durations [30, 60, 90] and a 60-minute
                        // item pick index 1.
                        for (int duration : VirtualGymGymReservationsFragment.durationsListStatic) {
                            if (duration == item.duration) {
                                break;
                            }
                            i++;
                        }
                        confirmPreReservation(item.fk_numSocio, dateFormatDateDataBase.format(item.start.getTime()),
                                dateFormatHourDisplay.format(item.start.getTime()), VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(i), item.duration, item.obs);
                    }
                });
            } else {
                buttonConfirm.setOnClickListener(null);
            }

            String imagem = "https://cdn.example/images/users/" + item.fk_numSocio + ".jpg";
            // The member photo is fetched by member number and cropped to a circle, with a
            // placeholder shown meanwhile.
            Picasso.get().load(imagem).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageUser);
            setBlockButton(buttonBlock, buttonUnBlock, textBlock, imageViewBlock, item);
            setButtonRemove(buttonRemove, item);
            setNotificationButtom(imageViewSendNotification, item);
            setConfirmationCheck(checkBoxGroupClasses, checkBoxGroupClassesLabel, imageViewCheckBoxGroupClasses, item);

            CardView cardView = vi.findViewById(R.id.cardView);
            final ImageView imageViewExerciseFinalized = vi.findViewById(R.id.imageViewExerciseFinalized);
            // The check mark mirrors sendNotification, the row's selection for the bulk notify,
            // remove and presence actions; tapping the card flips it and refreshes the toolbar
            // icons.
            imageViewExerciseFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.sendNotification = !item.sendNotification;
                    imageViewExerciseFinalized.setVisibility(!item.sendNotification ? View.GONE : View.VISIBLE);
                    checkIfCanCheck();
                }
            });


            final TextView textViewOrigin = vi.findViewById(R.id.textViewOrigin);
            if (item.origin != null) {
                textViewOrigin.setVisibility(View.VISIBLE);
                textViewOrigin.setText(item.origin);
            } else {
                textViewOrigin.setVisibility(View.GONE);
                textViewOrigin.setText("");
            }


            // After layout, the staff name gets right padding equal to the origin label's width
            // plus 13 dp.
            textViewOrigin.post(new Runnable() {
                public void run() {
                    textViewOrigin.measure(0, 0);       //must call measure!
                    int widht = textViewOrigin.getMeasuredWidth() + LayoutUtilities.dp2px(VirtualGymGymReservationsBlockDetails.this, 13);
                    itemTextViewFuncionarioAtribuidor.setPadding(0, 0, widht, 0);
                }
            });


            if (item.funcionarioAtribuidor != null) {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
                itemTextViewFuncionarioAtribuidor.setText(item.funcionarioAtribuidor);
            } else {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
                itemTextViewFuncionarioAtribuidor.setText("");
            }

            CardView cardViewFunc = vi.findViewById(R.id.cardViewFunc);
            View imageViewFuncSeparator = vi.findViewById(R.id.imageViewFuncSeparator);
            // Entries never show the staff card, staff name or origin; other tabs show each part
            // only when its value exists.
            if (type == 3) {
                cardViewFunc.setVisibility(View.GONE);
                itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
                imageViewFuncSeparator.setVisibility(View.GONE);
                textViewOrigin.setVisibility(View.GONE);
            } else {
                cardViewFunc.setVisibility(View.VISIBLE);
                itemTextViewFuncionarioAtribuidor.setVisibility(item.funcionarioAtribuidor != null ? View.VISIBLE : View.GONE);
                imageViewFuncSeparator.setVisibility(View.VISIBLE);
                textViewOrigin.setVisibility(item.origin != null ? View.VISIBLE : View.GONE);
            }

            return vi;

        }

        /**
         * Shows presence from confirmadoPorProf and flips it on tap. The new state is drawn at
         * once and sent afterwards; updateConfirmationStatusOfReservation flips it back if the
         * server does not accept it.
         */
        private void setConfirmationCheck(ImageView checkBoxGroupClasses, TextView checkBoxGroupClassesLabel, ImageView imageViewCheckBoxGroupClasses, Reservation item) {

            if (item.confirmadoPorProf == 1) {
                checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_8);
                imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
            } else {
                checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_9);
                imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
            }

            checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.confirmadoPorProf == 1) {
                        item.confirmadoPorProf = 0;
                        checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_9);
                        imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
                    } else {
                        item.confirmadoPorProf = 1;
                        checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_8);
                        imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
                    }
                    updateConfirmationStatusOfReservation(item);
                }
            });
        }

        /**
         * Counts the member's channels: app (hasApp '1'), a non-empty e-mail and a non-empty
         * phone. With none, the icon is made invisible, keeping its space in the row, and loses
         * its listener.
         */
        private void setNotificationButtom(ImageView imageViewSendNotification, Reservation item) {
            imageViewSendNotification.setImageResource(R.drawable.notifications);
            int size = 0;
            if (item.hasApp.equals("1")) {
                size++;
            }
            if (!item.email.equals("")) {
                size++;
            }
            if (!item.numeroTelemovel.equals("")) {
                size++;
            }

            if (size == 0) {
                imageViewSendNotification.setVisibility(View.INVISIBLE);
                imageViewSendNotification.setOnClickListener(null);
            } else {
                imageViewSendNotification.setVisibility(View.VISIBLE);
                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(VirtualGymGymReservationsBlockDetails.this, item.email, item.numeroTelemovel, item.hasApp, item.fk_numSocio);
                    }
                });
            }


        }

        /**
         * Waiting-list rows are removed through the waiting list and every other row through the
         * reservation delete; both ask for confirmation first.
         */
        private void setButtonRemove(ImageView buttonRemove, Reservation item) {
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedTab.equals("tag4")) {
                        deleteWaitList(item);
                    } else {
                        deleteReservation(item);
                    }

                }
            });
        }

        /**
         * Shows the member as blocked while the current time is before the block end in
         * dataBloqueioPreReservasMobile ('yyyy-MM-dd'): the text shows that day as dd-MM-yyyy and
         * the unblock button appears. The end parses to midnight, so on the end day itself the
         * member already shows as unblocked.
         */
        private void setBlockButton(ImageView buttonBlock, ImageView buttonUnBlock, TextView textBlock, ImageView imageViewBlock, Reservation r) {
            {
                try {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date dataActual = new Date();
                    dateFormat.format(dataActual);

                    Date dataFimBloqueio = dateFormat.parse(r.dataBloqueioPreReservasMobile);

                    if (dataActual.before(dataFimBloqueio)) {
                        SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;
                        try {
                            date = originalFormat.parse(r.dataBloqueioPreReservasMobile);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        textBlock.setText(String.format(getString(R.string.virtualGymgymreservationsblockdetails_10), targetFormat.format(date)));
                        textBlock.setVisibility(View.VISIBLE);
                        imageViewBlock.setVisibility(View.VISIBLE);
                        buttonUnBlock.setVisibility(View.VISIBLE);
                        buttonBlock.setVisibility(View.GONE);
                    } else {
                        textBlock.setVisibility(View.GONE);
                        imageViewBlock.setVisibility(View.GONE);
                        buttonUnBlock.setVisibility(View.GONE);
                        if (!r.entrie) {
                            buttonBlock.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (ParseException ex) {
                    // A block date that does not parse, such as 'null', is treated as not blocked;
                    // entries never get the block button.
                    textBlock.setVisibility(View.GONE);
                    imageViewBlock.setVisibility(View.GONE);
                    buttonUnBlock.setVisibility(View.GONE);
                    if (!r.entrie) {
                        buttonBlock.setVisibility(View.VISIBLE);
                    }
                }
                buttonBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);

                        builder.setTitle(R.string.virtualGymgymreservationsblockdetails_11);
                        // Choices 0, 1 and 2 block for 7, 15 and 30 days; choice 3 cancels.
                        builder.setItems(new CharSequence[]
                                        {getString(R.string.virtualGymgymreservationsblockdetails_12), getString(R.string.virtualGymgymreservationsblockdetails_13), getString(R.string.virtualGymgymreservationsblockdetails_14), getString(R.string.cancel)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                bloquearClienteServico(r, 7);
                                                break;
                                            case 1:
                                                bloquearClienteServico(r, 15);
                                                break;
                                            case 2:
                                                bloquearClienteServico(r, 30);
                                                break;
                                            case 3:
                                                //Cancelar
                                                dialog.cancel();
                                                break;
                                        }
                                    }
                                });
                        builder.create().show();
                    }
                });
            }

            buttonUnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    desbloquearClienteServico(r);
                }
            });


        }


    }

    /**
     * State for replaying one request after a token renewal: requestToReload names it (1 load, 2
     * presence update, 4 block, 5 delete, 6 unblock), with the row and block period it needs. Only
     * one request is remembered, so a later refusal overwrites an earlier one.
     */
    private Integer requestToReload = null;
    private Reservation itemToReload = null;
    private Integer durationToReload = null;

    /**
     * Lifts the member's block and reloads the block on success. On a server-side refusal the
     * progress dialog is dismissed and the message shown.
     */
    private void desbloquearClienteServico(Reservation r) {
        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", r.fk_numSocio);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses",
                params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.has("status")) {
                                // Refused token: records request 6 with this row so onTokenChange
                                // repeats the unblock.
                                if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                                    requestToReload = 6;
                                    itemToReload = r;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            Integer res = jsonResponse.getInt("successRemoveBlockClientMakePreReservationsToGroupClasses");
                            if (res == 1) {


                                // Success reloads the block; the progress dialog stays up until
                                // the load's reply dismisses it.
                                getRoomBlockDetails();
                            } else {
                                progressDialog.dismissProgressDialog();
                                String title = jsonResponse.getString("title");
                                String message = jsonResponse.getString("message");

                                showAlertDialogMessage(title, message);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismissProgressDialog();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismissProgressDialog();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Sends the row's current confirmadoPorProf, which the caller has already changed, to the
     * server; no progress dialog is shown for it.
     */
    private void updateConfirmationStatusOfReservation(final Reservation item) {

        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("idReservasTipoHorario", item.id);
            jsonInput.put("confirmadoPorProf", item.confirmadoPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Refused token: records request 2 with this row so onTokenChange sends it
                        // again.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 2;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReservation"));
                    // Success changes nothing on screen, since the new value is already drawn; a
                    // refusal, an unreadable reply or a network failure flips it back with a
                    // message.
                    if (res != 1) {
                        revertConfirmOperation(jsonResponse.getString("message"), item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);
            }
        });

    }

    /**
     * Undoes an early presence change, turning 1 into 0 and 0 into 1, then shows the message and
     * redraws the reservations list.
     */
    public void revertConfirmOperation(String message, Reservation item) {
        if (item.confirmadoPorProf == 1) {
            item.confirmadoPorProf = 0;
        } else {
            item.confirmadoPorProf = 1;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        customAdapterReserves.notifyDataSetChanged();
    }

    /**
     * Blocks the member for i days by posting periodInDays and fk_numSocio, and reloads on success
     * so the row shows the block end.
     */
    private void bloquearClienteServico(final Reservation r, final int i) {

        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("periodInDays", i);
            params.put("fk_numSocio", r.fk_numSocio);

            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                progressDialog.dismissProgressDialog();
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Refused token: records request 4 with the row and period, so the block
                        // is retried with the same number of days.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 4;
                            itemToReload = r;
                            durationToReload = i;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successBlockClientMakePreReservationsToGroupClasses"));
                    if (res == 1) {
                        getRoomBlockDetails();
                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");

                        showAlertDialogMessage(title, message);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });


    }

    /**
     * Asks for confirmation before removing a waiting-list row; only 'yes' sends the request.
     */
    public void deleteWaitList(final Reservation r) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(R.string.remove_client_from_lista);
        builder1.setCancelable(true);
        builder1.setPositiveButton(getApplicationContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteWaitListAux(r);
                    }
                });
        builder1.setNegativeButton(getApplicationContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();


    }

    /**
     * Posts the waiting-list id. Success marks the caller for reload and reloads this block;
     * otherwise the server's message or the no-communication alert is shown. This call has no
     * token-renewal branch.
     */
    public void deleteWaitListAux(final Reservation r) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("idPreReservasTipoHorarioListaEspera", r.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");


        progressDialog.showProgressDialog();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=removeFromGenericReservationWaitingList", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int successRemoveFromGenericReservationWaitingList = Integer.parseInt(jsonResponse.getString("successRemoveFromGenericReservationWaitingList"));

                    if (successRemoveFromGenericReservationWaitingList == 1) {
                        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        getRoomBlockDetails();
                        return;
                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismissProgressDialog();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });

    }

    /**
     * The confirmation text differs for reservations and pre-reservations and includes the member
     * number.
     */
    public void deleteReservation(final Reservation r) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        if (r.definitive) {
            builder1.setMessage(String.format(getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_8), String.valueOf(r.fk_numSocio)));
        } else {
            builder1.setMessage(String.format(getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_9), String.valueOf(r.fk_numSocio)));
        }
        builder1.setCancelable(true);
        builder1.setPositiveButton(getApplicationContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteReservationAux(r);
                    }
                });
        builder1.setNegativeButton(getApplicationContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();


    }

    /**
     * The body is {reservationData: {id}, modoReserva}, with modoReserva 2 for a reservation and 1
     * for a pre-reservation, so the same endpoint deletes either kind.
     */
    public void deleteReservationAux(final Reservation r) {
        JSONObject jsonInput = new JSONObject();
        JSONObject jsonInputAux = null;
        try {
            jsonInputAux = new JSONObject();
            jsonInputAux.put("id", r.id);
            jsonInput.put("reservationData", jsonInputAux);
            if (r.definitive) {
                jsonInput.put("modoReserva", 2);
            } else {
                jsonInput.put("modoReserva", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        progressDialog.showProgressDialog();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Refused token: request 5 is replayed through deleteReservation, which
                        // shows the confirmation dialog again.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 5;
                            itemToReload = r;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int successDeleteRoomReservation = Integer.parseInt(jsonResponse.getString("successDeleteRoomReservation"));

                    // Success marks the caller for reload and reloads; the progress dialog stays
                    // until the reload answers.
                    if (successDeleteRoomReservation == 1) {
                        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        getRoomBlockDetails();
                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismissProgressDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });

    }


    /**
     * Single-booking form of the call below.
     */
    public void showAddReservationsDialog(Boolean guest) {
        showAddReservationsDialog(guest, false);
    }

    /**
     * Opens AddReservationActivity for this block with request code 2000. The title follows the
     * tab; tabhost is tag2 only from the reservations tab and tag1 otherwise, and waitList is true
     * on the waiting-list tab.
     */
    public void showAddReservationsDialog(Boolean guest, Boolean multipleReservation) {
        String tabhostAux = "tag1";
        if (selectedTab != null) {
            final Intent editTrainPlanActivity = new Intent(getApplicationContext(), AddReservationActivity.class);
            if (selectedTab.equals("tag1")) {
                editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.pre_reservar_format), descricao));
                tabhostAux = "tag1";
            } else if (selectedTab.equals("tag2")) {
                editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.reservar_format), descricao));
                tabhostAux = "tag2";
            } else if (selectedTab.equals("tag4")) {
                editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.add_wait_llist_label), descricao));
            }

            editTrainPlanActivity.putExtra("type", "GENERICRESERVES");

            String data = "";
            try {
                // The day is shown in the long weekday-first format; if dataInicio does not parse
                // it is sent empty.
                data = dateFormatDateDisplay.format(dateFormatDataBase.parse(dataInicio));
            } catch (ParseException e) {

                e.printStackTrace();
            }

            editTrainPlanActivity.putExtra("data", data);
            editTrainPlanActivity.putExtra("guest", guest);
            editTrainPlanActivity.putExtra("listStartDates", listStartDates);
            editTrainPlanActivity.putExtra("dataInicio", dataInicio);
            editTrainPlanActivity.putExtra("fk_idGinasio", fk_idGinasio);
            editTrainPlanActivity.putExtra("idTiposReserva", idTiposReserva);
            editTrainPlanActivity.putExtra("tabhost", tabhostAux);
            editTrainPlanActivity.putExtra("waitList", selectedTab.equals("tag4"));
            editTrainPlanActivity.putExtra("multipleReservation", multipleReservation);

            // A multiple booking may add up to the free places: capacity 20 with 14 booked allows
            // 6. Single bookings send 0.
            if (multipleReservation) {
                editTrainPlanActivity.putExtra("multipleReservationMax", lotacao - totalReservas);
            } else {
                editTrainPlanActivity.putExtra("multipleReservationMax", 0);
            }

            this.startActivityForResult(editTrainPlanActivity, 2000);

        }
    }

    /**
     * Alert with the server's or a fixed title and message; its OK button only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Receives the token renewal outcome. With 1 the recorded request is repeated once and
     * cleared; any other value calls removeSingletonInstance on ListaPlanoTreino and opens the
     * login screen with FLAG_ACTIVITY_CLEAR_TOP, finishing this activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {

                if (requestToReload == 1) {
                    getRoomBlockDetails();
                } else if (requestToReload == 2) {
                    // Each replay also needs its stored row; without it nothing is repeated, but
                    // the request code is still cleared below.
                    if (itemToReload != null) {
                        updateConfirmationStatusOfReservation(itemToReload);
                        itemToReload = null;
                    }
                } else if (requestToReload == 4) {
                    if (itemToReload != null && durationToReload != null) {
                        bloquearClienteServico(itemToReload, durationToReload);
                        itemToReload = null;
                        durationToReload = null;
                    }
                } else if (requestToReload == 5) {
                    if (itemToReload != null) {
                        deleteReservation(itemToReload);
                        itemToReload = null;
                    }
                } else if (requestToReload == 6) {
                    if (itemToReload != null) {
                        desbloquearClienteServico(itemToReload);
                        itemToReload = null;
                    }
                }

                requestToReload = null;
            }
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Asks to set presence for the current tab's selected rows, or for every listed row when none
     * is selected or markAll is true, with dialog text for each case. On yes, each affected row is
     * changed, redrawn and sent in its own request.
     */
    private void changePresentStatus(boolean present, boolean markAll) {
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) {
            adapter = customAdapterWaitList;
        }
        if (adapter != null) {
            ArrayList<Reservation> checked = new ArrayList<Reservation>();
            // markAll skips collecting the selection, so the list stays empty and the yes branch
            // covers every listed row.
            if (!markAll) {
                for (Reservation cri : adapter.getItems()) {
                    if (cri.sendNotification) {
                        checked.add(cri);
                    }
                }
            }
            String message;
            if (markAll) {
                if (present) {
                    message = getString(R.string.checkReserves_5);
                } else {
                    message = getString(R.string.checkReserves_6);
                }
            } else {
                if (checked.size() == 0) {
                    if (present) {
                        message = getString(R.string.checkReserves_1);
                    } else {
                        message = getString(R.string.checkReserves_2);
                    }
                } else {
                    if (present) {
                        message = getString(R.string.checkReserves_3);
                    } else {
                        message = getString(R.string.checkReserves_4);
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);

            builder.setTitle("");
            builder.setMessage(message);

            // The dialog cannot be dismissed by tapping outside; only yes or no closes it.
            builder.setCancelable(false);
            final CustomAdapter finalAdapter = adapter;
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (checked.size() == 0) {
                                for (Reservation r : finalAdapter.getItems()) {
                                    if (present) {
                                        r.confirmadoPorProf = 1;
                                    } else {
                                        r.confirmadoPorProf = 0;
                                    }
                                    updateConfirmationStatusOfReservation(r);
                                    finalAdapter.notifyDataSetChanged();
                                }
                            } else {
                                for (Reservation r : checked) {
                                    if (present) {
                                        r.confirmadoPorProf = 1;
                                    } else {
                                        r.confirmadoPorProf = 0;
                                    }
                                    updateConfirmationStatusOfReservation(r);
                                    finalAdapter.notifyDataSetChanged();
                                }

                            }

                        }
                    });

            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }

    /**
     * Gathers the selected rows of the current tab into per-channel recipient lists and lists of
     * members lacking each channel, then sends on the chosen type: 1 SMS, 2 e-mail, 3 app.
     */
    private void sendNotificationByType(int type) {
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) {
            adapter = customAdapterWaitList;
        }
        if (adapter != null) {
            StringBuilder numbers = null;
            StringBuilder numSociosWithoutNumber = null;
            StringBuilder emails = null;
            StringBuilder numSociosWithoutEmail = null;
            StringBuilder apps = null;
            StringBuilder numSociosWithoutApp = null;
            // App recipients are joined with commas; phones, e-mails and the lists of members
            // lacking a channel are joined with semicolons.
            for (Reservation r : adapter.getItems()) {
                if (r.sendNotification) {
                    if (r.hasApp.equals("1")) {
                        if (apps == null) {
                            apps = new StringBuilder();
                            apps.append(r.fk_numSocio);
                        } else {
                            apps.append(",").append(r.fk_numSocio);
                        }
                    } else {
                        if (numSociosWithoutApp == null) {
                            numSociosWithoutApp = new StringBuilder();
                            numSociosWithoutApp.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutApp.append(";").append(r.fk_numSocio);
                        }
                    }

                    if (!r.numeroTelemovel.equals("")) {
                        if (numbers == null) {
                            numbers = new StringBuilder();
                            numbers.append(r.numeroTelemovel);
                        } else {
                            numbers.append(";").append(r.numeroTelemovel);
                        }
                    } else {

                        if (numSociosWithoutNumber == null) {
                            numSociosWithoutNumber = new StringBuilder();
                            numSociosWithoutNumber.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutNumber.append(";").append(r.fk_numSocio);
                        }
                    }
                    if (!r.email.equals("")) {
                        if (emails == null) {
                            emails = new StringBuilder();
                            emails.append(r.email);
                        } else {
                            emails.append(";").append(r.email);
                        }
                    } else {
                        if (numSociosWithoutEmail == null) {
                            numSociosWithoutEmail = new StringBuilder();
                            numSociosWithoutEmail.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutEmail.append(";").append(r.fk_numSocio);
                        }
                    }
                }
            }

            // When no selected member is reachable on the chosen channel, its builder is still
            // null, toString throws, and a message is shown instead of sending. For the app,
            // member numbers are wrapped as an array such as '[101,102]'.
            String param = "";
            try {
                if (type == 1) {
                    param = numbers.toString();
                } else if (type == 2) {
                    param = emails.toString();
                } else if (type == 3) {
                    param = "[" + apps.toString() + "]";
                }
            } catch (Exception e) {
                showAlertDialogMessage("", getString(R.string.virtualGymgymreservationsblockdetails_16));
                return;
            }

            // If some selected members lack the channel, a warning lists their numbers and sending
            // goes on only if confirmed. Selecting 101 with the app and 102 without, type 3 warns
            // about 102 and then sends '[101]'.
            if ((numSociosWithoutNumber != null && type == 1) || (numSociosWithoutEmail != null && type == 2) || (numSociosWithoutApp != null && type == 3)) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                if (type == 1) {
                    builder1.setTitle(R.string.virtualGymgymreservationsblockdetails_17);
                    builder1.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_18), numSociosWithoutNumber));
                } else if (type == 2) {
                    builder1.setTitle(R.string.virtualGymgymreservationsblockdetails_19);
                    builder1.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_20), numSociosWithoutEmail));
                } else if (type == 3) {
                    builder1.setTitle(R.string.virtualGymgymreservationsblockdetails_21);
                    builder1.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_22), numSociosWithoutApp));
                }
                builder1.setCancelable(false);
                final String finalParam = param;
                builder1.setPositiveButton(R.string.virtualGymgymreservationsblockdetails_23,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendNotificationByType(type, finalParam);

                            }
                        });

                builder1.setNegativeButton(R.string.virtualGymgymreservationsblockdetails_24,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder1.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = builder1.create();
                alertDialog.show();
            } else {
                sendNotificationByType(type, param);
            }


        }
    }

    /**
     * Performs the send: type 1 opens the messaging app with the numbers, type 2 an e-mail chooser
     * addressed to all collected e-mails, and type 3 stores the member array in preferences and
     * opens the notification screen with request code 1000.
     */
    private void sendNotificationByType(int type, String param) {
        if (type == 1) {
            try {
                // The SMS screen opens with the collected numbers.


                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("sms_body", "");
                    intent.setData(Uri.parse("sms: " + param));
                    startActivity(intent);
            } catch (Exception e) {
                // Reached when starting the messaging app throws, for example when no app can
                // handle the intent.
                Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_25, Toast.LENGTH_LONG).show();
            }
        } else if (type == 2) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", param, null));

                startActivity(Intent.createChooser(emailIntent, getString(R.string.virtualGymgymreservationsblockdetails_26)));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_27, Toast.LENGTH_LONG).show();
            }
        } else if (type == 3) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // Both values are committed before the notification screen is started, so they are
            // already written when it opens.
            prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
            prefs.edit().putString("arrayOfClientOrEmployee", param).commit();
            Intent secondActivity = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
            startActivityForResult(secondActivity, 1000);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 2001 from the add screen (request 2000) marks the caller for reload and
        // reloads the block; results for any other request code are ignored.
        if (requestCode == 2000) {
            if (resultCode == 2001) {
                activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                getRoomBlockDetails();
            }
        }

    }

}
