/*
 * A plain stand-in for the ad server, not a rebuild of it: it answers the three scripts that PelroDex asks for,
 * on 127.0.0.1. The banner of zone Z is banner Z + 100 (zones are numbers); its image is a 320x50 solid
 * rectangle whose colour comes from the banner id.
 *
 * Start: java stubs/adserver/AdServer.java PORT [REFRESH_MS]   (REFRESH_MS defaults to 30000)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Answers each of the three paths from values fixed at start or read from the query. avw.php
 * derives banner, cookie and colour from zoneid, mobile.php always returns the refresh given at
 * start, and dck.php echoes its two parameters. A missing zoneid reaches parseInt as an empty
 * string and throws.
 */
public class AdServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "30000");
		System.out.println("Ad server stand-in listening on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String refresh) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/www/delivery/avw.php", exchange -> {
			String zone = param(exchange, "zoneid");
			int banner = Integer.parseInt(zone) + 100;
			String vars = "a:2:{s:8:\"bannerid\";s:" + String.valueOf(banner).length() + ":\"" + banner
					+ "\";s:6:\"zoneid\";s:" + zone.length() + ":\"" + zone + "\";}";
			exchange.getResponseHeaders().add("Set-Cookie", "OAVARS[a4g_" + zone + "]="
					+ URLEncoder.encode(vars, StandardCharsets.UTF_8) + "; Path=/");
			BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			graphics.setColor(Color.getHSBColor((banner % 12) / 12f, 0.8f, 0.9f));
			graphics.fillRect(0, 0, 320, 50);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			reply(exchange, "image/png", png.toByteArray());
		});
		server.createContext("/www/delivery/mobile.php", exchange -> reply(exchange, "text/xml",
				("<?xml version=\"1.0\"?><mobile><mobileRefresh>" + refresh + "</mobileRefresh></mobile>").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/www/delivery/dck.php", exchange -> reply(exchange, "text/plain",
				("Clicked banner " + param(exchange, "bannerid") + " of zone " + param(exchange, "zoneid") + "\n").getBytes(StandardCharsets.UTF_8)));
		server.start();
		return server;
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + type);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
