/*
 * Holds the parts of a push response: status fields set one by one through setters (result, error
 * code and text, ext data, aid, reconnect wait, connect type and message count), plus a list of
 * push messages appended with addPushMsg. Nothing here parses or checks values; callers fill the
 * fields and read them back, and toString renders all of it for logging.
 */
package com.sina.push.response;

import java.util.ArrayList;

public class HttpPushMsgPacket {
    private int code; // 系统错误码
    private String msg; // 系统错误信息
    private String dext; // Push用的ext数据
    private int result; // 结果
    private String aid;
    private int reconnectWait; // 重连等待时间
    /**
     * Set separately from mPushMsgList; nothing here keeps it equal to the list size.
     */
    private int messageCount; // 消息数
    private int connectType;
    /**
     * Starts empty and only grows; getPushMsgList returns this same list, so changes a caller
     * makes to it show up here.
     */
    private ArrayList<PushMsgPacket> mPushMsgList = new ArrayList<PushMsgPacket>();

    public void addPushMsg(PushMsgPacket msg) {
        mPushMsgList.add(msg);
    }

    public ArrayList<PushMsgPacket> getPushMsgList() {
        return mPushMsgList;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setReconnectWait(int reconnectWait) {
        this.reconnectWait = reconnectWait;
    }

    public int getReconnectWait() {
        return reconnectWait;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getConnectType() {
        return connectType;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDext() {
        return dext;
    }

    public void setDext(String dext) {
        this.dext = dext;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HttpPushMsgPacket = ");
        sb.append("result:").append(getResult()).append(" code:").append(getCode()).append(" msg:").append(getMsg())
                .append(" dext:").append(getDext()).append(" reconnectWait:").append(getReconnectWait()).append(" aid:")
                .append(getAid()).append(" connectType:").append(getConnectType()).append(" messageCount:")
                .append(getMessageCount());

        // Each queued message appends its id and data after the scalar fields; with an empty list
        // the string ends at messageCount.
        for (int i = 0; i < mPushMsgList.size(); i++) {
            PushMsgPacket mPushMsgPacket = mPushMsgList.get(i);
            sb.append(" msg:(msgid:").append(mPushMsgPacket.getMsgID()).append(" msgData:")
                    .append(mPushMsgPacket.getMsgData()).append(")");
        }
        return sb.toString();
    }

}
