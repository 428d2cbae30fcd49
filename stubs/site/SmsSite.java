// Stand-in for the receive-SMS website, which can't be had here: a small local server that does the
// site's work. It holds the phone numbers listed in numbers.txt beside it (country|number a line) and
// the SMS each one receives. GET / lists the numbers; GET /<page> shows that number's SMS, newest
// first, under a row of column titles; POST /<page> with the form fields from and text adds an SMS.
// <page> is the number without + and the country, joined by -, with no spaces.
// Start it from the project root: java stubs/site/SmsSite.java PORT
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmsSite {
    private final Map<String, String[]> numbers = new LinkedHashMap<>();
    private final Map<String, Deque<String[]>> messages = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Site replacement on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the site on the loopback port given, or on a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        SmsSite site = new SmsSite();
        for (String line : Files.readAllLines(Path.of("stubs/site/numbers.txt"))) {
            String[] entry = line.split("\\|");
            String page = (entry[1].replace("+", "") + "-" + entry[0]).replace(" ", "");
            site.numbers.put(page, entry);
            site.messages.put(page, new ArrayDeque<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    // The server's single dispatcher thread runs every request, one at a time.
    private void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(1);
        StringBuilder html = new StringBuilder("<html><body>\n");
        int status = 200;
        if (page.isEmpty()) {
            for (Map.Entry<String, String[]> number : numbers.entrySet()) {
                html.append("<a href=\"/").append(number.getKey()).append("\"><img alt=\"SMS - ")
                        .append(escape(number.getValue()[0])).append("\" style=\"width:32px\">")
                        .append("<span style=\"font-weight:bold;\">&nbsp;&nbsp;")
                        .append(escape(number.getValue()[1])).append("<br></span></a>\n");
            }
        } else if (!messages.containsKey(page)) {
            status = 404;
            html.append("No such number");
        } else if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String added = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            messages.get(page).addFirst(new String[] {form.getOrDefault("from", ""), form.getOrDefault("text", ""), added});
            html.append("SMS added");
        } else {
            html.append("<table>\n");
            row(html, "From", "Message", "Added");
            for (String[] sms : messages.get(page)) {
                row(html, escape(sms[0]), escape(sms[1]), sms[2]);
            }
            html.append("</table>");
        }
        byte[] body = html.append("\n</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void row(StringBuilder html, String from, String message, String added) {
        html.append("<tr><td data-label=\"From   :\">").append(from).append("</td><td data-label=\"Message:\">")
                .append(message).append("</td><td data-label=\"Added:\">").append(added).append("</td></tr>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
