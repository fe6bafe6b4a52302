/*
 * Keeps the game's local data directory in step with a JSON manifest fetched from the content
 * server, keeping only entries for the "comun" and "mobil" profiles. When the stored state is
 * complete, the version matches and a size sample passes, it starts straight away; otherwise it
 * hashes local files to build a work list. Each missing or mismatched file is downloaded into a
 * ".tmp" sibling, resumed with an HTTP Range request, checked for size and SHA-256, then renamed
 * into place. A JSON state file in the data root caches hash, size and mtime per path, plus the
 * synced version and a completeness flag, so later runs can skip rehashing. The work runs inside
 * run() on the caller's thread; progress, errors, completion and the metered-traffic question
 * reach the listener through a main-looper Handler, and the UI replies through raspundeTrafic or
 * anuleaza.
 */
package com.alsavex.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descarca si verifica continutul jocului dupa manifestul serverului:
 * sha256 si marimi pe fiecare fisier, reluare dupa conexiune cazuta
 * (.tmp si continuare cu Range) si stare persistenta intre porniri.
 *
 * Ruleaza pe propriul fir (Runnable); progresul si rezultatele ajung
 * la UI exclusiv prin Handler(main).
 */
public final class Descarcator implements Runnable {

    /** Adresa de baza a continutului. */
    public static final String BAZA_URL =
            System.getProperty("alsavex.baza", "http://203.0.113.10/date");
    /** Manifestul serverului. */
    public static final String URL_MANIFEST = BAZA_URL + "/manifest.json";

    /** Fazele raportate in Progres pentru bara superioara a UI-ului. */
    public static final String FAZA_VERIFICARE = "verificare";
    /**
     * Selects how raporteaza computes the percentage: from bytes in this phase, from the file
     * index in verification.
     */
    public static final String FAZA_DESCARCARE = "descarcare";

    // -- interfata UI (apelata pe firul principal) --

    public interface Ascultator {
        /**
         * Receives a fresh Progres object on each report; unforced reports are throttled to one
         * per 150 ms.
         */
        void peProgres(Progres p);
        /**
         * In this class poateReincerca is false only when the data root is null; every other error
         * is reported as retryable.
         */
        void peEroare(String mesaj, boolean poateReincerca);
        /**
         * aDescarcatCeva is true only after the download loop finishes; the offline start, the
         * fast path and the nothing-to-download case pass false.
         */
        void peGata(boolean aDescarcatCeva);
        /**
         * octeti is the total size still to fetch; the worker thread stays blocked until
         * raspundeTrafic or anuleaza is called.
         */
        void peIntrebareTrafic(long octeti);
    }

    /** Stare de progres pentru ecranul de download. */
    public static final class Progres {
        public String faza = FAZA_VERIFICARE;
        public String fisier = "";
        /**
         * One-based position of the current file within the current phase's list, out of total.
         */
        public int index;
        public int total;
        /**
         * Session byte count, including resumed .tmp prefixes and complete .tmp files found after
         * a restart.
         */
        public long octetiFacuti;
        public long octetiTotal;
        public double vitezaBps;          // viteza medie pe ultima fereastra de o secunda
        public long secundeRamase = -1;   // -1 = necunoscut
        /**
         * In the verification phase it is index*100/total, so it only reaches 100 on the final
         * forced report.
         */
        public int procent;               // 0..100
    }

    // -- implementare --

    private static final String TAG = "Eldoria2Desc";
    /**
     * Lives in the data root; caleValida rejects this exact path so no manifest entry can
     * overwrite it.
     */
    private static final String NUME_STARE = "stare_descarcare.json";
    /**
     * Applies only to R_RETEA; hash, disk and cancel results end the retry loop at once.
     */
    private static final int INCERCARI_RETEA = 3;
    /**
     * 64 KiB, used for every read and hash buffer and as the initial capacity of the manifest
     * buffer.
     */
    private static final int BUCATA = 64 * 1024;
    /**
     * Both timeouts are in milliseconds and are applied to every connection opened by deschide.
     */
    private static final int TIMEOUT_CONECTARE = 8000;
    private static final int TIMEOUT_CITIRE = 20000;
    /** Marja de siguranta la spatiu: 200 MB. */
    private static final long MARJA_SPATIU = 200L << 20;
    /** Prag de confirmare pe retea contorizata: 50 MB. */
    private static final long PRAG_CONFIRMARE = 50L << 20;

    /**
     * Results of descarcaUnul: R_HASH triggers one manifest refresh, R_ANULAT ends quietly, and
     * the others become a message through mesajEsec.
     */
    private static final int R_OK = 0;
    private static final int R_HASH = 1;
    private static final int R_RETEA = 2;
    private static final int R_DISC = 3;
    private static final int R_ANULAT = 4;

    /**
     * Lowercase digits for hex(); comparisons with manifest hashes use equalsIgnoreCase, so case
     * does not matter.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Context ctx;
    /**
     * May be null; lucreaza then reports an error, and jurnal writes only to Logcat.
     */
    private final File rad;               // radacina datelor
    private final Ascultator asc;
    /**
     * Bound to the main looper; every listener callback is posted through it, never called
     * directly from the worker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Guards raspunsTrafic; anuleaza also notifies it so a worker waiting for the traffic answer
     * sees the cancellation.
     */
    private final Object lacatTrafic = new Object();

