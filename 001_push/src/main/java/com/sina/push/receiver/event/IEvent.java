/*
 * Base for events: each subclass supplies a typed payload, and an integer type tag can be set.
 */
package com.sina.push.receiver.event;

public abstract class IEvent<T> {
    private int type;

    public abstract T getPayload(); // 得到传递参数

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
