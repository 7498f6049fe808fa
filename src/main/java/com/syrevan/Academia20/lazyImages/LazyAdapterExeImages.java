/*
 * Loads an image for every exercise of a training plan into one shared image button. The
 * constructor stores the plan, the first exercise and the button, and builds an
 * ImageLoaderExeImages from the application context and the first exercise. It then calls
 * getImagesOfExercises. That method walks the plan by index and builds a CDN URL from each
 * exercise's runtime class name and id. It hands every URL to the loader together with the
 * exercise and the same button.
 */
package com.syrevan.Academia20.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.SubPlanoTreino;

public class LazyAdapterExeImages  {
    private SubPlanoTreino firstExercise;
    private ListaPlanoTreino planoTreino;
    private Activity activity; 
    private LayoutInflater inflater = null;

    public ImageLoaderExeImages imageLoader;

    public ImageButton bt_imagemExercicio;
    
    public LazyAdapterExeImages(Activity a, ListaPlanoTreino plano, ImageButton imagem1, SubPlanoTreino firstExercicio) {
        firstExercise = firstExercicio;
        planoTreino = plano;
        
    	activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoaderExeImages(activity.getApplicationContext(), firstExercise);
        
        bt_imagemExercicio = imagem1;
        // Must stay last: it reads planoTreino, imageLoader and bt_imagemExercicio, so all three
        // have to be assigned before it runs.
        getImagesOfExercises();
    }
    
    public void getImagesOfExercises(){
    	
    	String url = "";
    	int tamanhoListaPlanoTreino = planoTreino.receberTamanho();
		for(int index = 0; index < tamanhoListaPlanoTreino; index++){
			// Null entries are skipped, so gaps in the plan do not stop the loop.
			SubPlanoTreino exe = planoTreino.receberExercicioPorIndice(index);
			if(exe != null){
				// The simple name of the concrete subclass picks the image folder. For example, an
				// Alongamentos entry with id 12 gives AMAZON_IMAGES_URL + "alongamentos/12.png".
				// Matching ignores case.
				String classe = exe.getClass().getSimpleName();
				String idExercicio = exe.getIdExercicio();
				// Reset on every pass so a URL built for the previous exercise is never reused for
				// this one.
				url = "";
				if(classe.equalsIgnoreCase(Constants.CLASS_PLANO_MUSCULACAO)){
					url = Constants.AMAZON_IMAGES_URL + "musculacao/" + idExercicio + ".png";
				}else if(classe.equalsIgnoreCase(Constants.CLASS_PLANO_TREINO_FUNCIONAL)){
					url = Constants.AMAZON_IMAGES_URL + "treinoFuncional/" + idExercicio + ".png";
				}else if(classe.equalsIgnoreCase(Constants.CLASS_PLANO_CARDIO)){
					url = Constants.AMAZON_IMAGES_URL + "cardioFitness/" + idExercicio + ".png";
				}else if(classe.equalsIgnoreCase(Constants.CLASS_PLANO_ALONGAMENTOS)){
					url = Constants.AMAZON_IMAGES_URL + "alongamentos/" + idExercicio + ".png";
				}
				// A class matching none of the four names leaves url empty and gets no image
				// request.
				if(url.length() > 0){
					imageLoader.DisplayImage(url, exe, bt_imagemExercicio);
				}
			}
		}
    }
}
