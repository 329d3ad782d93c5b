/*
 * Boots a Spring application that exports WebSocket server endpoints and, on servlet startup, sets
 * Tomcat's text and binary WebSocket buffer sizes. As the endpoint configurator, it copies each
 * handshake's headers, query parameters and cookies into a RequestParam stored in the endpoint
 * config's user properties under "request-param". Optional messaging, file-callback, chat and work
 * beans are handed to static fields of Client, so endpoints reach them without injection.
 */
package bee.cloud.service.chat;

import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.IM;
import bee.tool.Tool;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;
import org.springframework.web.util.WebAppRootListener;

@Configuration
@ComponentScan
@EnableAutoConfiguration
public class WebSocketConfig extends ServerEndpointConfig.Configurator implements ServletContextInitializer {

    /**
     * Buffer sizes in bytes, passed to Tomcat as strings: 204800 is 200 KiB for text and 5242880
     * is 5 MiB for binary messages.
     */
    protected static final int maxTextSize = 204800;
    protected static final int maxBinarySize = 5242880;

    public static void main(String[] args) {
        SpringApplication.run(WebSocketConfig.class, args);
    }

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        // 设置监听器
        servletContext.addListener(WebAppRootListener.class);
        // 设置文本消息缓存
        servletContext.setInitParameter("org.apache.tomcat.websocket.textBufferSize", String.valueOf(maxTextSize));
        // 设置二进制消息缓存
        servletContext.setInitParameter("org.apache.tomcat.websocket.binaryBufferSize", String.valueOf(maxBinarySize));
    }

    /**
     * 握手事件
     *
     * @param sec
     * @param request
     * @param response
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        Map<String, Object> userProperties = sec.getUserProperties();
        RequestParam rparam = new RequestParam();
        Map<String, List<String>> headers = request.getHeaders();
        // Only the first value of each multi-valued header or parameter is kept.
        headers.forEach((k, v) -> rparam.header.put(k, v.get(0)));
        Map<String, List<String>> params = request.getParameterMap();
        params.forEach((k, v) -> rparam.put(k, v.get(0)));
        if (headers.containsKey("cookie")) {
            // A header like "a=1; b=2" yields cookies a→1 and b→2 after trimming. Pieces with no
            // "=" or an empty name (index 0) are skipped, and splitting at the first "=" keeps any
            // later "=" in the value.
            String[] cookies = Tool.Format.strToStrArr(headers.get("cookie").get(0), ";");
            for (String cookie : cookies) {
                int eqindex = cookie.indexOf("=");
                if (eqindex > 0) {
                    rparam.cookie.put(cookie.substring(0, eqindex).trim(), cookie.substring(eqindex + 1).trim());
                }
            }
        }
        userProperties.put("request-param", rparam);
        // Logs the handshake key so a connection can be matched to its handshake in the logs.
        Tool.Log.info("sec-websocket-key:{}", rparam.getHeader("sec-websocket-key"));
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        return super.getEndpointInstance(clazz);
    }

    /**
     * Optional injection lets startup succeed without the bean; the Client field is then simply
     * not assigned.
     */
    @Autowired(required = false)
    public void beeMQ(BeeMQ mq) {
        Client.mq = mq;
    }

    @Autowired(required = false)
    public void fileOn(IM.On on) {
        Client.on = on;
    }

    @Autowired(required = false)
    public void chat(Chat chat) {
        Client.chat = chat;
    }

    @Autowired(required = false)
    public void work(IM.Work work) {
        Client.work = work;
    }

}
