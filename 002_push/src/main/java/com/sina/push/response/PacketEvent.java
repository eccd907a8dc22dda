/*
 * Wraps a parsed PushDataPacket as an event whose payload is that packet.
 */
package com.sina.push.response;

import com.sina.push.receiver.event.IEvent;

/**
 * 收到push数据
 */
public class PacketEvent extends IEvent<PushDataPacket> {

	private PushDataPacket packet;

	public PacketEvent(PushDataPacket packet) {
		this.packet = packet;
	}

	@Override
	public PushDataPacket getPayload() {
		return packet;
	}
}
