package com.rh.childcam.business.EventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts app events on the default EventBus, where every BaseActivity receives them.
 */
public class EventManager {
    private static EventManager instance;

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void postAuthLogin(String data) {
        EventBus.getDefault().post(new EventMessage(EventMessage.TYPE_AUTH_LOGIN, data));
    }
}
