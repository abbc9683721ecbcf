/*
 * Stand-in for the game's server, which is not rebuilt here. It answers GuaJiQu_HeartBeat at
 * /TCG/TcgWeb/TcgMobilePhone.asmx with a SOAP 1.1 reply whose result holds the reply it was
 * started with, and prints the UserName of each call. By hand, on loopback:
 *   java stubs/gameserver/GameServer.java PORT REPLY     (PORT 0 takes a free port)
 */
package gameserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class GameServer {
	public static final String PATH = "/TCG/TcgWeb/TcgMobilePhone.asmx";
	private static final Pattern USER_NAME = Pattern.compile("<(?:\\w+:)?UserName\\b[^>]*>([^<]*)<");

	public static HttpServer start(int port, String reply) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8);
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			Matcher userName = USER_NAME.matcher(request);
			int status = 500;
			String body = "not a GuaJiQu_HeartBeat call";
			if (action != null && action.replace("\"", "").equals("http://tempuri.org/GuaJiQu_HeartBeat")
					&& userName.find()) {
				System.out.println("GuaJiQu_HeartBeat UserName=" + userName.group(1));
				status = 200;
				body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soap:Body><GuaJiQu_HeartBeatResponse xmlns=\"http://tempuri.org/\">"
						+ "<GuaJiQu_HeartBeatResult>"
						+ reply.replace("&", "&amp;").replace("<", "&lt;")
						+ "</GuaJiQu_HeartBeatResult></GuaJiQu_HeartBeatResponse>"
						+ "</soap:Body></soap:Envelope>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("game server at 127.0.0.1:" + server.getAddress().getPort() + PATH
				+ ", replying " + args[1]);
	}
}
