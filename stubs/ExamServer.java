// Stand-in for the exam server, which can't be had here: the two endpoints that NetworkHelper calls.
//   GET  /api/config.php  -> {"exit_password":"<the password given at start>"}
//   POST /api/report.php  <- device_id=...&token=...  (printed and kept)
//   GET  /api/report.php  -> the reports received, one a line
// Run: java stubs/ExamServer.java <port> <exit password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ExamServer {
    public static void main(String[] args) throws IOException {
        List<String> reports = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/config.php", ex -> send(ex, "{\"exit_password\":\"" + args[1] + "\"}"));
        server.createContext("/api/report.php", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                String report = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
                System.out.println("cheating report: " + report);
                reports.add(report);
            }
            send(ex, String.join("\n", reports));
        });
        server.start();
    }

    static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
