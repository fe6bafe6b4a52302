package com.alsavex.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inlocuitor al serverului de continut al jocului, pentru teste si Telefon
 * (serverul real nu e parte din acest cod). Serveste un dosar la adresa de
 * baza: fisierele (200), Range "bytes=N-" (206, 416 dincolo de capat),
 * 404 pentru ce lipseste. manifest.json e al dosarului daca il are, altfel
 * se construieste din fisierele lui, toate pe profilul "comun".
 */
public final class ServerContinut {

    /** Ca un server fara Range: raspunde mereu cu tot fisierul (200). */
    public volatile boolean faraRange;

    private final HttpServer server;
    private final File dosar;

    public ServerContinut(File dosar, String baza) throws IOException {
        URL u = new URL(baza);
        this.dosar = dosar;
        final String prefix = u.getPath() + "/";
        server = HttpServer.create(
                new InetSocketAddress(u.getHost(), u.getPort()), 0);
        server.createContext(prefix, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    raspunde(ex, ex.getRequestURI().getPath()
                            .substring(prefix.length()));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void opreste() {
        server.stop(0);
    }

    private void raspunde(HttpExchange ex, String cale) throws IOException {
        File f = new File(dosar, cale);
        if (cale.equals("manifest.json") && !f.isFile()) {
            byte[] m = manifest().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, m.length);
            ex.getResponseBody().write(m);
            return;
        }
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long lung = f.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !faraRange) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= lung) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + lung);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (lung - 1) + "/" + lung);
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, lung - start);
        InputStream in = new FileInputStream(f);
        try {
            OutputStream out = ex.getResponseBody();
            in.skip(start);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
    }

    /** Manifestul dosarului; versiunea e hash-ul tuturor intrarilor. */
    private String manifest() throws IOException {
        List<String> cai = new ArrayList<String>();
        listeaza(dosar, "", cai);
        Collections.sort(cai);
        JSONArray fisiere = new JSONArray();
        StringBuilder tot = new StringBuilder();
        try {
            for (String cale : cai) {
                byte[] date = Files.readAllBytes(new File(dosar, cale).toPath());
                String sha = hex(MessageDigest.getInstance("SHA-256").digest(date));
                tot.append(cale).append(' ').append(sha).append('\n');
                fisiere.put(new JSONObject().put("cale", cale)
                        .put("octeti", date.length).put("sha256", sha)
                        .put("profil", "comun"));
            }
            String versiune = hex(MessageDigest.getInstance("SHA-256")
                    .digest(tot.toString().getBytes(StandardCharsets.UTF_8)))
                    .substring(0, 12);
            return new JSONObject().put("versiune", versiune)
                    .put("fisiere", fisiere).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void listeaza(File dir, String rel, List<String> cai) {
        File[] copii = dir.listFiles();
        if (copii == null) return;
        for (File c : copii) {
            if (c.isDirectory()) listeaza(c, rel + c.getName() + "/", cai);
            else cai.add(rel + c.getName());
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }
}
