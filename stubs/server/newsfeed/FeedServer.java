// Stand-in for the news site's feed page, which no machine here reaches: a small server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) paging the stories of a data file, one a line:
// "epoch seconds<TAB>link<TAB>headline". The file is read anew for each request.
package newsfeed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FeedServer {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);

    /**
     * Whatever the path, answers the 8 newest stories, or with d=T those older than T. A file
     * without stories gives a page without a feed, nothing older than d gives 404, and an
     * unreadable file 500.
     */
    public static HttpServer start(Path stories) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = 500;
            String body = "";
            try {
                body = page(Files.readAllLines(stories), exchange.getRequestURI().getQuery());
                status = body == null ? 404 : 200;
            } catch (IOException e) {
                // the file can't be read: answered as a server error
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String page(List<String> lines, String query) {
        Matcher cursor = Pattern.compile("(^|&)d=(\\d+)").matcher(query == null ? "" : query);
        long before = cursor.find() ? Long.parseLong(cursor.group(2)) : Long.MAX_VALUE;
        List<String[]> stories = lines.stream().filter(line -> !line.isBlank())
                .map(line -> line.split("\t", 3)).collect(Collectors.toList());
        if (stories.isEmpty()) {
            return "<html><body>No stories yet</body></html>";
        }
        StringBuilder html = new StringBuilder();
        long hour = -1;
        for (String[] story : stories.stream().filter(story -> Long.parseLong(story[0]) < before)
                .sorted(Comparator.comparingLong((String[] story) -> -Long.parseLong(story[0])))
                .limit(8).collect(Collectors.toList())) {
            long epoch = Long.parseLong(story[0]);
            if (epoch / 3600 != hour) {
                hour = epoch / 3600;
                html.append("<div class=\"rs-time-slot js-time-slot--server\">")
                        .append(CLOCK.format(Instant.ofEpochSecond(hour * 3600))).append("</div>\n");
            }
            html.append("<a class=\"hll\" href=\"").append(escape(story[1])).append("\">").append(escape(story[2]))
                    .append("</a> <span class=\"time\" data-time=\"").append(epoch).append("\">")
                    .append(CLOCK.format(Instant.ofEpochSecond(epoch))).append("</span>\n");
        }
        return html.length() == 0 ? null : "<html><body><div class=\"newsfeed\">\n" + html + "</div></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
