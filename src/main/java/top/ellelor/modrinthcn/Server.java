/*
 * Runs a local HTTP server on port 3000 that answers sign-in requests with a temporary redirect to
 * the translation mirror, keeping path and query; toggle starts it while the static field is null
 * and stops it otherwise, logging each change to the window.
 */
package top.ellelor.modrinthcn;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class Server {

    private static HttpServer server;

    public static void toggle() {
        if (server == null) {
            start();
        } else {
            stop();
        }
    }

    private static void start() {
        try {
            // 端口固定为3000
            server = HttpServer.create(new InetSocketAddress(3000), 0);

            server.createContext("/auth/sign-in", httpExchange -> {
                String query = httpExchange.getRequestURI().getQuery();
                // For example, /auth/sign-in?next=home becomes the mirror host followed by
                // /auth/sign-in?next=home.
                String path = httpExchange.getRequestURI().getPath() + (query == null ? "" : "?" + query);
                httpExchange.getResponseHeaders().set("Location", "https://translation-mirror.example" + path);
                httpExchange.sendResponseHeaders(307, 0); // 307 是临时重定向
                Main.log("重定向：" + path);
                httpExchange.close();
            });

            server.setExecutor(null);

            Main.log("服务器已启动");
            server.start();
        } catch (Exception e) {
            Main.log("服务器启动失败！3000端口是否被占用？");
            Main.log(e.toString());
        }
    }

    private static void stop() {
        if (server != null) {
            server.stop(0);
            // Clearing the field lets the next toggle create a fresh server on the same port.
            server = null;
            Main.log("服务器已关闭");
        }
    }
}
