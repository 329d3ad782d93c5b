/*
 * Configures WebSocket support for the servlet container and moves HTTP handshake data into the
 * endpoint configuration. At startup, onStartup sets Tomcat's text and binary buffer sizes as
 * context init parameters, and serverEndpointExporter exposes a ServerEndpointExporter bean.
 * During a handshake, modifyHandshake gathers headers, query parameters and cookies into a
 * RequestParam and stores it under "request-param" in the config's user properties.
 */
package bee.cloud.service.chat.config;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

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
     * WebSocket 文本消息缓冲区大小
     * 收发都有效
     */
    protected static final int maxTextSize = 200 * 1024;
    /**
     * 收发都有效
     */
    protected static final int maxBinarySize = 5 * 1024 * 1024;

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        servletContext.addListener(WebAppRootListener.class);
        // The limits work out to 204800 bytes for text and 5242880 bytes for binary, passed as
        // strings because init parameters are strings.
        servletContext.setInitParameter("org.apache.tomcat.websocket.textBufferSize", String.valueOf(maxTextSize));//WebSocket 最大收发字节数
        servletContext.setInitParameter("org.apache.tomcat.websocket.binaryBufferSize", String.valueOf(maxBinarySize));
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {//http 参数转移到 WebSocket 参数中
        Map<String, Object> userProperties = sec.getUserProperties();
        RequestParam rparam = new RequestParam();
        Map<String, List<String>> headers = request.getHeaders();
        headers.forEach((k, v) -> {
            // Only the first value of a multi-valued header or parameter is kept, and the rest are
            // dropped.
            rparam.header.put(k, v.get(0));
        });
        Map<String, List<String>> params = request.getParameterMap();
        params.forEach((k, v) -> {
            rparam.put(k, v.get(0));
        });
        // The lookup uses lowercase "cookie", so it matches only when the container reports the
        // header name in that case.
        if(headers.containsKey("cookie")){//cookies 分解放入 cookie
            String[] cookies = Tool.Format.strToStrArr(headers.get("cookie").get(0), ";");
            for(String cookie : cookies){
                // The split happens at the first "=", so "a=b=c" gives key "a" and value "b=c". A
                // piece with no "=", or one that starts with "=", is skipped.
                int eqindex = cookie.indexOf("=");
                if(eqindex > 0){
                    // Both sides are trimmed, so " sid = abc" is stored as "sid" with the value
                    // "abc".
                    rparam.cookie.put(cookie.substring(0, eqindex).trim(), cookie.substring(eqindex + 1).trim());
                }
            }
        }
        userProperties.put("request-param", rparam);
        Tool.Log.info("sec-websocket-key:{}", rparam.getHeader("sec-websocket-key"));
        Bee.getRequestParam();
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        return super.getEndpointInstance(clazz);
    }

}
