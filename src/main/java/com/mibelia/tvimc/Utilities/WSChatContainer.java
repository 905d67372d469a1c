/*
 * Base Activity that gives every named JSON handler an empty body, so a subclass overrides only
 * the ones it needs; channel returns an empty string unless it is overridden.
 */
package com.mibelia.tvimc.Utilities;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;

import org.json.JSONObject;

public class WSChatContainer extends ActivityChatABS {

    public void awake() {}

    public void new_msg(JSONObject messageObject) {}

    public void new_msgs(JSONObject messageObject) {}

    public void state_msg(JSONObject stateObject) {}

    public void friend_status(JSONObject statusObject) {}

    public void new_badges(JSONObject badgesObject) {}

    public void lock(JSONObject unlockObject) {}

    public void finaliza_reto(JSONObject unlockObject) {}

    public void new_prueba(JSONObject prueba) {}

    public void new_reto(JSONObject reto) {}

    public void unlock(JSONObject unlockObject) {}

    public String channel(String key1, String key2) { return ""; }

    public void join_room_status(JSONObject res) { }

    public void msg_room_get(JSONObject res) {}

    public void cartel_socket(JSONObject res) {}

    public void validacion_socket(JSONObject res) {}

    public void desbloqueo_prueba(JSONObject res) {}

    public void bloqueo_prueba(JSONObject res) {}

    public void msg_admin(JSONObject res) {}

    public void kickUser(JSONObject res) {}

    /**
     * Both callback registrations do nothing here. The nested interfaces define what a subclass
     * would call back with: a plain connection signal, or a type string together with an Amigo.
     */
    public void openWithCallback(WSChatContainerInterface delegate) {}

    public void connectionWithUserDataCallback(WSChatContainerInterfaceUserData delegate) {}

    public interface WSChatContainerInterface {
        public void connectionWithCallback();
    }

    public interface WSChatContainerInterfaceUserData {
        public void connectionWithUserData(String type, Amigo userData);
    }
}
