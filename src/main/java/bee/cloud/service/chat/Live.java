/*
 * Keeps the in-process registry of live chat connections and the online counters that other
 * servers read from a cache. Connections sit in a two-level map, first by clientId and then by
 * userId, so a user holds at most one connection per clientId. addClient and removeClient keep the
 * registry, the local counter, this server's count key and this server's user set in step.
 * addClient also broadcasts a close command over the message queue. The query methods only read
 * the registry.
 */
package bee.cloud.service.chat;

import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.CmdWork;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class Live {

    // Count of connections on this server. Each change is written to this server's count key so
    // other servers can sum it.
    protected static final AtomicInteger onlineCount = new AtomicInteger();
    // 在别的服务器上的在线客户端数量
    protected static final Map<String, Integer> otherServerOnlineCount = new HashMap<>();
    // Maps session id to user id. addClient fills it and removeClient removes from it.
    protected static final Map<String, String> users = new ConcurrentHashMap<>();
    // The outer key is clientId and the inner key is userId. Both levels are concurrent maps, so
    // connection threads can look up entries without a lock.
    protected static final Map<String, Map<String, Client>> clients = new ConcurrentHashMap<>();

    // Copies every inner map's values into a new list, so later changes to the registry do not
    // alter the returned list.
    public static List<Client> clients() {
        List<Client> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Client>> entry : clients.entrySet()) {
            list.addAll(entry.getValue().values());
        }
        return list;
    }

    // Collects the user's connection under each clientId, so the list holds at most one entry per
    // clientId.
    public static List<Client> clients(String userId) {
        List<Client> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Client>> entry : clients.entrySet()) {
            Map<String, Client> value = entry.getValue();
            if (value.containsKey(userId)) {
                list.add(value.get(userId));
            }
        }
        return list;
    }

    public static Client client(String clientId, String userId) {
        if (!clients.containsKey(clientId)) return null;
        return clients.get(clientId).get(userId);
    }

    public static boolean hasClient(String userId) {
        for (Map.Entry<String, Map<String, Client>> entry : clients.entrySet()) {
            Map<String, Client> value = entry.getValue();
            if (value.containsKey(userId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasClient(String clientId, String userId) {
        if (!clients.containsKey(clientId)) return false;
        return clients.get(clientId).containsKey(userId);
    }

    public static Client getClient(String clientId, String userId) {
        if (!clients.containsKey(clientId)) return null;
        return clients.get(clientId).get(userId);
    }

    // Synchronized so the increment and the cache write run as one step. Without it, two threads
    // could write their counts out of order and leave an older value in the cache.
    protected synchronized static void addOnlineCount() {
        int count = onlineCount.incrementAndGet();
        if (Client.cache != null) {
            Client.cache.set("im:online:count:{sid}".replace("{sid}", IM.SID), count + "", OnLineConsumer.timestep);
        }
    }

    // Sums the count keys of every server that the wildcard pattern matches. For example, values
    // "3" and "5" give 8. With no cache, no keys or no values, it falls back to the local counter
    // alone.
    protected static int getOnlineCount() {
        if (Client.cache != null) {
            Set<String> keys = Client.cache.keys("im:online:count:{sid}".replace("{sid}", "*"));
            if (keys != null && !keys.isEmpty()) {
                Map<String, String> onlines = Client.cache.gets(keys);
                if (onlines != null && !onlines.isEmpty()) {
                    AtomicInteger count = new AtomicInteger();
                    onlines.values().forEach(v -> count.addAndGet(Tool.Format.strToInt(v)));
                    return count.intValue();
                }
            }
            return onlineCount.intValue();
        }
        return onlineCount.intValue();
    }

    protected synchronized static void subOnlineCount() {
        int count = onlineCount.decrementAndGet();
        if (Client.cache != null) {
            Client.cache.set("im:online:count:{sid}".replace("{sid}", IM.SID), count + "", OnLineConsumer.timestep);
        }
    }

    /**
     * 添加客户端，同一账号同一设备的旧连接会被踢下线
     *
     * @param client
     */
    protected static void addClient(Client client) {
        // The counter is raised even when an old connection for the same pair is about to be
        // replaced.
        addOnlineCount();
        // An existing connection for the same clientId and userId is sent an OFFLINE system
        // message and closed before the new one takes its place.
        Client c = getClient(client.clientId, client.userId);
        if (c != null) {
            IM.Body body = new IM.Body();
            body.setType(IM.TYPE.OFFLINE);
            body.setSign(IM.SIGN.SYSTEM);
            body.setContent("已经在其他地方登录，被迫退出，如不是本人操作，您的登录密码可能已经泄露，请修改密码。");
            // 关闭之前的连接
            c.send(body);
            c.close();
            // todo 判断 只关闭同一账号同一设备的 是否也要关闭所有设备连接
        }
        // 追加新的连接
        if (clients.containsKey(client.clientId)) {
            clients.get(client.clientId).put(client.userId, client);
        } else {
            Map<String, Client> map = new ConcurrentHashMap<>();
            map.put(client.userId, client);
            // 并发安全
            Map<String, Client> old = clients.putIfAbsent(client.clientId, map);
            if (old != null) old.put(client.userId, client);
        }
        // 本次连接通知其他主机有人上线了， 同一账号的前连接需要被关闭
        if (Client.mq != null) {
            // Broadcasts a CLOSE_CLIENT command carrying this server's SID, the user id, the
            // origin and the clientId. A send failure is only logged and does not stop the
            // registration.
            IM.CmdBody imBody = new IM.CmdBody();
            imBody.setSid(IM.SID);
            imBody.setType(IM.TYPE.CMD);
            imBody.setCmd(CmdWork.Cmd.CLOSE_CLIENT.name());
            imBody.setTip("已经在其他地方登录，被迫退出，如不是本人操作，您的登录密码可能已经泄露，请修改密码。");
            Map<String, String> map = new HashMap<>();
            map.put("user_id", client.userId);
            map.put("type", client.origin.name());
            map.put("client_id", client.clientId);
            imBody.setContent(map);
            DataBody body = new DataBody();
            body.setGroupId(IMConsumer.getGroup());// 使用对应配置
            body.setTopic(IMConsumer.getTopic());// 使用对应配置
            body.setTag(IMConsumer.getTag());// 使用对应配置
            body.setBody(imBody.toString().getBytes());
            try {
                Client.mq.send(body);
            } catch (Exception e) {
                Tool.Log.error("消息中转失败！", e);
            }
        }
        users.put(client.session.getId(), client.userId);
        if (Client.cache != null) {
            String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
            // Adds the user to this server's online set and renews the set's expiry.
            Client.cache.getRSet(userKey).add(client.userId);
            Client.cache.expire(userKey, OnLineConsumer.timestep);
        }
    }

    protected static void removeClient(Client client) {
        // Clients that are empty or have no userId are ignored, so the counter is not lowered for
        // them.
        if (Tool.Format.isEmpty(client) || client.userId == null) return;
        subOnlineCount();
        for (Map.Entry<String, Map<String, Client>> entry : clients.entrySet()) {
            Map<String, Client> value = entry.getValue();
            // The two-argument remove drops the entry only if it still maps to this exact client.
            // A newer connection that replaced it under the same key stays registered.
            value.remove(client.userId, client);
        }
        users.remove(client.getId());
        // The user leaves the online set only when no connection for that user remains under any
        // clientId.
        if (Client.cache != null && !hasClient(client.userId)) {// 其他设备仍在线时保留
            String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
            Client.cache.getRSet(userKey).rem(client.userId);
        }
    }

}
