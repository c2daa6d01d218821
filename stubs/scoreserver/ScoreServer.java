// Stand-in for the game's score server, a separate program that cannot be had: a plain
// in-memory HTTP server on the loopback address only.
//   java -cp target/classes scoreserver.ScoreServer [port]      (default 8080)
// /cgi-bin/tool/admin_user.html   GET: a form; POST name, pass: registers a user.
// /java/maze2/register_score.cgi  POST name, pass, data (enciphered "score:info"): stores the score.
// /java/maze2/print_score.cgi     GET: the ranking, best first, "rank name score info" a line.
package scoreserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
    /** The table maze2.event.EndingEvent enciphers the score with. */
    private static final String CHAR_TABLE =
            ")}(8s=m~i/$qwHydaYhjCB 0Z7f?>nWg#DNb3tpJ^[{5|QvX;okzeLKuFSI46&-TO!1MGVPR2@%]l:U_r9EAcx";

    private static final class Score {
        final String name_;
        final int score_;
        final String info_;

        Score(String name, int score, String info) {
            name_ = name;
            score_ = score;
            info_ = info;
        }
    }

    /** name -> password; guarded by this server. */
    private final Map<String, String> users_ = new HashMap<String, String>();
    /** In the order registered; guarded by this server. */
    private final List<Score> scores_ = new ArrayList<Score>();

    private ScoreServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ScoreServer server = new ScoreServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/cgi-bin/tool/admin_user.html", server::_adminUser);
        http.createContext("/java/maze2/register_score.cgi", server::_registerScore);
        http.createContext("/java/maze2/print_score.cgi", server::_printScore);
        http.start();
        System.out.println("ScoreServer: http://" + http.getAddress().getHostString() + ":"
                + http.getAddress().getPort() + "/");
    }

    private void _adminUser(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            _send(ex, 200, "text/html",
                    "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>ユーザー登録</title></head><body>\n"
                    + "<h1>ユーザー登録</h1>\n"
                    + "<form method=\"post\" action=\"/cgi-bin/tool/admin_user.html\">\n"
                    + "名前 <input name=\"name\"><br>\n"
                    + "パスワード <input type=\"password\" name=\"pass\"><br>\n"
                    + "<input type=\"submit\" value=\"登録\">\n"
                    + "</form></body></html>\n");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            _send(ex, 405, "text/plain", "NG method not allowed\n");
            return;
        }
        Map<String, String> form = _readForm(ex);
        String name = form.getOrDefault("name", "");
        String pass = form.getOrDefault("pass", "");
        String answer;
        if (name.isEmpty() || pass.isEmpty() || !name.matches("\\S+")) {
            answer = "NG name and pass are needed, the name without spaces";
        } else {
            synchronized (this) {
                if (users_.containsKey(name)) {
                    answer = "NG user already registered";
                } else {
                    users_.put(name, pass);
                    answer = "OK";
                }
            }
        }
        _send(ex, 200, "text/plain", answer + "\n");
    }

    private void _registerScore(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            _send(ex, 405, "text/plain", "NG method not allowed\n");
            return;
        }
        Map<String, String> form = _readForm(ex);
        String name = form.getOrDefault("name", "");
        String pass = form.getOrDefault("pass", "");
        String data = _decipher(form.getOrDefault("data", ""));
        int colon = data == null ? -1 : data.indexOf(':');
        int score;
        try {
            score = colon < 0 ? -1 : Integer.parseInt(data.substring(0, colon));
        } catch (NumberFormatException e) {
            score = -1;
        }
        String answer;
        synchronized (this) {
            if (!pass.equals(users_.get(name))) {
                answer = "NG unknown user or wrong password";
            } else if (score < 0) {
                answer = "NG bad data";
            } else {
                scores_.add(new Score(name, score, data.substring(colon + 1)));
                answer = "OK";
            }
        }
        _send(ex, 200, "text/plain", answer + "\n");
    }

    private void _printScore(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            _send(ex, 405, "text/plain", "NG method not allowed\n");
            return;
        }
        List<Score> sorted;
        synchronized (this) {
            sorted = new ArrayList<Score>(scores_);
        }
        // Stable: equal scores keep the order they came in, and share a rank.
        sorted.sort(Comparator.comparingInt((Score s) -> s.score_).reversed());
        StringBuilder sb = new StringBuilder();
        int rank = 0;
        for (int i = 0; i < sorted.size(); i++) {
            Score s = sorted.get(i);
            if (i == 0 || sorted.get(i - 1).score_ != s.score_) {
                rank = i + 1;
            }
            sb.append(rank).append(' ').append(s.name_).append(' ').append(s.score_).append(' ')
                    .append(s.info_).append('\n');
        }
        _send(ex, 200, "text/plain", sb.toString());
    }

    /** Undoes ScoreFrame's cipher: the i-th character steps back i + 1 places in the table. */
    private static String _decipher(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int n = CHAR_TABLE.length();
        for (int i = 0; i < s.length(); i++) {
            int idx = CHAR_TABLE.indexOf(s.charAt(i));
            if (idx < 0) {
                return null;
            }
            sb.append(CHAR_TABLE.charAt(Math.floorMod(idx - i - 1, n)));
        }
        return sb.toString();
    }

    private static Map<String, String> _readForm(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void _send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