    /** Cache: cale relativa -> sha256, octeti, mtime. */
    private final Map<String, Fisa> fise = new HashMap<String, Fisa>();
    /**
     * Taken from the state file and replaced by the manifest version only after every entry has
     * been verified or downloaded.
     */
    private String versiuneLocala = "";
    private String versiuneManifest = "";
    private boolean completLocal;     // toate fisierele descarcate si verificate

    /**
     * Volatile because other threads set it while the worker polls it between chunks, files and
     * phases.
     */
    private volatile boolean anulat;
    private final String userAgent;

    // contorizari / viteza
    private long octetiTotal;         // pentru toata sesiunea
    /**
     * Worker-only progress counters; they are reset just before the download loop starts.
     */
    private long octetiFacuti;
    /**
     * Time of the last report, used for the 150 ms throttle in raporteaza.
     */
    private long ultimulRaport;
    /**
     * Start of the speed window and the session byte count at that moment; raporteaza derives
     * vitezaBps from both.
     */
    private long tFereastra;
    private long octetiFereastra;
    private double vitezaBps;
    private String fisierCurent = "";
    private int idxCurent;
    private int nrFisiere;

    // confirmare trafic retea contorizata
    private int raspunsTrafic;        // 0 = asteapta, 1 = da, 2 = nu
    /**
     * Time of the last state write; unforced saves within 3 seconds of it are skipped.
     */
    private long ultimaSalvare;

    public Descarcator(Context ctx, File radacinaDate, Ascultator asc) {
        // The user agent is built once, here, from the package version name, or "?" if that cannot
        // be read.
        this.ctx = ctx.getApplicationContext();
        this.rad = radacinaDate;
        this.asc = asc;
        this.userAgent = "Alsavex/" + versiuneAplicatie() + " (Android)";
    }

    /** Cerere de anulare -- sigura din orice fir. */
    public void anuleaza() {
        anulat = true;
        // The notify wakes asteaptaConfirmare before its 500 ms timeout, so it sees the flag and
        // stops waiting.
        synchronized (lacatTrafic) { lacatTrafic.notifyAll(); }
    }

    /** Raspunsul UI-ului la intrebarea de trafic retea (thread UI). */
    public void raspundeTrafic(boolean accepta) {
        synchronized (lacatTrafic) {
            // 1 means accept and 2 means refuse; asteaptaConfirmare resets the value to 0 before
            // posting its question.
            raspunsTrafic = accepta ? 1 : 2;
            lacatTrafic.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            // Any Throwable, including the RuntimeException from sha256(), is turned into a
            // retryable error, which eroare drops after cancellation.
            lucreaza();
        } catch (Throwable t) {
            // niciodata nu lasam firul sa moara cu UI-ul in asteptare
            Log.e(TAG, "descarcare esuata", t);
            jurnal("EXCEPTIE " + t);
            eroare("A aparut o eroare neasteptata:\n" + scurt(t), true);
        }
    }

