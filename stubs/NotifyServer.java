// Stand-in for the app's notification server, which is not here. Serves /messaging/stream and
// /messaging/poll on 127.0.0.1 from the notices typed on standard input, one JSON object a line.
// Run: java stubs/NotifyServer.java PORT TOKEN
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;

public class NotifyServer {
  record Notice(Instant at, String json, boolean delivered) {}
  static final List<Notice> kept = new CopyOnWriteArrayList<>();
  static final List<OutputStream> streams = new CopyOnWriteArrayList<>();
  static String bearer;

  public static void main(String[] a) throws Exception {
    bearer = "Bearer " + a[1];
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
    s.setExecutor(Executors.newCachedThreadPool());
    s.createContext("/messaging/stream", x -> {
      if (refused(x)) return;
      x.getResponseHeaders().set("Content-Type", "text/event-stream");
      x.sendResponseHeaders(200, 0);
      streams.add(x.getResponseBody());
    });
    s.createContext("/messaging/poll", x -> {
      if (refused(x)) return;
      Instant since = Instant.parse(x.getRequestURI().getQuery().replaceFirst("^since=", ""));
      StringJoiner out = new StringJoiner(",", "{\"notifications\":[", "]}");
      for (Notice n : kept) if (!n.delivered() && n.at().isAfter(since)) out.add(n.json());
      byte[] b = out.toString().getBytes("UTF-8");
      x.sendResponseHeaders(200, b.length);
      try (OutputStream o = x.getResponseBody()) { o.write(b); }
    });
    s.start();
    // a comment line every 2 s: the service reads with a timeout, and a dead stream fails its write
    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> send(":\n"), 2, 2, TimeUnit.SECONDS);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      String rest = line.trim().replaceFirst("^\\{\\s*", "");
      if (rest.isEmpty()) continue;
      Instant at = Instant.now();
      String json = "{\"createdAt\":\"" + at + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
      boolean streamed = send("event: notif\ndata: " + json + "\n\n");
      kept.add(new Notice(at, json, streamed));
      System.out.println((streamed ? "streamed " : "kept for the poll ") + json);
    }
  }

  static boolean refused(HttpExchange x) throws IOException {
    if (bearer.equals(x.getRequestHeaders().getFirst("Authorization"))) return false;
    x.sendResponseHeaders(401, -1);
    x.close();
    return true;
  }

  /** Writes to every open stream, dropping those whose write fails; true when one took it. */
  static synchronized boolean send(String text) {
    boolean sent = false;
    for (OutputStream o : streams) {
      try { o.write(text.getBytes("UTF-8")); o.flush(); sent = true; }
      catch (IOException e) { streams.remove(o); }
    }
    return sent;
  }
}
