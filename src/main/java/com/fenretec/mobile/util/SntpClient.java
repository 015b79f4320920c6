/*
 * Sends one NTP request and reads the reply into the same buffer. From the four timestamps it
 * computes the server's time at the moment the reply arrived. It stores that time with the
 * elapsed-realtime tick it belongs to. A caller gets the current time later as getNtpTime() plus
 * elapsedRealtime() minus getNtpTimeReference().
 */
package com.fenretec.mobile.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (RFC 4330, client mode over UDP port 123).
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	// seconds from 1900 to 1970
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	/**
	 * False on any failure, without throwing.
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The timeout is in milliseconds; 0 would wait for a reply forever.
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT);
			// version 3, client mode
			buffer[0] = 3 << 3 | 3;
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// Taken from the request time plus the elapsed ticks, so a wall-clock change during
			// the exchange does not skew it.
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Averages the two one-way differences. For example, originate 1000, receive 1600,
			// transmit 1610 and response 1020 give (600 + 590) / 2 = 595 ms.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			// On failure the stored time and reference keep their previous values.
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private long read32(byte[] buffer, int offset) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			// Reads big-endian and unsigned: the mask stops a negative byte from sign-extending
			// into the higher bits.
			value = (value << 8) | (buffer[offset + i] & 0xff);
		}
		return value;
	}

	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The 32-bit fraction is scaled to milliseconds, so 0x80000000 gives 500.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		// For example, time 1500 gives seconds 1 plus the epoch offset and a fraction of 500 *
		// 2^32 / 1000 = 0x80000000. Bytes are written from the lowest, at index 3, upward.
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			seconds >>= 8;
			buffer[offset + 4 + i] = (byte) fraction;
			fraction >>= 8;
		}
	}
}