    /**
     * Steps run strictly in order: read state, fetch manifest, filter entries, fast path, verify,
     * check space and traffic, download. Each exit posts one result through eroare or gata, or
     * nothing after cancellation.
     */
    private void lucreaza() {
        if (rad == null) {
            eroare("Nu gasesc directorul de date al aplicatiei.\n"
                    + "Verifica daca telefonul are memoria interna disponibila.",
                    false);
            return;
        }
        // The directory must exist before the state file and log can be written under it.
        rad.mkdirs();
        jurnal("--- pornire, radacina=" + rad);

        // The state is loaded first because an unreachable server falls back on completLocal and
        // the cached entries.
        citesteStare();

        // 1. manifest
        JSONObject manifest;
        try {
            manifest = new JSONObject(new String(
                    descarcaTot(URL_MANIFEST), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Offline start: when the last run finished and the cache has entries, the game starts
            // without a manifest.
            if (completLocal && !fise.isEmpty()) {
                jurnal("manifest indisponibil (" + scurt(e)
                        + "), dar starea locala e completa -> pornim jocul");
                gata(false);
                return;
            }
            eroare("Nu pot contacta serverul de continut.\n" + scurt(e)
                    + "\n\nVerifica internetul si incearca din nou.", true);
            return;
        }
        // An empty version turns off the fast path below, so every start then verifies the files.
        versiuneManifest = manifest.optString("versiune", "");

        // 2. intrarile de pe acest client (comune + mobil, in ordine)
        List<Intrare> intrari = citesteIntrari(manifest);
        // Happens when "fisiere" is missing or every entry was filtered out by profile, path, size
        // or hash length.
        if (intrari.isEmpty()) {
            eroare("Manifestul serverului nu contine niciun fisier pentru telefon.\n"
                    + "Incearca mai tarziu.", true);
            return;
        }
        jurnal("manifest versiune=" + versiuneManifest
                + " intrari=" + intrari.size());

        // 3. cale rapida: versiune identica + sondaj de marimi -> fara
        // verificarea completa a integritatii
        if (completLocal && !versiuneManifest.isEmpty()
                && versiuneManifest.equals(versiuneLocala)
                && !forteazaVerificareTotala()
                && sondaj(intrari)) {
            // Only sizes were compared; no hashes are recomputed and the cache and state file are
            // left unchanged.
            jurnal("cale rapida: versiune identica + sondaj trecut -> pornim jocul");
            gata(false);
            return;
        }

        // 4. verificarea integritatii + lista de lucru
        List<Intrare> deDescarcat = verifica(intrari);
        // On cancel verifica returns a partial list, which is thrown away here.
        if (anulat) return;

        // 5. descarcare
        salveazaStare(true);
        // The forced save just above persists the hashes verifica added to fise, even if the
        // download later fails.
        if (deDescarcat.isEmpty()) {
            // Everything matched, so recording the manifest version lets the next start take the
            // fast path.
            completLocal = true;
            versiuneLocala = versiuneManifest;
            salveazaStare(true);
            jurnal("nimic de descarcat");
            gata(false);
            return;
        }

        // total is the bytes to fetch and mare the largest single entry, both used in the space
        // check.
        long total = 0, mare = 0;
        for (Intrare i : deDescarcat) {
            total += i.octeti;
            if (i.octeti > mare) mare = i.octeti;
        }
        jurnal("de descarcat: " + deDescarcat.size() + " fisiere, "
                + mb(total) + " MB");

        // 5a. spatiu suficient
        completLocal = false;          // continutul local nu mai e complet
        salveazaStare(true);           // persista imediat
        // Example: 300 MB to fetch with a largest file of 100 MB needs 300 + 100 + 200 = 600 MB
        // free.
        long necesar = total + mare + MARJA_SPATIU;
        long liber = spatiuLiber();
        // A result of -1 means the free space is unknown, and the check is skipped.
        if (liber >= 0 && liber < necesar) {
            eroare("Nu ai destul spatiu liber.\n\n"
                    + "Necesar: " + mb(necesar) + " MB\n"
                    + "Disponibil: " + mb(liber) + " MB\n\n"
                    + "Elibereaza spatiu si incearca din nou.", true);
            return;
        }

        // 5b. avertisment de trafic retea contorizata peste prag
        if (total > PRAG_CONFIRMARE && reteaContorizata()) {
            // Blocks the worker until the UI answers or the task is cancelled; after a cancel
            // eroare posts nothing.
            if (!asteaptaConfirmare(total)) {
                jurnal("utilizatorul a refuzat descarcarea pe retea contorizata");
                eroare("Descarcarea a fost oprita.\n"
                        + "Conecteaza-te la Wi-Fi si apasa Reincearca.", true);
                return;
            }
        }
        // Catches a cancellation that arrived while the traffic question was open.
        if (anulat) return;

        // 5c. ordine: rang, apoi marime, apoi cale
        Collections.sort(deDescarcat, new Comparator<Intrare>() {
            // Rank 0 first, then smaller files, with the path breaking ties so the order is
            // deterministic.
            public int compare(Intrare a, Intrare b) {
                if (a.rang != b.rang) return a.rang < b.rang ? -1 : 1;
                if (a.octeti != b.octeti) return a.octeti < b.octeti ? -1 : 1;
                return a.cale.compareTo(b.cale);
            }
        });
        // Counters cover only this download plan; a manifest refresh may still shift octetiTotal.
        octetiTotal = total;
        octetiFacuti = 0;
        tFereastra = System.currentTimeMillis();
        octetiFereastra = 0;

        // Allows one manifest refresh per run, not one per file.
        boolean manifestReimprospatat = false;
        for (int k = 0; k < deDescarcat.size(); k++) {
            if (anulat) return;
            Intrare intrare = deDescarcat.get(k);
            fisierCurent = intrare.cale;
            idxCurent = k + 1;
            nrFisiere = deDescarcat.size();
            // Forced report, so each new file name reaches the UI despite the throttle.
            raporteaza(FAZA_DESCARCARE, true);

            int rez = descarcaUnul(intrare);
            // hash gresit -> manifestul poate fi nou: il reluam o singura data
            if (rez == R_HASH && !manifestReimprospatat) {
                jurnal("hash gresit la " + intrare.cale
                        + " -> reiau manifestul");
                manifestReimprospatat = true;
                // The tail from the failing entry onward is a view over the same Intrare objects,
                // updated in place, so the retry uses the new size, hash and URL. If the refresh
                // fails, rez stays R_HASH and becomes an error.
                if (reimprospateazaManifest(
                        deDescarcat.subList(k, deDescarcat.size()))) {
                    rez = descarcaUnul(intrare);
                }
            }
            // Cancellation exits without posting anything or saving the state.
            if (rez == R_ANULAT) return;
            if (rez != R_OK) {
                // Saving here keeps the cache entries of files finished so far for the next
                // attempt.
                salveazaStare(true);
                eroare(mesajEsec(rez, intrare), true);
                return;
            }
            // Forced after files of at least 1 MiB (1048576 bytes); after smaller ones the 3 s
            // throttle applies.
            salveazaStare(intrare.octeti >= (1 << 20));
        }

        // Reached only when every entry returned R_OK.
        completLocal = true;
        versiuneLocala = versiuneManifest;
        salveazaStare(true);
        jurnal("descarcare terminata: " + mb(octetiFacuti) + " MB");
        gata(true);
    }

    // -- manifest --

    private List<Intrare> citesteIntrari(JSONObject manifest) {
        // A missing "fisiere" array gives an empty list, which lucreaza reports as an error.
        JSONArray fis = manifest.optJSONArray("fisiere");
        List<Intrare> out = new ArrayList<Intrare>();
        if (fis == null) return out;
        for (int k = 0; k < fis.length(); k++) {
            JSONObject o = fis.optJSONObject(k);
            if (o == null) continue;
            // A missing profile counts as "comun"; any profile other than "comun" or "mobil" is
            // skipped.
            String profil = o.optString("profil", "comun");
            if (!"comun".equals(profil) && !"mobil".equals(profil)) continue;
            String cale = o.optString("cale", "");
            if (!caleValida(cale)) {
                jurnal("cale respinsa din manifest: " + cale);
                continue;   // niciodata afara din radacina datelor
            }
            Intrare i = new Intrare();
            i.cale = cale;
            // The -1 and "" defaults make entries without a size or a 64-character hash fail the
            // filter below.
            i.octeti = o.optLong("octeti", -1);
            i.sha256 = o.optString("sha256", "");
            i.politica = o.optString("politica", "sincron");
            String url = o.optString("url", "");
            // An explicit url wins unless it is empty or the literal string "null"; otherwise it
            // is base plus relative path, encoded later by curata.
            i.url = url.length() > 0 && !"null".equals(url)
                    ? url : BAZA_URL + "/" + cale;
            i.rang = rang(cale);
            // Only the hash length is checked here, not whether its characters are hex.
            if (i.octeti < 0 || i.sha256.length() != 64) continue;
            out.add(i);
        }
        return out;
    }

    /** Re-parseaza manifestul si actualizeaza fisierele ramase. */
    private boolean reimprospateazaManifest(List<Intrare> ramase) {
        try {
            JSONObject manifest = new JSONObject(new String(
                    descarcaTot(URL_MANIFEST), StandardCharsets.UTF_8));
            Map<String, Intrare> noi = new HashMap<String, Intrare>();
            for (Intrare i : citesteIntrari(manifest)) {
                noi.put(i.cale, i);
            }
            // versiunea ramane cea de la inceput: doar fisierele ramase se
            // aliniaza la manifestul nou, deci pornirea urmatoare verifica tot
            for (Intrare i : ramase) {
                Intrare nou = noi.get(i.cale);
                // Entries missing from the new manifest keep their old data; politica and rang are
                // never updated.
                if (nou == null) continue;
                // Shifts the session total by the size change; for example, an entry going from 10
                // MB to 12 MB adds 2 MB.
                octetiTotal += nou.octeti - i.octeti;
                i.octeti = nou.octeti;
                i.sha256 = nou.sha256;
                i.url = nou.url;
            }
            // Returns true once the manifest parsed, even if no remaining entry matched.
            return true;
        } catch (Exception e) {
            jurnal("reimprospatarea manifestului a esuat: " + scurt(e));
            return false;
        }
    }

    // -- reguli de cale --

    /** Fara cale absoluta, "..", backslash sau NUL. */
    private static boolean caleValida(String c) {
        // Only whole ".." segments are rejected, so a name such as "a..b" is accepted.
        if (c == null || c.length() == 0 || c.charAt(0) == '/'
                || c.indexOf('\\') >= 0 || c.indexOf('\0') >= 0
                || c.equals("..") || c.startsWith("../")
                || c.contains("/../") || c.endsWith("/..")
                || c.endsWith("/")) return false;
        // Exact comparison, so only the top-level state file name is refused.
        return !c.equals(NUME_STARE);  // fisierul de stare nu vine din manifest
    }

    /** 0 indexul override, 1 continut esential, 2 restul. */
    private static int rang(String cale) {
        // Checked before the "override/" prefix; for example, "lib/x.so" and "readme.txt" give 1,
        // and "maps/a.bin" gives 2.
        if (cale.equals("override/index.txt")) return 0;
        if (cale.startsWith("lib/") || cale.startsWith("root/")
                || cale.startsWith("uiscript/")
                || cale.startsWith("uiscript_mobile/")
                || cale.startsWith("locales/") || cale.startsWith("locale/")
                || cale.startsWith("override/")
                || cale.indexOf('/') < 0) return 1;
        return 2;
    }

    // -- sondaj de marimi --

    /** Verifica marimile pentru ~32 de intrari esantionate si pentru cea mai mare. */
    private boolean sondaj(List<Intrare> intrari) {
        int n = intrari.size();
        // Example: 100 entries give pas 3 and check indices 0, 3, …, 99 (34 entries); 20 entries
        // give pas 1 and check all of them.
        int pas = Math.max(1, n / 32);
        Intrare ceaMaiMare = null;
        for (Intrare i : intrari) {
            if (ceaMaiMare == null || i.octeti > ceaMaiMare.octeti) ceaMaiMare = i;
        }
        for (int k = 0; k < n; k += pas) {
            // The first mismatch fails the sample, so lucreaza falls through to full verification.
            if (!potrivesteMarimea(intrari.get(k))) return false;
        }
        // ceaMaiMare is null only for an empty list.
        return ceaMaiMare == null || potrivesteMarimea(ceaMaiMare);
    }

    private boolean potrivesteMarimea(Intrare i) {
        File f = new File(rad, i.cale);
        // politica "instalare": existenta e suficienta, fara verificare de marime
        if ("instalare".equals(i.politica)) return f.isFile();
        long n = f.length();
        // marimea 0 se potriveste doar daca fisierul chiar exista
        return n == i.octeti && (n != 0 || f.isFile());
    }

    // -- verificarea integritatii --

    private List<Intrare> verifica(List<Intrare> intrari) {
        // Keeps manifest order; every entry that fails a check is added for download.
        List<Intrare> deDescarcat = new ArrayList<Intrare>();
        int n = intrari.size();
        for (int k = 0; k < n; k++) {
            if (anulat) return deDescarcat;
            Intrare i = intrari.get(k);
            // Reports progress only at k = 0, 64, 128, …, so large lists do not flood the UI
            // thread.
            if ((k & 63) == 0) {
                fisierCurent = i.cale;
                idxCurent = k + 1;
                nrFisiere = n;
                raporteaza(FAZA_VERIFICARE, true);
            }
            File f = new File(rad, i.cale);
            // Entries with the "instalare" policy are checked for existence only, never for size
            // or hash.
            if ("instalare".equals(i.politica)) {
                if (!f.isFile()) deDescarcat.add(i);
                continue;
            }
            long marime = f.length();
            if (marime != i.octeti || (marime == 0 && !f.isFile())) {
                deDescarcat.add(i);
                continue;
            }
            // A cached hash is trusted only if size, mtime and expected hash all match; any change
            // of mtime forces a rehash.
            long mtime = f.lastModified();
            Fisa cache = fise.get(i.cale);
            if (cache != null && cache.octeti == marime
                    && cache.mtime == mtime
                    && i.sha256.equalsIgnoreCase(cache.sha256)) {
                continue;           // deja verificat, neschimbat de atunci
            }
            String sha;
            // A file that cannot be read is scheduled for download rather than failing the run.
            try { sha = hashFisier(f); } catch (IOException e) {
                deDescarcat.add(i);
                continue;
            }
            // hashFisier returns null only on cancel, so sha is not null past this check.
            if (anulat) return deDescarcat;
            if (sha != null && sha.equalsIgnoreCase(i.sha256)) {
                // Stores the manifest hash together with the size and mtime just checked, so the
                // next run can skip this file.
                fise.put(i.cale, new Fisa(i.sha256, marime, mtime));
            } else {
                deDescarcat.add(i);
            }
        }
        // A final forced report with index n brings the verification percentage to 100.
        fisierCurent = "";
        nrFisiere = n;
        idxCurent = n;
        raporteaza(FAZA_VERIFICARE, true);
        return deDescarcat;
    }

    /** SHA-256 al continutului unui fisier, sau null la anulare. */
    private String hashFisier(File f) throws IOException {
        MessageDigest d = sha256();
        byte[] buf = new byte[BUCATA];
        InputStream in = new FileInputStream(f);
        try {
            int n;
            // Checks the cancel flag after each 64 KiB chunk, so a large file stops hashing
            // quickly.
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
                if (anulat) return null;
            }
        } finally {
            inchide(in);
        }
        return hex(d.digest());
    }

    // -- descarca unui fisier, cu reluare .tmp + retea --

    private int descarcaUnul(Intrare intrare) {
        File tinta = new File(rad, intrare.cale);
        File tmp = new File(rad, intrare.cale + ".tmp");
        File dir = tinta.getParentFile();
        // Failing to create the parent directory counts as a disk error and is not retried.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            jurnal("nu pot crea directorul " + dir);
            return R_DISC;
        }
        int rez = R_RETEA;
        // Network failures wait 1.5 s, 3 s, then 4.5 s after attempts 1 to 3; dormi clears any
        // interrupt.
        for (int incercare = 1; incercare <= INCERCARI_RETEA; incercare++) {
            if (anulat) return R_ANULAT;
            rez = incearcaDescarcarea(intrare, tinta, tmp);
            if (rez == R_OK || rez == R_HASH || rez == R_DISC
                    || rez == R_ANULAT) break;
            jurnal("incercarea " + incercare + " a picat pentru "
                    + intrare.cale);
            dormi(1500L * incercare);
        }
        return rez;
    }

