package com.dorritro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the image host of the favourites widget's rows: GET base URL + image id gives a
 * small PNG placeholder of one colour, computed from the id; an id not in the seed gives 404.
 * Seeded from a JsonObject {"images": [ids]}. Requested ids are recorded in {@link #served}.
 */
public final class ImageServer implements AutoCloseable {
  private final HttpServer server;
  private final Set<String> images = new HashSet<>();
  public final List<String> served = new CopyOnWriteArrayList<>();

  public ImageServer(JsonObject seed) throws IOException {
    for (JsonElement id : seed.getAsJsonArray("images")) images.add(id.getAsString());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL the image ids are appended to; it ends with a slash. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/image/upload/w_300/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String id = path.substring(path.lastIndexOf('/') + 1);
    if (!images.contains(id)) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    served.add(id);
    BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, id.hashCode() & 0xffffff);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    exchange.sendResponseHeaders(200, png.size());
    try (OutputStream out = exchange.getResponseBody()) {
      png.writeTo(out);
    }
  }
}
