// Stand-in cloud: the call-room service (/call): rooms of a master by name, with their device and user members.
package com.garvira.standin;

import static com.garvira.standin.CloudServer.ret;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class CallRooms {
    private CallRooms() {}

    static void register(CloudServer s) {
        Map<String, JSONObject> rooms = s.table("callRooms");
        CloudServer.Handler h = q -> {
            if (s.userOf(q) == null) return ret(203);
            String[] p = q.getString("_path").split("/");
            String m = q.getString("_method"), master = q.optString("master");
            if (p.length == 1 && m.equals("POST")) {
                if (byName(rooms, master, q.optString("sort")) != null) return ret(409).put("exp", "room name exists");
                JSONObject room = new JSONObject().put("id", s.newId()).put("master", master).put("sort", q.optString("sort"))
                        .put("devs", new JSONArray()).put("users", new JSONArray());
                rooms.put(room.getString("id"), room);
                return ret(200).put("result", room);
            }
            if (p.length == 1) {
                JSONObject room = byName(rooms, master, q.optString("sort"));
                return room == null ? ret(404).put("exp", "room not found") : ret(200).put("result", room);
            }
            if (p[1].equals("list")) {
                JSONArray list = new JSONArray();
                for (JSONObject r : rooms.values()) {
                    if (r.getString("master").equals(master)) {
                        list.put(p.length == 3 ? new JSONObject().put("id", r.get("id")).put("master", master).put("sort", r.get("sort")) : r);
                    }
                }
                return ret(200).put("result", list);
            }
            JSONObject room = rooms.get(p[p.length - 1]);
            if (room == null || !room.getString("master").equals(master)) return ret(404).put("exp", "room not found");
            if (p[1].equals("slave")) {
                String slave = q.optString("slave");
                JSONArray members = room.getJSONArray(s.table("devices").containsKey(slave) ? "devs" : "users");
                for (int i = 0; i < members.length(); i++) {
                    if (members.getString(i).equals(slave) && m.equals("DELETE")) {
                        members.remove(i);
                        return ret(200);
                    }
                    if (members.getString(i).equals(slave)) return ret(409).put("exp", "member exists");
                }
                if (m.equals("DELETE")) return ret(404).put("exp", "member not found");
                members.put(slave);
                return ret(200);
            }
            if (m.equals("DELETE")) rooms.remove(room.getString("id"));
            if (m.equals("PUT")) room.put("sort", q.optString("sort"));
            return ret(200).put("result", room);
        };
        s.routes.put("call", h);
        s.routes.put("call/*", h);
    }

    private static JSONObject byName(Map<String, JSONObject> rooms, String master, String name) {
        for (JSONObject r : rooms.values()) {
            if (r.optString("master").equals(master) && r.optString("sort").equals(name)) return r;
        }
        return null;
    }
}