    private int incearcaDescarcarea(Intrare intrare, File tinta, File tmp) {
        // Snapshot used to roll the session counter back when this attempt fails.
        long octetiInainte = octetiFacuti;
        MessageDigest d = sha256();
        long facuti = 0;
        // A leftover .tmp has its prefix rehashed into d, so the final digest covers the whole
        // file.
        if (tmp.isFile()) {
            facuti = tmp.length();
            // The partial file is discarded if it is empty, longer than expected, or cannot be
            // read back.
            if (facuti <= 0 || facuti > intrare.octeti
                    || !hashPrefix(tmp, d, facuti)) {
                if (anulat) return R_ANULAT;   // .tmp ramane pentru reluare
                tmp.delete();          // partial suspect
                d.reset();
                facuti = 0;
            }
        }
        if (anulat) return R_ANULAT;
        // A .tmp of full size is finished without the network; a zero-byte entry never gets here
        // because its empty .tmp was discarded above.
        if (facuti == intrare.octeti && intrare.octeti > 0) {
            // .tmp complet dupa un restart
            if (!hex(d.digest()).equalsIgnoreCase(intrare.sha256)) {
                tmp.delete();
                d.reset();
                facuti = 0;
            } else {
                octetiFacuti += facuti;
                return finalizeaza(intrare, tinta, tmp);
            }
        }

        HttpURLConnection con = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // A Range header is sent only when facuti is greater than 0.
            con = deschide(intrare.url, facuti);
            int cod = con.getResponseCode();
            // A 200 reply to a resume carries the whole body; resetting facuti makes the stream
            // below truncate the .tmp.
            if (cod == 200 && facuti > 0) {
                // serverul ignora Range: reluam de la 0, hash-ul se reface
                facuti = 0;
                d.reset();
            } else if (cod == 416) {
                // interval respins -> incepem de la zero
                inchide(con);
                tmp.delete();
                facuti = 0;
                d.reset();
                con = deschide(intrare.url, 0);
                cod = con.getResponseCode();
            }
            // Any other status, such as 4xx, 5xx or an unfollowed redirect, is treated as a
            // retryable network failure.
            if (cod != 200 && cod != 206) {
                jurnal("HTTP " + cod + " pentru " + intrare.url);
                return R_RETEA;
            }
            // The resumed prefix is counted only once the server accepted the request.
            octetiFacuti += facuti;
            in = con.getInputStream();
            // Appends when resuming, otherwise creates or truncates the .tmp.
            out = new FileOutputStream(tmp, facuti > 0);
            byte[] buf = new byte[BUCATA];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancelling leaves the partially written .tmp for the next run to resume.
                if (anulat) return R_ANULAT;
                out.write(buf, 0, n);
                d.update(buf, 0, n);
                facuti += n;
                octetiFacuti += n;
                // Unforced report, throttled to one every 150 ms.
                raporteaza(FAZA_DESCARCARE, false);
            }
            out.flush();
            // The data is synced to storage before the size and hash checks and the rename.
            out.getFD().sync();
            inchide(out);
            out = null;
            // A short or overlong body deletes the .tmp, so the next attempt starts from byte 0.
            if (facuti != intrare.octeti) {
                jurnal("marime gresita la " + intrare.cale + ": "
                        + facuti + " != " + intrare.octeti);
                tmp.delete();          // reia de la 0
                octetiFacuti = octetiInainte;
                return R_RETEA;
            }
            // Correct size but wrong hash returns R_HASH, which lets lucreaza refresh the manifest
            // once.
            if (!hex(d.digest()).equalsIgnoreCase(intrare.sha256)) {
                jurnal("sha256 gresit la " + intrare.cale);
                tmp.delete();
                octetiFacuti = octetiInainte;
                return R_HASH;
            }
            return finalizeaza(intrare, tinta, tmp);
        } catch (IOException e) {
            // conexiunea cade la mijloc: .tmp ramane, reluam data viitoare
            // de unde s-a rupt
            octetiFacuti = octetiInainte;
            // The .tmp is kept here, so the retry in descarcaUnul resumes with Range.
            jurnal("eroare de retea la " + intrare.cale + ": " + scurt(e));
            return R_RETEA;
        } finally {
            // out is null after the successful close above, so it is closed here only on failure
            // paths.
            inchide(out);
            inchide(in);
            inchide(con);
        }
    }

    private int finalizeaza(Intrare intrare, File tinta, File tmp) {
        // If the rename fails, the existing target is deleted and the rename tried once more.
        if (!tmp.renameTo(tinta)) {
            tinta.delete();
            if (!tmp.renameTo(tinta)) {
                jurnal("nu pot redenumi " + tmp + " -> " + tinta);
                return R_DISC;
            }
        }
        // Records the real length and mtime after the rename, which verifica compares on the next
        // run.
        fise.put(intrare.cale, new Fisa(
                intrare.sha256, tinta.length(), tinta.lastModified()));
        return R_OK;
    }

    /** Hash-eaza primii 'primii' octeti ai fisierului in 'd'. */
    private boolean hashPrefix(File f, MessageDigest d, long primii) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buf = new byte[BUCATA];
            long ramas = primii;
            while (ramas > 0) {
                // Reads at most what remains; for example, a 100 KiB prefix reads 65536 and then
                // 36864 bytes.
                int n = in.read(buf, 0,
                        (int) Math.min(buf.length, ramas));
                // An early end of file returns false, so the caller discards the .tmp.
                if (n <= 0) return false;
                d.update(buf, 0, n);
                ramas -= n;
                // Cancel also returns false; the caller checks anulat first, so the .tmp is not
                // deleted.
                if (anulat) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            inchide(in);
        }
    }

    // -- conexiune --

    private HttpURLConnection deschide(String url, long deLaOctet)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(curata(url)).openConnection();
        c.setConnectTimeout(TIMEOUT_CONECTARE);
        c.setReadTimeout(TIMEOUT_CITIRE);
        c.setUseCaches(false);
        // HttpURLConnection follows redirects only within the same protocol.
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", userAgent);
        // Asks for an unencoded body, so byte counts and Range offsets match the bytes stored on
        // disk.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (deLaOctet > 0) {
            // Open-ended range from the given offset; the server should answer 206.
            c.setRequestProperty("Range", "bytes=" + deLaOctet + "-");
        }
        return c;
    }

    private byte[] descarcaTot(String url) throws IOException {
        HttpURLConnection c = deschide(url, 0);
        InputStream in = null;
        try {
            int cod = c.getResponseCode();
            // Only 200 is accepted; partial replies are not used for whole-body fetches.
            if (cod != 200) throw new IOException("HTTP " + cod);
            in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    BUCATA);
            byte[] buf = new byte[BUCATA];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The 64 MiB limit (67108864 bytes) is checked after each write, so the buffer can
                // exceed it by up to one chunk.
                if (out.size() > (64 << 20)) {
                    throw new IOException("manifest prea mare");
                }
            }
            return out.toByteArray();
        } finally {
            inchide(in);
            inchide(c);
        }
    }

    /** Procent-codeaza caracterele nesigure dintr-un URL. */
    private static String curata(String url) {
        StringBuilder sb = new StringBuilder(url.length() + 16);
        for (int k = 0; k < url.length(); k++) {
            char c = url.charAt(k);
            // trec neatinse doar cele peste 32, fara DEL, si fara "<>\^`{}|
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{}|".indexOf(c) >= 0) {
                for (byte b : String.valueOf(c)
                        .getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format(
                            Locale.US, "%02X", b & 0xff));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // -- starea persistenta --

    private void citesteStare() {
        File f = new File(rad, NUME_STARE);
        if (!f.isFile()) return;
        try {
            // limita de siguranta: 64 MiB, mai mult nu e o stare normala
            int max = (int) Math.min(f.length(), 64L << 20);
            byte[] date = new byte[max];
            InputStream in = new FileInputStream(f);
            int citit = 0;
            try {
                int n;
                // Loops because a single read may return fewer bytes than asked for.
                while (citit < max
                        && (n = in.read(date, citit, max - citit)) > 0) {
                    citit += n;
                }
            } finally {
                inchide(in);
            }
            JSONObject st = new JSONObject(new String(
                    date, StandardCharsets.UTF_8));
            versiuneLocala = st.optString("versiune", "");
            completLocal = st.optBoolean("complet", false);
            JSONArray fis = st.optJSONArray("fisiere");
            for (int k = 0; fis != null && k < fis.length(); k++) {
                JSONObject o = fis.optJSONObject(k);
                if (o == null) continue;
                String cale = o.optString("cale", "");
                if (cale.length() == 0) continue;
                // Missing fields are stored as "" or -1, which can never match verifica's cache
                // test, so those files are rehashed.
                fise.put(cale, new Fisa(o.optString("sha256", ""),
                        o.optLong("octeti", -1), o.optLong("mtime", -1)));
            }
            jurnal("stare locala: versiune=" + versiuneLocala
                    + " complet=" + completLocal
                    + " fise=" + fise.size());
        } catch (Exception e) {
            // stare corupta: tratam ca lipsa -> sincronizare completa
            jurnal("stare locala ilizibila (" + scurt(e) + "), o ignoram");
            // completLocal = false rules out both the offline start and the fast path on this run.
            fise.clear();
            completLocal = false;
        }
    }

    private void salveazaStare(boolean forta) {
        long acum = System.currentTimeMillis();
        // Example: after a save at t = 10000, an unforced call at 12000 is skipped and one at
        // 13000 writes.
        if (!forta && acum - ultimaSalvare < 3000) return;  // la maxim 3s
        ultimaSalvare = acum;
        // The JSON is built by hand, with sir() quoting and escaping each string.
        StringBuilder sb = new StringBuilder(fise.size() * 128 + 256);
        sb.append("{\n \"versiune\": ").append(sir(versiuneLocala))
          .append(",\n \"complet\": ").append(completLocal)
          .append(",\n \"fisiere\": [");
        boolean primul = true;
        for (Map.Entry<String, Fisa> e : fise.entrySet()) {
            if (!primul) sb.append(',');
            primul = false;
            Fisa f = e.getValue();
            sb.append("\n  {\"cale\": ").append(sir(e.getKey()))
              .append(", \"sha256\": ").append(sir(f.sha256))
              .append(", \"octeti\": ").append(f.octeti)
              .append(", \"mtime\": ").append(f.mtime).append('}');
        }
        sb.append("\n ]\n}\n");
        File f = new File(rad, NUME_STARE);
        // Written to a .tmp, synced, then renamed, so the state file is replaced in one step.
        File tmp = new File(rad, NUME_STARE + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
            inchide(out);
            out = null;
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (IOException e) {
            // Write failures are only logged; the run carries on with the state held in memory.
            jurnal("nu pot salva starea: " + scurt(e));
        } finally {
            inchide(out);
        }
    }

    /** Fisier de depanare care forteaza verificarea completa. */
    private boolean forteazaVerificareTotala() {
        // Only the file's presence matters; its content is never read.
        return new File(rad, "root/DBG_DESCARCARE_VERIFICA_TOT").exists();
    }

    // -- retea / spatiu --

    private boolean reteaContorizata() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure counts as an unmetered network, so no question is asked.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Octeti liberi in radacina datelor, sau -1 daca nu se poate afla. */
    private long spatiuLiber() {
        try {
            // getAvailableBytes counts the bytes available to the app on that file system.
            return new StatFs(rad.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable t) {
            return -1;
        }
    }

    private boolean asteaptaConfirmare(final long octeti) {
        // Reset before posting, so an earlier answer is not reused for this question.
        synchronized (lacatTrafic) { raspunsTrafic = 0; }
        ui.post(new Runnable() {
            public void run() { asc.peIntrebareTrafic(octeti); }
        });
        synchronized (lacatTrafic) {
            // The 500 ms wait rechecks anulat even without a notify.
            while (raspunsTrafic == 0 && !anulat) {
                try { lacatTrafic.wait(500); }
                catch (InterruptedException e) { return false; }
            }
            return raspunsTrafic == 1;
        }
    }

    // -- progresul si rezultatul, pe firul UI --

    private void raporteaza(String faza, boolean forta) {
        long acum = System.currentTimeMillis();
        // Forced reports bypass the 150 ms throttle.
        if (!forta && acum - ultimulRaport < 150) return;
        ultimulRaport = acum;
        if (acum - tFereastra >= 1000) {
            // Example: 3000000 bytes over 1500 ms give 3000000 * 1000 / 1500 = 2000000 bytes per
            // second.
            vitezaBps = (octetiFacuti - octetiFereastra) * 1000.0
                    / (acum - tFereastra);
            tFereastra = acum;
            octetiFereastra = octetiFacuti;
        }
        // A new Progres each time gives the UI a snapshot that the worker does not change
        // afterwards.
        final Progres p = new Progres();
        p.faza = faza;
        p.fisier = fisierCurent;
        p.index = idxCurent;
        p.total = nrFisiere;
        p.octetiFacuti = octetiFacuti;
        p.octetiTotal = octetiTotal;
        p.vitezaBps = vitezaBps;
        if (FAZA_DESCARCARE.equals(faza)) {
            // Example: 30 MB done out of 120 MB gives 25; the value is capped at 100.
            p.procent = octetiTotal > 0
                    ? (int) Math.min(100, octetiFacuti * 100 / octetiTotal)
                    : 0;
            // The remaining time is set only above 1 KiB/s and while bytes remain; otherwise it
            // stays -1.
            if (vitezaBps > 1024 && octetiTotal > octetiFacuti) {
                p.secundeRamase = (long)
                        ((octetiTotal - octetiFacuti) / vitezaBps);
            }
        } else {
            // Example: index 65 of 200 gives 6500 / 200 = 32.
            p.procent = nrFisiere > 0
                    ? Math.min(100, idxCurent * 100 / nrFisiere) : 0;
        }
        ui.post(new Runnable() {
            public void run() { asc.peProgres(p); }
        });
    }

    private void eroare(final String mesaj, final boolean poateReincerca) {
        // Suppressed after cancellation, so a cancelled run posts no result.
        if (anulat) return;
        ui.post(new Runnable() {
            public void run() { asc.peEroare(mesaj, poateReincerca); }
        });
    }

    private void gata(final boolean aDescarcat) {
        if (anulat) return;
        ui.post(new Runnable() {
            public void run() { asc.peGata(aDescarcat); }
        });
    }

    private String mesajEsec(int rez, Intrare i) {
        if (rez == R_DISC) {
            return "Nu pot scrie pe memoria telefonului (" + i.cale + ").\n"
                    + "Verifica spatiul liber si incearca din nou.";
        }
        if (rez == R_HASH) {
            return "Fisierul descarcat nu e valid:\n" + i.cale
                    + "\n\nProbabil s-a publicat o versiune noua chiar acum.\n"
                    + "Apasa Reincearca.";
        }
        // Used for R_RETEA and any other code that is not disk or hash.
        return "Conexiunea s-a intrerupt in timpul descarcarii.\n\n"
                + "Ce s-a descarcat pina acum se pastreaza -- apasa Reincearca "
                + "si continua de unde a ramas.";
    }

    // -- utilitare --

    private static final class Intrare {
        String cale;
        long octeti;
        String sha256;
        String url;
        String politica;
        /**
         * Set by rang(); the sort in lucreaza uses it as the primary key.
         */
        int rang;   // 0..2, ordinea de descarcare
    }

    /**
     * Cache record; verifica trusts the stored hash only when size and mtime still match.
     */
    private static final class Fisa {
        final String sha256;
        final long octeti;
        final long mtime;
        Fisa(String sha256, long octeti, long mtime) {
            this.sha256 = sha256;
            this.octeti = octeti;
            this.mtime = mtime;
        }
    }

    private String versiuneAplicatie() {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Falls back to "?" for a missing name or any lookup failure.
            return pi.versionName != null ? pi.versionName : "?";
        } catch (Throwable t) {
            return "?";
        }
    }

    private void jurnal(String mesaj) {
        Log.i(TAG, mesaj);
        // With no data root, messages go to Logcat only.
        if (rad == null) return;
        FileOutputStream out = null;
        try {
            File dir = new File(rad, "logs");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File f = new File(dir, "descarcator.txt");
            // plafon simplu: peste 512 KiB fisierul se rescrie de la zero
            boolean adauga = f.length() < (512 << 10);
            out = new FileOutputStream(f, adauga);
            // Each line starts with seconds since the epoch.
            String linie = (System.currentTimeMillis() / 1000)
                    + " " + mesaj + "\n";
            out.write(linie.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignorat) {
        } finally {
            inchide(out);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            // Unchecked, so run() catches it and reports a retryable error.
            throw new RuntimeException("SHA-256 lipseste din platforma", e);
        }
    }

    private static String hex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int k = 0; k < b.length; k++) {
            // High nibble first; masking with 15 drops the sign extension, so byte 0xAB gives
            // "ab".
            out[k * 2] = HEX[(b[k] >> 4) & 15];
            out[k * 2 + 1] = HEX[b[k] & 15];
        }
        return new String(out);
    }

    /** JSON minimal pentru un sir: quote + escapare. */
    private static String sir(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        sb.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(
                                Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String scurt(Throwable t) {
        String m = t.getMessage();
        String c = t.getClass().getSimpleName();
        // Gives "Class: message", or only the class name when the message is null or empty.
        return m == null || m.length() == 0 ? c : c + ": " + m;
    }

    private static long mb(long octeti) {
        // Integer division rounds down, so 1.9 MiB shows as 1.
        return octeti / (1024 * 1024);
    }

    private static void dormi(long milis) {
        try { Thread.sleep(milis); } catch (InterruptedException ignorat) {}
    }

    private static void inchide(Object o) {
        try {
            // A null argument matches no branch and is ignored; FileOutputStream needs its own
            // branch because it is not an InputStream.
            if (o instanceof InputStream) ((InputStream) o).close();
            else if (o instanceof FileOutputStream)
                ((FileOutputStream) o).close();
            else if (o instanceof HttpURLConnection)
                ((HttpURLConnection) o).disconnect();
        } catch (Throwable ignorat) {}
    }
}
