/*
 * Runs EcranDescarcare under Robolectric against a ServerContinut serving a temporary folder at
 * Descarcator.BAZA_URL, then checks the screen's texts and the files written to the app's external
 * files folder. Each test starts from three small files without manifest.json, so the server
 * builds the manifest itself, and with 4096 MB of registered free space; tests needing other
 * entries write their own manifest with manifest and intrare. ruleaza builds the activity and
 * pumps the main looper until mesaj is not empty, and the data folder is kept between the ruleaza
 * calls of one test, which is how later starts see earlier downloads.
 */
package com.alsavex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Ecranul de download pornit ca de telefon, contra ServerContinut. */
@RunWith(RobolectricTestRunner.class)
public final class EcranDescarcareTest {

    private static final String GATA_DESCARCAT =
            "Continutul jocului a fost descarcat si este gata.";
    private static final String GATA = "Continutul jocului este gata.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File continut;       // dosarul servit
    private File date;           // datele aplicatiei
    private ServerContinut server;

    @Before
    public void pregateste() throws Exception {
        continut = tmp.newFolder("continut");
        scrie(continut, "override/index.txt", "root/\nharti/\n");
        scrie(continut, "root/setari.txt", "limba=ro\n");
        scrie(continut, "harti/inceput.txt", "harta 16x16\n");
        server = new ServerContinut(continut, Descarcator.BAZA_URL);
        date = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        spatiu(4096);
    }

    @After
    public void opreste() {
        if (server != null) server.opreste();
    }

    // -- sarcinile aplicatiei --

    @Test
    public void primaPornireDescarcaTotContinutul() throws Exception {
        EcranDescarcare e = ruleaza();
        assertEquals(GATA_DESCARCAT, text(e.mesaj));
        assertEquals(100, e.bara.getProgress());
        // The header keeps the last progress report, so it names the file fetched last, third of
        // three.
        assertEquals("Descarc harti/inceput.txt (3/3)", text(e.antet));
        assertTrue(text(e.detalii), text(e.detalii).contains(" MB, "));
        for (String cale : new String[] {"override/index.txt",
                "root/setari.txt", "harti/inceput.txt"}) {
            assertArrayEquals(cale, citeste(continut, cale), citeste(date, cale));
        }
    }

    @Test
    public void pornireUlterioaraVerificaDoarCandTrebuie() throws Exception {
        // A second start on the same data folder fetches nothing and, going by the empty header,
        // reports no progress.
        ruleaza();
        EcranDescarcare e = ruleaza();
        assertEquals(GATA, text(e.mesaj));
        assertEquals("", text(e.antet));     // sondajul a trecut
        // Corrupting one local file makes the next start fetch that file only, as "(1/1)" shows.
        scrie(date, "root/setari.txt", "stricat");
        e = ruleaza();
        assertEquals(GATA_DESCARCAT, text(e.mesaj));
        assertEquals("Descarc root/setari.txt (1/1)", text(e.antet));
        assertArrayEquals(citeste(continut, "root/setari.txt"),
                citeste(date, "root/setari.txt"));
        // The marker file under root/ forces a check of every file; the header has two spaces
        // because the check phase reports an empty file name, giving "Verific " + "" + " (3/3)".
        scrie(date, "root/DBG_DESCARCARE_VERIFICA_TOT", "");
        e = ruleaza();
        assertEquals(GATA, text(e.mesaj));
        assertEquals("Verific  (3/3)", text(e.antet));
    }

