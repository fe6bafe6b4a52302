package com.alsavex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Inlocuitor al telefonului: ruleaza aplicatia sub Robolectric, cum o
 * ruleaza un telefon, si tipareste fiecare text nou al ecranului de
 * download. Porneste cu: mvn -q test -Dtest=Telefon
 *   -Dcontinut=dosar  continutul servit de ServerContinut (gol: fara server)
 *   -Dspatiu=MB       spatiul liber al telefonului (4096)
 *   -Dcontorizat=true retea contorizata in loc de Wi-Fi
 *   -Dtrafic=da|nu    raspunsul la intrebarea de trafic (da)
 *   -Dporniri=N       pornirile aplicatiei pe acelasi dosar de date (2)
 */
@RunWith(RobolectricTestRunner.class)
public final class Telefon {

    @Test
    public void ruleaza() throws Exception {
        String continut = System.getProperty("continut", "stubs/continut");
        ServerContinut server = continut.isEmpty() ? null
                : new ServerContinut(new File(continut), Descarcator.BAZA_URL);
        Context app = RuntimeEnvironment.getApplication();
        int blocuri = (int) (Long.getLong("spatiu", 4096) * (1 << 20)
                / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null),
                blocuri, blocuri, blocuri);
        if (!Boolean.getBoolean("contorizat")) {
            shadowOf((ConnectivityManager) app.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
        }
        boolean da = !"nu".equals(System.getProperty("trafic", "da"));
        int porniri = Integer.getInteger("porniri", 2);
        for (int k = 1; k <= porniri; k++) {
            System.out.println("== pornirea " + k);
            ActivityController<EcranDescarcare> c =
                    Robolectric.buildActivity(EcranDescarcare.class).setup();
            EcranDescarcare e = c.get();
            String ultimul = " | ";
            do {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog d = (AlertDialog)
                        ShadowAlertDialog.getLatestAlertDialog();
                if (d != null && d.isShowing()) {
                    System.out.println(shadowOf(d).getMessage()
                            + " -> " + (da ? "Da" : "Nu"));
                    d.getButton(da ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE).performClick();
                }
                String text = e.antet.getText() + " | " + e.detalii.getText();
                if (!text.equals(ultimul)) System.out.println(text);
                ultimul = text;
            } while (e.mesaj.getText().length() == 0);
            System.out.println(e.mesaj.getText());
            if (e.reincearca.getVisibility() == View.VISIBLE) {
                System.out.println("[" + e.reincearca.getText() + "]");
            }
            c.pause().stop().destroy();
        }
        if (server != null) server.opreste();
    }
}
