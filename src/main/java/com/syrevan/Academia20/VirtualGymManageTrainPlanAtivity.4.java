package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;
import java.util.HashMap;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
	ImageButton imageButtonSingleSelection,imageButtonMultipleSelection;

	Button buttonGuardar;

	ProgressDialog progressDialog;

	ImageView imageViewAddType,imageViewEditType;

	ImageButton imageButtonEditGeneralInfo;

	TextView textViewEditParameters;

	View viewAux;

	String name = "";

	String inicio = "";
	String fim = "";
	String notasCliente = "";
	String notasProf = "";

	ArrayList <Integer> globalParameters = new ArrayList<>();
	ArrayList <Integer> globalObjetives = new ArrayList<>();

	int indexTiposPlanos = 0;
	ArrayList <TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
	HashMap <Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<>();

	TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

	public Boolean exitDialogFlag = false;

	boolean multipleSelection = false;

	ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;


	//used for multiple selection
	ArrayList<TrainingPlanConfigSingleton.Item> aux;

	private void setInitalLayout(){

		// Listener for Editing prescription parameters
		textViewEditParameters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until a multiple selection list exists.
				if (aux!=null) {
					itemsToChange = new ArrayList<>();
					HashMap<Integer, Integer> numberPerId = new HashMap<>();
					ArrayList<Integer> addedpresValues = new ArrayList<>();
					ArrayList<TrainingPlanConfigSingleton.Item> presValues = new ArrayList<>();
					for (TrainingPlanConfigSingleton.Item item : aux) {
						if (item.tag.equals("exercise")) {
							if (item.addParametersToMultipleChange) {
								// An exercise may appear more than once in aux; this keeps each
								// one once in itemsToChange.
								if (!itemsToChange.contains(item)) {
									itemsToChange.add(item);
								}
								if (item.subItems != null) {
									for (TrainingPlanConfigSingleton.Item i : item.subItems) {
										// Only sub items with an empty tag are treated as
										// prescription parameters.
										if (i.tag.equals("")) {
											// The first selected exercise carrying a parameter id
											// supplies its item to presValues, and its count
											// starts at 1. addedpresValues and presValues are
											// filled together, so an id's index in one is its
											// index in the other.
											if (!addedpresValues.contains(i.id) && i.addParameter) {
												presValues.add(i);
												addedpresValues.add(i.id);
												numberPerId.put(i.id, 1);
											} else if (i.addParameter){
												// Later exercises with the same id only raise the
												// count. For example, three exercises sharing id 5
												// give numberPerId 5 -> 3.
												int last = numberPerId.get(i.id);
												numberPerId.put(i.id, last + 1);
												int pos = addedpresValues.indexOf(i.id);
												// When any later value differs from the first one
												// kept, that first item is marked so the editing
												// screen can show the values as mixed. The flag is
												// set on the item held in presValues.
												if (!presValues.get(pos).result.equals(i.result)){
													presValues.get(pos).hasDifferentValues = true;
												}

											}
										}
									}
								}
							}
						}
					}
					// Request code 40000 sets this result apart from the general info screen,
					// which uses 10000.
					Intent i = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
					i.putExtra("hideFase",true);
					i.putExtra("prescriptionParameters",presValues);
					i.putExtra("numberPerId",numberPerId);
					startActivityForResult(i, 40000);
				}
			}
		});
		textViewEditParameters.setVisibility(View.GONE);
		textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		viewAux.setVisibility(View.VISIBLE);
		imageViewEditType.setVisibility(View.VISIBLE);
		imageViewAddType.setVisibility(View.VISIBLE);

		imageButtonSingleSelection.setVisibility(View.GONE);
		imageButtonMultipleSelection.setVisibility(View.VISIBLE);

		imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewEditParameters.setVisibility(View.GONE);
				viewAux.setVisibility(View.VISIBLE);
				imageViewEditType.setVisibility(View.VISIBLE);
				imageViewAddType.setVisibility(View.VISIBLE);
				multipleSelection = false;
				changePlanType();
				imageButtonSingleSelection.setVisibility(View.GONE);
				imageButtonMultipleSelection.setVisibility(View.VISIBLE);
			}
		});

		imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Multiple selection shows the parameter editing link and hides the single type
				// controls; single selection below does the reverse. In both, only the button for
				// the other mode stays visible.
				textViewEditParameters.setVisibility(View.VISIBLE);
				viewAux.setVisibility(View.GONE);
				imageViewEditType.setVisibility(View.GONE);
				imageViewAddType.setVisibility(View.GONE);
				multipleSelection = true;
				changePlanType();
				imageButtonSingleSelection.setVisibility(View.VISIBLE);
				imageButtonMultipleSelection.setVisibility(View.GONE);
			}
		});


		setGlobalParameters();

		imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
				// Type 1 opens general info for the whole plan; type 2 edits the current plan type
				// and type 3 creates a new one, and all three return with request code 10000.
				i.putExtra("type",1);
				i.putExtra("name",name);
				i.putExtra("notasCliente",notasCliente);
				i.putExtra("notasProf",notasProf);
				i.putExtra("inicio",inicio);
				i.putExtra("fim",fim);
				i.putExtra("objectives", globalObjetives);
				i.putExtra("parameters", globalParameters);
				startActivityForResult(i,10000);
			}
		});

		setTypePlansLayout();

		// Listener to edit type plans
		imageViewEditType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList <String> namestoValidate = new ArrayList<>();
				for (TrainingPlanConfigSingleton.Item item : tiposPlanos){
					namestoValidate.add(item.desc.toUpperCase());
				}


				String options []= new String[]{getString(R.string.option_type_plan_1),
						getString(R.string.option_type_plan_2),getString(R.string.option_type_plan_3),
						getString(R.string.add_element_label),getString(R.string.option_type_plan_4)};

				// With a single type the delete option is dropped, so the list always keeps at
				// least one type; the switch positions 0 to 3 stay the same either way.
				if (tiposPlanos.size()==1){
					options = new String []{getString(R.string.option_type_plan_1),
							getString(R.string.option_type_plan_2),getString(R.string.option_type_plan_3),getString(R.string.add_element_label)};
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
				builder.setTitle(R.string.VirtualGymCalendarActivity_9)
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case 0:
										replicateType();
										break;
									case 1:
										Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
										i.putExtra("type",2);
										i.putExtra("name",tiposPlanos.get(indexTiposPlanos).desc);
										i.putExtra("objectives", tiposPlanos.get(indexTiposPlanos).objetives);
										i.putExtra("parameters", tiposPlanos.get(indexTiposPlanos).parameters);
										// Upper-cased names of the existing types are passed so
										// the next screen can check a name against them regardless
										// of case.
										i.putExtra("namestoValidate", namestoValidate);
										startActivityForResult(i,10000);
										break;
									case 2:
										final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.clear_plan_label)
												.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														// Clears the list in place, so the current type
														// keeps its map key with no exercises.
														exercises.get(indexTiposPlanos).clear();
														changePlanType();
													}
												})
												.setNegativeButton(getString(R.string.no),null);

										android.support.v7.app.AlertDialog alertDialog = builder.create();
										alertDialog.show();
										break;
									case 3:
										exercisePopup(new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost"),0);
										break;
									case 4:
										final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.delete_plan_type_question)
												.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														deleteTypeByIndex(indexTiposPlanos);
														// Index is reset to the first type because the
														// deleted position may now be past the end or hold a
														// different type.
														indexTiposPlanos = 0;
														changePlanType();
													}
												})
												.setNegativeButton(getString(R.string.no),null);

										android.support.v7.app.AlertDialog alertDialog2 = builder2.create();
										alertDialog2.show();
										break;
									default:
										break;
								}
							}
						});
				builder.create().show();
			}
		});

		//Add new type
		imageViewAddType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList <String> namestoValidate = new ArrayList<>();
				for (TrainingPlanConfigSingleton.Item item : tiposPlanos){
					namestoValidate.add(item.desc.toUpperCase());
				}
				ArrayList <String> tiposPlanosAux = new ArrayList<>();

				for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.defaultPlanAlternatives){
					// Default alternatives whose name already exists, ignoring case, are left out.
					if (!namestoValidate.contains(aux.desc.toUpperCase())){
						String desc = aux.desc;
						// A one-character name is wrapped in a formatted label before it is shown.
						if (desc.length()==1){
							desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
						}
						tiposPlanosAux.add(desc);
					}
				}

				// The create option is always added last, so its index is size-1 and every default
				// comes before it.
				tiposPlanosAux.add(getString(R.string.create_plan_type_label));
				// If the create option is the only entry, the chooser is skipped and the create
				// screen opens directly.
				if (tiposPlanosAux.size()==1){
					Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
					i.putExtra("type",3);
					i.putExtra("name","");
					i.putExtra("objectives", new ArrayList<Integer>());
					i.putExtra("parameters", new ArrayList<Integer>());
					i.putExtra("namestoValidate", namestoValidate);
					startActivityForResult(i,10000);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
					builder.setTitle(R.string.choose_type_plan_to_add)
							.setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == tiposPlanosAux.size() - 1){
										Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
										i.putExtra("type",3);
										i.putExtra("name","");
										i.putExtra("objectives", new ArrayList<Integer>());
										i.putExtra("parameters", new ArrayList<Integer>());
										i.putExtra("namestoValidate", namestoValidate);
										startActivityForResult(i,10000);
									}
									else{
										// Set before adding a type picked from the defaults; the
										// type starts with empty objective and parameter lists.
										exitDialogFlag = true;
										addType(tiposPlanosAux.get(which),new ArrayList<Integer>(),new ArrayList<Integer>());
									}
								}
							});
					builder.create().show();
				}
			}
		});

		//Save Button
		buttonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against starting a second save while the progress dialog is still up.
				if (!isBeingSaved){
					isBeingSaved = true;
					progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1),
							getString(R.string.VirtualGymTrainingDataActivity_2));
					save();
				}
			}
		});
	}
	private boolean isBeingSaved = false;

	private void deleteTypeByIndex(int index){
		// When the deleted type is the last one, no later key needs to shift, so its map entry and
		// list entry are dropped directly; keys stay 0..size-1.
		if (index == tiposPlanos.size()-1){
			exercises.remove(index);
			tiposPlanos.remove(index);
		}
		else{
			// O tipo não é o último: reindexar os exercícios seguintes
			HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux = new HashMap<>();
			exercisesAux.putAll(exercises);
			tiposPlanos.remove(index);
			exercises.clear();
			// Loop runs over the already shrunk list, so the old highest key is never copied back
			// and the map again matches tiposPlanos one to one.
			for (int i=0;i<tiposPlanos.size();i++){
				if (i<index){
					exercises.put(i, exercisesAux.get(i));
				}
				else{
					exercises.put(i, exercisesAux.get(i+1));
				}
			}

		}
		// Redrawn after the map and list agree, since the layout reads both by index.
		setTypePlansLayout();
	}
	public int pos = 0;
	private void save(){
		save(false);
	}
}