    @Test
    public void faraServerPornesteDoarCuContinutComplet() throws Exception {
        server.opreste();
        server = null;
        EcranDescarcare e = ruleaza();
        assertTrue(text(e.mesaj).startsWith("Nu pot contacta serverul"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
        server = new ServerContinut(continut, Descarcator.BAZA_URL);
        // porneste runs on this click and hides the button at once, before the new thread reports
        // anything.
        e.reincearca.performClick();
        assertEquals(View.GONE, e.reincearca.getVisibility());
        asteapta(e);
        assertEquals(GATA_DESCARCAT, text(e.mesaj));
        server.opreste();
        server = null;
        // With no server again a start still ends with GATA, because every file is already
        // complete on disk.
        assertEquals(GATA, text(ruleaza().mesaj));
    }

    @Test
    public void tmpulSeContinuaCuRangeSauDeLaZero() throws Exception {
        // serverul are alt inceput decat manifestul: doar continuarea
        // .tmp-ului cu Range (206) da sha256-ul asteptat
        String bun = "0123456789abcdefghij";
        scrie(continut, "harti/mare.bin", "XXXXXXXXXXabcdefghij");
        manifest(intrare("harti/mare.bin", bun));
        // The 10-byte .tmp matches the first 10 bytes of bun, so resuming from byte 10 gets
        // "abcdefghij" with 206 and yields bun.
        scrie(date, "harti/mare.bin.tmp", "0123456789");
        assertEquals(GATA_DESCARCAT, text(ruleaza().mesaj));
        assertEquals(bun, new String(citeste(date, "harti/mare.bin"),
                StandardCharsets.UTF_8));
        // un server care ignora Range (200): fisierul se ia de la zero
        scrie(continut, "harti/mare.bin", bun);
        // Now the server answers 200 with the whole file, so the .tmp content must be dropped and
        // the file taken from the start; the served file equals bun again, so the hash matches.
        server.faraRange = true;
        new File(date, "harti/mare.bin").delete();
        scrie(date, "harti/mare.bin.tmp", "0123456789");
        assertEquals(GATA_DESCARCAT, text(ruleaza().mesaj));
        assertEquals(bun, new String(citeste(date, "harti/mare.bin"),
                StandardCharsets.UTF_8));
        assertFalse(jurnal().contains("a picat"));   // fara incercari pierdute
    }

    @Test
    public void reteaContorizataIntreabaPestePrag() throws Exception {
        mare();
        ActivityController<EcranDescarcare> c = porneste();
        // No network is set in this test, yet the traffic question is expected; 51 << 20 =
        // 53477376 bytes, which mb shows as "51.0".
        AlertDialog d = intrebare(null);
        assertEquals("Esti pe o retea contorizata. Descarcarea are 51.0 MB."
                + "\nContinui?", shadowOf(d).getMessage().toString());
        // Refusing ends the run with a Wi-Fi hint and a retry button.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EcranDescarcare e = asteapta(c.get());
        assertTrue(text(e.mesaj).contains("Conecteaza-te la Wi-Fi"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
        e.reincearca.performClick();
        // The retry asks again, and intrebare(d) waits for a dialog other than the refused one.
        intrebare(d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(GATA_DESCARCAT, text(asteapta(e).mesaj));
        assertEquals(51L << 20, new File(date, "mare.bin").length());
        // pe Wi-Fi nu se intreaba
        new File(date, "mare.bin").delete();
        // With Wi-Fi active the download must finish without a dialog; one left open would keep
        // mesaj empty until the 30 s limit of asteapta and fail the check.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        assertEquals(GATA_DESCARCAT, text(ruleaza().mesaj));
    }

    @Test
    public void iesireaDinEcranAnuleazaDescarcarea() throws Exception {
        mare();
        scrie(date, "mare.bin.tmp", "partial");
        ActivityController<EcranDescarcare> c = porneste();
        intrebare(null);
        // Destroying runs onDestroy, which cancels the downloader while the traffic question is
        // still open.
        c.pause().stop().destroy();
        // Every thread named "Descarcator" must end within 10 s of the cancel.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("Descarcator")) continue;
            t.join(10000);
            assertFalse(t.isAlive());
        }
        // Running queued main-thread work after the thread ended must still leave mesaj empty, so
        // no error or finish is reported after a cancel, and the partial .tmp stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(c.get().mesaj));
        assertTrue(new File(date, "mare.bin.tmp").isFile());
    }

    @Test
    public void eroriCuReincearca() throws Exception {
        // 100 MB free is below the 200 MB the downloader reports as needed, even for these small
        // files.
        spatiu(100);
        EcranDescarcare e = ruleaza();
        assertTrue(text(e.mesaj), text(e.mesaj).contains(
                "Necesar: 200 MB\nDisponibil: 100 MB"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
        spatiu(4096);

        // The manifest's sha256 is of "limba=en\n" while the server serves "limba=ro\n", so the
        // fetched file fails the check.
        manifest(intrare("root/setari.txt", "limba=en\n"));  // alt sha256
        e = ruleaza();
        assertTrue(text(e.mesaj).startsWith(
                "Fisierul descarcat nu e valid:\nroot/setari.txt"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
        // The bad file is not kept, and the log shows the manifest was fetched again before giving
        // up.
        assertFalse(new File(date, "root/setari.txt").exists());
        assertTrue(jurnal().contains("root/setari.txt -> reiau manifestul"));

        // The only entry is for profile "pc", which is skipped, leaving no file to fetch.
        manifest(intrare("root/setari.txt", "limba=ro\n").put("profil", "pc"));
        e = ruleaza();
        assertTrue(text(e.mesaj).startsWith(
                "Manifestul serverului nu contine niciun fisier"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
    }

    /** Versiune noua publicata cat timp ecranul intreaba de trafic. */
    @Test
    public void versiuneaNouaDinManifestulReluatSeVerificaToata() throws Exception {
        ruleaza();
        mare();
        ActivityController<EcranDescarcare> c = porneste();
        AlertDialog d = intrebare(null);
        // Changed on the server after it was already checked locally, so only a full re-check
        // fetches it again.
        scrie(continut, "root/setari.txt", "limba=en\n");   // deja verificat
        // Overwriting the first byte of the big file changes its hash, so it no longer matches the
        // manifest read before the question, and the server's built manifest now has a new
        // version, being a hash of all entries.
        RandomAccessFile f = new RandomAccessFile(new File(continut, "mare.bin"), "rw");
        f.write(1);                                         // hash gresit -> reluare
        f.close();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(GATA_DESCARCAT, text(asteapta(c.get()).mesaj));
        // The final comparison comes after one more start, whose result is not asserted.
        ruleaza();
        assertArrayEquals(citeste(continut, "root/setari.txt"),
                citeste(date, "root/setari.txt"));
    }

    /** Rangul, apoi marimea; un fisier care nu vine (3 incercari) opreste tot. */
    @Test
    public void ordineaDescarcariiSiConexiuneaCarePica() throws Exception {
        // Five entries; root/lipsa.txt is not in the served folder, so the server answers 404 for
        // it.
        scrie(continut, "c.txt", "ccc");
        scrie(continut, "lib/z.bin", "zzzzzzzzzzzzzzzzzzzz");
        scrie(continut, "harti/b.txt", "b");
        manifest(intrare("override/index.txt", "root/\nharti/\n"),
                intrare("c.txt", "ccc"), intrare("root/lipsa.txt", "0123456789"),
                intrare("lib/z.bin", "zzzzzzzzzzzzzzzzzzzz"),
                intrare("harti/b.txt", "b"));
        EcranDescarcare e = ruleaza();
        assertTrue(text(e.mesaj).startsWith("Conexiunea s-a intrerupt"));
        assertEquals(View.VISIBLE, e.reincearca.getVisibility());
        // The run stops on root/lipsa.txt as third of five: override/index.txt and c.txt were
        // fetched before it, lib/z.bin and harti/b.txt never were.
        assertEquals("Descarc root/lipsa.txt (3/5)", text(e.antet));
        assertTrue(new File(date, "override/index.txt").isFile());
        assertTrue(new File(date, "c.txt").isFile());
        assertFalse(new File(date, "lib/z.bin").exists());
        assertFalse(new File(date, "harti/b.txt").exists());
    }

    // -- reguli --

    @Test
    public void manifestulPastreazaDoarIntrarileSigurePentruTelefon()
            throws Exception {
        String setari = "limba=ro\n";
        JSONObject faraOcteti = intrare("root/setari2.txt", setari);
        faraOcteti.remove("octeti");
        JSONObject shaScurt = intrare("root/setari3.txt", setari);
        // Dropping the first hex digit leaves 63 characters instead of 64.
        shaScurt.put("sha256", shaScurt.getString("sha256").substring(1));
        // Of the eleven entries only root/setari.txt and harti/inceput.txt with profile "mobil"
        // are kept, hence "(2/2)"; the rest are dropped for profile "pc", an escaping, absolute,
        // backslash, folder or dot-dot path, the state file's own name, a missing size or a short
        // hash.
        manifest(intrare("root/setari.txt", setari),
                intrare("harti/inceput.txt", "harta 16x16\n").put("profil", "mobil"),
                intrare("harti/pc.txt", setari).put("profil", "pc"),
                intrare("../x", setari), intrare("/abs", setari),
                intrare("a\\b", setari), intrare("a/", setari),
                intrare("a/../b", setari), intrare("stare_descarcare.json", setari),
                faraOcteti, shaScurt);
        EcranDescarcare e = ruleaza();
        assertEquals(GATA_DESCARCAT, text(e.mesaj));
        assertEquals("Descarc harti/inceput.txt (2/2)", text(e.antet));
        assertTrue(new File(date, "root/setari.txt").isFile());
    }

    @Test
    public void politicaInstalareCereDoarExistenta() throws Exception {
        manifest(intrare("root/setari.txt", "limba=ro\n").put("politica", "instalare"),
                intrare("harti/inceput.txt", "harta 16x16\n"));
        // The local file differs from the manifest hash, yet with policy "instalare" it is left as
        // is and only the other file is fetched.
        scrie(date, "root/setari.txt", "limba=en, schimbata de joc\n");
        EcranDescarcare e = ruleaza();
        assertEquals("Descarc harti/inceput.txt (1/1)", text(e.antet));
        assertEquals("limba=en, schimbata de joc\n", new String(
                citeste(date, "root/setari.txt"), StandardCharsets.UTF_8));
        e = ruleaza();
        assertEquals(GATA, text(e.mesaj));
        assertEquals("", text(e.antet));     // sondajul a trecut
    }

    @Test
    public void stareaCoruptaCereVerificareCompleta() throws Exception {
        ruleaza();
        // Truncated JSON in the state file makes the next start check all three files, which pass,
        // so nothing is fetched.
        scrie(date, "stare_descarcare.json", "{\"versiune\": ");
        EcranDescarcare e = ruleaza();
        assertEquals(GATA, text(e.mesaj));
        assertEquals("Verific  (3/3)", text(e.antet));
    }

    // -- ajutoare --

    private ActivityController<EcranDescarcare> porneste() {
        // setup() takes the activity through onCreate, so the download thread is already running
        // on return.
        return Robolectric.buildActivity(EcranDescarcare.class).setup();
    }

    private EcranDescarcare ruleaza() throws InterruptedException {
        return asteapta(porneste().get());
    }

    /** Ruleaza firul principal pana cand ecranul e gata sau arata o eroare. */
    private static EcranDescarcare asteapta(EcranDescarcare e)
            throws InterruptedException {
        // Gives up after 30 s and returns anyway, leaving the caller's asserts to fail; each pass
        // runs queued main-thread callbacks, then sleeps so the download thread can move on.
        long limita = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (text(e.mesaj).isEmpty()
                && System.currentTimeMillis() < limita);
        return e;
    }

    /** Asteapta o intrebare de trafic noua, alta decat 'veche'. */
    private static AlertDialog intrebare(AlertDialog veche)
            throws InterruptedException {
        long limita = System.currentTimeMillis() + 30000;
        AlertDialog d;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // The newest dialog is compared by identity with veche, since a refused dialog stays
            // the latest until another is shown.
            d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        } while ((d == null || d == veche)
                && System.currentTimeMillis() < limita);
        // Fails on timeout either way, with d still null or still veche.
        assertNotSame(veche, d);
        return d;
    }

    private static String text(android.widget.TextView v) {
        return v.getText().toString();
    }

    private void spatiu(long mb) {
        // Turns megabytes into the shadow's block count and registers it as total, free and
        // available; the product is a long since mb is long, and only the quotient is cast to int.
        int blocuri = (int) (mb * (1 << 20) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(date, blocuri, blocuri, blocuri);
    }

    /** 51 MB, peste pragul de confirmare pe retea contorizata. */
    private void mare() throws Exception {
        RandomAccessFile f = new RandomAccessFile(new File(continut, "mare.bin"), "rw");
        // Sized to 53477376 bytes without writing any data.
        f.setLength(51L << 20);
        f.close();
    }

    private void manifest(JSONObject... intrari) throws Exception {
        // A manifest.json in the served folder is returned by the server instead of a built one;
        // its version is fixed at "t1".
        scrie(continut, "manifest.json", new JSONObject().put("versiune", "t1")
                .put("fisiere", new JSONArray(Arrays.asList(intrari))).toString());
    }

    private static JSONObject intrare(String cale, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // The size is the UTF-8 byte count and the hash that of the same bytes, so the entry
        // matches a file written by scrie with the same text; callers change profil or add keys
        // with put.
        return new JSONObject().put("cale", cale).put("octeti", b.length)
                .put("sha256", ServerContinut.hex(
                        MessageDigest.getInstance("SHA-256").digest(b)))
                .put("profil", "comun");
    }

    private static void scrie(File dir, String cale, String text) throws Exception {
        File f = new File(dir, cale);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String jurnal() throws Exception {
        return new String(citeste(date, "logs/descarcator.txt"),
                StandardCharsets.UTF_8);
    }

    private static byte[] citeste(File dir, String cale) throws Exception {
        return Files.readAllBytes(new File(dir, cale).toPath());
    }
}
