package com.rh.childcam.business.EventBus;

/**
 * One app event posted on EventBus: its kind and the data that goes with it.
 */
public class EventMessage {
    /**
     * WeChat sign-in and app-server login have succeeded.
     */
    public static final int TYPE_AUTH_LOGIN = 1;

    public final int type;
    public final Object data;

    public EventMessage(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return "EventMessage{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
