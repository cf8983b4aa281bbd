/*
 * Static, process-wide event bus keyed by integer event type. Listeners are held by weak
 * references. fireEvent checks the payload's type, then calls every live pre-event listener for
 * that type, then every live regular listener, in the order they were added.
 */
package com.calsalin.nativelib;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 事件总线
 */
public class EventBus {

    public final static int EVENT_TYPE_KJL_LOGIN = 1;             // KJL 登录
    public final static int EVENT_TYPE_KJL_LOGIN_SUCCESS = 2;     // KJL 登录成功
    public final static int EVENT_TYPE_KJL_LOGIN_FAIL = 3;        // KJL 登录失败
    public final static int EVENT_TYPE_SHOW_KJL_UPLOAD = 4;         // 显示 KJL 上传界面


    /**
     * Each list holds weak references, so the bus does not keep a listener alive. Once a listener
     * has been collected, its entry is skipped when events fire.
     */
    private static SparseArray<List<WeakReference<EventListener>>> mEventMap = new SparseArray<>();
    private static SparseArray<List<WeakReference<PreEventListener>>> mPreEventMap = new SparseArray<>();

    /**
     * Adding a listener that is already registered removes its old entry and appends a new one, so
     * it moves to the end of the call order rather than being called twice.
     */
    public static void addListener(int eventType, EventListener eventListener) {
        List<WeakReference<EventListener>> listeners = mEventMap.get(eventType);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        for (int i = 0; i < listeners.size(); ++i) {
            if (listeners.get(i).get() == eventListener) {
                listeners.remove(i);
                break;
            }
        }
        listeners.add(new WeakReference<>(eventListener));
        mEventMap.put(eventType, listeners);
    }

    public static void fireEvent(int eventType) {
        fireEvent(eventType, null);
    }

    /**
     * A null payload is allowed. A payload whose own type differs from eventType throws.
     */
    public static void fireEvent(int eventType, EventTypeData data) {
        if (data != null) {
            if (data.getEventType() != eventType) {
                throw new RuntimeException("Event type does not match!");
            }
        }

        List<WeakReference<PreEventListener>> preListeners = mPreEventMap.get(eventType);
        if (preListeners != null) {
            for (int i = 0; i < preListeners.size(); ++i) {
                PreEventListener listener = preListeners.get(i).get();
                if (listener != null) {
                    listener.onPreEvent(eventType, data);
                }
            }
        }

        List<WeakReference<EventListener>> listeners = mEventMap.get(eventType);
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                EventListener listener = listeners.get(i).get();
                if (listener != null) {
                    listener.onEvent(eventType, data);
                }
            }
        }
    }

    public interface EventTypeData {
        int getEventType();
    }

    public interface EventListener {
        void onEvent(int eventType, EventTypeData data);
    }

    public interface PreEventListener {
        void onPreEvent(int eventType, EventTypeData data);
    }

    /**
     * Payload for EVENT_TYPE_KJL_LOGIN that carries a query string.
     */
    public static class EventTypeKJLLogin implements EventTypeData {
        public String query;

        public EventTypeKJLLogin(String query) {
            this.query = query;
        }

        @Override
        public int getEventType() {
            return EVENT_TYPE_KJL_LOGIN;
        }
    }


}
