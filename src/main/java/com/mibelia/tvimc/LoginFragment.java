/*
 * Supplies one page of the login carousel. A page is either the final page, with Facebook,
 * registration, sign-in, guest and terms controls, or a text page whose images and strings depend
 * on position. newInstance stores ultimo and position in both fields and arguments, and onCreate
 * restores them. onCreateView then hands a closure to the ViewCreation aspect so that createView
 * can build the layout from those fields. Each button either starts another screen and finishes
 * the host, or calls back into Login.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class LoginFragment extends Fragment {

    /**
     * Built once per class load and reused for every onCreateView join point.
     */
    private static JoinPoint.StaticPart createViewStaticPart = null;

    // Describes the execution of onCreateView for the ViewCreation aspect
    static {
        Factory factory = new Factory("LoginFragment.java", LoginFragment.class);
        createViewStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.LoginFragment",
                        "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                        "inflater:container:savedInstanceState", "", "android.view.View"), 63);
    }

    /**
     * These values live in fields and in the arguments. A fragment recreated by the system reads
     * them back from the arguments in onCreate.
     */
    public static LoginFragment newInstance(boolean isUltimaPos, int position) {
        LoginFragment f = new LoginFragment();
        f.ultimo = isUltimaPos;
        f.position = position;
        Bundle args = new Bundle();
        args.putBoolean("ultimo", isUltimaPos);
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    private boolean ultimo;
    private boolean datos;
    private int position;
    private String mContent = "???";
    private static final String KEY_CONTENT = "TestFragment:Content";

    private RelativeLayout img_fondo;
    private ImageView img_normal;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state replaces the default "???" only when the key is present.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }

        Bundle args = getArguments();
        if (args != null) {
            // The current field value is the fallback, so a missing key leaves whatever
            // newInstance set.
            ultimo = args.getBoolean("ultimo", ultimo);
            position = args.getInt("position", position);
        }

        settings = getActivity().getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        editor = settings.edit();

    }

    /**
     * Reads fragment.ultimo and fragment.position, which onCreate restores beforehand; point is
     * not used.
     */
    static final View createView(final LoginFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint point) {
        View v;

        if(fragment.ultimo) {
            v = inflater.inflate(R.layout.login_botones, null);

            LinearLayout bt1 = (LinearLayout) v.findViewById(R.id.iv_facebook);
            bt1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

					// The completion callback passed here is empty, so this page does nothing once
					// the Facebook flow returns.
					FacebookAPI.sharedSession(fragment.getActivity()).loginWithRegister(fragment.getActivity(), new FacebookAPI.FacebookAPIInterface() {
						@Override
						public void onComplete(String mode, Object ob) {

						}
					});


                }
            });

            LinearLayout bt2 = (LinearLayout) v.findViewById(R.id.registrarse);
            bt2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Register and sign-in both start their screen with salir false and then
                    // finish the host activity, so Back does not return to the carousel.
                    fragment.startActivity(new Intent(fragment.getActivity(),
                            Registro.class).putExtra("salir", false));
                    fragment.getActivity().finish();
                }
            });

            LinearLayout bt3 = (LinearLayout) v.findViewById(R.id.iniciarSesion);
            bt3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    fragment.startActivity(new Intent(fragment.getActivity(),
                            IniciarSesion.class).putExtra("salir", false));
                    fragment.getActivity().finish();
                }
            });

            // The guest button requires the host to be a Login, since it casts to call
            // iniciarSesion.
            v.findViewById(R.id.invitado).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ((Login) fragment.getActivity()).iniciarSesion();
                }
            });

            TextView condiciones = (TextView) v.findViewById(R.id.condiciones);
            condiciones.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Opens VVWebViewActivity with Utils.urlCondiciones as the url extra.
                    Intent intentWeb = new Intent(fragment.getActivity(),
                            VVWebViewActivity.class).putExtra("url", Utils.urlCondiciones);
                    fragment.startActivity(intentWeb);

                }
            });
        } else {
            v = inflater.inflate(R.layout.login_textos, null);
            TextView tx1 = (TextView) v.findViewById(R.id.tx1);
            TextView tx2 = (TextView) v.findViewById(R.id.tx2);
            fragment.img_fondo = (RelativeLayout) v.findViewById(R.id.img_fondo);
            fragment.img_normal = (ImageView) v.findViewById(R.id.img_normal);

            // Positions 0 and 1 get their own art and text. Any other value, negative or larger,
            // falls through to the third set.
            if(fragment.position == 0) {
                fragment.img_fondo.setBackgroundResource(R.drawable.login_fondo_1);
                fragment.img_normal.setImageResource(R.drawable.login_img_1);

                tx1.setText(fragment.getResources().getString(R.string.carrusel_titulo_0));
                tx2.setText(fragment.getResources().getString(R.string.carrusel_0));

            } else if(fragment.position == 1) {

                fragment.img_fondo.setBackgroundResource(R.drawable.login_fondo_2);
                fragment.img_normal.setImageResource(R.drawable.login_img_2);

                tx1.setText(fragment.getResources().getString(R.string.carrusel_titulo_1));
                tx2.setText(fragment.getResources().getString(R.string.carrusel_1));
            } else {

                fragment.img_fondo.setBackgroundResource(R.drawable.login_fondo_3);
                fragment.img_normal.setImageResource(R.drawable.login_img_3);

                tx1.setText(fragment.getResources().getString(R.string.carrusel_titulo_2));
                tx2.setText(fragment.getResources().getString(R.string.carrusel_2));
            }
        }


        return v;
    }

    // Builds the view through the ViewCreation aspect, which runs createView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The join point records this fragment as both this and target, along with the three
            // arguments.
            JoinPoint point = Factory.makeJP(createViewStaticPart, this, this,
                    new Object[] { inflater, container, savedInstanceState });
            ViewCreation creation = ViewCreation.aspectOf();
            // The slots must stay in the order LoginFragmentCreateViewClosure.run reads them.
            Object[] state = { this, inflater, container, savedInstanceState, point };
            return (View) creation.handleViews(
                    new LoginFragmentCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
        } catch (Throwable t) {
            // Checked throwables pass through unwrapped, because rethrow's cast is erased.
            throw LoginFragment.<RuntimeException>rethrow(t);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This literal equals KEY_CONTENT, which is the key onCreate looks up.
        outState.putString("TestFragment:Content", mContent);
    }

    @SuppressWarnings("unused")
    private String id() {
        // Builds a device UUID without storing it. The high 64 bits come from the ANDROID_ID
        // string's hash, and the low 64 from the device id hash shifted up 32 bits and OR'd with
        // the SIM serial hash.
        final TelephonyManager tm = (TelephonyManager) getActivity().getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text null, so the hashCode calls
        // below never run on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is a no-op and the original throwable propagates. Callers pick
        // T as RuntimeException to avoid a throws clause.
        throw (T) thrown;
    }
}
