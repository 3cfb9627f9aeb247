/*
 * STAND-IN for the releases server that Actualizador asks (GitHub's /releases pages), for runs
 * and tests on this machine. It serves one repository from a folder that holds one folder per
 * release tag with its APK inside (v1.2.0/mua-android-1.2.0.apk), reading the folder on every
 * request:
 *   GET /<owner>/<repo>/releases/latest                 302 to .../releases/tag/<newest tag>,
 *                                                       or to .../releases when there is none
 *   GET /<owner>/<repo>/releases/download/<tag>/<file>  200 with the file's bytes
 *   anything else                                       404
 * Run: java stubs/releases/ServidorReleases.java FOLDER OWNER/REPO [PORT]
 * It listens on 127.0.0.1 (PORT 0 or none: any free port) and prints its base URL, the value for
 * the "servidor" setting.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServidorReleases {
    public static void main(String[] args) throws IOException {
        File carpeta = new File(args[0]);
        String releases = "/" + args[1] + "/releases";
        int puerto = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", http -> {
            try {
                responder(http, carpeta, releases);
            } finally {
                http.close();
            }
        });
        servidor.start();
        System.out.println("http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
    }

    private static void responder(HttpExchange http, File carpeta, String releases) throws IOException {
        String ruta = http.getRequestURI().getPath();
        if (ruta.equals(releases + "/latest")) {
            String tag = null;
            File[] tags = carpeta.listFiles(File::isDirectory);
            for (File t : tags == null ? new File[0] : tags) {
                if (tag == null || mayor(t.getName(), tag)) tag = t.getName();
            }
            http.getResponseHeaders().set("Location", tag == null ? releases : releases + "/tag/" + tag);
            http.sendResponseHeaders(302, -1);
            return;
        }
        String descarga = releases + "/download/";
        if (ruta.startsWith(descarga)) {
            String[] partes = ruta.substring(descarga.length()).split("/");
            File archivo = new File(new File(carpeta, partes[0]), partes.length == 2 ? partes[1] : "");
            if (partes.length == 2 && !partes[0].startsWith(".") && archivo.isFile()) {
                byte[] datos = Files.readAllBytes(archivo.toPath());
                http.sendResponseHeaders(200, datos.length);
                try (OutputStream salida = http.getResponseBody()) {
                    salida.write(datos);
                }
                return;
            }
        }
        http.sendResponseHeaders(404, -1);
    }

    /** Compares tags number by number (v1.10.0 is newer than v1.9.2). */
    private static boolean mayor(String a, String b) {
        String[] pa = a.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] pb = b.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
