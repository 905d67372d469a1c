/*
 * Wraps a screen's root view in a layout that adds a banner ad, and requests an interstitial for
 * the same screen. The intercepted object's simple class name picks the ad unit from targets. For
 * two classes, getView first reads private fields by reflection, either to skip ads or to pick a
 * unit by recipe category. It then hands the chosen unit to getViewInflated for the banner and to
 * setIntersitials for the interstitial. Both lookup tables are static and filled once when the
 * class loads.
 */
package com.renvetia.aspects.Advices;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.renvetia.aspects.R;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Hashtable;

public class AdMob {
    /**
     * Maps a class's simple name to its ad unit path; any class not listed here gets no banner and
     * no interstitial.
     */
    private static Dictionary<String, String> targets = new Hashtable<>();
    /**
     * Maps a recipe category value to its ad unit path; getView looks here only for
     * RecetasListaCategorias.
     */
    private static Dictionary<String, String> categoriasRecetas = new Hashtable<>();

    static {
        targets.put("ConcursantesYjurado", "/YOUR_NETWORK_CODE/masterchef_app_pt/concorrentesejurados");
        targets.put("FotoGaleria", "/YOUR_NETWORK_CODE/masterchef_app_pt/fotos");
        targets.put("MasterChef", "/YOUR_NETWORK_CODE/masterchef_app_pt/home");
        targets.put("JuegoSemanalActivity", "/YOUR_NETWORK_CODE/masterchef_app_pt/jogodasemana");
        targets.put("JuegosFragment", "/YOUR_NETWORK_CODE/masterchef_app_pt/jogos");
        targets.put("Noticias", "/YOUR_NETWORK_CODE/masterchef_app_pt/noticias");
        targets.put("JuegosRecetasFragment", "/YOUR_NETWORK_CODE/masterchef_app_pt/jogosdereceitas");
        targets.put("Retodetails", "/YOUR_NETWORK_CODE/masterchef_app_pt/secondscreen");
        // The real ad unit for recipe lists is chosen by category
        targets.put("RecetasListaCategorias", "#");

        categoriasRecetas.put("Entradas", "/YOUR_NETWORK_CODE/masterchef_app_pt/receitas/entradas");
        categoriasRecetas.put("Peixes", "/YOUR_NETWORK_CODE/masterchef_app_pt/receitas/peixes");
        categoriasRecetas.put("Carnes", "/YOUR_NETWORK_CODE/masterchef_app_pt/receitas/carnes");
        categoriasRecetas.put("Sobremesas", "/YOUR_NETWORK_CODE/masterchef_app_pt/receitas/sobremesas");
        categoriasRecetas.put("Vegetarianos", "/YOUR_NETWORK_CODE/masterchef_app_pt/receitas/vegetarianos");
    }

    /**
     * Returns returnValue unchanged when pointcutObject is null, its class is not in targets, or a
     * Retodetails screen has secuencial 0; otherwise it returns the new holder view that contains
     * the original. When wrapping happens, returnValue must be a ViewGroup because of the cast
     * below.
     */
    public static Object getView(Object returnValue, Object pointcutObject) {

        if (pointcutObject != null) {
            String className = pointcutObject.getClass().getSimpleName();
            String targetId = targets.get(className);
            if (targetId != null) {
                Activity context = null;
                if (pointcutObject instanceof Activity) {
                    context = (Activity) pointcutObject;
                    // For Retodetails, reads reto.secuencial; a value of 0 returns the original
                    // view with no banner and no interstitial. If reading the fields throws, the
                    // stack trace is printed and ads are still added.
                    if (className.equals("Retodetails")) {
                        try {
                            Field retoField = pointcutObject.getClass().getDeclaredField("reto");
                            Object retoValue = retoField.get(pointcutObject);
                            Field secuencialField = retoValue.getClass().getDeclaredField("secuencial");
                            secuencialField.setAccessible(true);
                            int secuencial = secuencialField.getInt(retoValue);

                            if(secuencial == 0)
                                return returnValue;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (className.equals("RecetasListaCategorias")) {
                        try {
                            Field categoriaField = pointcutObject.getClass().getDeclaredField("categoria");
                            categoriaField.setAccessible(true);
                            // Replaces the "#" entry with the unit for the screen's category; for
                            // example, categoria "Carnes" gives the path ending in
                            // receitas/carnes.
                            targetId = categoriasRecetas.get((String)categoriaField.get(pointcutObject));
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A fragment has no layout inflater of its own, so its host activity is used for
                // inflating and for the ad objects.
                if (pointcutObject instanceof Fragment) {
                    context = ((Fragment) pointcutObject).getActivity();
                }
                returnValue = getViewInflated(context, (ViewGroup) returnValue, targetId);
                setIntersitials(context, targetId);
            }

        }

        return returnValue;

    }

    /**
     * The holder layout has two slots: rootViewContainer receives the caller's view and
     * adMobContainer receives the banner. The method returns the holder, so the caller ends up
     * with its own view nested inside it.
     */
    private static ViewGroup getViewInflated(final Activity activity, ViewGroup returnValue, String contextName) {
        ViewGroup admobContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.admob_holder, null, false);
        ViewGroup rootContainer = (ViewGroup) admobContainer.findViewById(R.id.rootViewContainer);
        rootContainer.addView(returnValue);
        final PublisherAdView decoratedAdView = new PublisherAdView(activity);
        decoratedAdView.setAdUnitId(contextName);
        // SMART_BANNER makes the banner width follow the screen width.
        AdSize adSize = AdSize.SMART_BANNER;
        decoratedAdView.setAdSizes(adSize);
        ViewGroup adContainer = (ViewGroup) admobContainer.findViewById(R.id.adMobContainer);
        adContainer.addView(decoratedAdView);
        final PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("366A264CC57F72862F4E447ECE6B4EFA")
                .addTestDevice("57FD12849CE1EBE802B059B564EA365F")
                .build();

        // The Handler is bound to the calling thread's looper; the load is posted 1000 ms later
        // and then routed through runOnUiThread so it runs on the UI thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decoratedAdView.loadAd(adRequest);
                    }
                });
            }
        }, 1000);
        return admobContainer;

    }

    /**
     * Each call builds a new InterstitialAd. The listener shows the ad as soon as it finishes
     * loading and ignores load failures, so every wrapped view triggers its own interstitial
     * request and display.
     */
    public static void setIntersitials(final Activity context, String targetId) {

        AdRequest adRequest = null;
        final InterstitialAd interstitial = new InterstitialAd(context);

        interstitial.setAdUnitId(targetId);

        adRequest = new AdRequest.Builder()
                .addTestDevice("57FD12849CE1EBE802B059B564EA365F")
                .addTestDevice("366A264CC57F72862F4E447ECE6B4EFA")
                .build();
        if (adRequest != null) {
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLoaded() {
                    interstitial.show();
                }
            });
        }


    }

}
