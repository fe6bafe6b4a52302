/*
 * Builds the download screen in code, runs a Descarcator on a thread named "Descarcator" and turns
 * the callbacks it receives into header text, a percent bar, details, a final message and an
 * optional retry button. The descarcator field is the only link back to the download: porneste
 * replaces it on each start or retry, the traffic dialog answers through it and onDestroy cancels
 * through it.
 */
package com.alsavex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Ecranul de download: porneste Descarcator pe propriul fir la fiecare
 * pornire a aplicatiei si arata progresul, erorile si intrebarea de
 * trafic. Iesirea din ecran anuleaza descarcarea (.tmp ramane).
 */
public final class EcranDescarcare extends Activity
        implements Descarcator.Ascultator {

    TextView antet;           // faza, fisierul, index/total
    ProgressBar bara;
    TextView detalii;         // MB facuti din total, viteza, timp ramas
    TextView mesaj;           // eroarea sau "gata"
    Button reincearca;
    /**
     * Holds only the downloader of the latest start, so after a retry both the traffic answer and
     * the cancel in onDestroy go to the newest instance.
     */
    private Descarcator descarcator;

    @Override
    protected void onCreate(Bundle stare) {
        super.onCreate(stare);
        LinearLayout ecran = new LinearLayout(this);
        ecran.setOrientation(LinearLayout.VERTICAL);
        ecran.setPadding(32, 32, 32, 32);
        antet = new TextView(this);
        bara = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bara.setMax(100);
        detalii = new TextView(this);
        mesaj = new TextView(this);
        reincearca = new Button(this);
        reincearca.setText("Reincearca");
        reincearca.setVisibility(View.GONE);
        reincearca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { porneste(); }
        });
        ecran.addView(antet);
        ecran.addView(bara);
        ecran.addView(detalii);
        ecran.addView(mesaj);
        ecran.addView(reincearca);
        setContentView(ecran);
        porneste();
    }

    /**
     * Clearing mesaj matters because an empty mesaj is what the tests and the Telefon runner take
     * as a run still in progress.
     */
    private void porneste() {
        mesaj.setText("");
        reincearca.setVisibility(View.GONE);
        descarcator = new Descarcator(this, getExternalFilesDir(null), this);
        // The cancel test finds this thread by its name, so the name is relied on.
        new Thread(descarcator, "Descarcator").start();
    }

    @Override
    protected void onDestroy() {
        descarcator.anuleaza();
        super.onDestroy();
    }

    // -- Descarcator.Ascultator, pe firul principal --

    public void peProgres(Descarcator.Progres p) {
        // Any phase other than FAZA_DESCARCARE is shown as "Verific"; in that phase only the
        // header and bar change, so detalii keeps its last text.
        boolean descarca = Descarcator.FAZA_DESCARCARE.equals(p.faza);
        antet.setText((descarca ? "Descarc" : "Verific") + " " + p.fisier
                + " (" + p.index + "/" + p.total + ")");
        bara.setProgress(p.procent);
        if (!descarca) return;
        // The long cast cuts speed to whole KB/s; for example 5242880 of 53477376 bytes at 524288
        // B/s gives "5.0 / 51.0 MB, 512 KB/s".
        String d = mb(p.octetiFacuti) + " / " + mb(p.octetiTotal) + " MB, "
                + (long) (p.vitezaBps / 1024) + " KB/s";
        // A negative estimate leaves the time out; 125 seconds adds ", mai sunt 2 min 5 s".
        if (p.secundeRamase >= 0) {
            d += ", mai sunt " + p.secundeRamase / 60 + " min "
                    + p.secundeRamase % 60 + " s";
        }
        detalii.setText(d);
    }

    public void peEroare(String text, boolean poateReincerca) {
        mesaj.setText(text);
        reincearca.setVisibility(poateReincerca ? View.VISIBLE : View.GONE);
    }

    public void peGata(boolean aDescarcatCeva) {
        bara.setProgress(100);
        mesaj.setText(aDescarcatCeva
                ? "Continutul jocului a fost descarcat si este gata."
                : "Continutul jocului este gata.");
    }

    public void peIntrebareTrafic(long octeti) {
        DialogInterface.OnClickListener raspuns =
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int buton) {
                descarcator.raspundeTrafic(
                        buton == DialogInterface.BUTTON_POSITIVE);
            }
        };
        // Both buttons share one listener that passes true only for BUTTON_POSITIVE, and
        // setCancelable(false) keeps back or outside taps from closing the dialog without an
        // answer.
        new AlertDialog.Builder(this)
                .setMessage("Esti pe o retea contorizata. Descarcarea are "
                        + mb(octeti) + " MB.\nContinui?")
                .setPositiveButton("Da", raspuns)
                .setNegativeButton("Nu", raspuns)
                .setCancelable(false)
                .show();
    }

    /**
     * Bytes to MiB with one decimal; Locale.US keeps the dot whatever the phone's language, so
     * 53477376 bytes gives "51.0".
     */
    private static String mb(long octeti) {
        return String.format(Locale.US, "%.1f", octeti / 1048576.0);
    }
}
