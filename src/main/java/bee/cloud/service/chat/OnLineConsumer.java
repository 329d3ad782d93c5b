/*
 * Exchanges per-server online counts over the message queue and keeps this server's cache keys
 * alive. sendOnlineCount publishes the local counter, then drops other servers it has not heard
 * from within timestep. The message methods record counts received from other servers and ignore
 * this server's own SID. go renews the expiry of this server's count and user keys.
 */
package bee.cloud.service.chat;

import bee.cloud.config.BSystem;
import bee.cloud.core.Quartz;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.Consumer;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.MsgBody;
import bee.tool.Tool;
import bee.tool.timer.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings({"unused", "rawtypes"})
@Service("OnLineConsumer")
@Quartz("0 */5 * * * ?")
public class OnLineConsumer extends Task implements Consumer {

    // Time of the last count received from each other server, in milliseconds. sendOnlineCount
    // uses it to expire servers that have gone silent.
    private static final Map<String, Long> onlineServer = new HashMap<>();
    // Compared against millisecond differences, so it means six minutes. go divides it by 1000
    // when renewing key expiry, which gives 360.
    protected static final long timestep = 360000L;

    @Autowired
    private BeeMQ mq;

    @Autowired
    private IM im;

    public void message(MsgBody body) {
        IM.Online online = Tool.Json.readValue(body.getBody(), IM.Online.class);
        // Messages carrying this server's own SID are skipped, so otherServerOnlineCount holds
        // only other servers.
        if (online != null && !IM.SID.equals(online.getSid())) {
            Live.otherServerOnlineCount.put(online.getSid(), online.getCount());
            onlineServer.put(online.getSid(), System.currentTimeMillis());
        }
    }

    public void message(List<MsgBody> bodys) {
        bodys.forEach(x -> message(x));
    }

    public void refreshOnline() {
        // Renews the expiry of this server's cache keys through go.
        this.go();
    }

    protected void go() {
        if (this.im.getCache() != null) {
            String countKey = "im:online:count:{sid}".replace("{sid}", IM.SID);
            this.im.getCache().expire(countKey, timestep / 1000);
            String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
            this.im.getCache().expire(userKey, timestep / 1000);
        }
    }

    protected void sendOnlineCount() {
        IM.Online online = new IM.Online();
        online.setCount(Live.onlineCount.intValue());
        DataBody body = new DataBody();
        body.setGroupId(BSystem.get("mq.im.count.group:im"));// 使用对应配置
        body.setTopic(BSystem.get("mq.im.count.topic:count"));// 使用对应配置
        body.setTag("online");// 使用对应配置
        body.setBody(Tool.Json.objToJsonString(online).getBytes());
        this.mq.send(body);

        // 没有收到的就过期清除
        Iterator<Map.Entry<String, Long>> iterator = OnLineConsumer.onlineServer.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (System.currentTimeMillis() - next.getValue() > timestep) {
                Live.otherServerOnlineCount.remove(next.getKey());
                iterator.remove();
            }
        }
    }

}
